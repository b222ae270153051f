/*
 * Runs a three-step wizard that chooses what to back up, where to send it and when to repeat it.
 * All choices live in one serializable ScheduleBackupWizardData object. On a fresh start onCreate
 * builds that object from stored preferences; after recreation it takes it back from the saved
 * state. Either way it registers the object under "schedule_backup_wizard_data" before the base
 * class is created. finishWizard writes every field back to preferences, sets or cancels the
 * alarm, then opens the archive screen or starts a backup before closing. Cancelling asks for
 * confirmation, and only a positive click on that dialog closes the activity.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.fragments.ScheduleBackupWizardWhatFragment;
import com.mirazo.SMSBackupRestore.fragments.ScheduleBackupWizardWhenFragment;
import com.mirazo.SMSBackupRestore.fragments.ScheduleBackupWizardWhereFragment;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.annotation.Nonnull;

public class ScheduleBackupWizardActivity extends WizardActivityBase
                                          implements DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * The same tag is used to show the dialog and to recognise its positive click in
     * onDialogPositiveClick.
     */
    private final static String CONFIRM_CANCEL_TAG = "confirm_cancel_wizard";

    /**
     * The same object is registered with the base class in onCreate and written to the saved state
     * in onSaveInstanceState.
     */
    private ScheduleBackupWizardData mWizardData;

    @Override
    public void cancelWizard() {
        // The title is null, so the dialog shows only the confirmation text with Yes and No
        // buttons.
        AlertDialogFragment alertFragment =
                AlertDialogFragment.newInstance(
                        null,
                        this.getString(R.string.confirm_cancel_scheduled_backup),
                        this.getString(R.string.button_yes),
                        this.getString(R.string.button_no));

        // "Yes" reaches onDialogPositiveClick with this tag and finishes the activity. "No", back
        // and dismiss reach empty handlers, so the wizard stays open.
        showDialogSafely(alertFragment, CONFIRM_CANCEL_TAG);
    }

    @Override
    public void finishWizard() {
        // Save the settings
        ScheduleBackupWizardData wizardData = (ScheduleBackupWizardData)getWizardData("schedule_backup_wizard_data");

        PreferenceHelper.setBooleanPreference(this, "backup_call_logs", wizardData.CallsEnabled);
        PreferenceHelper.setBooleanPreference(this, "backup_text_messages", wizardData.MessagesEnabled);
        PreferenceHelper.setBooleanPreference(this, "Selected Conversations Only", wizardData.SelectedConversationsOnly);
        PreferenceHelper.setBooleanPreference(this, "enable_media_backup", wizardData.MediaEnabled);

        PreferenceHelper.setBooleanPreference(this, "Use Scheduled Backups", wizardData.ScheduleEnabled);
        // Hour and repeat interval are stored as strings, while minute, type and day are stored as
        // ints. createWizardData here and in ScheduleSettingsActivity parses them back in the same
        // way, so a type change must be made in all three places.
        PreferenceHelper.setStringPreference(this, "Time of Backup", String.valueOf(wizardData.RepeatHour));
        PreferenceHelper.setIntPreference(this, "schedule_minute", wizardData.RepeatMinute);
        PreferenceHelper.setStringPreference(this, "Repeat Every", String.valueOf(wizardData.RepeatInterval));
        PreferenceHelper.setIntPreference(this, "Repeat Type", wizardData.RepeatType);
        PreferenceHelper.setIntPreference(this, "schedule_day_of_week", wizardData.RepeatDay);
        PreferenceHelper.setBooleanPreference(this, "upload_wifi_only", wizardData.WifiOnly);
        PreferenceHelper.setBooleanPreference(this, "upload_charging_only", wizardData.ChargingOnly);

        PreferenceHelper.setBooleanPreference(this, "send_backup_drive", wizardData.GoogleDriveEnabled);
        PreferenceHelper.setBooleanPreference(this, "send_backup_dropbox", wizardData.DropboxEnabled);
        PreferenceHelper.setBooleanPreference(this, "send_backup_one_drive", wizardData.OneDriveEnabled);
        PreferenceHelper.setBooleanPreference(this, "send_backup_web_dav", wizardData.WebDavEnabled);
        PreferenceHelper.setBooleanPreference(this, "keep_backups_locally", wizardData.LocalEnabled);
        PreferenceHelper.setBooleanPreference(this, "Disable Notifications", wizardData.DisableNotifications);

        // The primary location follows a fixed priority of Drive, Dropbox, OneDrive, WebDAV, then
        // Local. For example, Dropbox plus Local stores "Dropbox". With none enabled, the stored
        // value is left as it was.
        if (wizardData.GoogleDriveEnabled) {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "GoogleDrive");
        } else if (wizardData.DropboxEnabled) {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "Dropbox");
        } else if (wizardData.OneDriveEnabled) {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "OneDrive");
        } else if (wizardData.WebDavEnabled) {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "WebDAV");
        } else if (wizardData.LocalEnabled) {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "Local");
        }

        PreferenceHelper.setBooleanPreference(this, "execute_schedule_exact", wizardData.ExecuteScheduleExact);
        // Set to 0 before the alarm is updated or cancelled below.
        PreferenceHelper.setLongPreference(this, "next_scheduled_backup_date", 0L);

        // Record "now" as the last schedule date
        PreferenceHelper.setLongPreference(this, "Last Schedule Date", new GregorianCalendar().getTimeInMillis());

        // Turn the schedule on or off
        if(wizardData.ScheduleEnabled) {
            // Runs only after every preference above has been written; both alarm calls receive
            // just the context.
            AlarmProcessor.updateAlarm(this);
        } else {
            AlarmProcessor.cancelAlarm(this);
        }

        // Trigger a backup (if not already backing up)
        int backupType = PreferenceHelper.getIntPreference(this, "backup_type");

        // If the backup type is 2 and an old archive file exists for calls or sms, the archive
        // screen opens instead of a backup. This branch does not check BackupInProgress.
        if(backupType == 2 &&
                (BackupFileHelper.Instance().oldArchiveBackupFileFound(this, "calls") ||
                 BackupFileHelper.Instance().oldArchiveBackupFileFound(this, "sms"))) {
            Intent archiveIntent = new Intent(this, ArchiveBackupActivity.class);
            archiveIntent.putExtra("old_archive_backup_found", true);
            this.startActivity(archiveIntent);
        } else if(!wizardData.BackupInProgress){
            BackupRestoreService.startScheduledBackup(this, backupType, true);
        }

        // Reached on every branch, so the wizard always closes after saving.
        finish();
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {

    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        // Any other tag is ignored.
        if (CONFIRM_CANCEL_TAG.equals(tag)) {
            finish();
        }
    }

    @Override
    protected int getFinishButtonText() {
        // The label follows the state captured at creation: "Finish" when a backup was already
        // running, since finishWizard then starts none; otherwise "Back up now".
        return mWizardData.BackupInProgress ? R.string.finish : R.string.back_up_now;
    }

    @Override
    @Nonnull
    protected Fragment getFragment(int wizardStep) {

        // Steps are 1-based: 1 is What, 2 is Where, 3 is When. Any other number throws, so these
        // cases must match getTotalStepsCount.
        switch(wizardStep) {
            case 1:
                return new ScheduleBackupWizardWhatFragment();
            case 2:
                return new ScheduleBackupWizardWhereFragment();
            case 3:
                return new ScheduleBackupWizardWhenFragment();
            default:
                throw new RuntimeException("Fragment for step " + wizardStep +
                        " requested but this wizard only has " + getTotalStepsCount() + " steps");
        }
    }

    @Override
    protected int getTotalStepsCount() {
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the activity is being restored, restore the wizard data from the savedInstanceState
        if(savedInstanceState == null) {
            createWizardData();
        } else {
            // After recreation the object comes back with the edits made before the activity was
            // destroyed.
            mWizardData = (ScheduleBackupWizardData)savedInstanceState.getSerializable("schedule_backup_wizard_data");
        }

        // Registered before super.onCreate runs, so the data exists before the base class builds
        // the wizard.
        setWizardData("schedule_backup_wizard_data", mWizardData);
        // Refreshed on every creation, including restores, so the saved value of this flag is
        // always overwritten.
        mWizardData.BackupInProgress = BackupRestoreService.isOperationInProgress();

        super.onCreate(savedInstanceState);
        setUpButtonAsClose();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the live object so onCreate can hand the same choices back after recreation.
        outState.putSerializable("schedule_backup_wizard_data", mWizardData);
    }

    private void createWizardData() {

        mWizardData = new ScheduleBackupWizardData();

        // Calls, messages and media default to true when never stored. The remaining booleans use
        // the getter without a default.
        mWizardData.CallsEnabled = PreferenceHelper.getBooleanPreference(this, "backup_call_logs", true);
        mWizardData.MessagesEnabled = PreferenceHelper.getBooleanPreference(this, "backup_text_messages", true);
        mWizardData.MediaEnabled = PreferenceHelper.getBooleanPreference(this, "enable_media_backup", true);
        mWizardData.SelectedConversationsOnly = PreferenceHelper.getBooleanPreference(this, "Selected Conversations Only");

        mWizardData.DropboxEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox");
        mWizardData.GoogleDriveEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_drive");
        mWizardData.OneDriveEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive");
        mWizardData.WebDavEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_web_dav");
        // Local storage counts as enabled only if the preference is on and the storage permission
        // check for the backup folder passes. When permission is missing, finishing writes false
        // to keep_backups_locally.
        mWizardData.LocalEnabled = PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")
                && PermissionManager.checkPermissionsForLocalStorage(this, BackupFileHelper.Instance().getBackupFolder(this));

        String scheduleHour;

        // Repeat type defaults to REPEAT_TYPE_NONE and day of week to 1 when never stored.
        mWizardData.RepeatType = PreferenceHelper.getIntPreference(this, "Repeat Type", AlarmProcessor.REPEAT_TYPE_NONE);
        mWizardData.RepeatDay = PreferenceHelper.getIntPreference(this, "schedule_day_of_week", 1);
        scheduleHour = PreferenceHelper.getStringPreference(this, "Time of Backup");
        // A missing or empty hour becomes "0". A non-numeric value is logged and RepeatHour keeps
        // the value the new object started with; there is no reset as there is for the interval.
        scheduleHour = TextUtils.isEmpty(scheduleHour) ? "0" : scheduleHour;

        try {
            mWizardData.RepeatHour = Integer.parseInt(scheduleHour);
        } catch(NumberFormatException nfe){
            LogHelper.logError(this, "Could not parse schedule hour");
        }

        // When never stored, the minute defaults to the current minute. For example, opening the
        // wizard at 14:37 gives 37.
        mWizardData.RepeatMinute = PreferenceHelper.getIntPreference(this, "schedule_minute",
                GregorianCalendar.getInstance().get(Calendar.MINUTE));

        mWizardData.ChargingOnly = PreferenceHelper.getBooleanPreference(this, "upload_charging_only");
        // The Wi-Fi flag comes from Common.checkAndMergeWifiUploadSettings rather than a single
        // preference read.
        mWizardData.WifiOnly = Common.checkAndMergeWifiUploadSettings(this);

        mWizardData.ExecuteScheduleExact = PreferenceHelper.getBooleanPreference(this, "execute_schedule_exact");
        mWizardData.DisableNotifications = PreferenceHelper.getBooleanPreference(this, "Disable Notifications");

        String intervalText = PreferenceHelper.getStringPreference(this, "Repeat Every");
        // A missing or empty interval becomes "1", and an unparsable value such as "abc" is logged
        // and also set to 1.
        intervalText = TextUtils.isEmpty(intervalText) ? "1" : intervalText;

        try {
            mWizardData.RepeatInterval = Integer.parseInt(intervalText);
        } catch(NumberFormatException nfe) {
            LogHelper.logError(this, "Could not parse schedule repeat interval");
            mWizardData.RepeatInterval = 1;
        }

    }
}
