/*
 * Walks a full manual backup as a user does it: switches in backup settings, the home screen's
 * button, the CreateBackupActivity screen, its local-only confirmation, and the backup service run
 * on the test thread. The fake provider holds three SMS in two threads, one MMS with a text part
 * and an image part, and two calls. The test reads the written XML back attribute by attribute and
 * then checks that the home screen picked up the new last backup date and counts. A second test
 * checks that the create screen's backup button needs messages or calls to be switched on.
 */
package com.mirazo.SMSBackupRestore.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.settings.Screens;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import net.iharder.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * "Back up now" on the home screen, through CreateBackupActivity and the backup service, to the
 * messages and calls files in the chosen folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupNowTest {

	private Application mApp;
	private File mFolder;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		FakeTelephonyProvider.install();
		BackupTestSupport.grantBackupPermissions(mApp);
		mFolder = BackupTestSupport.chooseInternalFolder(mApp);
		// A backup was made before, so the home screen shows the steady state card
		PreferenceHelper.setLongPreference(mApp, "last_backup_date", 1_000_000L);
	}

	@Test
	public void backUpNowWritesMessagesAndCallsFiles() throws Exception {
		// These bytes start like a PNG header, and the test checks that they come back byte for
		// byte from the part's Base64 data.
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		FakeTelephonyProvider.addSms("+15550001", "Hello there", 1_700_000_000_000L, 1);
		FakeTelephonyProvider.addSms("+15550001", "Reply & <more>", 1_700_000_100_000L, 2);
		FakeTelephonyProvider.addSms("+15550002", "Other thread", 1_700_000_200_000L, 1);
		// The MMS date is given in seconds, while SMS and call dates are in milliseconds; the file
		// shows 1700000300000, the given value times 1000.
		FakeTelephonyProvider.addMms("+15550003", "Look at this", image, 1_700_000_300L);
		FakeTelephonyProvider.addCall("+15550004", 1_700_000_400_000L, 65, 1);
		FakeTelephonyProvider.addCall("+15550005", 1_700_000_500_000L, 0, 3);

		// Settings -> Backup settings: contact names and a readable date in each record
		BackupPreferencesActivity backupSettings = Robolectric.buildActivity(BackupPreferencesActivity.class).setup().get();
		Screens.tap(backupSettings, "add_contact_names");
		Screens.tap(backupSettings, "add_readable_date");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.steady_state_backup_now_textView).performClick();
		// Takes the intent the click started and builds that screen from it, failing if the screen
		// is not CreateBackupActivity.
		CreateBackupActivity createBackup = BackupTestSupport.startNextActivity(mApp, CreateBackupActivity.class);
		assertTrue(((SwitchCompat) createBackup.findViewById(R.id.create_backup_local_switch)).isChecked());

		createBackup.findViewById(R.id.create_backup_now_textView).performClick();
		// Confirms the dialog tagged confirm_local_only that the backup button opened, and that
		// starts the service run on the next line.
		BackupTestSupport.clickPositive(createBackup, "confirm_local_only");
		BackupTestSupport.runStartedBackupService(mApp);

		File smsFile = BackupTestSupport.onlyFile(mFolder, "sms-");
		// The root count covers SMS and MMS together: 3 SMS plus 1 MMS gives 4.
		assertEquals("4", BackupTestSupport.rootAttribute(smsFile, "count"));
		List<Map<String, String>> sms = BackupTestSupport.records(smsFile, "sms");
		assertEquals(3, sms.size());
		assertEquals(Arrays.asList("+15550001", "+15550001", "+15550002"),
				Arrays.asList(sms.get(0).get("address"), sms.get(1).get("address"), sms.get(2).get("address")));
		// Read back through the XML parser, the escaped ampersand and angle brackets come out
		// exactly as typed.
		assertEquals("Reply & <more>", sms.get(1).get("body"));
		assertEquals("1700000100000", sms.get(1).get("date"));
		assertEquals("2", sms.get(1).get("type"));

		List<Map<String, String>> mms = BackupTestSupport.records(smsFile, "mms");
		assertEquals(1, mms.size());
		assertEquals("1700000300000", mms.get(0).get("date"));
		List<Map<String, String>> parts = BackupTestSupport.records(smsFile, "part");
		// The MMS has two parts in file order, the text first and the image second.
		assertEquals(2, parts.size());
		assertEquals("Look at this", parts.get(0).get("text"));
		assertEquals("image/png", parts.get(1).get("ct"));
		assertTrue(Arrays.equals(image, Base64.decode(parts.get(1).get("data"))));
		assertEquals("+15550003", BackupTestSupport.records(smsFile, "addr").get(0).get("address"));

		File callsFile = BackupTestSupport.onlyFile(mFolder, "calls-");
		assertEquals("2", BackupTestSupport.rootAttribute(callsFile, "count"));
		List<Map<String, String>> calls = BackupTestSupport.records(callsFile, "call");
		assertEquals("+15550004", calls.get(0).get("number"));
		assertEquals("65", calls.get(0).get("duration"));
		assertEquals("1", calls.get(0).get("type"));
		assertEquals("1700000400000", calls.get(0).get("date"));
		// contact_name and readable_date are present because both settings were tapped above; only
		// readable_date's presence is checked, not its text.
		assertEquals("(Unknown)", calls.get(0).get("contact_name"));
		assertNotNull(calls.get(0).get("readable_date"));
		assertEquals("+15550005", calls.get(1).get("number"));
		assertEquals("3", calls.get(1).get("type"));

		long lastBackup = PreferenceHelper.getLongPreference(mApp, "last_backup_date");
		// The run replaced the date seeded in setUp.
		assertNotEquals(1_000_000L, lastBackup);
		assertEquals(Common.getDateTimeFormattedForDisplay(main, lastBackup),
				((TextView) main.findViewById(R.id.steady_state_last_backup_date_textView)).getText().toString());
		// The steady-state card shows the same totals as the files' root counts: 4 messages and 2
		// calls.
		assertEquals("4", ((TextView) main.findViewById(R.id.steady_state_messages_textView)).getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.steady_state_calls_textView)).getText().toString());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
	}

	/**
	 * Each click toggles one switch on CreateBackupActivity. The button stays enabled while
	 * messages or calls remain on, and becomes disabled once both are off.
	 */
	@Test
	public void backupButtonDisabledWithNeitherMessagesNorCalls() {
		CreateBackupActivity activity = Robolectric.buildActivity(CreateBackupActivity.class).setup().get();
		TextView backup = activity.findViewById(R.id.create_backup_now_textView);
		assertTrue(backup.isEnabled());

		activity.findViewById(R.id.create_backup_messages_switch).performClick();
		assertTrue(backup.isEnabled());
		activity.findViewById(R.id.create_backup_call_logs_switch).performClick();
		assertFalse(backup.isEnabled());
	}
}
