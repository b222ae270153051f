/*
 * Edits only the backup schedule, using a one-step wizard that reuses the When fragment and the
 * ScheduleBackupWizardData model of the full schedule wizard. onCreate loads the schedule
 * preferences into that model, or restores it after recreation, and registers it under
 * "schedule_backup_wizard_data" before the base class is created. finishWizard saves the schedule
 * keys, sets or cancels the alarm and closes without starting a backup. Cancel closes at once with
 * nothing saved.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.ScheduleBackupWizardWhenFragment;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.annotation.Nonnull;

public class ScheduleSettingsActivity extends WizardActivityBase {

    /**
     * Registered with the base class in onCreate and written to the saved state so edits survive
     * recreation.
     */
    private ScheduleBackupWizardData mWizardData;

    @Override
    public void cancelWizard() {
        // There is no confirmation dialog here, and no preference is written.
        finish();
    }

    @Override
    public void finishWizard() {
        savePreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            createWizardData();
        } else {
            mWizardData = (ScheduleBackupWizardData)savedInstanceState.getSerializable("schedule_backup_wizard_data");
        }

        // Registered before super.onCreate, in the same order as the full wizard.
        setWizardData("schedule_backup_wizard_data", mWizardData);
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nonnull
    protected Fragment getFragment(int wizardStep) {
        // Step 1 is the only valid step, matching getTotalStepsCount returning 1.
        switch(wizardStep) {
            case 1:
                return new ScheduleBackupWizardWhenFragment();
            default:
                throw new RuntimeException("Fragment for step " + wizardStep +
                        " requested but this wizard only has " + getTotalStepsCount() + " steps");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("schedule_backup_wizard_data", mWizardData);
    }

    private void createWizardData() {

        mWizardData = new ScheduleBackupWizardData();

        // The schedule switch is loaded here too, so savePreferences writes back the stored value
        // when the user leaves it alone.
        mWizardData.ScheduleEnabled = PreferenceHelper.getBooleanPreference(this, "Use Scheduled Backups");

        mWizardData.RepeatType = PreferenceHelper.getIntPreference(this, "Repeat Type", AlarmProcessor.REPEAT_TYPE_NONE);
        mWizardData.RepeatDay = PreferenceHelper.getIntPreference(this, "schedule_day_of_week", 1);
        String scheduleHour = PreferenceHelper.getStringPreference(this, "Time of Backup");
        // A missing hour becomes "0". A non-numeric value is logged and leaves RepeatHour at its
        // initial value.
        scheduleHour = TextUtils.isEmpty(scheduleHour) ? "0" : scheduleHour;

        try {
            mWizardData.RepeatHour = Integer.parseInt(scheduleHour);
        } catch(NumberFormatException nfe){
            LogHelper.logError(this, "Could not parse schedule hour");
        }

        // When never stored, the minute defaults to the current minute of the clock.
        mWizardData.RepeatMinute = PreferenceHelper.getIntPreference(this, "schedule_minute",
                GregorianCalendar.getInstance().get(Calendar.MINUTE));

        mWizardData.ExecuteScheduleExact = PreferenceHelper.getBooleanPreference(this, "execute_schedule_exact");
        mWizardData.DisableNotifications = PreferenceHelper.getBooleanPreference(this, "Disable Notifications");

        String intervalText = PreferenceHelper.getStringPreference(this, "Repeat Every");
        intervalText = TextUtils.isEmpty(intervalText) ? "1" : intervalText;

        try {
            // An unparsable interval is logged and replaced with 1, so at least a valid number is
            // always saved.
            mWizardData.RepeatInterval = Integer.parseInt(intervalText);
        } catch(NumberFormatException nfe) {
            LogHelper.logError(this, "Could not parse schedule repeat interval");
            mWizardData.RepeatInterval = 1;
        }
    }

    /**
     * Writes only schedule keys; what to back up and where to send it keep their stored values.
     */
    private void savePreferences() {
        ScheduleBackupWizardData wizardData = (ScheduleBackupWizardData)getWizardData("schedule_backup_wizard_data");
        PreferenceHelper.setBooleanPreference(this, "Use Scheduled Backups", wizardData.ScheduleEnabled);
        PreferenceHelper.setStringPreference(this, "Time of Backup", String.valueOf(wizardData.RepeatHour));
        PreferenceHelper.setIntPreference(this, "schedule_minute", wizardData.RepeatMinute);
        PreferenceHelper.setStringPreference(this, "Repeat Every", String.valueOf(wizardData.RepeatInterval));
        PreferenceHelper.setIntPreference(this, "Repeat Type", wizardData.RepeatType);
        PreferenceHelper.setIntPreference(this, "schedule_day_of_week", wizardData.RepeatDay);
        PreferenceHelper.setBooleanPreference(this, "execute_schedule_exact", wizardData.ExecuteScheduleExact);
        PreferenceHelper.setBooleanPreference(this, "Disable Notifications", wizardData.DisableNotifications);
        // Both the last and next dates are zeroed here, whereas the full wizard stores the current
        // time as the last schedule date.
        PreferenceHelper.setLongPreference(this, "Last Schedule Date", 0L);
        PreferenceHelper.setLongPreference(this, "next_scheduled_backup_date", 0L);

        // Turn the schedule on or off
        if(wizardData.ScheduleEnabled) {
            // Called after all preferences above are written.
            AlarmProcessor.updateAlarm(this);
        } else {
            AlarmProcessor.cancelAlarm(this);
        }

        // Closes on both branches; unlike the full wizard, no backup is started.
        finish();
    }

    /*
     * Override so the finish button reads "Save"
     * @see com.mirazo.SMSBackupRestore.activities.WizardActivityBase#getFinishButtonText()
     */
    @Override
    protected int getFinishButtonText() {
        return R.string.button_save;
    }

    @Override
    protected int getTotalStepsCount() {
        // Ask the user when
        return 1;
    }
}
