/*
 * Fixed strings that name analytics events: categories that group them, actions that say what
 * happened, labels that key extra values, and label values that name a backup destination or
 * restore type. Every member is a public static final String literal, so uses are inlined at
 * compile time and any edit to a value changes the text recorded for that event.
 */
package com.mirazo.SMSBackupRestore.analytics;

public class AnalyticsConstants {

    // UI Action categories
    public static final String CAT_USER_ACTION = "UserAction";

    // Preference categories
    public static final String CAT_PREFERENCE = "Preference";

    // Action categories
    public static final String CAT_BACKUP = "Backup";
    public static final String CAT_RESTORE = "Restore";

    // Preference Actions
    public static final String ACTION_PREFERENCE_CONFIGURATION = "Preference Configuration";

    /**
     * Grouped with the preference actions, though its text describes a button press.
     */
    public static final String ACTION_SEARCH_BUTTON_PRESSED = "Search button pressed";

    // Restore Actions
    public static final String ACTION_RESTORE_FROM_EMAIL_PRESSED = "Restore from Email pressed";
    public static final String ACTION_RESTORE_DELETED_BUTTON_PRESSED = "Restore deleted button pressed";
    /**
     * Distinct from the previous action: its text marks a restore-deleted press made when no
     * backups exist.
     */
    public static final String ACTION_RESTORE_DELETED_NO_BACKUPS_PRESSED = "Restore deleted but no existing backups";
    // Labels
    public static final String LABEL_ENCRYPTION = "Encryption_Enabled";
    public static final String LABEL_COMPRESSION = "Compression_Enabled";
    public static final String LABEL_BACKUP_TYPE = "Backup_Type";
    public static final String LABEL_MESSAGES_SIZE = "Messages_Size_KB";
    public static final String LABEL_MESSAGES_COUNT = "Messages_Count";
    public static final String LABEL_CALLS_SIZE = "Calls_Size_KB";
    public static final String LABEL_CALLS_COUNT = "Calls_Count";

    // Backup Types
    public static final String LABEL_BACKUP_TO_EMAIL = "Email";
    public static final String LABEL_BACKUP_LOCAL_ONLY = "Local_Backup_only";
    public static final String LABEL_BACKUP_TO_DROPBOX = "Dropbox";
    public static final String LABEL_BACKUP_TO_GOOGLE = "Google_Drive";
    public static final String LABEL_BACKUP_TO_ONE_DRIVE = "OneDrive";
    public static final String LABEL_BACKUP_TO_WEB_DAV = "WebDAV";

    // Conversations related
    public static final String LABEL_SELECTED_CONVERSATIONS = "Selected_Conversations";
    // Restore Types
    public static final String LABEL_SMS = "SMS";
    public static final String LABEL_MMS = "MMS";
    public static final String LABEL_CALL_LOGS = "CallLogs";
}
