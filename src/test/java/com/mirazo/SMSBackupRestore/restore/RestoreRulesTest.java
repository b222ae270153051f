package com.mirazo.SMSBackupRestore.restore;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import android.content.ContentValues;

import static org.junit.Assert.assertEquals;

/** The rules a restore rests on: duplicates, the date filter, and files whose details must be read first. */
@RunWith(RobolectricTestRunner.class)
public class RestoreRulesTest {

	private String mFolder;

	@Before
	public void setUp() {
		mFolder = Backups.preparePhone();
	}

	@Test
	public void restoringAgainWithDuplicateCheckingAddsNothing() throws Exception {
		writeBothBackups();
		RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();
		Backups.pressRestoreAndBecomeDefaultSmsApp(activity, R.id.restore_restore_textView);
		Backups.runStartedService(activity);

		// Now the default SMS app, the second restore starts at once.
		activity.findViewById(R.id.restore_restore_textView).performClick();
		Backups.idle();
		Backups.runStartedService(activity);

		assertEquals(2, FakeTelephonyProvider.rows("sms", null).size());
		assertEquals(1, FakeTelephonyProvider.rows("pdu", null).size());
		assertEquals(2, FakeTelephonyProvider.rows("part", null).size());
		assertEquals(2, FakeTelephonyProvider.rows("calls", null).size());
	}

	@Test
	public void restoreSinceADateLeavesOutOlderRecords() throws Exception {
		writeBothBackups();
		RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();
		activity.findViewById(R.id.restore_options_textView).performClick();
		activity.findViewById(R.id.restore_restore_since_radioButton).performClick();
		activity.findViewById(R.id.restore_date_textView).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2023, 10, 10);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Backups.pressRestoreAndBecomeDefaultSmsApp(activity, R.id.restore_restore_textView);
		Backups.runStartedService(activity);

		List<ContentValues> sms = FakeTelephonyProvider.rows("sms", null);
		assertEquals(1, sms.size());
		assertEquals("Hi B", sms.get(0).getAsString("body"));
		assertEquals(1, FakeTelephonyProvider.rows("pdu", null).size());
		List<ContentValues> calls = FakeTelephonyProvider.rows("calls", null);
		assertEquals(1, calls.size());
		assertEquals("5550002", calls.get(0).getAsString("number"));
	}

	/** A messages backup that doesn't state its record count is read again before the restore; no calls file is part of it. */
	@Test
	public void messagesBackupWithoutCountIsReadAgainThenRestored() throws Exception {
		Backups.write(mFolder, "sms-1.xml", Backups.MESSAGES.replace(" count=\"3\"", ""));
		RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();

		Backups.pressRestoreAndBecomeDefaultSmsApp(activity, R.id.restore_restore_textView);
		Backups.runStartedService(activity);

		assertEquals(2, FakeTelephonyProvider.rows("sms", null).size());
		assertEquals(0, FakeTelephonyProvider.rows("calls", null).size());
	}

	private void writeBothBackups() throws Exception {
		Backups.write(mFolder, "sms-1.xml", Backups.MESSAGES);
		Backups.write(mFolder, "calls-1.xml", Backups.CALLS);
	}
}
