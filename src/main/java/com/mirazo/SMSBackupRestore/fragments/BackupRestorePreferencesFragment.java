/*
 * Builds the app's main settings screen from R.xml.preferences, wiring each entry either to a
 * settings activity through an attached intent or to a click or change listener that acts right
 * away. While BackupRestoreService reports an operation in progress, the backup and
 * backup-location entries are disabled and the backup summary shows a wait message. onResume
 * re-reads that state and registers a local broadcast receiver that toggles those entries live.
 * onPause unregisters the receiver, so changes made while paused are only picked up by the next
 * onResume.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirazo.SMSBackupRestore.CustomApplication;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupLocationPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.BackupPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.activities.LanguageSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.PasswordSettingsActivity;
import com.mirazo.SMSBackupRestore.activities.PrivacyPolicyActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.activities.TimezonePreferencesActivity;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsHelper;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;

@SuppressWarnings("ConstantConditions")
public class BackupRestorePreferencesFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys used with findPreference; each must match a key in R.xml.preferences or the lookup
     * returns null.
     */
    private static final String BACKUP_LOCATIONS_PREFERENCE_KEY = "backup_location_selection";
    private static final String SCHEDULE_PREFERENCES_KEY = "schedule_preferences";
    private static final String PASSWORD_PREFERENCES_KEY = "password_preferences";
    private static final String APP_DISPLAY_VERSION_PREFERENCE_KEY = "app_display_version";
    private static final String CONTACT_DEVELOPER_PREFERENCE_KEY = "contact_developer";
    private static final String SEND_LOGS_PREFERENCE_KEY = "send_logs";
    private static final String LICENSES_PREFERENCE_KEY = "licenses";
    private static final String BACKUP_PREFERENCES_KEY = "backup_preferences";
    private static final String ADJUST_TIMEZONE_PREFERENCE_KEY = "adjust_timezone";
    private static final String PRIVACY_PREFERENCE_KEY = "privacy_policy";
    private static final String IMPORT_SETTINGS_PREFERENCE_KEY = "import_settings_from_free_app";
    private static final String OTHER_CATEGORY_KEY = "category_other";


    /**
     * Kept as fields because onResume, updateSummaries and the broadcast receiver change their
     * enabled state or summaries after creation.
     */
    private Preference mBackupLocationsPreference;
    private Preference mLanguagePreference;
    private Preference mSchedulePreference;
    private Preference mPasswordPreference;
    private Preference mBackupPreference;
    /**
     * Created lazily on the first onResume and reused, but registered on every resume and
     * unregistered on every pause.
     */
    private BroadcastReceiver mBackupStateReceiver;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        final CustomActionBarActivity backupRestorePreferencesActivity = (CustomActionBarActivity) getActivity();
        // Without a host activity the method returns before any field is assigned, so later
        // lifecycle calls would see null preferences.
        if (backupRestorePreferencesActivity == null) return;

        mBackupLocationsPreference = findPreference(BACKUP_LOCATIONS_PREFERENCE_KEY);
        if (mBackupLocationsPreference != null) {
            // The entry starts disabled during a running operation. The set_result broadcast
            // handled in registerBackupStateReceiver, or onResume, enables it again.
            if (BackupRestoreService.isOperationInProgress()) {
                mBackupLocationsPreference.setEnabled(false);
            }
            // An attached intent is started by the framework when the entry is clicked, provided
            // no click listener returns true first.
            mBackupLocationsPreference.setIntent(new Intent(backupRestorePreferencesActivity, BackupLocationPreferencesActivity.class));
        }

        final SwitchPreference analyticsPreference = (SwitchPreference) findPreference("google_analytics_pref");
        if (analyticsPreference != null) {
            // For a switch, androidx toggles and saves the new checked state before this click
            // listener runs, so the opt-in read here already reflects the user's choice.
            analyticsPreference.setOnPreferenceClickListener(preference -> {
                boolean optedIn = AnalyticsHelper.hasOptedInForAnalytics(backupRestorePreferencesActivity);
                // The Firebase collection flag is applied from that value on each click, turning
                // collection on or off to match the switch.
                FirebaseAnalytics.getInstance(backupRestorePreferencesActivity.getApplicationContext()).setAnalyticsCollectionEnabled(optedIn);
                return true;
            });
        }

        final SwitchPreference useDarkThemePreference = (SwitchPreference) findPreference("use_dark_theme");
        if (useDarkThemePreference != null) {
            // Change listeners run before the new value is saved; returning true lets the switch
            // save it afterwards.
            useDarkThemePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                ((BackupRestorePreferencesActivity) backupRestorePreferencesActivity).refreshTheme();
                return true;
            });
        }

        final Preference licensesPreference = findPreference(LICENSES_PREFERENCE_KEY);
        if (licensesPreference != null) {
            // Returning true marks the click as handled, so the framework does no further
            // processing for this entry.
            licensesPreference.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(backupRestorePreferencesActivity, OssLicensesMenuActivity.class));
                return true;
            });
        }

        final Preference privacyPreference = findPreference(PRIVACY_PREFERENCE_KEY);
        if (privacyPreference != null) {
            privacyPreference.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(backupRestorePreferencesActivity, PrivacyPolicyActivity.class));
                return true;
            });
        }

        mSchedulePreference = findPreference(SCHEDULE_PREFERENCES_KEY);
        // There is no null check here, so the schedule key must be present in the XML;
        // updateSummaries relies on this field too.
        mSchedulePreference.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(backupRestorePreferencesActivity, ScheduleSettingsActivity.class));
            // Returning false lets the framework continue its default click handling, which has no
            // intent or fragment to open for this entry.
            return false;
        });

        // Like the schedule entry, this one is used without a null check by onResume,
        // updateSummaries and the receiver.
        mBackupPreference = findPreference(BACKUP_PREFERENCES_KEY);
        mBackupPreference.setIntent(new Intent(backupRestorePreferencesActivity, BackupPreferencesActivity.class));
        if (BackupRestoreService.isOperationInProgress()) {
            mBackupPreference.setEnabled(false);
        }

        mPasswordPreference = findPreference(PASSWORD_PREFERENCES_KEY);
        if (mPasswordPreference != null) {
            mPasswordPreference.setIntent(new Intent(backupRestorePreferencesActivity, PasswordSettingsActivity.class));
        }

        mLanguagePreference = findPreference("language_preferences");
        if (mLanguagePreference != null) {
            mLanguagePreference.setIntent(new Intent(backupRestorePreferencesActivity, LanguageSelectionActivity.class));
        }

        final Preference adjustTimezonePreference = findPreference(ADJUST_TIMEZONE_PREFERENCE_KEY);
        if (adjustTimezonePreference != null) {
            adjustTimezonePreference.setIntent(new Intent(backupRestorePreferencesActivity, TimezonePreferencesActivity.class));
        }

        final Preference appVersionPreference = findPreference(APP_DISPLAY_VERSION_PREFERENCE_KEY);
        if (appVersionPreference != null) {
            // The title is the app_version format string filled with the version read through
            // ApplicationHelper.
            appVersionPreference.setTitle(getString(R.string.app_version, ApplicationHelper.getVersion(getActivity())));
        }

        final Preference contactDeveloperPreference = findPreference(CONTACT_DEVELOPER_PREFERENCE_KEY);
        if (contactDeveloperPreference != null) {
            contactDeveloperPreference.setOnPreferenceClickListener(preference -> {
                LogHelper.contactUs(backupRestorePreferencesActivity);
                return true;
            });
        }

        final Preference sendLogsPreference = findPreference(SEND_LOGS_PREFERENCE_KEY);
        if (sendLogsPreference != null) {
            sendLogsPreference.setOnPreferenceClickListener(preference -> {
                LogHelper.sendLogs(backupRestorePreferencesActivity, "Settings");
                return true;
            });
        }

        @SuppressWarnings("unused")
        final PreferenceCategory otherCategory = (PreferenceCategory) findPreference(OTHER_CATEGORY_KEY);
        // The import entry is taken off the screen whenever it is found, so this screen never
        // shows it.
        final Preference importSettingsPreference = findPreference(IMPORT_SETTINGS_PREFERENCE_KEY);
        if (importSettingsPreference != null) {
            getPreferenceScreen().removePreference(importSettingsPreference);
        }

        // Fills the schedule, password and backup summaries once at creation; onResume and the
        // receiver call it again later.
        updateSummaries();

        ((CustomApplication) backupRestorePreferencesActivity.getApplication()).sendEvent("UserAction", "Preference Configuration");
    }

    private boolean startImportSettingsActivity(CustomActionBarActivity backupRestorePreferencesActivity, Preference preference) {
        startActivity(ProductHelper.getImportSettingsActivityIntent(backupRestorePreferencesActivity));
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (mBackupStateReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBackupStateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null or empty stored language name falls back to the literal "Default" for the
        // summary.
        String language = PreferenceHelper.getStringPreference(getActivity(), "selected_language_name");
        if (TextUtils.isEmpty(language)) {
            language = "Default";
        }
        mLanguagePreference.setSummary(language);

        updateSummaries();

        // Re-reads the service state because the receiver is unregistered while paused and may
        // have missed backup_started or set_result.
        boolean isIdle = !BackupRestoreService.isOperationInProgress();
        if (mBackupLocationsPreference != null) {
            mBackupLocationsPreference.setEnabled(isIdle);
        }
        mBackupPreference.setEnabled(isIdle);

        // Pairs with the unregister call in onPause, so this listener is only attached between
        // resume and pause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        registerBackupStateReceiver();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Not being used at the moment
    }

    private void registerBackupStateReceiver() {
        // The receiver object is built only once; the IntentFilter below is rebuilt and registered
        // on each call.
        if (mBackupStateReceiver == null) {
            mBackupStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    // Other actions are ignored; only these two change the enabled state of the
                    // entries.
                    if ("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started".equals(action)
                            || "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result".equals(action)) {
                        Activity activity = getActivity();
                        // A detached or destroyed host means there is no UI to update, so the
                        // broadcast is dropped.
                        if (activity == null || activity.isDestroyed()) return;
                        activity.runOnUiThread(() -> {
                            // backup_started gives false and disables both entries; set_result
                            // gives true and enables them again.
                            boolean isSetRestore = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result".equals(action);
                            if (mBackupLocationsPreference != null) {
                                mBackupLocationsPreference.setEnabled(isSetRestore);
                            }
                            if (mBackupPreference != null) {
                                mBackupPreference.setEnabled(isSetRestore);
                            }
                            // Re-reading the service state here switches the backup summary
                            // between the wait message and blank.
                            updateSummaries();
                        });
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBackupStateReceiver, filter);
    }

    /**
     * Requires mSchedulePreference, mPasswordPreference and mBackupPreference to be set, as
     * onCreatePreferences does when their keys exist.
     */
    private void updateSummaries() {
        Context context = getContext();
        // A stored true shows the enabled string; false shows disabled.
        mSchedulePreference.setSummary(PreferenceHelper.getBooleanPreference(context, "Use Scheduled Backups") ?
            R.string.enabled : R.string.disabled);
        mPasswordPreference.setSummary(PreferenceHelper.getBooleanPreference(context, "password_enabled") ?
            R.string.enabled : R.string.disabled);
        if (BackupRestoreService.isOperationInProgress()) {
            mBackupPreference.setSummary(R.string.please_wait_backup_in_progress);
        } else {
            // An empty summary clears the wait message once no operation is running.
            mBackupPreference.setSummary("");
        }
    }
}
