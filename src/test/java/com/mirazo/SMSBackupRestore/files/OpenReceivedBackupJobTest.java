package com.mirazo.SMSBackupRestore.files;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.ExternalBackupFileManagerActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.restore.Backups;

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
		Backups.preparePhone();
		Uri attachment = Uri.parse("content://attachments.test/42/sms-1.xml");
		shadowOf(app().getContentResolver()).registerInputStream(attachment,
				new ByteArrayInputStream(Backups.MESSAGES.getBytes(StandardCharsets.UTF_8)));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "text/xml")
				.addCategory(Intent.CATEGORY_DEFAULT).setPackage(app().getPackageName());
		ResolveInfo handler = app().getPackageManager().resolveActivity(view, 0);
		assertEquals(ExternalBackupFileManagerActivity.class.getName(), handler.activityInfo.name);

		ExternalBackupFileManagerActivity activity = Robolectric.buildActivity(ExternalBackupFileManagerActivity.class,
				view.setClassName(app(), handler.activityInfo.name)).setup().get();
		Backups.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		AlertDialog question = Backups.latestDialog();
		assertEquals(activity.getString(R.string.ask_file_action, "sms-1.xml"), Backups.messageOf(question));
		assertEquals(activity.getString(R.string.restore), question.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.button_view), question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Backups.idle();

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactListActivity.class.getName(), viewer.getComponent().getClassName());
		BackupFile copy = (BackupFile) viewer.getSerializableExtra("CurrentBackupFile");
		assertEquals(3, copy.getRecordCount());
		assertTrue(viewer.getBooleanExtra("delete_after_processing_finished", false));
		assertTrue(activity.isFinishing());
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, viewer).setup().get();
		Backups.waitFor(() -> contacts.getListView().getAdapter().getCount() == 2);
	}
}
