/*
 * Runs the scheduled backup from end to end. Preferences are set to a daily 02:30 schedule,
 * AlarmProcessor.updateAlarm sets the alarm, and the shadow AlarmManager fires it. The service
 * start that the alarm records is run as a real BackupRestoreService, and the test then checks the
 * files it writes and the next alarm it sets. A second test clears every alarm and checks that a
 * boot broadcast sets the same trigger time again. A third test takes back the messages permission
 * and checks that dismissing the failure notification drops the stored failure. The backup runs on
 * its own thread, so each wait polls against a 30-second deadline and idles the main looper
 * between short sleeps.
 */
package com.mirazo.SMSBackupRestore.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.uploads.UploadQueueTest;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * The backup alarm fires, AlarmProcessor starts the scheduled backup, which writes the files, and
 * the next alarm is set.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupAlarmTest {

	private Application mApp;
	/**
	 * The app's internal folder, used as the backup folder; the first test lists and reads the
	 * written files from it.
	 */
	private String mFolder;

	@Before
	public void setUp() {
		// Installed first, so the message and call rows the tests add are what the backup reads.
		FakeTelephonyProvider.install();
		mApp = RuntimeEnvironment.getApplication();
		// A backup or upload an earlier test started may still be finishing on its own thread
		UploadQueueTest.waitFor(() -> !BackupRestoreService.isOperationInProgress()
				&& !PendingUploadService.isUploadInProgress());
		// The permissions a backup of messages and call logs runs with; the failure test later
		// takes READ_SMS back.
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED);
		mFolder = BackupFileHelper.Instance().getInternalAppFolder(mApp);
		// What the wizard saves for a daily backup at 02:30 to the phone
		PreferenceHelper.setStringPreference(mApp, "Backup Folder", mFolder);
		PreferenceHelper.setBooleanPreference(mApp, "keep_backups_locally", true);
		PreferenceHelper.setBooleanPreference(mApp, "backup_text_messages", true);
		PreferenceHelper.setBooleanPreference(mApp, "backup_call_logs", true);
		PreferenceHelper.setBooleanPreference(mApp, "Use Scheduled Backups", true);
		PreferenceHelper.setIntPreference(mApp, "Repeat Type", AlarmProcessor.REPEAT_TYPE_DAILY);
		PreferenceHelper.setStringPreference(mApp, "Repeat Every", "1");
		// The hour is kept as a string and the minute as an int; "2" here and 30 below give the
		// 02:30 that the first test rebuilds when it checks the next alarm.
		PreferenceHelper.setStringPreference(mApp, "Time of Backup", "2");
		PreferenceHelper.setIntPreference(mApp, "schedule_minute", 30);
	}

	@Test
	public void firingTheAlarmWritesTheBackupAndSetsTheNextAlarm() throws Exception {
		long now = System.currentTimeMillis();
		// Three messages and one call, dated a few seconds back, so the sms file must report count
		// 3 and hold the body "three".
		FakeTelephonyProvider.addSms("+15551230001", "one", now - 3000, 1);
		FakeTelephonyProvider.addSms("+15551230002", "two", now - 2000, 2);
		FakeTelephonyProvider.addSms("+15551230001", "three", now - 1000, 1);
		FakeTelephonyProvider.addCall("+15551230001", now - 5000, 60, 1);
		// The last run was 25 hours ago, so the daily run has been due for an hour
		PreferenceHelper.setLongPreference(mApp, "Last Schedule Date", now - 25 * DateUtils.HOUR_IN_MILLIS);
		// With the last run 25 hours back, the trigger is last run plus one day: now - 25 h + 24 h
		// = now - 1 h, already past, as the next assertion checks.
		AlarmProcessor.updateAlarm(mApp);
		ScheduledAlarm alarm = ScheduleWizardTest.backupAlarm(mApp);
		assertEquals(now - DateUtils.HOUR_IN_MILLIS, alarm.getTriggerAtMs());

		// Firing delivers the alarm's PendingIntent, and the service start that follows is only
		// recorded. waitForStartedService takes that intent, and the service is then built and run
		// by hand with it.
		shadowOf(mApp.getSystemService(AlarmManager.class)).fireAlarm(alarm);
		Intent serviceIntent = waitForStartedService();
		assertEquals(BackupRestoreService.class.getName(), serviceIntent.getComponent().getClassName());
		Robolectric.buildService(BackupRestoreService.class, serviceIntent).create().startCommand(0, 1);
		// Waits until last_backup_date is written, the backup alarm has moved past now, and no
		// operation is running. On timeout the loop just ends and the assertions below fail.
		long deadline = System.currentTimeMillis() + 30000;
		while ((PreferenceHelper.getLongPreference(mApp, "last_backup_date") == 0
				|| ScheduleWizardTest.backupAlarm(mApp).getTriggerAtMs() <= now || BackupRestoreService.isOperationInProgress())
				&& System.currentTimeMillis() < deadline) {
			ScheduleWizardTest.idle();
			Thread.sleep(50);
		}

		String[] files = new File(mFolder).list();
		assertNotNull(files);
		// The joined file list is the failure message, so a failure shows what was written.
		assertTrue(String.join(",", files), hasFile(files, "calls-"));
		String messages = new String(Files.readAllBytes(new File(mFolder, fileNamed(files, "sms-")).toPath()), StandardCharsets.UTF_8);
		assertTrue(messages, messages.contains("count=\"3\"") && messages.contains("body=\"three\""));
		// The next run is one day after this one, at 02:30
		ScheduledAlarm next = ScheduleWizardTest.backupAlarm(mApp);
		Calendar expected = Calendar.getInstance();
		// Last Schedule Date is read after the run, so it is the time this run recorded; one day
		// later, set to 02:30 local time, is the expected trigger.
		expected.setTimeInMillis(PreferenceHelper.getLongPreference(mApp, "Last Schedule Date") + DateUtils.DAY_IN_MILLIS);
		expected.set(Calendar.HOUR_OF_DAY, 2);
		expected.set(Calendar.MINUTE, 30);
		// Compared in whole minutes, so the seconds and milliseconds left in the Calendar from the
		// base time do not count.
		assertEquals(expected.getTimeInMillis() / 60000, next.getTriggerAtMs() / 60000);
	}

	@Test
	public void bootSetsTheBackupAlarmAgain() throws Exception {
		AlarmProcessor.updateAlarm(mApp);
		// The trigger time that updateAlarm recorded, which the alarm set after boot must match.
		long next = PreferenceHelper.getLongPreference(mApp, "next_scheduled_backup_date");
		// Alarms do not survive a reboot
		AlarmManager alarmManager = mApp.getSystemService(AlarmManager.class);
		// Each alarm is cancelled by its own PendingIntent, leaving none, as after a reboot.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}
		assertNull(ScheduleWizardTest.backupAlarm(mApp));

		// The broadcast is only queued; the loop below idles the looper so it is delivered and its
		// work runs.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		long deadline = System.currentTimeMillis() + 30000;
		// The reminders are set again after the schedule (first_run_date is written then)
		while ((ScheduleWizardTest.backupAlarm(mApp) == null || PreferenceHelper.getLongPreference(mApp, "first_run_date") == 0)
				&& System.currentTimeMillis() < deadline) {
			ScheduleWizardTest.idle();
			Thread.sleep(20);
		}
		assertEquals(next, ScheduleWizardTest.backupAlarm(mApp).getTriggerAtMs());
	}

	@Test
	public void swipingAwayAFailedBackupNotificationForgetsTheFailure() throws Exception {
		// Messages permission taken back: the scheduled backup fails and says so
		shadowOf(mApp).denyPermissions(Manifest.permission.READ_SMS);
		// The start is recorded and not run, so the service is built by hand with the recorded
		// intent.
		BackupRestoreService.startScheduledBackup(mApp, 0, true);
		Robolectric.buildService(BackupRestoreService.class, waitForStartedService()).create().startCommand(0, 1);
		long deadline = System.currentTimeMillis() + 30000;
		Notification notification;
		// The progress notification (same id) is replaced by the result
		while (((notification = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(5)) == null
				|| notification.deleteIntent == null || BackupRestoreService.isOperationInProgress())
				&& System.currentTimeMillis() < deadline) {
			ScheduleWizardTest.idle();
			Thread.sleep(50);
		}
		assertNotNull(notification.deleteIntent);
		assertTrue(PreferenceHelper.preferenceExists(mApp, "last_failed_operation_result"));

		// Sending the deleteIntent is what swiping the notification away does; idling delivers it
		// before the check.
		notification.deleteIntent.send();
		ScheduleWizardTest.idle();
		assertFalse(PreferenceHelper.preferenceExists(mApp, "last_failed_operation_result"));
	}

	/**
	 * getNextStartedService removes each intent it returns from the queue. After 30 seconds with
	 * nothing started this returns null, and callers then fail on the null intent.
	 */
	private Intent waitForStartedService() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return intent;
	}

	private static boolean hasFile(String[] files, String prefix) {
		return fileNamed(files, prefix) != null;
	}

	/**
	 * Returns the first name with the prefix and an .xml ending, or null. File.list has no set
	 * order, so with several matches any one of them may come back.
	 */
	private static String fileNamed(String[] files, String prefix) {
		for (String file : files) {
			if (file.startsWith(prefix) && file.endsWith(".xml")) {
				return file;
			}
		}
		return null;
	}
}
