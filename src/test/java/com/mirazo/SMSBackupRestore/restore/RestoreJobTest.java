/*
 * Runs one full restore from the restore screen and checks every table it fills. setUp writes a
 * messages backup and a calls backup into a freshly prepared folder. The test finds both files,
 * presses restore, waits for the "change_sms_app" prompt and checks its text. It then becomes the
 * default SMS app and runs the started service by hand, checks sms, pdu, part, addr and calls rows
 * in FakeTelephonyProvider, and finally checks the completion dialog's title.
 */
package com.mirazo.SMSBackupRestore.restore;

import android.content.ContentValues;
import android.content.Intent;


import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {

	/**
	 * Set anew before each test by setUp; both backups are written into it.
	 */
	private String mFolder;

	@Before
	public void setUp() throws Exception {
		mFolder = Backups.preparePhone();
		Backups.write(mFolder, "sms-1.xml", Backups.MESSAGES);
		Backups.write(mFolder, "calls-1.xml", Backups.CALLS);
	}

	/** Drawer "Restore" -> find the backups -> Restore -> become the default SMS app -> records are back. */
	@Test
	public void restoreFromTheDrawerPutsBackMessagesMmsAndCalls() throws Exception {
		RestoreActivity activity = Backups.startRestoreScreenAndFindFiles();

		activity.findViewById(R.id.restore_restore_textView).performClick();
		// Restoring messages first asks to change the SMS app, so the test waits until the
		// fragment with that tag exists before reading its message.
		Backups.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("change_sms_app") != null);
		String prompt = Backups.messageOf(Backups.latestDialog());
		assertTrue(prompt, prompt.startsWith("Restore messages: "));
		Backups.becomeDefaultSmsApp(activity);
		Backups.runStartedService();

		List<ContentValues> sms = FakeTelephonyProvider.rows("sms", "date");
		assertEquals(2, sms.size());
		assertEquals("Hello from A", sms.get(0).getAsString("body"));
		assertEquals("5550002", sms.get(1).getAsString("address"));
		List<ContentValues> mms = FakeTelephonyProvider.rows("pdu", null);
		assertEquals(1, mms.size());
		// The backup gives the MMS date in milliseconds, 1700200000000, while the pdu row holds
		// seconds: 1700200000000 / 1000 = 1700200000.
		assertEquals("1700200000", mms.get(0).getAsString("date"));
		List<ContentValues> parts = FakeTelephonyProvider.rows("part", "seq");
		assertEquals("Look", parts.get(0).getAsString("text"));
		// The second part's bytes are fetched by the part's _id and must equal the image bytes
		// that were in the backup.
		assertArrayEquals(Backups.PNG, FakeTelephonyProvider.partData(parts.get(1).getAsLong("_id")));
		assertEquals("5550001", FakeTelephonyProvider.rows("addr", null).get(0).getAsString("address"));
		List<ContentValues> calls = FakeTelephonyProvider.rows("calls", "date");
		assertEquals(2, calls.size());
		assertEquals("30", calls.get(0).getAsString("duration"));
		// The completion dialog's title is operation_completed formatted with the restore label.
		assertEquals(activity.getString(R.string.operation_completed, activity.getString(R.string.restore)),
				Backups.titleOf(Backups.latestDialog()));
	}
}
