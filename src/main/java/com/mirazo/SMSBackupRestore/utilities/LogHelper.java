/*
 * Collects diagnostics for support reports and keeps two logs. Every log call prepends a
 * timestamped line to an in-memory buffer capped at 50,000 characters. Errors and warnings logged
 * with a context are also prepended to the "ErrorLog" preference, capped near 5,000 characters, so
 * they outlive the process. getLogsToSend joins into one text the device details, the in-memory
 * log, the stored log, a settings dump with secrets masked and the permission grants. sendLogs and
 * contactUs open SendSupportActivity. The two shared date formats are used only inside
 * synchronized static methods, because SimpleDateFormat keeps mutable state.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirazo.SMSBackupRestore.activities.SendSupportActivity;
import com.mirazo.SMSBackupRestore.models.CallsBackupStatus;
import com.mirazo.SMSBackupRestore.models.MessagesBackupStatus;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LogHelper {
    public static final String CONTACT_EMAIL = "support@helpdesk.example";
    private static final String LOG_TAG = "SMSBackupRestore";

    /**
     * In-memory log with the newest entry first. It lives only as long as the process and is
     * shared by all threads.
     */
    private final static StringBuffer sLocalLog = new StringBuffer();

    /**
     * Upper length of sLocalLog in characters. appendToLocal cuts anything past it, which drops
     * the oldest text.
     */
    private static final int CAPACITY = 50000;

    private final static DateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * Upper length for the "ErrorLog" preference; logToPreferences shows the exact cut.
     */
    private static final int PREFERENCE_LOG_CAPACITY = 5000;

    private final static DateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Opens the support screen in contact mode, with contact_mode true and no log cause, unlike
     * sendLogs.
     */
    public static void contactUs(final Context context) {
        Intent logsIntent = new Intent(context, SendSupportActivity.class);
        logsIntent.putExtra("contact_mode", true);
        context.startActivity(logsIntent);
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone. It is
     * synchronized because the shared SimpleDateFormat is not thread-safe. Example: 0 prints
     * "1970-01-01 00:00:00" on a device set to UTC.
     */
    public static synchronized String getDateTimeForLogging(final long dateValue) {
        return mDateTimeFormat.format(dateValue);
    }

    public static synchronized String getDateTimeForLogging(final Date date) {
        return mDateTimeFormat.format(date);
    }

    /**
     * Builds a fixed multi-line header from several sources: brand, model and product from Build,
     * the OS release, the kernel version from the "os.version" system property and the app
     * version. It also reads three build properties through getProp, each of which prints "n/a"
     * when empty or unreadable.
     */
    public static String getDeviceDetails(final Context context) {
        StringBuilder result = new StringBuilder();
        result.append("Device: ");
        result.append(Build.BRAND);
        result.append(" ");
        result.append(Build.MODEL);
        result.append(" (");
        result.append(Build.PRODUCT);
        result.append(")\nOS: ");
        result.append(Build.VERSION.RELEASE);
        result.append("\nKernel: ");
        result.append(System.getProperty("os.version"));
        result.append("\nSoftware: ");
        result.append(getProp("ro.product.version", "n/a"));
        result.append("\nDescription: ");
        result.append(getProp("ro.build.description", "n/a"));
        result.append("\nCharacteristics: ");
        result.append(getProp("ro.build.characteristics", "n/a"));
        result.append("\nApp: ");
        result.append(ApplicationHelper.getVersion(context));
        result.append("\n");
        return result.toString();
    }

    /**
     * Settings and permissions are collected first into logDetails but placed last in the returned
     * text, after the device details and the local and stored logs. Reading the stored log, the
     * permissions and several settings each catch their own exceptions and leave a note in the
     * text instead.
     */
    public static String getLogsToSend(final Context context) {
        StringBuilder logDetails = new StringBuilder();
        addStoredPreferences(context, logDetails);
        addPermissions(context, logDetails);

        return getDeviceDetails(context) + getLocalLog(context) + logDetails;
    }

    /**
     * Debug, info and one-argument warn messages go only to the in-memory log, with no level
     * prefix, so they vanish when the process ends.
     */
    public static void logDebug(@NonNull final String description) {
        appendToLocal(description);
    }

    // Adds exception details to the supplied description
    public static void logDebug(@NonNull final String description, @NonNull final Throwable exception) {
        // An exception with no message prints as "null" between the description and the stack
        // trace.
        final String message = description + " : " + exception.getMessage() + ": " + getStackTraceString(exception);

        appendToLocal(message);
    }

    /**
     * Errors go to both logs. The in-memory copy gets an "ERROR! " prefix; the stored copy has no
     * prefix but gets a full date from logToPreferences.
     */
    public static void logError(@NonNull final Context context, @NonNull final String description, @NonNull final Throwable exception) {
        final String message = description + " : " + exception.getMessage() + ": " + getStackTraceString(exception);

        appendToLocal("ERROR! " + message);
        logToPreferences(context, message);
    }

    public static void logError(@NonNull final Context context, @NonNull final String description) {
        appendToLocal("ERROR! " + description + ": ");
        logToPreferences(context, description);
    }

    public static void logInfo(@NonNull final String description) {
        appendToLocal(description);
    }

    public static void logWarn(@NonNull final String description) {
        appendToLocal(description);
    }

    /**
     * Unlike logWarn(String), this overload also stores the warning in "ErrorLog", so it appears
     * under "Stored Logs" in a later report.
     */
    public static void logWarn(@NonNull final Context context, @NonNull final String description) {
        appendToLocal("WARN! " + description + ": ");
        logToPreferences(context, description);
    }

    /**
     * Opens the support screen in log mode and passes logCause, which may be null, as the
     * "log_cause" extra.
     */
    public static void sendLogs(final Context context, final String logCause) {
        Intent logsIntent = new Intent(context, SendSupportActivity.class);
        logsIntent.putExtra("contact_mode", false);
        logsIntent.putExtra("log_cause", logCause);
        context.startActivity(logsIntent);
    }

    /**
     * Runs only when SdkHelper.hasMarshmallow() is true; otherwise not even the section markers
     * are written. Each requested permission gets one line. It is marked Granted when bit 0x2 of
     * the entry at the same index in requestedPermissionsFlags is set, and Declined otherwise.
     */
    private static void addPermissions(final Context context, final StringBuilder result) {
        if (SdkHelper.hasMarshmallow()) {
            result.append("\n== Permissions Start ==\n");
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                for (int index = 0; index < packageInfo.requestedPermissions.length; index++) {
                    result.append(packageInfo.requestedPermissions[index]);
                    if ((packageInfo.requestedPermissionsFlags[index] & 0x2) != 0) {
                        result.append(" - Granted");
                    } else {
                        result.append(" - Declined");
                    }
                    result.append("\n");
                }
            } catch (Exception ex) {
                // After a failure the end marker is still written, so the section stays closed.
                result.append("Could not fetch permissions: ");
                result.append(ex.getMessage());
            }
            result.append("== Permissions End ==\n");
        }
    }

    /**
     * Writes the default SMS app first, then every default shared preference sorted by key through
     * the TreeMap. Keys fall into groups: some are skipped, some masked, some shown as dates, some
     * decoded to names, some summarized by a count, and the rest are printed raw as "key:
     * [value]".
     */
    private static void addStoredPreferences(final Context context, final StringBuilder result) {
        result.append("\n\n== Settings Start ==\n");
        result.append("Default SMS App: [");
        result.append(DefaultSmsAppHelper.getDefaultSmsAppDetails(context));
        result.append("]\n");

        Map<String, ?> preferenceMap = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        TreeMap<String, Object> treeMap = new TreeMap<>(preferenceMap);

        for (String key : treeMap.keySet()) {
            Object value = treeMap.get(key);
            switch (key) {
                // ErrorLog is skipped here because getLocalLog already includes it under Stored
                // Logs.
                case "ErrorLog":
                case "drive_history":
                case "dropbox_history":
                case "one_drive_history":
                case "web_dav_history":
                case "Version":
                    // skip
                    break;
                case "email_recipient":
                case "gmail_account":
                case "drive_account":
                case "drive_folder":
                case "drive_folder_id":
                case "dropbox_account":
                case "dropbox_folder":
                case "dropbox_token_key":
                case "dropbox_token_secret":
                case "dropbox_oauth2_secret":
                case "email_body":
                case "email_password":
                case "email_sender":
                case "email_subject":
                case "email_username":
                case "encryption_password":
                case "one_drive_account":
                case "one_drive_folder":
                case "one_drive_folder_id":
                case "one_drive_last_upload_session_url":
                case "password":
                case "web_dav_password":
                case "web_dav_user_name":
                    // A non-empty value prints as "****" and a null or empty one prints nothing,
                    // so the report shows only whether the setting is present.
                    if (value != null && value.toString().isEmpty() == false)
                        result.append(key).append(": ").append("****\n");
                    break;
                case "backup_date_filter_start":
                case "backup_date_filter_end":
                case "first_run_date":
                case "last_backup_date":
                case "Last Schedule Date":
                case "next_scheduled_backup_date":
                    // These keys hold epoch milliseconds; a value that is not a Long is printed
                    // through its toString.
                    if (value != null)
                        result.append(key).append(": ").append(getDateTimeForLogging(value)).append("\n");
                    break;
                case "Repeat Type":
                    // A null value prints "Repeat Type: []". Any int that matches none of the four
                    // AlarmProcessor constants prints "None". The cast expects an Integer to be
                    // stored.
                    result.append(key).append(": [");
                    if (value != null) {
                        switch ((int) value) {
                            case AlarmProcessor.REPEAT_TYPE_HOURLY:
                                result.append("Hourly");
                                break;
                            case AlarmProcessor.REPEAT_TYPE_DAILY:
                                result.append("Daily");
                                break;
                            case AlarmProcessor.REPEAT_TYPE_MINUTE:
                                result.append("Minute");
                                break;
                            case AlarmProcessor.REPEAT_TYPE_WEEKLY:
                                result.append("Weekly");
                                break;
                            default:
                                result.append("None");
                                break;
                        }
                    }

                    result.append("]\n");
                    break;
                case "backup_type":
                    // 2 prints Archive Mode and 3 prints Incremental. Every other int, such as 0
                    // or 1, prints Full, and null gives empty brackets.
                    result.append(key).append(": [");
                    if (value != null) {
                        switch ((int) value) {
                            case 2:
                                result.append("Archive Mode");
                                break;
                            case 3:
                                result.append("Incremental");
                                break;
                            default:
                                result.append("Full");
                                break;
                        }
                    }

                    result.append("]\n");
                    break;
                case "cloud_only_local_backup_list":
                    result.append(key).append(": [");
                    // Only a count is shown, taken from BackupProcessor rather than from value. A
                    // failure prints "error" instead of breaking the report.
                    try {
                        result.append(BackupProcessor.getCurrentCloudOnlyBackups(context).size());
                    } catch (Exception ex) {
                        result.append("error");
                    }

                    result.append("]\n");
                    break;
                case "upload_queue":
                    result.append(key).append(": [");
                    try {
                        result.append(PendingUploadService.getCurrentQueue(context).size());
                    } catch (Exception ex) {
                        result.append("error");
                    }
                    result.append("]\n");
                    break;
                case "archive_calls_status":
                case "incremental_calls_status":
                    result.append(key).append(": [");
                    if (value == null) {
                        result.append("null");
                    } else {
                        try {
                            // The stored value is JSON and only TotalCount is printed. Malformed
                            // JSON throws, and empty input makes Gson return null, which fails on
                            // the field read; both land in the catch and print "error".
                            CallsBackupStatus status = new Gson().fromJson(value.toString(), new TypeToken<CallsBackupStatus>() {
                            }.getType());
                            result.append("TotalCount: ").append(status.TotalCount);
                        } catch (Exception ex) {
                            result.append("error");
                        }
                    }
                    result.append("]\n");
                    break;
                case "archive_messages_status":
                case "incremental_messages_status":
                    result.append(key).append(": [");
                    if (value == null) {
                        result.append("null");
                    } else {
                        try {
                            MessagesBackupStatus status = new Gson().fromJson(value.toString(), new TypeToken<MessagesBackupStatus>() {
                            }.getType());
                            // Also prints the conversation count. A null Conversations list throws
                            // and prints "error".
                            result.append("TotalCount: ").append(status.TotalCount).append(", ").append(status.Conversations.size()).append(" conversations");
                        } catch (Exception ex) {
                            result.append("error");
                        }
                    }
                    result.append("]\n");
                    break;
                default:
                    // Any other key prints as it is, with null shown as "null".
                    result.append(key).append(": [").append(value).append("]\n");
                    break;
            }
        }
        result.append("== Settings End ==\n");
    }

    /**
     * Each entry is prepended, so the newest line comes first and setLength trims the oldest text
     * from the end. Example: with 49,990 characters stored, a 30-character entry makes 50,020, and
     * the last 20 characters are cut, possibly mid-line. Entries carry only an "HH:mm:ss" time,
     * with no date.
     */
    private static synchronized void appendToLocal(final String description) {
        StringBuffer local = sLocalLog;
        local.insert(0, "\n" + sTimeFormat.format(new Date()) + ": " + description);
        if (local.length() > CAPACITY) {
            local.setLength(CAPACITY);
        }
    }

    /**
     * Takes a boxed preference value. A Long unboxes and is formatted; anything else, such as an
     * Integer or a String, fails the cast and is returned through toString. Callers must pass
     * non-null, because the fallback calls toString on it.
     */
    public static String getDateTimeForLogging(final Object dateAsLong) {
        try {
            return getDateTimeForLogging((long) dateAsLong);
        } catch (Exception ex) {
            return dateAsLong.toString();
        }
    }

    private static String getLocalLog(@NonNull final Context context) {
        try {
            // The concatenation copies the StringBuffer to text. If reading "ErrorLog" throws, the
            // in-memory part is still returned, followed by a note.
            return sLocalLog + "\n\nStored Logs:\n" + PreferenceHelper.getStringPreference(context, "ErrorLog");
        } catch (Exception ex) {
            return sLocalLog + "\n\nCould not load stored logs.";
        }
    }

    // Reads a system property through the getprop command
    private static String getProp(final String name, final String defaultValue) {
        // Only the first line of output is read. Empty output or any exception returns
        // defaultValue, and the finally block destroys the process on every path.
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("getprop " + name);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));

            String result = bufferedReader.readLine();
            if (TextUtils.isEmpty(result)) {
                process.destroy();
                return defaultValue;
            } else {
                process.destroy();
                return result;
            }
        } catch (Exception ex) {
            return defaultValue;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static String getStackTraceString(final Throwable tr) {
        // Log.getStackTraceString can return an empty string, for example for a chain holding
        // UnknownHostException. The fallback then records the exception class and the current
        // thread's stack, which shows where logging was called rather than where tr was thrown.
        String result = Log.getStackTraceString(tr);
        if (TextUtils.isEmpty(result)) {
            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append(tr.getClass().toString());
            resultBuilder.append("\n");
            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                resultBuilder.append(element);
                resultBuilder.append("\n");
            }

            result = resultBuilder.toString();
        }

        return result;
    }

    /**
     * Holds the class lock, so concurrent callers cannot lose each other's read-modify-write of
     * "ErrorLog". The newest entry goes first with a full date. When the text exceeds 5,000
     * characters it is cut to its first 4,999, dropping the oldest entries. Failures go only to
     * logcat, so this never throws to the caller.
     */
    private static synchronized void logToPreferences(final Context context, final String description) {
        try {
            String errorLog = PreferenceHelper.getStringPreference(context, "ErrorLog");
            errorLog = mDateTimeFormat.format(new Date()) + ": " + description + "\n" + errorLog;

            if (errorLog.length() > PREFERENCE_LOG_CAPACITY) {
                errorLog = errorLog.substring(0, PREFERENCE_LOG_CAPACITY - 1);
            }

            PreferenceHelper.setStringPreference(context, "ErrorLog", errorLog);
        } catch (Exception ee) {
            Log.e(LOG_TAG, "Could not store log to Preferences", ee);
        }
    }
}
