/*
 * Checks and requests Android runtime permissions for the app's features (backup, restore,
 * transfer, storage, contacts, scheduled backups) and turns request results into grant summaries
 * and user-facing explanations. The static check methods only query granted state through
 * ContextCompat, so they need no instance. Instance methods issue requests through whichever
 * Activity or Fragment was given to the constructor. An instance allows one outstanding request at
 * a time: requestPermissions records the request code, parsePermissionResult accepts only a result
 * carrying that code and then clears it, and saveState/restoreState carry the pending code across
 * recreation. Several checks choose their permission list by platform version through SdkHelper.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PermissionManager {
    private static final String BUNDLE_KEY_REQUEST_CODE = "active_permission_request_code";

    /**
     * Used both for the request and for the rationale text; the order here sets the order of the
     * bullets in getRationaleForBasicAppPermissions.
     */
    private static final String [] BASIC_APP_PERMISSIONS = {
        Manifest.permission.READ_SMS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WAKE_LOCK
    };

    /**
     * The three transfer lists differ only in their last entry: no location permission before
     * Oreo, coarse location on Oreo, and fine location from Android 10. The check and the request
     * select among them with the same tests, so they always agree.
     */
    private static final String [] TRANSFER_PERMISSIONS_PRE_OREO = {
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.CHANGE_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE
    };

    private static final String [] TRANSFER_PERMISSIONS_OREO = {
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.CHANGE_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private static final String [] TRANSFER_PERMISSIONS_ANDROID10 = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Only one of mActivity and mFragment is set, depending on the constructor; the other stays
     * null. Every use checks mActivity first and falls back to mFragment.
     */
    private Activity mActivity;
    private final Context mContext;
    private Fragment mFragment;
    /**
     * Null means no request is pending; otherwise it holds the code of the request whose result is
     * still expected.
     */
    private Integer mActivePermissionRequestCode;

    public PermissionManager(Activity activity) {
        mActivity = activity;
        // The application context is used only for string lookups and logging, not for requests.
        mContext = activity.getApplicationContext();
    }

    public PermissionManager(Fragment fragment) {
        mFragment = fragment;
        // Taken once at construction, so the fragment should already be attached when the manager
        // is built.
        mContext = fragment.getContext();
    }

    /**
     * Checks run in order: wake lock, then the data permissions for the type, then the
     * remote-destination checks, which local backups skip. A type other than "sms" or "calls"
     * skips the data checks. Example: "calls" with the call log granted but phone state denied
     * returns false at the calls check, even for a local backup.
     */
    public static boolean checkPermissionsForBackup(Context context, boolean isLocalBackup, String backupDataType) {
        if (!checkHasPermission(context, Manifest.permission.WAKE_LOCK)) {
            return false;
        }

        if ("sms".equals(backupDataType) && !checkHasPermission(context, Manifest.permission.READ_SMS)) {
            return false;
        }

        if ("calls".equals(backupDataType) &&
                (!checkHasPermission(context, Manifest.permission.READ_CALL_LOG) ||
                        !checkHasPermission(context, Manifest.permission.READ_PHONE_STATE))) {
            return false;
        }

        if (isLocalBackup) {
            return true;
        }

        // Each enabled destination is read from preferences; several can be on at once, and each
        // adds its own requirement below.
        boolean isGoogleDriveBackup = PreferenceHelper.getBooleanPreference(context, "send_backup_drive");
        boolean isEmailBackup = PreferenceHelper.getBooleanPreference(context, "send_backup_email");
        boolean isDropboxBackup = PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox");
        boolean isOneDriveBackup = PreferenceHelper.getBooleanPreference(context, "send_backup_one_drive");
        // Counts only when email backup is enabled and the email_service_type preference equals 1.
        boolean isGmailBackup = isEmailBackup && PreferenceHelper.getIntPreference(context, "email_service_type") == 1;

        // All remote backups need access to the Internet.
        if ((isGoogleDriveBackup || isDropboxBackup || isOneDriveBackup || isEmailBackup) &&
                !checkHasPermission(context, Manifest.permission.INTERNET)) {
            return false;
        }

        // GET_ACCOUNTS is checked only below Oreo; on Oreo and later this step always passes.
        if (!SdkHelper.hasOreo() && (isGoogleDriveBackup || isGmailBackup)) {
            if (!checkHasPermission(context, Manifest.permission.GET_ACCOUNTS)) {
                return false;
            }
        }

        // With Wi-Fi-only uploads on, the result rests only on ACCESS_NETWORK_STATE, whether or
        // not any remote destination is enabled.
        if (PreferenceHelper.getBooleanPreference(context, "upload_wifi_only")) {
            return checkHasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        }

        return true;
    }

    public static boolean checkPermissionsForCloudUpload(Context context) {
        return checkHasPermission(context, Manifest.permission.INTERNET);
    }

    public static boolean checkPermissionsForConversationList(Context context) {
        return checkHasPermission(context, Manifest.permission.READ_CONTACTS) &&
                checkHasPermission(context, Manifest.permission.READ_SMS);
    }

    /**
     * True from a successful requestPermissions, or a restoreState that found a saved code, until
     * the matching parsePermissionResult.
     */
    public boolean isAwaitingPermissionResult() {
        return mActivePermissionRequestCode != null;
    }

    public static boolean checkPermissionsForGoogleAccounts(Context context) {
        if (!SdkHelper.hasOreo()) {
            return checkHasPermission(context, Manifest.permission.GET_ACCOUNTS);
        }

        return true;
    }

    /**
     * Document-provider paths, the internal app folder and the external app-specific folder pass
     * without any permission. On Android 11 and later every other folder fails, whatever is
     * granted. On older versions both external-storage permissions are needed.
     */
    public static boolean checkPermissionsForLocalStorage(Context context, String folder) {
        if (BackupFileHelper.pathUsesDocumentProvider(folder)) {
            return true;
        }

        if (BackupFileHelper.Instance().getInternalAppFolder(context).equals(folder)) {
            return true;
        }

        if (folder.equals(StorageHelper.getExternalAppSpecificFolder(context))) {
            return true;
        }

        if (SdkHelper.hasAndroid11()) {
            return false;
        }

        return checkHasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                checkHasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkPermissionsForMinimalUse(Context context) {
        // Runs the storage check on the backup folder plus the SMS backup checks, with the
        // remote-destination checks included.
        return checkPermissionsForStorageAndBackup(context, "sms");
    }

    public static boolean checkPermissionsForReadingContacts(Context context) {
        return checkHasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * READ_EXTERNAL_STORAGE is needed unless the folder uses a document provider or is the
     * internal app folder. The call-log and SMS checks then apply only when requested. With both
     * flags false, only the storage test can fail.
     */
    public static boolean checkPermissionsForRestore(Context context, boolean includesCallLog, boolean includesSms, String folder) {
        if (!BackupFileHelper.pathUsesDocumentProvider(folder) && !BackupFileHelper.Instance().getInternalAppFolder(context).equals(folder) &&
                !checkHasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false;
        }

        if (includesCallLog && (!checkHasPermission(context, Manifest.permission.WRITE_CALL_LOG) ||
                !checkHasPermission(context, Manifest.permission.READ_CALL_LOG))) {
            return false;
        }

        if (includesSms) {
            return checkHasPermission(context, Manifest.permission.RECEIVE_SMS) &&
                    checkHasPermission(context, Manifest.permission.READ_SMS);
        }

        return true;
    }

    public static boolean checkPermissionsForScheduledBackups(Context context) {
        return checkHasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    /**
     * Storage for the configured backup folder is checked first; the backup check then runs with
     * isLocalBackup false, so the preference-driven destination checks always apply.
     */
    public static boolean checkPermissionsForStorageAndBackup(Context context, String backupDataType) {
        if (!checkPermissionsForLocalStorage(context, BackupFileHelper.Instance().getBackupFolder(context))) {
            return false;
        }

        return checkPermissionsForBackup(context, false, backupDataType);
    }

    public static boolean checkPermissionsForTransfer(Context context) {
        String [] permissionsToCheck;

        // The Android 10 test comes first so that it wins whenever both version tests hold.
        if (SdkHelper.hasAndroid10()) {
            permissionsToCheck = TRANSFER_PERMISSIONS_ANDROID10;
        } else if (SdkHelper.hasOreo()) {
            permissionsToCheck = TRANSFER_PERMISSIONS_OREO;
        } else {
            permissionsToCheck = TRANSFER_PERMISSIONS_PRE_OREO;
        }

        // Stops at the first missing permission, so the debug log below is reached only when every
        // listed permission is granted.
        for (String permission : permissionsToCheck) {
            if (!checkHasPermission(context, permission)) {
                return false;
            }
        }

        LogHelper.logDebug("All permissions for transfer are granted");
        return true;
    }

    /**
     * Builds one bullet per distinct non-empty rationale, separated by a blank line, and skips
     * permissions that have none. Example: READ_SMS gives the SMS text, READ_CALL_LOG the phone
     * text, READ_CONTACTS the contacts text, WRITE_CALL_LOG and READ_PHONE_STATE repeat the phone
     * text, and WAKE_LOCK gives null, so the result has three bullets.
     */
    public String getRationaleForBasicAppPermissions() {
        StringBuilder rationale = new StringBuilder();
        Set<String> processedRationales = new HashSet<>();

        Activity activity = mActivity;
        if (activity == null) {
            // Rationale strings are loaded from the fragment's host activity when the manager was
            // built from a fragment.
            activity = mFragment.getActivity();
        }

        for (String permission : BASIC_APP_PERMISSIONS) {
            String permissionRationale = getPermissionRationale(activity, permission);

            if (!TextUtils.isEmpty(permissionRationale) && !processedRationales.contains(permissionRationale)) {
                // The separator goes before every bullet except the first, so the text never
                // starts or ends with blank lines.
                if (!processedRationales.isEmpty()) {
                    rationale.append("\n\n");
                }
                rationale.append(mContext.getString(R.string.one_space_two, "• ", permissionRationale));
                processedRationales.add(permissionRationale);
            }
        }

        return rationale.toString();
    }

    /**
     * Returns null when the arrays differ in length or when no request is pending under this code.
     * In both cases the pending code stays set, so later requests are still refused until a
     * matching result is parsed. Empty arrays with a matching code give an all-granted result with
     * an empty map.
     */
    public PermissionRequestResult parsePermissionResult(String[] permissions, int[] grantResults, int requestCode) {
        if (permissions.length != grantResults.length) {
            LogHelper.logError(mContext, String.format(Locale.US,
                    "Length of permissions requested %1$d is not the same as the result %2$d. Not processing results.",
                    permissions.length, grantResults.length));
            return null;
        }

        // The null test must come first, because comparing against the Integer unboxes it and
        // would throw on null.
        if (mActivePermissionRequestCode == null || requestCode != mActivePermissionRequestCode) {
            LogHelper.logError(mContext, "Improper usage of permission manager! Permission result being parsed without being requested from instance. Not parsing results");
            return null;
        }

        // Keyed by permission name, so a permission listed twice keeps only its last result.
        // allPermissionsGranted still turns false on any denial.
        Map<String, Boolean> permissionResults = new ArrayMap<>(grantResults.length);
        boolean allPermissionsGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            boolean permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            String permission = permissions[i];
            LogHelper.logDebug(String.format(Locale.US, "%1$s granted - %2$s", permission, permissionGranted));

            permissionResults.put(permission, permissionGranted);
            if (!permissionGranted) {
                allPermissionsGranted = false;
            }
        }

        // Cleared only after a successful parse, which lets the next requestPermissions call go
        // through.
        mActivePermissionRequestCode = null;

        return new PermissionRequestResult(allPermissionsGranted, permissionResults);
    }

    /**
     * Only "sms" and "calls" lead to a request. Any other type returns false without asking and
     * without marking a request as pending. The SMS request also asks for RECEIVE_SMS, which
     * checkPermissionsForBackup does not test.
     */
    public boolean requestBackupPermissions(String backupDataType, int permissionRequestCode) {
        LogHelper.logDebug("Requesting permissions for " + backupDataType);
        String [] permissions = {};

        if ("sms".equals(backupDataType)) {
            permissions = new String []{
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_SMS
            };
        } else if ("calls".equals(backupDataType)) {
            permissions = new String [] {
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_PHONE_STATE
            };
        }

        // The short-circuit keeps requestPermissions from being called with an empty list.
        return permissions.length > 0 && requestPermissions(permissionRequestCode, permissions);
    }

    public boolean requestBasicAppPermissions(int permissionRequestCode) {
        LogHelper.logDebug("Requesting basic app permissions");
        return requestPermissions(permissionRequestCode, BASIC_APP_PERMISSIONS);
    }

    public boolean requestCloudUploadPermissions(int permissionRequestCode) {
        LogHelper.logDebug("Requesting cloud upload permissions");
        return requestPermissions(permissionRequestCode, new String [] {
            Manifest.permission.INTERNET
        });
    }

    public boolean requestConversationListPermissions(int permissionRequestCode) {
        return requestPermissions(permissionRequestCode, new String [] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS
        });
    }

    public boolean requestGoogleAccountsPermissions(int permissionRequestCode) {
        LogHelper.logDebug("Requesting permissions for Google accounts");
        return requestPermissions(permissionRequestCode, new String [] {
            Manifest.permission.GET_ACCOUNTS
        });
    }

    /**
     * The result of requestPermissions is discarded, so callers cannot tell whether the request
     * was refused because another one was pending.
     */
    public void requestReadContactsPermissions(int permissionRequestCode) {
        LogHelper.logDebug("Requesting permissions for reading contacts");
        requestPermissions(permissionRequestCode, new String [] {
                Manifest.permission.READ_CONTACTS
        });
    }

    public boolean requestScheduledBackupPermissions(int permissionRequestCode) {
        LogHelper.logDebug("Requesting permissions for scheduled backups");
        return requestPermissions(permissionRequestCode, new String [] {
            Manifest.permission.RECEIVE_BOOT_COMPLETED
        });
    }

    public boolean requestTransferPermissions(int permissionRequestCode) {
        LogHelper.logDebug("Requesting permissions for transfer");

        String [] permissions;

        // Same version selection as checkPermissionsForTransfer, so the request asks for exactly
        // what that check tests.
        if (SdkHelper.hasAndroid10()) {
            permissions = TRANSFER_PERMISSIONS_ANDROID10;
        } else if (SdkHelper.hasOreo()) {
            permissions = TRANSFER_PERMISSIONS_OREO;
        } else {
            permissions = TRANSFER_PERMISSIONS_PRE_OREO;
        }

        return requestPermissions(permissionRequestCode, permissions);
    }

    public boolean requestWifiOnlyBackupPermissions(int permissionRequestCode) {
        return requestPermissions(permissionRequestCode, new String [] {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        });
    }

    public void restoreState(Bundle savedInstanceState) {
        // Without the saved key the field is left as it is; otherwise the saved code marks the
        // request as still pending, so the result that arrives after recreation can be parsed.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_REQUEST_CODE)) {
            mActivePermissionRequestCode = savedInstanceState.getInt(BUNDLE_KEY_REQUEST_CODE);
        }
    }

    public void saveState(Bundle outState) {
        // The key is written only while a request is pending, so restoreState leaves the code null
        // in every other case.
        if (isAwaitingPermissionResult()) {
            outState.putInt(BUNDLE_KEY_REQUEST_CODE, mActivePermissionRequestCode);
        } else {
            LogHelper.logDebug("Not saving permission manager state since we're not waiting for a permission result");
        }
    }

    private static boolean checkHasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Several permissions share one string, which lets callers merge them into a single bullet by
     * comparing text. Permissions with no rationale, such as INTERNET or WAKE_LOCK, give null.
     */
    private String getPermissionRationale(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
                return context.getString(R.string.permission_rationale_sms);
            case Manifest.permission.WRITE_CALL_LOG:
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.READ_PHONE_STATE:
                return context.getString(R.string.permission_rationale_phone);
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return context.getString(R.string.permission_rationale_storage);
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                return context.getString(R.string.permission_rationale_contacts);
            case Manifest.permission.GET_ACCOUNTS:
                return context.getString(R.string.permission_rationale_accounts);
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return context.getString(R.string.permission_rationale_location);
            default:
                return null;
        }
    }

    /**
     * Returns text only when the platform says a rationale should be shown; otherwise it returns
     * null even for a denied permission that has a rationale string.
     */
    private String getRationale(String permission) {
        boolean shouldShowRequestPermissionRationale;

        Activity activity = mActivity;
        if (activity != null) {
            shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        } else {
            activity = mFragment.getActivity();
            shouldShowRequestPermissionRationale = mFragment.shouldShowRequestPermissionRationale(permission);
        }

        if (shouldShowRequestPermissionRationale) {
            return getPermissionRationale(activity, permission);
        }

        return null;
    }

    private boolean requestPermissions(int permissionRequestCode, String [] permissions) {
        // A second request while one is pending is refused with false. A true result means a
        // request was issued, not that anything was granted.
        if (mActivePermissionRequestCode != null) {
            LogHelper.logWarn("There is already a pending request for a permission. Ignoring this request.");
            return false;
        }

        if (mActivity != null) {
            ActivityCompat.requestPermissions(mActivity, permissions, permissionRequestCode);
        } else {
            mFragment.requestPermissions(permissions, permissionRequestCode);
        }

        // Recorded after the request is dispatched; parsePermissionResult later matches incoming
        // results against this code.
        mActivePermissionRequestCode = permissionRequestCode;
        return true;
    }

    /**
     * An inner, non-static class, so getRequestDenialRationale can use the owning manager's
     * getRationale and mContext.
     */
    public class PermissionRequestResult {
        private final boolean mAllPermissionsGranted;
        private final Map<String, Boolean> mPermissionResults;

        private PermissionRequestResult(boolean allPermissionsGranted, Map<String, Boolean> permissionResults) {
            mAllPermissionsGranted = allPermissionsGranted;
            mPermissionResults = permissionResults;
        }

        /**
         * Returns null when everything was granted. It also returns null as soon as any denied
         * permission has no rationale to show, so the caller gets either a full explanation or
         * none. Granted entries are skipped, and duplicate texts are merged as in
         * getRationaleForBasicAppPermissions.
         */
        public String getRequestDenialRationale() {
            if (mAllPermissionsGranted || mPermissionResults == null) {
                return null;
            }

            Set<Map.Entry<String, Boolean>> permissionResults = mPermissionResults.entrySet();
            StringBuilder rationale = new StringBuilder();
            Set<String> processedRationales = new HashSet<>();

            for (Map.Entry<String, Boolean> entry : permissionResults) {
                if (!entry.getValue()) {
                    String permissionRationale = getRationale(entry.getKey());

                    if (TextUtils.isEmpty(permissionRationale)) {
                        return null;
                    }

                    if (!processedRationales.contains(permissionRationale)) {
                        if (!processedRationales.isEmpty()) {
                            rationale.append("\n\n");
                        }
                        rationale.append(mContext.getString(R.string.one_space_two, "• ", permissionRationale));
                        processedRationales.add(permissionRationale);
                    }
                }
            }

            return rationale.toString();
        }

        public boolean wereAllPermissionsGranted() {
            return mAllPermissionsGranted;
        }
    }
}
