/*
 * Drives MainActivity, ScheduleBackupWizardActivity and ScheduleSettingsActivity by clicking their
 * views, idling the main looper after each step so posted work runs. It then checks the "Use
 * Scheduled Backups" preference and the backup alarm. backupAlarm finds that alarm among the
 * AlarmManager shadow's scheduled alarms, and idle drains the main looper. Both are static and
 * package-visible, and BackupReminderTest and NextAlarmTimeTest call them too. setUp installs the
 * fake provider, grants permissions and sets a local backup folder, so the wizard's first backup
 * can start.
 */
package com.mirazo.SMSBackupRestore.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleBackupWizardActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Home "Set up" opens the schedule wizard; finishing it for a daily backup sets the backup alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleWizardTest {

	/**
	 * The application whose preferences and alarms the tests check.
	 */
	private Application mApp;

	@Before
	public void setUp() {
		FakeTelephonyProvider.install();
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED);
		// Backups kept in the app's own folder; the "only on this phone" warning was turned off earlier
		PreferenceHelper.setStringPreference(mApp, "Backup Folder", BackupFileHelper.Instance().getInternalAppFolder(mApp));
		PreferenceHelper.setBooleanPreference(mApp, "keep_backups_locally", true);
		PreferenceHelper.setBooleanPreference(mApp, "disable_local_only_backup_warning", true);
	}

	@Test
	public void finishingTheWizardForADailyBackupSetsAnExactAlarmAtThatTime() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The "Set up" view must be showing on the home screen before it is clicked.
		View setUp = main.findViewById(R.id.main_no_backups_setup_textView);
		assertTrue(setUp.isShown());
		setUp.performClick();
		Intent wizardIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(ScheduleBackupWizardActivity.class.getName(), wizardIntent.getComponent().getClassName());

		ScheduleBackupWizardActivity wizard = Robolectric.buildActivity(ScheduleBackupWizardActivity.class, wizardIntent)
				.setup().get();
		// Wizard pages change through posted work, so the looper is idled after every click before
		// the next view is used.
		idle();
		wizard.findViewById(R.id.wizard_action_next_textView).performClick(); // what
		idle();
		wizard.findViewById(R.id.wizard_action_next_textView).performClick(); // where
		idle();
		// The switch turns scheduling on; the daily choice and the time link follow.
		wizard.findViewById(R.id.schedule_backup_wizard_when_schedule_switch).performClick();
		wizard.findViewById(R.id.schedule_backup_when_daily_radioButton).performClick();
		wizard.findViewById(R.id.schedule_backup_when_change_daily_time_textView).performClick();
		idle();
		// The time dialog is the latest one, an androidx AlertDialog holding the TimePicker; it is
		// set to 02:30 and confirmed.
		AlertDialog timeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = timeDialog.findViewById(R.id.time_picker_timePicker);
		picker.setHour(2);
		picker.setMinute(30);
		timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		wizard.findViewById(R.id.wizard_action_next_textView).performClick(); // finish
		idle();

		assertTrue(wizard.isFinishing());
		assertTrue(PreferenceHelper.getBooleanPreference(mApp, "Use Scheduled Backups"));
		ScheduledAlarm alarm = backupAlarm(mApp);
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm must be RTC_WAKEUP with an exact window.
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		// A backup starts now, so the first scheduled one is tomorrow at 02:30
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 2);
		tomorrow.set(Calendar.MINUTE, 30);
		// tomorrow still carries the current seconds and milliseconds, so both sides are cut to
		// whole minutes. 02:30 tomorrow with any seconds and the alarm at 02:30:00.000 give the
		// same minute.
		assertEquals(tomorrow.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
		// The first backup starts at once
		assertNotNull(shadowOf(mApp).getNextStartedService());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
	}

	@Test
	public void editingTheScheduleToOffCancelsTheAlarm() {
		// A daily schedule at hour "2" is saved and armed first, so there is an alarm for the edit
		// to cancel.
		PreferenceHelper.setBooleanPreference(mApp, "Use Scheduled Backups", true);
		PreferenceHelper.setIntPreference(mApp, "Repeat Type", AlarmProcessor.REPEAT_TYPE_DAILY);
		PreferenceHelper.setStringPreference(mApp, "Time of Backup", "2");
		AlarmProcessor.updateAlarm(mApp);
		assertNotNull(backupAlarm(mApp));

		// Home, scheduled backup card, "Edit schedule"
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View edit = main.findViewById(R.id.main_scheduled_backup_cardView).findViewById(R.id.scheduled_backup_edit_textView);
		assertTrue(edit.isShown());
		edit.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ScheduleSettingsActivity.class.getName(), intent.getComponent().getClassName());
		ScheduleSettingsActivity settings = Robolectric.buildActivity(ScheduleSettingsActivity.class, intent).setup().get();
		idle();
		// Switching scheduling off opens a confirmation dialog, which the positive button accepts.
		settings.findViewById(R.id.schedule_backup_wizard_when_schedule_switch).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The same wizard button saves the settings and closes the screen.
		settings.findViewById(R.id.wizard_action_next_textView).performClick(); // Save
		idle();

		assertTrue(settings.isFinishing());
		assertFalse(PreferenceHelper.getBooleanPreference(mApp, "Use Scheduled Backups"));
		// After saving, no alarm with the backup action may remain.
		assertNull(backupAlarm(mApp));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
	}

	/** The alarm whose broadcast runs the scheduled backup, or null. */
	static ScheduledAlarm backupAlarm(Application app) {
		// Both the AlarmProcessor component and the "com.mirazo.BackupRestore.Backup" action must
		// match, which keeps other alarms sent to AlarmProcessor out.
		for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (AlarmProcessor.class.getName().equals(intent.getComponent().getClassName())
					&& "com.mirazo.BackupRestore.Backup".equals(intent.getAction())) {
				return alarm;
			}
		}
		return null;
	}

	static void idle() {
		// Runs every task already posted to the main looper, including broadcasts and click work.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
