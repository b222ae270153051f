package com.mirazo.SMSBackupRestore.utilities;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

/**
 * Typed reads and writes of the app's default SharedPreferences, the same store the preference
 * screens, SettingsProvider and PreferenceBackupHelper use. Every write tells the backup manager
 * that the settings changed, unless that is switched off with setDisableNotifyBackupManager.
 */
public final class PreferenceHelper {

    private static volatile boolean sDisableNotifyBackupManager = false;

    private PreferenceHelper() {
    }

    /**
     * While true, writes do not call BackupManager.dataChanged. PreferenceBackupHelper sets it
     * around its bulk copy of the settings.
     */
    public static void setDisableNotifyBackupManager(boolean disable) {
        sDisableNotifyBackupManager = disable;
    }

    public static boolean preferenceExists(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static void removePreference(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
        notifyBackupManager(context);
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getBooleanPreference(Context context, String key) {
        return getBooleanPreference(context, key, false);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
        notifyBackupManager(context);
    }

    /**
     * A missing key reads as 0.
     */
    public static int getIntPreference(Context context, String key) {
        return getIntPreference(context, key, 0);
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setIntPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
        notifyBackupManager(context);
    }

    /**
     * A missing key reads as 0.
     */
    public static long getLongPreference(Context context, String key) {
        return getPreferences(context).getLong(key, 0L);
    }

    public static void setLongPreference(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
        notifyBackupManager(context);
    }

    /**
     * A missing key reads as the empty string, never null.
     */
    public static String getStringPreference(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void setStringPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
        notifyBackupManager(context);
    }

    /**
     * Stores the object as its Gson JSON text. It is read back with getStringPreference and
     * Gson.fromJson.
     */
    public static void setJsonPreference(Context context, String key, Object value) {
        setStringPreference(context, key, new Gson().toJson(value));
    }

    /**
     * Returns a modifiable copy of the stored set, or null when the key is missing.
     */
    public static Set<String> getStringSet(Context context, String key) {
        Set<String> storedSet = getPreferences(context).getStringSet(key, null);
        // SharedPreferences must not see changes to the set it returned, so callers get a copy.
        return storedSet == null ? null : new HashSet<>(storedSet);
    }

    public static void setStringSet(Context context, String key, Set<String> value) {
        // A copy is stored, so later changes to the caller's set do not reach the preferences.
        getPreferences(context).edit().putStringSet(key, value == null ? null : new HashSet<>(value)).apply();
        notifyBackupManager(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void notifyBackupManager(Context context) {
        if (!sDisableNotifyBackupManager) {
            new BackupManager(context).dataChanged();
        }
    }
}
