package com.mirazo.SMSBackupRestore.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * When AlarmProcessor.updateAlarm puts the next scheduled backup: before the first run, after a run,
 * after a missed run, and when the time zone changes.
 */
@RunWith(RobolectricTestRunner.class)
public class NextAlarmTimeTest {

	private Application mApp;
	private TimeZone mZone;

	@Before
	public void setUp() {
		mZone = TimeZone.getDefault();
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
		PreferenceHelper.setBooleanPreference(mApp, "Use Scheduled Backups", true);
		PreferenceHelper.setStringPreference(mApp, "Repeat Every", "1");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	@Test
	public void firstAlarmIsTheNextOccurrenceOfTheChosenTimeOnTheMinute() {
		Calendar now = Calendar.getInstance();
		// An hour that has passed today goes to tomorrow; one still ahead stays today
		for (int offset : new int[]{-1, 1}) {
			int hour = (now.get(Calendar.HOUR_OF_DAY) + 24 + offset) % 24;
			schedule(AlarmProcessor.REPEAT_TYPE_DAILY, hour, 15, 0);
			assertEquals(next(0, hour, 15), alarmTime());
		}

		// Weekly: the next such day at that time
		PreferenceHelper.setIntPreference(mApp, "schedule_day_of_week", Calendar.WEDNESDAY);
		schedule(AlarmProcessor.REPEAT_TYPE_WEEKLY, 4, 45, 0);
		assertEquals(next(Calendar.WEDNESDAY, 4, 45), alarmTime());

		// Hourly: the next top of the hour
		schedule(AlarmProcessor.REPEAT_TYPE_HOURLY, 0, 0, 0);
		Calendar topOfHour = Calendar.getInstance();
		topOfHour.add(Calendar.HOUR_OF_DAY, 1);
		topOfHour.set(Calendar.MINUTE, 0);
		assertEquals(minutes(topOfHour.getTimeInMillis()), minutes(alarmTime()));
	}

	@Test
	public void afterARunTheAlarmIsOneIntervalLaterOrAtOnceWhenARunWasMissed() {
		// Every 2 days at 03:20, last run a minute ago: the day after tomorrow at 03:20
		PreferenceHelper.setStringPreference(mApp, "Repeat Every", "2");
		long lastRun = System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS;
		schedule(AlarmProcessor.REPEAT_TYPE_DAILY, 3, 20, lastRun);
		Calendar expected = Calendar.getInstance();
		expected.setTimeInMillis(lastRun + 2 * DateUtils.DAY_IN_MILLIS);
		expected.set(Calendar.HOUR_OF_DAY, 3);
		expected.set(Calendar.MINUTE, 20);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		assertEquals(expected.getTimeInMillis(), alarmTime());

		// Daily, the phone was off for three days: catch up one day after the last run, i.e. now
		PreferenceHelper.setStringPreference(mApp, "Repeat Every", "1");
		lastRun = System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS;
		schedule(AlarmProcessor.REPEAT_TYPE_DAILY, 3, 20, lastRun);
		assertEquals(lastRun + DateUtils.DAY_IN_MILLIS, alarmTime());
	}

	@Test
	public void timeZoneChangeKeepsTheLocalTimeOfDay() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		schedule(AlarmProcessor.REPEAT_TYPE_DAILY, 2, 30, 0);
		assertEquals(minutes(next(0, 2, 30)), minutes(alarmTime()));

		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		ScheduleWizardTest.idle();
		// 02:30 in Tokyo, within the next day
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarmTime());
		assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		long ahead = alarmTime() - System.currentTimeMillis();
		assertTrue(ahead > -DateUtils.MINUTE_IN_MILLIS && ahead <= DateUtils.DAY_IN_MILLIS);
	}

	/** Saves a schedule as the wizard does and arms it. */
	private void schedule(int repeatType, int hour, int minute, long lastRun) {
		PreferenceHelper.setIntPreference(mApp, "Repeat Type", repeatType);
		PreferenceHelper.setStringPreference(mApp, "Time of Backup", String.valueOf(hour));
		PreferenceHelper.setIntPreference(mApp, "schedule_minute", minute);
		PreferenceHelper.setLongPreference(mApp, "Last Schedule Date", lastRun);
		PreferenceHelper.setLongPreference(mApp, "next_scheduled_backup_date", 0L);
		AlarmProcessor.updateAlarm(mApp);
	}

	private long alarmTime() {
		return ScheduleWizardTest.backupAlarm(mApp).getTriggerAtMs();
	}

	/** The first hour:minute:00.000 from now on, on the given day of the week unless 0. */
	private static long next(int dayOfWeek, int hour, int minute) {
		long now = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		while (calendar.getTimeInMillis() < now
				|| (dayOfWeek != 0 && calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek)) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar.getTimeInMillis();
	}

	private static long minutes(long millis) {
		return millis / DateUtils.MINUTE_IN_MILLIS;
	}
}
