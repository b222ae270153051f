package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.EditTextDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shared helpers: display formatting, dialogs and intents, device checks and the column lists of
 * the message and call log providers.
 */
public final class Common {

    /**
     * SMS columns written to and read from backup files, in attribute order.
     */
    private static final String[] SMS_COLUMN_NAMES = {"protocol", "address", "date", "type", "subject",
            "body", "toa", "sc_toa", "service_center", "read", "status", "locked", "date_sent", "sub_id"};

    /**
     * SMS columns a record cannot do without; restore gives them a default when a record lacks
     * them.
     */
    private static final String[] SMS_MANDATORY_COLUMN_NAMES = {"address", "date", "type"};

    private static final String[] CALL_LOGS_COLUMN_NAMES = {CallLog.Calls.NUMBER, CallLog.Calls.DURATION,
            CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.NUMBER_PRESENTATION,
            CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.POST_DIAL_DIGITS,
            CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME};

    private static final String[] CALL_LOGS_MANDATORY_COLUMN_NAMES = {CallLog.Calls.NUMBER,
            CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE};

    /**
     * Order in which the stored last backup locations are listed.
     */
    private static final List<String> BACKUP_LOCATION_ORDER = Arrays.asList("GoogleDrive", "Dropbox",
            "OneDrive", "WebDAV", "Email", "Local");

    private Common() {
    }

    // region Strings and numbers

    /**
     * True for null, an empty string and the text "null" in any letter case, which is how backups
     * store a column that had no value.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty() || value.equalsIgnoreCase("null");
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (SdkHelper.hasNougat()) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }

        return Html.fromHtml(html);
    }

    /**
     * Removes the separators people and providers put into phone numbers (spaces, hyphens,
     * parentheses and dots); all other characters are kept. For example "+1 (555) 123-4567"
     * becomes "+15551234567".
     */
    public static String cleanPhoneNumber(String number) {
        if (number == null) {
            return null;
        }

        StringBuilder result = new StringBuilder(number.length());
        for (int index = 0; index < number.length(); index++) {
            char c = number.charAt(index);
            if (c != ' ' && c != '-' && c != '(' && c != ')' && c != '.') {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Form of an address used to find the same message stored with another formatting: phone
     * numbers lose their separators, while other addresses (names, e-mail addresses) stay as they
     * are. Null stays null.
     */
    public static String cleanPhoneNumberForDuplicateSearch(String address) {
        if (address == null) {
            return null;
        }

        for (int index = 0; index < address.length(); index++) {
            char c = address.charAt(index);
            if (!Character.isDigit(c) && "+-(). ".indexOf(c) < 0) {
                return address;
            }
        }

        return cleanPhoneNumber(address);
    }

    /**
     * Empty numbers and the markers older call logs used for unknown, private and pay phone
     * numbers count as unknown.
     */
    public static boolean isUnknownNumber(String number) {
        return TextUtils.isEmpty(number) || BackupRestoreConstants.LEGACY_UNKNOWN_NUMBERS.contains(number);
    }

    /**
     * Type (SMS) or message box (MMS) 1 is the inbox.
     */
    public static boolean isIncomingMessage(String messageType) {
        return "1".equals(messageType);
    }

    /**
     * True when the exception, or one of its causes, reports that the storage is full.
     */
    public static boolean isDeviceFullException(Exception exception) {
        Throwable current = exception;

        while (current != null) {
            if (current instanceof ErrnoException && ((ErrnoException) current).errno == OsConstants.ENOSPC) {
                return true;
            }

            String message = current.getMessage();
            if (message != null && (message.contains("ENOSPC") || message.contains("No space left on device"))) {
                return true;
            }

            current = current.getCause();
        }

        return false;
    }

    // endregion

    // region Dates

    /**
     * Date and time format for showing record and file dates: the pattern chosen under "Readable
     * Date Format" when one is set, otherwise the medium date and time of the user's locale in
     * the user's 12 or 24 hour setting. Dates are shown in the phone's time zone.
     */
    public static DateFormat getDateTimeFormatToUse(Context context) {
        String pattern = PreferenceHelper.getStringPreference(context, "Readable Date Format");

        if (!TextUtils.isEmpty(pattern) && !pattern.equalsIgnoreCase("Default")) {
            try {
                return new SimpleDateFormat(pattern, Locale.getDefault());
            } catch (IllegalArgumentException e) {
                LogHelper.logWarn("Invalid readable date format " + pattern + ", using the default one");
            }
        }

        return getDefaultDateTimeFormat(context);
    }

    /**
     * The default readable date format: the phone's language and 12/24 hour setting.
     */
    public static DateFormat getDefaultDateTimeFormat(Context context) {
        String skeleton = android.text.format.DateFormat.is24HourFormat(context) ? "yMMMdHHmmss" : "yMMMdhmmssa";
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton),
                Locale.getDefault());
    }

    /**
     * Date only format of the user's locale, for date filters.
     */
    public static DateFormat getDateFormatToUse(Context context) {
        return android.text.format.DateFormat.getMediumDateFormat(context);
    }

    public static String getDateTimeFormattedForDisplay(Context context, long timeInMillis) {
        return getDateTimeFormatToUse(context).format(new Date(timeInMillis));
    }

    // endregion

    // region Theme

    public static int getThemeColor(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeId, typedValue, true);

        // A colour attribute may point at a colour resource or hold the colour itself.
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }

