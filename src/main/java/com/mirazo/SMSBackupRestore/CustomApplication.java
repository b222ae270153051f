/*
 * Runs process-wide start-up work after the analytics base class's own setup. It first checks for
 * restored preferences, then prepares the backup-file helper and notification channels, then
 * handles version upgrades. When the stored version text differs from the running one, it migrates
 * users who already have a backup folder, removes obsolete preferences and refreshes the alarm. It
 * records the new version only at the end, so if start-up dies partway the upgrade steps run again
 * on the next launch.
 */
package com.mirazo.SMSBackupRestore;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.preferences.ObsoletePreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.preferences.PreferenceBackupHelper;

public class CustomApplication extends AnalyticsApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before checkVersion, so the version and backup-folder checks below see whatever
        // preference state this call leaves.
        PreferenceBackupHelper.checkForRestoredPreferences(this);
        Context context = getBaseContext();

        BackupFileHelper.Instance().initialize("SMSBackupRestore");
        NotificationHelper.createNotificationChannels(context);
        checkVersion();
    }

    private void checkVersion() {
        String version = ApplicationHelper.getVersion(this);

        String previousVersion = PreferenceHelper.getStringPreference(this, PreferenceKeys.Version);

        // Comparison ignores case, so stored "10.18.001" and running "10.18.001" skip the block,
        // while any other stored text runs every step inside it.
        if (!previousVersion.equalsIgnoreCase(version)) {
            // This is the first run with this version, do necessary cleanup
            setPrimaryBackupLocationForExistingUsers(this);
            ObsoletePreferenceHelper.removeObsoletePreferences(this);
            AlarmProcessor.updateAlarm(this);
            PreferenceHelper.setStringPreference(this, PreferenceKeys.Version, version);
        }
    }

    // Users who already have a backup folder set keep local backups as the primary location.
    private void setPrimaryBackupLocationForExistingUsers(Context context) {
        // Checks that the key exists, not that it is non-empty, so anyone who ever stored a
        // primary location is left alone; a user with no backup folder is left alone too.
        if (!PreferenceHelper.preferenceExists(context, PreferenceKeys.PRIMARY_BACKUP_LOCATION)
                && !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, PreferenceKeys.BackupFolder))) {
            PreferenceHelper.setStringPreference(context, PreferenceKeys.PRIMARY_BACKUP_LOCATION, Definitions.LOCAL);
            PreferenceHelper.setBooleanPreference(context, PreferenceKeys.KEEP_BACKUPS_LOCALLY, true);
        }
    }

}
