/*
 * Checks how the app handles a backup that another app opens by content Uri: the shared open
 * helper prepares the phone, serves the XML bytes for the Uri and waits until the Restore-or-View
 * question is showing. One test takes View and follows the started intent into the contact list;
 * the other takes Restore and runs the restore service, then counts the SMS rows written. Both
 * depend on Backups for the ordering of looper idles, dialog lookups and the default SMS app
 * handshake.
 */
package com.mirazo.SMSBackupRestore.files;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.ExternalBackupFileManagerActivity;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.restore.Backups;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static com.mirazo.SMSBackupRestore.restore.Backups.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenReceivedBackupJobTest {

	/** Another app opens a backup by content Uri: the app copies it, offers Restore or View, and View opens the backup. */
	@Test
	public void backupOpenedFromAnotherAppIsOfferedForRestoreOrView() throws Exception {
		// Limiting the intent to the app's own package means the lookup below can only match an
		// activity of this app, so the assertion checks the manifest's filter for a content Uri
		// typed text/xml.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://attachments.test/42/sms-1.xml"), "text/xml")
				.addCategory(Intent.CATEGORY_DEFAULT).setPackage(app().getPackageName());
		ResolveInfo handler = app().getPackageManager().resolveActivity(view, 0);
		assertEquals(ExternalBackupFileManagerActivity.class.getName(), handler.activityInfo.name);

		ExternalBackupFileManagerActivity activity = open(view, Backups.MESSAGES);
		AlertDialog question = Backups.latestDialog();
		// The question names the file by the Uri's last path segment, here sms-1.xml.
		assertEquals(activity.getString(R.string.ask_file_action, "sms-1.xml"), Backups.messageOf(question));
		assertEquals(activity.getString(R.string.restore), question.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.button_view), question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// The negative button is View, as the assertions above confirm.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Backups.idle();

		// View does not show the file itself; it starts the contact list with the copied backup as
		// an extra.
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactListActivity.class.getName(), viewer.getComponent().getClassName());
		BackupFile copy = (BackupFile) viewer.getSerializableExtra("CurrentBackupFile");
		// MESSAGES holds two sms elements and one mms element, so three records.
		assertEquals(3, copy.getRecordCount());
		// The viewer is told to delete the file it was given once it is done with it.
		assertTrue(viewer.getBooleanExtra("delete_after_processing_finished", false));
		assertTrue(activity.isFinishing());
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, viewer).setup().get();
		// The three records involve only 5550001 and 5550002, so the list settles at two contacts.
		Backups.waitFor(() -> contacts.getListView().getAdapter().getCount() == 2);
	}

	/** A backup handed over by content Uri is restored with Restore; the app needs no storage permission for it. */
	@Test
	public void backupOpenedFromAnotherAppIsRestoredWithoutStoragePermission() throws Exception {
		// No type is set and preparePhone grants no storage permission, so the restore can only
		// read the backup through the Uri.
		ExternalBackupFileManagerActivity activity = open(new Intent(Intent.ACTION_VIEW,
				Uri.parse("content://attachments.test/43/sms-1.xml")), Backups.MESSAGES);
		Backups.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backups.idle();

		RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		// Restore stays disabled until the screen has read the file it was handed.
		Backups.waitFor(() -> restore.findViewById(R.id.restore_restore_textView).isEnabled());
		Backups.pressRestoreAndBecomeDefaultSmsApp(restore, R.id.restore_restore_textView);
		// The service runs in the test thread, so the rows exist once this returns.
		Backups.runStartedService();

		// Only the backup's two sms elements land in the sms table.
		assertEquals(2, FakeTelephonyProvider.rows("sms", "date").size());
	}

	/** The app, started with the intent, once it asks what to do with the backup the Uri holds. */
	private static ExternalBackupFileManagerActivity open(Intent intent, String backup) {
		Backups.preparePhone();
		// Robolectric's content resolver has no provider for this authority; registering the
		// stream makes openInputStream on the Uri return the backup bytes.
		shadowOf(app().getContentResolver()).registerInputStream(intent.getData(),
				new ByteArrayInputStream(backup.getBytes(StandardCharsets.UTF_8)));
		ExternalBackupFileManagerActivity activity = Robolectric.buildActivity(ExternalBackupFileManagerActivity.class,
				intent.setClass(app(), ExternalBackupFileManagerActivity.class)).setup().get();
		// The progress dialog comes first; the question follows once the copy is read.
		String question = app().getString(R.string.ask_file_action, intent.getData().getLastPathSegment());
		// Matching the message, not just the dialog type, skips any other AlertDialog that may be
		// latest while the copy is still being read.
		Backups.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && question.equals(Backups.messageOf(Backups.latestDialog())));
		return activity;
	}
}
