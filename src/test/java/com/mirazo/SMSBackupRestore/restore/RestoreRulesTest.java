/*
 * Checks the rules a restore follows, each test starting from a folder prepared in setUp. The
 * backups are written whole, or altered by a string replace: type, MMS date or count attribute.
 * Most tests drive the restore screen through the Backups helpers, run the started service, and
 * count rows in FakeTelephonyProvider. restoreTwice and writeBothBackups are the shared steps. One
 * test goes through SelectFileActivity and the system document picker instead, with an encrypted
 * zip served from a registered content URI.
 */
package com.mirazo.SMSBackupRestore.restore;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.TimeZone;

import static com.mirazo.SMSBackupRestore.restore.Backups.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules a restore rests on: duplicates, the date filter, files whose details must be read first, and choosing a file. */
@RunWith(RobolectricTestRunner.class)
public class RestoreRulesTest {

	private String mFolder;

	@Before
	public void setUp() {
		// A new prepared folder for each test, so rows and files never carry over between tests.
		mFolder = Backups.preparePhone();
	}

	@Test
	public void restoringAgainWithDuplicateCheckingAddsNothing() throws Exception {
		writeBothBackups();
		restoreTwice();

		// The counts are exactly those of a single restore (2 SMS, 1 MMS with 2 parts, 2 calls),
		// so the second pass added nothing.
		assertEquals(2, FakeTelephonyProvider.rows("sms", null).size());
		assertEquals(1, FakeTelephonyProvider.rows("pdu", null).size());
		assertEquals(2, FakeTelephonyProvider.rows("part", null).size());
		assertEquals(2, FakeTelephonyProvider.rows("calls", null).size());
	}

	/** A draft is stored without its address, and restoring it again still finds it. */
	@Test
	public void restoringADraftAgainWithDuplicateCheckingAddsNothing() throws Exception {
		// replace changes every type="2" in the messages backup, so each record of that type
		// becomes type 3.
		Backups.write(mFolder, "sms-1.xml", Backups.MESSAGES.replace("type=\"2\"", "type=\"3\""));
		restoreTwice();

		assertEquals(2, FakeTelephonyProvider.rows("sms", null).size());
	}

	/** With the time zone adjusted on restore, a received MMS dated in seconds is moved by the zone's offset. */
	@Test
	public void receivedMmsDatedInSecondsIsMovedByTheZoneOffset() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed for the whole JVM, so the finally block puts back the saved
		// one whatever happens.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			PreferenceHelper.setBooleanPreference(app(), "On Restore", true);
			// Three zeros are dropped, so the MMS is dated 1700200000 in seconds instead of
			// milliseconds.
			Backups.write(mFolder, "sms-1.xml", Backups.MESSAGES.replace("<mms date=\"1700200000000\"", "<mms date=\"1700200000\""));
			RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();
			Backups.pressRestoreAndBecomeDefaultSmsApp(activity, R.id.restore_restore_textView);
			Backups.runStartedService();

