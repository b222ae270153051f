/*
 * Backs up the app's default shared preferences through the Android backup framework by staging
 * them in a separate preferences file. onCreate registers a SharedPreferencesBackupHelper for that
 * staging file, and each onBackup first copies the default preferences into it so the framework
 * saves a current snapshot. After a restore the framework fills the staging file rather than the
 * live preferences. checkForRestoredPreferences later moves that content into the default
 * preferences and empties the staging file. Both directions use copyPreferences, which replaces
 * the target's contents and leaves out the keys in PREFERENCES_TO_IGNORE.
 */
package com.mirazo.SMSBackupRestore.utilities.preferences;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.IOException;
import java.util.Map;

public class PreferenceBackupHelper extends BackupAgentHelper {

    private static final String LOG_TAG = "SMSBackupRestore";
    /**
     * Key that ties the registered helper to its entity data in the backup set, so restored data
     * is routed to the helper only while this value stays the same.
     */
    private static final String PREFS_BACKUP_KEY = "smbrprefs";
    /**
     * Name of the staging preferences file, the only file the registered backup helper reads and
     * writes.
     */
    private static final String TEMP_SHARED_PREFERENCE_NAME = "TemporaryDefaultSharedPreference";
    /**
     * Keys never copied in either direction, so state such as backup history, upload queues, cloud
     * folder ids, password settings and schedule flags is neither backed up nor restored.
     */
    private static final String[] PREFERENCES_TO_IGNORE = { "add_on_transfer_status",
            "archive_conversations_not_backed_up_exclude",
            "archive_conversations_not_backed_up",
            "backup_reminder_1_month_shown", "backup_reminder_1_week_shown",
            "backup_reminder_2_days_shown", "cloud_only_local_backup_list","ErrorLog", "first_run_date",
            "incremental_conversations_not_backed_up_exclude",
            "incremental_conversations_not_backed_up", "last_backup_result",
            "last_backup_had_errors",
            "last_backup_had_files_queued",
            "last_backup_locations",
            "last_used_backup_folder", "schedule_reminder_1_month_shown",
            "schedule_reminder_1_week_shown", "upload_queue",
            "Selected Conversations Only", "drive_history", "drive_folder_id", "drive_folder",
            "dropbox_history", "one_drive_history", "one_drive_last_upload_session_url",
            "last_backup_date", "password", "password_enabled",
            "restore_started", "Selected Conversations", "Use Scheduled Backups", "Version",
            "shown_schedule_backup_recommendation", "suppress_intro_screens",
            "orphaned_files",
            "enqueue_archive_files_on_next_backup" };
    /**
     * Application context set in onCreate; createTempPreference reads it, so onBackup relies on
     * onCreate having run first.
     */
    private Context mContext;

    /**
     * Does nothing when the staging file is empty. A restored snapshot is applied only while the
     * "initial_preference_event_sent" preference is absent; otherwise existing settings are kept.
     * In both cases the staging file is cleared so the same snapshot is not applied again.
     */
    public static void checkForRestoredPreferences(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TEMP_SHARED_PREFERENCE_NAME, 0);
        if (!sharedPreferences.getAll().isEmpty()){
            if (!PreferenceHelper.preferenceExists(context, "initial_preference_event_sent")){
                copyPreferences(sharedPreferences, PreferenceManager.getDefaultSharedPreferences(context));
                LogHelper.logDebug("Restored preferences");
            } else {
                LogHelper.logDebug("Not overwriting existing preferences");
            }
            clearTempPreferences(context);
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
       throws IOException {
    	// Refreshes the staging file before the framework reads it; without this the backup would
    	// hold whatever was copied on the previous run.
    	createTempPreference();
        LogHelper.logDebug("Backing up shared preferences");
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Only the staging file is registered, not the default preferences, so a restore lands in
        // the staging file and live settings stay untouched until checkForRestoredPreferences.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, TEMP_SHARED_PREFERENCE_NAME);
        addHelper(PREFS_BACKUP_KEY, helper);
    }

    @Override
    public void onRestoreFinished() {
        Log.d(LOG_TAG, "Finished restoring temp shared preferences");
        super.onRestoreFinished();
    }

    /**
     * Uses apply(), which writes to disk asynchronously while the in-memory preferences are
     * emptied at once.
     */
    private static void clearTempPreferences(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TEMP_SHARED_PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Replaces the whole target with the source's entries minus the ignored keys. Only Boolean,
     * Float, Integer, Long and String values are copied, so any other value type, such as a string
     * set, is dropped. commit() writes synchronously, so the target is on disk when the method
     * returns.
     */
    @SuppressLint({ "CommitPrefEdits", "ApplySharedPref" })
    private static void copyPreferences(final SharedPreferences from, final SharedPreferences to) {
        SharedPreferences.Editor targetEditor = to.edit();

        // Delete to start with a fresh slate
        targetEditor.clear();

        Map<String, ?> preferenceMap = from.getAll();

        // Drop the keys that should not be copied
        for (String prefKey: PREFERENCES_TO_IGNORE) {
            preferenceMap.remove(prefKey);
        }

        // Disable the notification to backup manager while copying data
        PreferenceHelper.setDisableNotifyBackupManager(true);

        for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
            Object prefValue = entry.getValue();
            String prefKey = entry.getKey();
            if (prefValue instanceof Boolean) targetEditor.putBoolean(prefKey, (boolean)prefValue);
            else if (prefValue instanceof Float) targetEditor.putFloat(prefKey, (float)prefValue);
            else if (prefValue instanceof Integer) targetEditor.putInt(prefKey, (int)prefValue);
            else if (prefValue instanceof Long) targetEditor.putLong(prefKey, (long)prefValue);
            else if (prefValue instanceof String) targetEditor.putString(prefKey, (String)prefValue);
        }

        // Re-enable the notification to backup manager
        PreferenceHelper.setDisableNotifyBackupManager(false);
        targetEditor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    private void createTempPreference() {
        SharedPreferences tempPreference= mContext.getSharedPreferences(TEMP_SHARED_PREFERENCE_NAME, 0);
        SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        copyPreferences(defaultPreference, tempPreference);
    }
}