        return typedValue.data;
    }

    /**
     * Resource id of the drawable the theme attribute points at, or 0 when it is not set.
     */
    public static int getThemeDrawable(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeId, typedValue, true);
        return typedValue.resourceId;
    }

    // endregion

    // region Dialogs and intents

    /**
     * Asks again for the password of a backup file that could not be opened. The answer goes to
     * the host's EditText dialog handler under the tag the dialog is shown with.
     */
    public static DialogFragment createIncorrectPasswordDialog(Context context, String fileName) {
        return EditTextDialogFragment.newInstance(fileName,
                context.getString(R.string.password_incorrect),
                context.getString(R.string.button_ok),
                context.getString(R.string.button_cancel));
    }

    /**
     * The system settings screen of this app, where permissions can be granted.
     */
    public static Intent createSettingsIntent(Context context) {
        return createSettingsIntent(context.getPackageName());
    }

    /**
     * The system settings screen of the app with the given package name.
     */
    public static Intent createSettingsIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        // Also started from services and notifications, which have no task of their own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void openHelp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.help_url)));

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(context, "No app to open the help page", e);
        }
    }

    public static void startDialer(Activity activity, String number) {
        startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    public static void startMessaging(Activity activity, String number) {
        startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
    }

    private static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(activity, "No app to handle " + intent.getAction(), e);
        }
    }

    // endregion

    // region Backups

    /**
     * Starts an archive mode backup now: into the existing archive files of each selected record
     * type, found in the folder that holds them. The backup type is the stored setting, which is
     * archive mode whenever this is called.
     */
    public static void startArchiveModeBackup(Activity activity) {
        BackupFile callsFile = null;
        BackupFile smsFile = null;

        if (PreferenceHelper.getBooleanPreference(activity, "backup_call_logs")) {
            callsFile = new BackupFile(
                    BackupFileHelper.Instance().findFolderWithExistingArchiveBackup(activity, "calls"),
                    BackupFileHelper.getBackupArchiveFileName(activity, "calls"));
        }

        if (PreferenceHelper.getBooleanPreference(activity, "backup_text_messages")) {
            smsFile = new BackupFile(
                    BackupFileHelper.Instance().findFolderWithExistingArchiveBackup(activity, "sms"),
                    BackupFileHelper.getBackupArchiveFileName(activity, "sms"));
        }

        BackupRestoreService.startBackup(activity, callsFile, smsFile);
    }

    /**
     * Starts a backup of the selected record types now, into newly named files. The backup type is
     * the stored setting.
     */
    public static void startIncrementalBackup(Activity activity) {
        BackupFile callsFile = null;
        BackupFile smsFile = null;
        String folder = BackupFileHelper.Instance().getFolderForCreatingBackup(activity);

        if (PreferenceHelper.getBooleanPreference(activity, "backup_call_logs")) {
            callsFile = new BackupFile(folder, BackupFileHelper.getNewBackupFileName(activity, "calls", false));
        }

        if (PreferenceHelper.getBooleanPreference(activity, "backup_text_messages")) {
            smsFile = new BackupFile(folder, BackupFileHelper.getNewBackupFileName(activity, "sms", false));
        }

        BackupRestoreService.startBackup(activity, callsFile, smsFile);
    }

    /**
     * True when backups are kept on the phone or go to at least one other location.
     */
    public static boolean isBackupLocationSet(Context context) {
        return PreferenceHelper.getBooleanPreference(context, "keep_backups_locally") || isCloudUploadEnabled(context);
    }

    /**
     * True when backups are sent to at least one cloud service or by e-mail.
     */
    public static boolean isCloudUploadEnabled(Context context) {
        return PreferenceHelper.getBooleanPreference(context, "send_backup_drive")
                || PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox")
                || PreferenceHelper.getBooleanPreference(context, "send_backup_one_drive")
                || PreferenceHelper.getBooleanPreference(context, "send_backup_web_dav")
                || PreferenceHelper.getBooleanPreference(context, "send_backup_email");
    }

    /**
     * Returns the single "upload on Wi-Fi only" setting. Installs from before it existed had one
     * such setting per service: the first time, the new setting is created from them (on when any
     * of them was on) and stored.
     */
    public static boolean checkAndMergeWifiUploadSettings(Context context) {
        if (PreferenceHelper.preferenceExists(context, "upload_wifi_only")) {
            return PreferenceHelper.getBooleanPreference(context, "upload_wifi_only");
        }

        boolean wifiOnly = PreferenceHelper.getBooleanPreference(context, "drive_wifi_only")
                || PreferenceHelper.getBooleanPreference(context, "dropbox_wifi_only")
                || PreferenceHelper.getBooleanPreference(context, "email_wifi_only");

        PreferenceHelper.setBooleanPreference(context, "upload_wifi_only", wifiOnly);
        return wifiOnly;
    }

    /**
     * Display name of a backup location key ("GoogleDrive", "Dropbox", "OneDrive", "WebDAV",
     * "Email" or "Local"). An unknown key is returned as it is.
     */
    public static String getBackupLocationNameForDisplay(Context context, String location) {
        if (location == null) {
            return null;
        }

        switch (location) {
            case "GoogleDrive":
                return context.getString(R.string.google_drive);
            case "Dropbox":
                return context.getString(R.string.dropbox);
            case "OneDrive":
                return context.getString(R.string.one_drive);
            case "WebDAV":
                return context.getString(R.string.web_dav);
            case "Email":
                return context.getString(R.string.email);
            case "Local":
                return context.getString(R.string.local);
            default:
                return location;
        }
    }

    /**
     * The locations the last backup was stored in, as a list such as "Google Drive, Local", or
     * null when none are stored.
     */
    public static String getLastBackupLocationsForDisplay(Context context) {
        Set<String> locations = PreferenceHelper.getStringSet(context, "last_backup_locations");

        if (locations == null || locations.isEmpty()) {
            return null;
        }

        List<String> sortedLocations = new ArrayList<>(locations);
        // The stored set has no order; unknown keys go last.
        Collections.sort(sortedLocations, (first, second) ->
                Integer.compare(getLocationRank(first), getLocationRank(second)));

        String result = null;
        for (String location : sortedLocations) {
            String name = getBackupLocationNameForDisplay(context, location);
            result = (result == null) ? name : context.getString(R.string.one_comma_two, result, name);
        }

        return result;
    }

    private static int getLocationRank(String location) {
        int rank = BACKUP_LOCATION_ORDER.indexOf(location);
        return rank < 0 ? BACKUP_LOCATION_ORDER.size() : rank;
    }

    /**
     * Name of a backup type: 2 archive mode, 3 incremental, anything else a full backup.
     */
    public static CharSequence getBackupTypeForDisplay(Context context, int backupType) {
        switch (backupType) {
            case 2:
                return context.getText(R.string.layout_backup_type_archive);
            case 3:
                return context.getText(R.string.layout_backup_type_incremental);
            default:
                return context.getText(R.string.layout_backup_type_full);
        }
    }

    // endregion

    // region Provider columns

    public static String[] getSmsColumnNames() {
        return SMS_COLUMN_NAMES.clone();
    }

    public static String[] getSmsMandatoryColumnNames() {
        return SMS_MANDATORY_COLUMN_NAMES.clone();
    }

    public static String[] getCallLogsColumnNames() {
        return CALL_LOGS_COLUMN_NAMES.clone();
    }

    public static String[] getCallLogsMandatoryColumnNames() {
        return CALL_LOGS_MANDATORY_COLUMN_NAMES.clone();
    }

    /**
     * Value given to a mandatory column that a restored record lacks.
     */
    public static String getDefaultColumnValue(String column) {
        switch (column) {
            case "type":
            case "msg_box":
            case "read":
                return "1";
            case "date":
            case "duration":
                return "0";
            case "number":
                // Older call logs marked an unknown caller like this.
                return "-1";
            default:
                return "";
        }
    }

    /**
     * Columns of the table behind the content Uri, mapped to their index in a query without a
     * projection. When the provider cannot be queried, only the given mandatory columns are
     * returned, as every device has those.
     */
    public static HashMap<String, Integer> loadColumnList(Context context, Uri contentUri, String[] mandatoryColumns) {
        HashMap<String, Integer> columns = new HashMap<>();
        // No row matches the first query, so only the column names are read. A provider that
        // rejects the selection is asked for all rows instead.
        String[] selections = {"_id = ?", null};

        for (String selection : selections) {
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(contentUri, null, selection,
                        selection == null ? null : new String[]{"-1"}, null);

                if (cursor != null) {
                    String[] columnNames = cursor.getColumnNames();
                    for (int index = 0; index < columnNames.length; index++) {
                        columns.put(columnNames[index], index);
                    }
                    break;
                }
            } catch (Exception e) {
                LogHelper.logError(context, "Could not read the columns of " + contentUri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (columns.isEmpty() && mandatoryColumns != null) {
            for (String column : mandatoryColumns) {
                columns.put(column, columns.size());
            }
        }

        return columns;
    }

    /**
     * The column names of a column list, ordered by their index, for use as a query projection.
     */
    public static String[] createProjection(HashMap<String, Integer> columnList) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(columnList.entrySet());
        Collections.sort(entries, (first, second) -> Integer.compare(first.getValue(), second.getValue()));

        String[] projection = new String[entries.size()];
        for (int index = 0; index < projection.length; index++) {
            projection[index] = entries.get(index).getKey();
        }

        return projection;
    }

    // endregion

    // region Devices

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Samsung phones on Android 5.0 and 5.1, whose date picker crashes with the app's theme.
     */
    public static boolean isBrokenSamsungDevice() {
        return isSamsungDevice()
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    // endregion
}
