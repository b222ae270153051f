/*
 * Checks the "create your first backup" and "schedule your backups" reminders that AlarmProcessor
 * sets and posts. setUp installs the fake telephony provider, grants read permissions, and points
 * backups at the app's internal folder. Tests set first-run and last-backup dates as preferences
 * and add messages or calls. They then fire a reminder alarm, call AlarmProcessor directly, or
 * send it a broadcast with the reminder action, idling the main looper after each. reminder finds
 * a scheduled alarm by its action PREFIX + name, clearAlarms cancels them all, and at computes the
 * expected trigger times. Results are read as notification 6 (first backup), notification 2
 * (schedule), alarms or "_shown" flags.
 */
package com.mirazo.SMSBackupRestore.schedule;

import static org.junit.Assert.assertEquals;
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
import android.text.format.DateUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

/**
 * "create your first backup" reminders, counted from the first run.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupReminderTest {

	/**
	 * Every reminder action is this prefix plus a name such as "backups_2_days"; reminder and the
	 * direct broadcasts both build actions this way.
	 */
	private static final String PREFIX = "com.mirazo.SMSBackupRestore.reminders.action.";

	/**
	 * The application whose preferences, alarms and notifications all tests read and write.
	 */
	private Application mApp;
	/**
	 * Shadow of the AlarmManager, used to list, fire and find scheduled alarms.
	 */
	private ShadowAlarmManager mAlarms;

	@Before
	public void setUp() {
		FakeTelephonyProvider.install();
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK);
		mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
		// Backups go to the app's internal folder and are kept locally, so a backup started from a
		// reminder has a place to write.
		PreferenceHelper.setStringPreference(mApp, "Backup Folder", BackupFileHelper.Instance().getInternalAppFolder(mApp));
		PreferenceHelper.setBooleanPreference(mApp, "keep_backups_locally", true);
	}

	@Test
	public void twoDaysWithoutABackupPostsAReminderThatStartsABackup() {
		long now = System.currentTimeMillis();
		// The first run was three days ago, so the two-day reminder is already due when it fires.
		PreferenceHelper.setLongPreference(mApp, "first_run_date", now - 3 * DateUtils.DAY_IN_MILLIS);
		for (int i = 0; i < 5; i++) {
			// Five SMS, one second apart going back from now, with addresses "+15551230000" to
			// "+15551230004", so there is something to back up.
			FakeTelephonyProvider.addSms("+1555123000" + i, "text " + i, now - 1000 * i, 1);
		}

		// The home screen registers the reminders on start
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		// Fires the two-day alarm that MainActivity registered, then idles so the broadcast and
		// its notification are handled.
		mAlarms.fireAlarm(reminder("backups_2_days"));
		ScheduleWizardTest.idle();

		Notification notification = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(6);
		assertNotNull(notification);
		assertEquals(mApp.getString(R.string.create_first_backup), shadowOf(notification).getContentTitle().toString());
		assertEquals(mApp.getString(R.string.backup_reminder_2_days), shadowOf(notification).getContentText().toString());

		// Tapping it opens the home screen, which starts a backup
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CreateBackupActivity.class.getName(), started.getComponent().getClassName());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
	}

	@Test
	public void remindersAreSetTwoDaysAWeekAndAMonthAfterTheFirstRunUntilDue() {
		// First run today: three reminders ahead
		Calendar firstRun = Calendar.getInstance();
		PreferenceHelper.setLongPreference(mApp, "first_run_date", firstRun.getTimeInMillis());
		AlarmProcessor.addBackupReminder(mApp);
		// at adds to a copy of firstRun: two days, seven days and one month later.
		assertEquals(at(firstRun, Calendar.DAY_OF_MONTH, 2), reminder("backups_2_days").getTriggerAtMs());
		assertEquals(at(firstRun, Calendar.DAY_OF_MONTH, 7), reminder("backups_1_week").getTriggerAtMs());
		assertEquals(at(firstRun, Calendar.MONTH, 1), reminder("backups_1_month").getTriggerAtMs());

		// First run ten days ago: the week reminder is due, so the two-day one is not set again
		clearAlarms();
		// With the first run ten days back, two days and seven days have both passed. The two-day
		// reminder must be absent and the week and month ones present.
		firstRun.add(Calendar.DAY_OF_MONTH, -10);
		PreferenceHelper.setLongPreference(mApp, "first_run_date", firstRun.getTimeInMillis());
		AlarmProcessor.addBackupReminder(mApp);
		assertNull(reminder("backups_2_days"));
		assertNotNull(reminder("backups_1_week"));
		assertNotNull(reminder("backups_1_month"));

		// Once a backup exists no reminder is set
		clearAlarms();
		// A last_backup_date of now alone stops every reminder; the alarm list must be empty.
		PreferenceHelper.setLongPreference(mApp, "last_backup_date", System.currentTimeMillis());
		AlarmProcessor.addBackupReminder(mApp);
		assertTrue(mAlarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void noReminderWhenABackupExistsOrThereIsNothingToBackUp() {
		NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
		// Nothing on the phone
		mApp.sendBroadcast(new Intent(PREFIX + "backups_1_week").setClass(mApp, AlarmProcessor.class));
		ScheduleWizardTest.idle();
		assertNull(shadowOf(notifications).getNotification(6));
		// The fired reminder and the shorter one are marked shown all the same
		assertTrue(PreferenceHelper.getBooleanPreference(mApp, "backup_reminder_1_week_shown"));
		assertTrue(PreferenceHelper.getBooleanPreference(mApp, "backup_reminder_2_days_shown"));

		// Messages, but a backup was made
		FakeTelephonyProvider.addSms("+15551230000", "text", System.currentTimeMillis(), 1);
		PreferenceHelper.setLongPreference(mApp, "last_backup_date", System.currentTimeMillis());
		mApp.sendBroadcast(new Intent(PREFIX + "backups_1_month").setClass(mApp, AlarmProcessor.class));
		ScheduleWizardTest.idle();
		assertNull(shadowOf(notifications).getNotification(6));
	}

	@Test
	public void scheduleReminderAfterABackupOpensTheScheduleUnlessBackupsAreScheduled() {
		// The last backup is eight days old, past the one-week mark. Backing up both messages and
		// calls is switched on.
		long lastBackup = System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS;
		PreferenceHelper.setLongPreference(mApp, "last_backup_date", lastBackup);
		PreferenceHelper.setBooleanPreference(mApp, "backup_text_messages", true);
		PreferenceHelper.setBooleanPreference(mApp, "backup_call_logs", true);
		// One SMS and one call are dated after the last backup, so there is new data since then.
		FakeTelephonyProvider.addSms("+15551230000", "new", lastBackup + 1000, 1);
		FakeTelephonyProvider.addCall("+15551230000", lastBackup + 2000, 30, 1);
		NotificationManager notifications = mApp.getSystemService(NotificationManager.class);

		// Set after a backup: a week has passed, so the week reminder fires at once
		AlarmProcessor.addScheduledBackupReminder(mApp);
		mAlarms.fireAlarm(reminder("schedule_backups_1_week"));
		ScheduleWizardTest.idle();
		// The schedule reminder uses notification 2, and tapping it opens
		// ScheduleSettingsActivity.
		Notification notification = shadowOf(notifications).getNotification(2);
		assertNotNull(notification);
		assertEquals(mApp.getString(R.string.schedule_your_backups), shadowOf(notification).getContentTitle().toString());
		assertEquals(ScheduleSettingsActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Once backups are scheduled, the month reminder stays silent
		notifications.cancelAll();
		// With scheduled backups switched on, the month reminder sent next must post nothing.
		PreferenceHelper.setBooleanPreference(mApp, "Use Scheduled Backups", true);
		mApp.sendBroadcast(new Intent(PREFIX + "schedule_backups_1_month").setClass(mApp, AlarmProcessor.class));
		ScheduleWizardTest.idle();
		assertNull(shadowOf(notifications).getNotification(2));
	}

	/**
	 * Compares the action of each alarm's saved PendingIntent with PREFIX + name; returns null
	 * when none matches.
	 */
	private ScheduledAlarm reminder(String name) {
		for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
			if ((PREFIX + name).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Cancels each alarm through the AlarmManager, so later checks see only the alarms set
	 * afterwards.
	 */
	private void clearAlarms() {
		for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
			mApp.getSystemService(AlarmManager.class).cancel(alarm.operation);
		}
	}

	/**
	 * Works on a clone, so the caller's Calendar is left unchanged. The second test reuses
	 * firstRun for three sums before moving it back ten days.
	 */
	private static long at(Calendar from, int field, int amount) {
		Calendar calendar = (Calendar) from.clone();
		calendar.add(field, amount);
		return calendar.getTimeInMillis();
	}
}