			// Berlin is an hour ahead of UTC in November.
			assertEquals("1700196400", FakeTelephonyProvider.rows("pdu", null).get(0).getAsString("date"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void restoreSinceADateLeavesOutOlderRecords() throws Exception {
		writeBothBackups();
		RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();
		activity.findViewById(R.id.restore_options_textView).performClick();
		// Choosing "since" before opening the date picker makes the chosen date act as the lower
		// bound.
		activity.findViewById(R.id.restore_restore_since_radioButton).performClick();
		activity.findViewById(R.id.restore_date_textView).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 10 is November and the bound is 10 November 2023. The
		// MMS dated 1700200000000 (mid-November 2023) passes, and one SMS and one call pass with
		// it.
		picker.updateDate(2023, 10, 10);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Backups.pressRestoreAndBecomeDefaultSmsApp(activity, R.id.restore_restore_textView);
		Backups.runStartedService();

		List<ContentValues> sms = FakeTelephonyProvider.rows("sms", null);
		assertEquals(1, sms.size());
		assertEquals("Hi B", sms.get(0).getAsString("body"));
		assertEquals(1, FakeTelephonyProvider.rows("pdu", null).size());
		List<ContentValues> calls = FakeTelephonyProvider.rows("calls", null);
		assertEquals(1, calls.size());
		assertEquals("5550002", calls.get(0).getAsString("number"));
	}

	@Test
	public void refusingToBecomeTheDefaultSmsAppStartsNoRestore() throws Exception {
		writeBothBackups();
		RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();
		activity.findViewById(R.id.restore_restore_textView).performClick();
		Backups.idle();
		// The positive button of the "change_sms_app" dialog starts the system request for a
		// result; the next line captures that request.
		Backups.clickDialogButton(activity, "change_sms_app", DialogInterface.BUTTON_POSITIVE);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

		// Answering the request with RESULT_CANCELED must leave no service started and no SMS
		// written.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		Backups.idle();

		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(0, FakeTelephonyProvider.rows("sms", null).size());
	}

	/** A messages backup that doesn't state its record count is read again before the restore; no calls file is part of it. */
	@Test
	public void messagesBackupWithoutCountIsReadAgainThenRestored() throws Exception {
		// Removing the count attribute leaves a file with no stated record count. Only the
		// messages file is written, so the calls table must stay empty.
		Backups.write(mFolder, "sms-1.xml", Backups.MESSAGES.replace(" count=\"3\"", ""));
		RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();

		Backups.pressRestoreAndBecomeDefaultSmsApp(activity, R.id.restore_restore_textView);
		Backups.runStartedService();

		assertEquals(2, FakeTelephonyProvider.rows("sms", null).size());
		assertEquals(0, FakeTelephonyProvider.rows("calls", null).size());
	}

	/**
	 * Choosing the calls file, the user opens an encrypted messages backup through the system's file browser: a wrong
	 * password is asked again, and with the right one the file is refused as not a calls backup.
	 */
	@Test
	public void encryptedMessagesBackupChosenAsCallsFileAsksPasswordAgainThenIsRefused() throws Exception {
		writeBothBackups();
		RestoreActivity restore = Backups.startRestoreScreenAndFindFiles();
		// The action on the calls file row opens SelectFileActivity for a result; that intent is
		// used to build the picker.
		restore.findViewById(R.id.restore_calls_view).findViewById(R.id.selected_file_view_action_textView).performClick();
		Intent chooseCallsFile = shadowOf(restore).getNextStartedActivityForResult().intent;
		SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class, chooseCallsFile).setup().get();
		Backups.idle();
		Uri document = Uri.parse("content://documents.test/document/sms-2.xml.zip");
		// Reads of this document URI return a zip of the messages backup encrypted with "secret".
		shadowOf(app().getContentResolver()).registerInputStream(document, new ByteArrayInputStream(Backups.encryptedZip("sms-2.xml", Backups.MESSAGES, "secret")));

		// The "system browser" menu item must launch ACTION_OPEN_DOCUMENT; the URI is handed back
		// as if the user had chosen it.
		picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(picker).getOptionsMenu().findItem(R.id.select_file_menu_system_browser));
		Intent browse = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, browse.getAction());
		shadowOf(picker).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(document));

		// The wrong password must lead to a second prompt, which the right one answers.
		Backups.enterPassword(picker, "wrong");
		Backups.enterPassword(picker, "secret");
		// The refusal message names the file and the app; the test waits until the latest dialog
		// shows exactly that text.
		Backups.waitFor(() -> picker.getString(R.string.invalid_backup_file, "sms-2.xml.zip", picker.getString(R.string.app_name))
				.equals(Backups.messageOf(Backups.latestDialog())));
		Backups.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backups.idle();
		// After the refusal is dismissed the picker finishes with RESULT_CANCELED, so the restore
		// screen gets no file.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		// Clears the temporary password that entering "secret" may have set, so it does not carry
		// into later tests.
		ProductHelper.setCurrentTemporaryPassword(null);
	}

	/** Restores the files found twice; the second time, as the default SMS app, it starts at once. */
	private static void restoreTwice() throws Exception {
		RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();
		Backups.pressRestoreAndBecomeDefaultSmsApp(activity, R.id.restore_restore_textView);
		Backups.runStartedService();

		activity.findViewById(R.id.restore_restore_textView).performClick();
		Backups.idle();
		// The second press needs no default-app step, so idling and running the newly started
		// service completes the second restore.
		Backups.runStartedService();
	}

	private void writeBothBackups() throws Exception {
		// Both files go into the prepared folder under the names the restore screen finds.
		Backups.write(mFolder, "sms-1.xml", Backups.MESSAGES);
		Backups.write(mFolder, "calls-1.xml", Backups.CALLS);
	}
}
