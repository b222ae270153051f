/*
 * Starts backups directly through BackupRestoreService.startBackup, with file names from
 * BackupFileHelper, and checks which records land in the written XML under three rules. The date
 * filter test places records one millisecond on either side of each bound. The exclusion test
 * drops one number's thread, and the split test ages the stored archive status past its interval.
 * A last test checks that, in a zone west of UTC, clearing the start date on CreateBackupActivity
 * shows it as not set. setUp turns on media, messages and calls for every test, and each test then
 * sets only the preferences its rule needs.
 */
package com.mirazo.SMSBackupRestore.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The rules a backup applies to the records: the date range, the excluded conversations and the
 * split of the archive file. The backup is started as the backup screen starts it, with the
 * settings that screen saves.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

	/**
	 * Milliseconds in one day: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application mApp;
	private File mFolder;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		FakeTelephonyProvider.install();
		BackupTestSupport.grantBackupPermissions(mApp);
		mFolder = BackupTestSupport.chooseInternalFolder(mApp);
		PreferenceHelper.setBooleanPreference(mApp, "enable_media_backup", true);
		PreferenceHelper.setBooleanPreference(mApp, "backup_text_messages", true);
		PreferenceHelper.setBooleanPreference(mApp, "backup_call_logs", true);
	}

	@Test
	public void dateRangeKeepsOnlyTheRecordsInside() throws Exception {
		long start = 1_700_000_000_000L;
		// The range is inclusive at both ends. end is 1_700_086_399_999, one millisecond short of
		// a day after start, so both boundary messages are kept while start - 1 and end + 1 are
		// dropped.
		long end = start + DAY - 1;
		FakeTelephonyProvider.addSms("+15550001", "Before", start - 1, 1);
		FakeTelephonyProvider.addSms("+15550001", "First moment", start, 1);
		FakeTelephonyProvider.addSms("+15550002", "Last moment", end, 2);
		FakeTelephonyProvider.addSms("+15550002", "After", end + 1, 1);
		// MMS dates are in seconds. (start + DAY / 2) / 1000 is 1_700_043_200, inside the range,
		// while the next line's 1_700_172_799 falls after end.
		FakeTelephonyProvider.addMms("+15550003", "Inside", null, (start + DAY / 2) / 1000);
		FakeTelephonyProvider.addMms("+15550003", "Outside", null, (end + DAY) / 1000);
		// The call one day before start is dropped, and the call one second after start is kept.
		FakeTelephonyProvider.addCall("+15550004", start - DAY, 10, 1);
		FakeTelephonyProvider.addCall("+15550005", start + 1000, 20, 2);
		PreferenceHelper.setBooleanPreference(mApp, "backup_date_filter_enabled", true);
		PreferenceHelper.setLongPreference(mApp, "backup_date_filter_start", start);
		PreferenceHelper.setLongPreference(mApp, "backup_date_filter_end", end);

		backUp(1);

		File smsFile = BackupTestSupport.onlyFile(mFolder, "sms-");
		assertEquals(Arrays.asList("First moment", "Last moment"), values(BackupTestSupport.records(smsFile, "sms"), "body"));
		assertEquals(Arrays.asList("Inside"), values(BackupTestSupport.records(smsFile, "part"), "text"));
		// Two SMS and one MMS pass the filter, so the count is 3.
		assertEquals("3", BackupTestSupport.rootAttribute(smsFile, "count"));
		File callsFile = BackupTestSupport.onlyFile(mFolder, "calls-");
		assertEquals(Arrays.asList("+15550005"), values(BackupTestSupport.records(callsFile, "call"), "number"));
	}

	@Test
	public void excludedConversationsAreLeftOut() throws Exception {
		// threadOf finds the thread the fake provider gave this message; the later message to the
		// same number must share that thread, since the test expects both to be dropped.
		long excludedThread = threadOf(FakeTelephonyProvider.addSms("+15550001", "Excluded", 1_700_000_000_000L, 1));
		FakeTelephonyProvider.addSms("+15550002", "Kept", 1_700_000_100_000L, 1);
		FakeTelephonyProvider.addMms("+15550003", "Kept too", null, 1_700_000_200L);
		FakeTelephonyProvider.addSms("+15550001", "Excluded again", 1_700_000_300_000L, 2);
		// With exclude_selected_conversations on, the selected threads are left out rather than
		// being the only ones kept.
		PreferenceHelper.setBooleanPreference(mApp, "Selected Conversations Only", true);
		PreferenceHelper.setStringPreference(mApp, "Selected Conversations", String.valueOf(excludedThread));
		PreferenceHelper.setBooleanPreference(mApp, "exclude_selected_conversations", true);

		backUp(1);

		File smsFile = BackupTestSupport.onlyFile(mFolder, "sms-");
		assertEquals(Arrays.asList("Kept"), values(BackupTestSupport.records(smsFile, "sms"), "body"));
		// The MMS, in another thread, is kept, so the exclusion works per thread for MMS as well.
		assertEquals(Arrays.asList("Kept too"), values(BackupTestSupport.records(smsFile, "part"), "text"));
	}

	@Test
	public void archiveIsSplitOnlyOnceTheIntervalIsOver() throws Exception {
		// With calls off, backUp creates no calls file, so only the messages archive is checked.
		PreferenceHelper.setBooleanPreference(mApp, "backup_call_logs", false);
		PreferenceHelper.setIntPreference(mApp, "archive_split_type", 1);
		PreferenceHelper.setIntPreference(mApp, "archive_split_after_days", 7);
		// The archive keeps one fixed name across runs, and that name does not match "sms-",
		// because onlyFile later finds exactly one such file beside the archive.
		File archive = new File(mFolder, BackupFileHelper.getBackupArchiveFileName(mApp, "sms"));
		FakeTelephonyProvider.addSms("+15550001", "One", 1_700_000_000_000L, 1);
		backUp(2);
		FakeTelephonyProvider.addSms("+15550001", "Two", 1_700_000_100_000L, 1);
		// Both runs fall within the 7-day interval, so "Two" is appended to the same archive.
		backUp(2);
		assertEquals(Arrays.asList("One", "Two"), values(BackupTestSupport.records(archive, "sms"), "body"));

		// The archive was started eight days ago
		JsonObject status = JsonParser.parseString(PreferenceHelper.getStringPreference(mApp, "archive_messages_status")).getAsJsonObject();
		// Only the stored BackupDate is pushed back; the JSON is parsed and written back, so the
		// status's other properties stay as they were.
		status.addProperty("BackupDate", System.currentTimeMillis() - 8 * DAY);
		PreferenceHelper.setStringPreference(mApp, "archive_messages_status", status.toString());
		FakeTelephonyProvider.addSms("+15550001", "Three", 1_700_000_200_000L, 1);
		backUp(2);

		// The archive was restarted with just the new message, count 1, while its old content
		// moved to a closed file whose name starts with "sms-".
		assertEquals(Arrays.asList("Three"), values(BackupTestSupport.records(archive, "sms"), "body"));
		assertEquals("1", BackupTestSupport.rootAttribute(archive, "count"));
		File closed = BackupTestSupport.onlyFile(mFolder, "sms-");
		assertNotEquals(archive, closed);
		assertEquals(Arrays.asList("One", "Two"), values(BackupTestSupport.records(closed, "sms"), "body"));
	}

	/** In a zone west of UTC, a cleared start date is shown and kept as not set. */
	@Test
	public void clearedStartDateIsNotSetWestOfUtc() {
		TimeZone zone = TimeZone.getDefault();
		// TimeZone.setDefault affects the whole JVM, so the finally block restores the previous
		// zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			PreferenceHelper.setLongPreference(mApp, "backup_date_filter_start", 1_700_000_000_000L);
			ActivityController<CreateBackupActivity> controller = Robolectric.buildActivity(CreateBackupActivity.class).setup();
			// Opens the start date picker. Its neutral button then clears the date, and idling the
			// main looper runs the work the button posts before the label is read.
			controller.get().findViewById(R.id.create_backup_change_start_date_textView).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(mApp.getString(R.string.from_colon_something, mApp.getString(R.string.not_set)),
					((TextView) controller.get().findViewById(R.id.create_backup_start_date_textView)).getText().toString());
			controller.pause();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** Starts the backup as the backup screen does and runs the service. */
	private void backUp(int backupType) throws Exception {
		// Starts the backup the way the backup screen does: the messages file is always built, and
		// the calls file only while backup_call_logs is on, otherwise startBackup gets null for
		// calls. Names come from getBackupFileName for the given type; the split test relies on
		// type 2 naming the archive.
		PreferenceHelper.setIntPreference(mApp, "backup_type", backupType);
		String folder = mFolder.getAbsolutePath() + "/";
		BackupFile calls = null;
		BackupFile sms = new BackupFile(folder, BackupFileHelper.Instance().getBackupFileName(mApp, "sms", backupType));
		if (PreferenceHelper.getBooleanPreference(mApp, "backup_call_logs")) {
			calls = new BackupFile(folder, BackupFileHelper.Instance().getBackupFileName(mApp, "calls", backupType));
		}
		BackupRestoreService.startBackup(mApp, calls, sms);
		BackupTestSupport.runStartedBackupService(mApp);
	}

	/**
	 * Scans the provider's SMS rows for the id and returns that row's thread, failing the test
	 * when the id is absent.
	 */
	private static long threadOf(long smsId) {
		for (android.content.ContentValues row : FakeTelephonyProvider.rows("sms", "_id")) {
			if (row.getAsLong("_id") == smsId) {
				return row.getAsLong("thread_id");
			}
		}
		throw new AssertionError("no sms " + smsId);
	}

	/**
	 * Collects one attribute from each record in file order, with null where a record lacks that
	 * attribute.
	 */
	private static List<String> values(List<Map<String, String>> records, String attribute) {
		List<String> values = new ArrayList<>();
		for (Map<String, String> record : records) {
			values.add(record.get(attribute));
		}
		return values;
	}
}
