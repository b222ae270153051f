/*
 * Drives the home screen's steady-state "back up now" button twice in each test and checks the
 * backup folder after each run, so each test shows what a second run does to the first run's
 * files. setUp seeds two SMS and one call in the fake provider and turns on message and call
 * backups. Each test then picks a backup type, and backUpNow runs the service that the click
 * starts. With type 2 the second run adds to the same archive file. With type 3 a second run with
 * nothing new writes no file and shows a toast.
 */
package com.mirazo.SMSBackupRestore.backup;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * "Back up now" on the home screen with the backup type set to archive mode or incremental.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveAndIncrementalBackupTest {

	private Application mApp;
	private File mFolder;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		FakeTelephonyProvider.install();
		BackupTestSupport.grantBackupPermissions(mApp);
		mFolder = BackupTestSupport.chooseInternalFolder(mApp);
		// A stored last backup date makes the home screen show the steady-state card whose button
		// backUpNow clicks.
		PreferenceHelper.setLongPreference(mApp, "last_backup_date", 1_000_000L);
		PreferenceHelper.setBooleanPreference(mApp, "backup_text_messages", true);
		PreferenceHelper.setBooleanPreference(mApp, "backup_call_logs", true);
		FakeTelephonyProvider.addSms("+15550001", "First", 1_700_000_000_000L, 1);
		FakeTelephonyProvider.addSms("+15550002", "Second", 1_700_000_100_000L, 2);
		FakeTelephonyProvider.addCall("+15550003", 1_700_000_200_000L, 30, 2);
	}

	@Test
	public void archiveModeAppendsTheNewMessageToTheSameFile() throws Exception {
		PreferenceHelper.setIntPreference(mApp, "backup_type", 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		backUpNow(main);
		// The archive's name is matched by the bare "sms" prefix, and after the first run it holds
		// both seeded messages.
		File archive = BackupTestSupport.onlyFile(mFolder, "sms");
		assertEquals("2", BackupTestSupport.rootAttribute(archive, "count"));

		FakeTelephonyProvider.addSms("+15550001", "Third", 1_700_000_300_000L, 1);
		backUpNow(main);

		// It is the same file, now with a count of 3, so the run appended "Third" rather than
		// starting a new file; records keep file order, First through Third.
		assertEquals(archive, BackupTestSupport.onlyFile(mFolder, "sms"));
		assertEquals("3", BackupTestSupport.rootAttribute(archive, "count"));
		List<Map<String, String>> sms = BackupTestSupport.records(archive, "sms");
		assertEquals(3, sms.size());
		assertEquals("First", sms.get(0).get("body"));
		assertEquals("Third", sms.get(2).get("body"));
		// The one seeded call is still a single record after two runs, so the second run did not
		// write it again.
		File calls = BackupTestSupport.onlyFile(mFolder, "calls");
		assertEquals(1, BackupTestSupport.records(calls, "call").size());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
	}

	@Test
	public void incrementalWithNothingNewReportsNoNewRecords() throws Exception {
		PreferenceHelper.setIntPreference(mApp, "backup_type", 3);
		// a full backup every 7 days, so the two backups never straddle a month boundary
		PreferenceHelper.setIntPreference(mApp, "incremental_force_full_type", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		backUpNow(main);
		// The first incremental run writes both seeded messages.
		assertEquals("2", BackupTestSupport.rootAttribute(BackupTestSupport.onlyFile(mFolder, "sms-"), "count"));

		backUpNow(main);
		assertEquals(mApp.getString(R.string.no_new_records_to_backup), ShadowToast.getTextOfLatestToast());
		// onlyFile fails unless exactly one file matches, so these two calls prove the empty
		// second run wrote no new messages file and no new calls file.
		BackupTestSupport.onlyFile(mFolder, "sms-");
		BackupTestSupport.onlyFile(mFolder, "calls-");
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
	}

	/**
	 * runStartedBackupService fails unless this click started the backup service, so with these
	 * backup types the click alone starts the backup.
	 */
	private void backUpNow(MainActivity main) throws Exception {
		main.findViewById(R.id.steady_state_backup_now_textView).performClick();
		BackupTestSupport.runStartedBackupService(mApp);
	}
}
