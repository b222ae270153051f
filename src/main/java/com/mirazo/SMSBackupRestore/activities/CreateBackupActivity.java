/*
 * Builds the screen where the user picks what to back up (text messages, call logs, media,
 * selected conversations, a date range) and where backups go (local folder, Drive, Dropbox,
 * OneDrive, WebDAV, email), then hands the work to BackupRestoreService. The backup button starts
 * a chain: validateBackupFileNamesAndStartBackup checks the calls file and then the messages file
 * for existing backups, overwrite dialogs resume the chain from onDialogPositiveClick,
 * validateLocationSettings runs next, and updateBackupSettingsAndStartBackup saves every switch to
 * preferences before startBackup runs or queues the job. Runtime permission requests carry
 * per-switch request codes, and the last result's code tells the cancel and retry dialog handlers
 * which switch to uncheck or which request to repeat. mProcessSelectionChangeEvents keeps switch
 * listeners silent while switches are set from code during creation and state restore.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationSelectionDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupLocationValidationHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.AddOnHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.MailHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Backup activity
 */
public class CreateBackupActivity extends ProtectedActivity
        implements DialogFragmentCommon.IAlertDialogClickHandler,
        DialogFragmentCommon.ICheckBoxDialogOnClickHandler,
        BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler {
    /**
     * Request codes for runtime permission prompts, one per switch that can ask for permissions.
     * onPermissionRequestCancelled maps each code back to its switch, and onRetryPermissionRequest
     * maps it to the kind of request to repeat, so every value must stay distinct.
     */
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_DRIVE = 101;
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX = 102;
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_EMAIL = 103;
    private static final int PERMISSION_REQUEST_MESSAGES = 104;
    private static final int PERMISSION_REQUEST_CALLS = 105;
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE = 107;
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV = 108;
    /**
     * Dialog tags that route button clicks in the dialog callbacks below to the step that showed
     * the dialog.
     */
    private static final String QUEUE_BACKUP_DIALOG_TAG = "queue_backup";
    private static final String OVERWRITE_MESSAGES_DIALOG_TAG = "overwrite_messages";
    private static final String OVERWRITE_CALLS_DIALOG_TAG = "overwrite_calls";
    private static final String SETTINGS_DIALOG_TAG = "settings_dialog";
    private static final String RETRY_PERMISSION_DIALOG_TAG = "retry_permission_dialog";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String CALLS_BACKUP_FILE_BUNDLE_NAME = "calls_backup_file";
    private static final String MESSAGES_BACKUP_FILE_BUNDLE_NAME = "messages_backup_file";
    private static final String ALL_LOCATIONS_VISIBLE_BUNDLE_NAME = "all_locations_visible";
    private static final String ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME = "advanced_options_visible";
    private static final String LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME = "last_permission_result_request_code";

    private SwitchCompat mMessagesSwitch;
    private SwitchCompat mCallLogsSwitch;
    private EditText mCallLogsFileNameEditText;
    private EditText mTextMessagesFileNameEditText;
    private SwitchCompat mMediaSwitch;
    private SwitchCompat mSelectedConversationsSwitch;
    private TextView mSelectedConversationsTextView;
    private TextView mSelectedConversationsChangeTextView;
    private SwitchCompat mLocalSwitch;
    private TextView mLocalConfigureTextView;
    private SwitchCompat mDriveSwitch;
    private TextView mDriveConfigureTextView;
    private SwitchCompat mDropboxSwitch;
    private TextView mDropboxConfigureTextView;
    private SwitchCompat mEmailSwitch;
    private TextView mEmailConfigureTextView;
    private SwitchCompat mOneDriveSwitch;
    private TextView mOneDriveConfigureTextView;
    private SwitchCompat mWebDavSwitch;
    private TextView mWebDavConfigureTextView;
    private TextView mAdditionalLocationsTextView;
    private SwitchCompat mUploadOnChargingSwitch;
    private SwitchCompat mUploadOnWifiSwitch;
    private ViewGroup mUploadLayout;
    private ViewGroup mDriveLayout;
    private ViewGroup mDropboxLayout;
    private ViewGroup mOneDriveLayout;
    private ViewGroup mWebDavLayout;
    private ViewGroup mLocalLayout;
    private ViewGroup mEmailLayout;
    private ViewGroup mAdvancedOptionsLayout;
    private ViewGroup mLocationsLayout;
    private TextView mBackupTextView;
    private TextView mAdvancedOptionsTextView;
    private View mAdvancedOptionsDividerView;
    private SwitchCompat mDateFilterSwitch;
    private TextView mStartDateTextView;
    private TextView mEndDateTextView;
    private TextView mChangeStartDateTextView;
    private TextView mChangeEndDateTextView;

    /**
     * Kept so onActivityResult can forward results to the folder picker. After recreation onCreate
     * finds it again by its fragment tag.
     */
    private BackupLocationSelectionDialogFragment mBackupLocationSelectionDialogFragment;

    /**
     * Backup targets picked during validation. They survive recreation so an overwrite
     * confirmation can still continue with the same files, and either one stays null when its data
     * type is switched off.
     */
    private BackupFile mCallsBackupFile;
    private BackupFile mMessagesBackupFile;

    /**
     * Kept so a second tap while the picker is open can read the date the user is currently
     * scrolling to.
     */
    private DatePickerDialog mDatePickerDialog;
    /**
     * A time of 0 or less means the bound is not set: formatDateForDisplay then shows the not-set
     * text, and the picker's clear button stores 0.
     */
    private GregorianCalendar mStartDateCalendar;
    private GregorianCalendar mEndDateCalendar;

    private PermissionManager mPermissionManager;

    private boolean mAdvancedOptionsVisible = false;
    private boolean mAllLocationsVisible;
    /**
     * Set when the add-on info screen is opened, so the next onResume turns off every cloud and
     * email switch.
     */
    private boolean mAddOnUninstallRequested;
    /**
     * When true, onResume clears it and opens local folder setup once.
     */
    private boolean mStartLocalFolderSetupOnResume;
    /**
     * Request code of the latest permission result. It is saved across recreation so a retry or
     * settings dialog restored afterwards still acts on the right switch.
     */
    private int mLastPermissionResultRequestCode;
    /**
     * Gate for the selection listeners. While false, setChecked calls made from code change the
     * switch without starting configuration screens or permission requests.
     */
    private boolean mProcessSelectionChangeEvents = false;

    @Override
    public void onBackupLocationSelectionDialogCancelled(String folder) {
        // Uncheck local storage if the backup folder is not accessible
        if (!PermissionManager.checkPermissionsForLocalStorage(this, BackupFileHelper.Instance().getBackupFolder(this))) {
            mLocalSwitch.setChecked(false);
        }
    }

    @Override
    public void onBackupLocationSelected(String folder, String displayName, boolean changed) {
        // Do Nothing
    }

    @Override
    public void onCheckBoxDialogButtonClick(String tag, DialogInterface dialog, int button, boolean isChecked) {
        // This checkbox dialog can suppress the same warning in future. Only the positive button
        // saves the local choice and continues to the backup.
        if ("confirm_local_only".equals(tag)) {
            if (isChecked)
                PreferenceHelper.setBooleanPreference(this, "disable_local_only_backup_warning", true);
            if (button == DialogInterface.BUTTON_POSITIVE) {
                PreferenceHelper.setBooleanPreference(this, "keep_backups_locally", mLocalSwitch.isChecked());
                updateBackupSettingsAndStartBackup();
            }
        }
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        // Cancelling either permission dialog has the same effect as pressing Cancel: the switch
        // behind the last request is turned off.
        switch (tag) {
            case SETTINGS_DIALOG_TAG:
            case RETRY_PERMISSION_DIALOG_TAG:
                onPermissionRequestCancelled();
                break;
        }
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
        // Do Nothing
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int button) {
        switch (tag) {
            case SETTINGS_DIALOG_TAG:
            case RETRY_PERMISSION_DIALOG_TAG:
                onPermissionRequestCancelled();
                break;
        }
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int button) {
        // Do Nothing
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int button) {
        switch (tag) {
            case QUEUE_BACKUP_DIALOG_TAG:
                BackupRestoreService.startBackup(this, mCallsBackupFile, mMessagesBackupFile);
                finish();
                break;
            // Overwrite of the calls file accepted: re-entering with skipValidation true skips the
            // calls check and moves on to the messages check with the same files.
            case OVERWRITE_CALLS_DIALOG_TAG:
                validateBackupFileNamesAndStartBackup(true, false, mCallsBackupFile, mMessagesBackupFile);
                break;
            // Overwrite of the messages file accepted, so file-name checks are finished and the
            // locations are checked next.
            case OVERWRITE_MESSAGES_DIALOG_TAG:
                validateLocationSettings();
                break;
            case SETTINGS_DIALOG_TAG:
                // The switch is turned off before Settings opens, so the user has to switch it on
                // again after granting the permission there.
                onPermissionRequestCancelled();
                startActivity(Common.createSettingsIntent(this));
                break;
            case RETRY_PERMISSION_DIALOG_TAG:
                onRetryPermissionRequest();
                break;
            case "uninstall_add_on":
                // onResume reads this flag when the user comes back from the add-on info screen.
                mAddOnUninstallRequested = true;
                AddOnHelper.openAddOnInfoScreen(this);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (null == mPermissionManager) {
            LogHelper.logWarn("Permission request result received but permission manager not initialized.");
            return;
        }

        // Recorded before parsing so the dialog buttons shown below, and a restored copy of them,
        // know which switch the result belongs to.
        mLastPermissionResultRequestCode = requestCode;

        PermissionManager.PermissionRequestResult result = mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);

        // A null result or a full grant shows no dialog.
        if ((null != result) && !result.wereAllPermissionsGranted()) {
            String title;
            String yesButton;
            String noButton;
            String tag;

            // With a denial rationale the request can be retried, otherwise the user is sent to Settings
            if (!TextUtils.isEmpty(result.getRequestDenialRationale())) {
                title = result.getRequestDenialRationale();
                yesButton = getString(R.string.retry);
                noButton = getString(R.string.button_cancel);
                tag = RETRY_PERMISSION_DIALOG_TAG;
            } else {
                title = getString(R.string.permission_required_operation, getString(R.string.app_name));
                yesButton = getString(R.string.settings);
                noButton = getString(R.string.button_cancel);
                tag = SETTINGS_DIALOG_TAG;
            }

            showDialogSafely(AlertDialogFragment.newInstance(null, title, yesButton, noButton), tag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateConversationsCount();

        if (mAddOnUninstallRequested) {
            // Each setChecked(false) runs that switch's listener, which refreshes the location
            // status. Nothing is configured, because the new value is false.
            mDriveSwitch.setChecked(false);
            mDropboxSwitch.setChecked(false);
            mOneDriveSwitch.setChecked(false);
            mWebDavSwitch.setChecked(false);
            mEmailSwitch.setChecked(false);
            mAddOnUninstallRequested = false;
        }

        if (mStartLocalFolderSetupOnResume) {
            mStartLocalFolderSetupOnResume = false;
            startLocalFolderSetup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != mBackupLocationSelectionDialogFragment)
            mBackupLocationSelectionDialogFragment.processActivityResult(requestCode, resultCode, data, this);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionManager = new PermissionManager(this);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("backup_location_selection_dialog_fragment");

        if (null != fragment)
            mBackupLocationSelectionDialogFragment = (BackupLocationSelectionDialogFragment) fragment;

        // Only UI flags, the last request code and the chosen backup files are restored here.
        // Switch and text values come back through the framework's view-state restore.
        if (null != savedInstanceState) {
            mAdvancedOptionsVisible = savedInstanceState.getBoolean(ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME);
            mAllLocationsVisible = savedInstanceState.getBoolean(ALL_LOCATIONS_VISIBLE_BUNDLE_NAME);
            mPermissionManager.restoreState(savedInstanceState);
            mLastPermissionResultRequestCode = savedInstanceState.getInt(LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME);

            if (savedInstanceState.containsKey(CALLS_BACKUP_FILE_BUNDLE_NAME))
                mCallsBackupFile = (BackupFile) savedInstanceState.getSerializable(CALLS_BACKUP_FILE_BUNDLE_NAME);

            if (savedInstanceState.containsKey(MESSAGES_BACKUP_FILE_BUNDLE_NAME))
                mMessagesBackupFile = (BackupFile) savedInstanceState.getSerializable(MESSAGES_BACKUP_FILE_BUNDLE_NAME);
        }

        // On a fresh start the listeners are enabled at once. After recreation they stay off until
        // onRestoreInstanceState, so restored switch values don't open setup screens or ask for
        // permissions again.
        setupView();

        if (null == savedInstanceState)
            mProcessSelectionChangeEvents = true;

        setDrawerEnabled(true);
        setDrawerMenuItem(R.id.drawer_backup_menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mProcessSelectionChangeEvents = true;
        updateBackupLocationStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME, mAdvancedOptionsVisible);
        outState.putBoolean(ALL_LOCATIONS_VISIBLE_BUNDLE_NAME, mAllLocationsVisible);
        outState.putInt(LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME, mLastPermissionResultRequestCode);

        if (null != mCallsBackupFile)
            outState.putSerializable(CALLS_BACKUP_FILE_BUNDLE_NAME, mCallsBackupFile);

        if (null != mMessagesBackupFile)
            outState.putSerializable(MESSAGES_BACKUP_FILE_BUNDLE_NAME, mMessagesBackupFile);

        // Permission state is written only while a request is still pending, which is the only
        // case onCreate needs to resume.
        if (mPermissionManager.isAwaitingPermissionResult())
            mPermissionManager.saveState(outState);
    }

    /**
     * Each location switch is given its saved value before its listener is attached, so the first
     * setChecked fires nothing. A switch turned on configures only when settings are invalid or
     * permission is missing (force false), while its Configure link always opens setup (force
     * true).
     */
    private void initializeBackupLocations() {
        mLocalSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "keep_backups_locally"));
        mLocalSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!mProcessSelectionChangeEvents)
                return;

            if (checked)
                startLocalConfiguration(false);

            updateBackupLocationStatus();
        });
        mLocalConfigureTextView.setOnClickListener(view -> {
            startLocalConfiguration(true);
        });
        mDriveSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_drive"));

        mDriveSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!mProcessSelectionChangeEvents)
                return;

            if (checked)
                startDriveConfiguration(false);

            updateBackupLocationStatus();
        });
        mDriveConfigureTextView.setOnClickListener(view -> {
            startDriveConfiguration(true);
        });
        mDropboxSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox"));

        mDropboxSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!mProcessSelectionChangeEvents)
                return;

            if (checked)
                startDropboxConfiguration(false);

            updateBackupLocationStatus();
        });
        mDropboxConfigureTextView.setOnClickListener(view -> {
            startDropboxConfiguration(true);
        });
        mOneDriveSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive"));

        mOneDriveSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!mProcessSelectionChangeEvents)
                return;

            if (checked)
                startOneDriveConfiguration(false);

            updateBackupLocationStatus();
        });
        mOneDriveConfigureTextView.setOnClickListener(view -> {
            startOneDriveConfiguration(true);
        });

        mWebDavSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_web_dav"));
        mWebDavSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!mProcessSelectionChangeEvents)
                return;

            if (checked)
                startWebDavConfiguration(false);

            updateBackupLocationStatus();
        });

        mWebDavConfigureTextView.setOnClickListener(view -> {
            startWebDavConfiguration(true);
        });

        mEmailSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_email"));

        mEmailSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!mProcessSelectionChangeEvents)
                return;

            if (checked)
                startEmailConfiguration(false);

            updateBackupLocationStatus();
        });
        mEmailConfigureTextView.setOnClickListener(view -> {
            startEmailConfiguration(true);
        });
        // The remembered flag makes updateBackupLocationsList, and restores after recreation, show
        // every row again.
        mAdditionalLocationsTextView.setOnClickListener(view -> {
            showAllLocations();
            mAllLocationsVisible = true;
        });
    }

    private void initializeBackupOptions() {
        // The default file names are also stored as view tags, so validation can later tell
        // whether the user kept the prefilled name.
        BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
        String defaultFileName = backupFileHelper.getBackupFileName(this, "calls", 1);
        mCallLogsFileNameEditText.setText(defaultFileName);
        mCallLogsFileNameEditText.setTag(defaultFileName);

        defaultFileName = BackupFileHelper.Instance().getBackupFileName(this, "sms", 1);
        mTextMessagesFileNameEditText.setText(defaultFileName);
        mTextMessagesFileNameEditText.setTag(defaultFileName);
        mAdvancedOptionsTextView.setOnClickListener(view -> toggleAdvancedOptions());
        mMediaSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "enable_media_backup", true));
        mSelectedConversationsChangeTextView.setOnClickListener(view -> startActivity(new Intent(this, ConversationListActivity.class)));
        // Attached before the saved value is applied, so a saved true runs the listener and shows
        // the conversation count and its Change link.
        mSelectedConversationsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mSelectedConversationsTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mSelectedConversationsChangeTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        mSelectedConversationsSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "Selected Conversations Only"));
        // Both bounds come from preferences and are stored back on backup. A value of 0 or less
        // stays "not set".
        mStartDateCalendar = new GregorianCalendar();
        mStartDateCalendar.setTimeInMillis(PreferenceHelper.getLongPreference(this, "backup_date_filter_start"));
        mEndDateCalendar = new GregorianCalendar();
        mEndDateCalendar.setTimeInMillis(PreferenceHelper.getLongPreference(this, "backup_date_filter_end"));
        mStartDateTextView.setText(formatDateForDisplay(mStartDateCalendar.getTimeInMillis(), R.string.from_colon_something));
        mChangeStartDateTextView.setOnClickListener(view -> showDatePickerDialog(mStartDateCalendar, mStartDateTextView, R.string.from_colon_something, false));
        mEndDateTextView.setText(formatDateForDisplay(mEndDateCalendar.getTimeInMillis(), R.string.to_colon_something));
        mChangeEndDateTextView.setOnClickListener(view -> showDatePickerDialog(mEndDateCalendar, mEndDateTextView, R.string.to_colon_something, true));
        // Attached before setChecked for the same reason: a saved enabled filter shows the date
        // rows at once.
        mDateFilterSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mStartDateTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mEndDateTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mChangeStartDateTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mChangeEndDateTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        mDateFilterSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "backup_date_filter_enabled"));

        // The switch starts on only if the saved choice is on and SMS permission is already held.
        // This listener is attached afterwards, so starting up never prompts for permission.
        mMessagesSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "backup_text_messages", true)
                && PermissionManager.checkPermissionsForBackup(this, false, "sms"));
        toggleBackupTextMessagesOptions(mMessagesSwitch.isChecked());
        mMessagesSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!mProcessSelectionChangeEvents)
                return;

            // Only one permission request runs at a time. If a request is already pending, turning
            // this switch on leaves the check to that request.
            if (checked && !PermissionManager.checkPermissionsForBackup(this, false, "sms")) {
                if (!mPermissionManager.isAwaitingPermissionResult())
                    mPermissionManager.requestBackupPermissions("sms", PERMISSION_REQUEST_MESSAGES);
            }

            toggleBackupTextMessagesOptions(checked);
        });

        // Same rule as for messages, using the calls permission set and PERMISSION_REQUEST_CALLS.
        mCallLogsSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "backup_call_logs", true)
                && PermissionManager.checkPermissionsForBackup(this, false, "calls"));
        toggleBackupCallLogOptions(mCallLogsSwitch.isChecked());
        mCallLogsSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!mProcessSelectionChangeEvents)
                return;

            if (checked && !PermissionManager.checkPermissionsForBackup(this, false, "calls")) {
                if (!mPermissionManager.isAwaitingPermissionResult())
                    mPermissionManager.requestBackupPermissions("calls", PERMISSION_REQUEST_CALLS);
            }

            toggleBackupCallLogOptions(checked);
        });
    }

    private void onPermissionRequestCancelled() {
        // Unchecking runs the matching switch listener: message and call switches hide their
        // file-name field, and location switches refresh the location status. An unknown or zero
        // code changes nothing.
        switch(mLastPermissionResultRequestCode) {
            case PERMISSION_REQUEST_CLOUD_UPLOAD_DRIVE:
                mDriveSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX:
                mDropboxSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CLOUD_UPLOAD_EMAIL:
                mEmailSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_MESSAGES:
                mMessagesSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CALLS:
                mCallLogsSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE:
                mOneDriveSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV:
                mWebDavSwitch.setChecked(false);
                break;
        }
    }

    private void onRetryPermissionRequest() {
        // All cloud and email destinations share one cloud-upload permission request, reissued
        // with the original code so a later denial maps back to the same switch.
        switch(mLastPermissionResultRequestCode) {
            case PERMISSION_REQUEST_CLOUD_UPLOAD_DRIVE:
            case PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX:
            case PERMISSION_REQUEST_CLOUD_UPLOAD_EMAIL:
            case PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE:
            case PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV:
                mPermissionManager.requestCloudUploadPermissions(mLastPermissionResultRequestCode);
                break;
            case PERMISSION_REQUEST_MESSAGES:
                mPermissionManager.requestBackupPermissions("sms", mLastPermissionResultRequestCode);
                break;
            case PERMISSION_REQUEST_CALLS:
                mPermissionManager.requestBackupPermissions("calls", mLastPermissionResultRequestCode);
                break;
        }
    }

    private void showDatePickerDialog(final GregorianCalendar calendar, final TextView view, @StringRes final int formatString, final boolean endDate) {
        // Reopening while the picker is shown takes the date currently on its wheels, dismisses it
        // and opens a new picker at that date. Otherwise an unset bound (0 or less) opens at
        // today, and a set bound opens at its stored date.
        try {
            Context context = CreateBackupActivity.this;

            // On devices Common flags this way, the picker is built with a Holo light dialog
            // theme.
            if (Common.isBrokenSamsungDevice()) {
                context = new ContextThemeWrapper(CreateBackupActivity.this, android.R.style.Theme_Holo_Light_Dialog);
            }

            Calendar selectedDateCalendar = calendar;

            if ((null != mDatePickerDialog) && mDatePickerDialog.isShowing()) {
                DatePicker datePicker = mDatePickerDialog.getDatePicker();

                selectedDateCalendar = Calendar.getInstance();
                selectedDateCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                mDatePickerDialog.dismiss();
            } else if (calendar.getTimeInMillis() <= 0)
                selectedDateCalendar = Calendar.getInstance();

            mDatePickerDialog = new DatePickerDialog(context,
                    (datePicker, year, month, dayOfMonth) -> {
                        // clear() drops the old time fields, so the stored value is midnight of
                        // the chosen day. An end date is moved to the last millisecond of that
                        // day: picking March 5 stores 00:00:00.000 as start or 23:59:59.999 as
                        // end, so the whole day is inside the range.
                        calendar.clear();
                        calendar.set(year, month, dayOfMonth);

                        if (endDate) {
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            calendar.add(Calendar.MILLISECOND, -1);
                        }

                        view.setText(formatDateForDisplay(calendar.getTimeInMillis(), formatString));
                    },
                    selectedDateCalendar.get(Calendar.YEAR),
                    selectedDateCalendar.get(Calendar.MONTH),
                    selectedDateCalendar.get(Calendar.DAY_OF_MONTH));

            mDatePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL,
                    getString(R.string.clear),
                    (dialog, which) -> {
                        // Clearing stores 0, which every reader here treats as "not set".
                        calendar.setTimeInMillis(0);
                        view.setText(formatDateForDisplay(calendar.getTimeInMillis(), formatString));
                    });
            mDatePickerDialog.show();
        } catch (Exception e) {
            // If the picker can't be built or shown, the error is logged and the reference
            // dropped, so the next tap starts without a stale dialog.
            LogHelper.logError(this, "Could not updateDate in picker", e);
            mDatePickerDialog = null;
        }
    }

    private CharSequence formatDateForDisplay(long timestamp, @StringRes int formatString) {
        // Timestamps of 0 or less show the not-set text inside the same label format, such as the
        // "from" label with "not set".
        if (timestamp <= 0)
            return getString(formatString, getString(R.string.not_set));
        else
            return getString(formatString, Common.getDateFormatToUse(this).format(timestamp));
    }

    private void setupView() {
        // Views must be bound before the initializers run. Options come before locations, and the
        // status and list updates then work from the switch values loaded from preferences.
        setContentView(R.layout.create_backup_activity);

        mCallLogsSwitch = findViewById(R.id.create_backup_call_logs_switch);
        mCallLogsFileNameEditText = findViewById(R.id.create_backup_call_logs_editText);
        mMessagesSwitch = findViewById(R.id.create_backup_messages_switch);
        mTextMessagesFileNameEditText = findViewById(R.id.create_backup_messages_editText);
        mAdvancedOptionsTextView = findViewById(R.id.create_backup_options_textView);
        mAdvancedOptionsDividerView = findViewById(R.id.create_backup_options_divider_view);
        mMediaSwitch = findViewById(R.id.create_backup_media_switch);
        mSelectedConversationsSwitch = findViewById(R.id.create_backup_selected_conversations_switch);
        mSelectedConversationsTextView = findViewById(R.id.create_backup_conversations_selected_textView);
        mSelectedConversationsChangeTextView = findViewById(R.id.create_backup_conversations_change_selected_textView);
        mLocationsLayout = findViewById(R.id.create_backup_locations_layout);
        mLocalSwitch = findViewById(R.id.create_backup_local_switch);
        mLocalConfigureTextView = findViewById(R.id.create_backup_local_configure_textView);
        mLocalLayout = findViewById(R.id.create_backup_local_layout);
        mDriveSwitch = findViewById(R.id.create_backup_drive_switch);
        mDriveConfigureTextView = findViewById(R.id.create_backup_drive_configure_textView);
        mDriveLayout = findViewById(R.id.create_backup_drive_layout);
        mOneDriveSwitch = findViewById(R.id.create_backup_one_drive_switch);
        mOneDriveConfigureTextView = findViewById(R.id.create_backup_one_drive_configure_textView);
        mOneDriveLayout = findViewById(R.id.create_backup_one_drive_layout);
        mWebDavSwitch = findViewById(R.id.create_backup_web_dav_switch);
        mWebDavConfigureTextView = findViewById(R.id.create_backup_web_dav_configure_textView);
        mWebDavLayout = findViewById(R.id.create_backup_web_dav_layout);
        // The WebDAV row starts hidden. updateBackupLocationsList shows it only when its switch is
        // on, and showAllLocations does not change it.
        mWebDavLayout.setVisibility(View.GONE);
        mDropboxSwitch = findViewById(R.id.create_backup_dropbox_switch);
        mDropboxConfigureTextView = findViewById(R.id.create_backup_dropbox_configure_textView);
        mDropboxLayout = findViewById(R.id.create_backup_dropbox_layout);
        mEmailSwitch = findViewById(R.id.create_backup_email_switch);
        mEmailConfigureTextView = findViewById(R.id.create_backup_email_configure_textView);
        mEmailLayout = findViewById(R.id.create_backup_email_layout);
        mAdditionalLocationsTextView = findViewById(R.id.create_backup_additional_textView);

        mUploadOnWifiSwitch = findViewById(R.id.create_backup_wifi_switch);
        mUploadOnChargingSwitch = findViewById(R.id.create_backup_charging_switch);
        mAdvancedOptionsLayout = findViewById(R.id.create_backup_options_layout);
        mUploadLayout = findViewById(R.id.create_backup_upload_layout);
        mBackupTextView = findViewById(R.id.create_backup_now_textView);
        mDateFilterSwitch = findViewById(R.id.create_backup_date_filter_switch);
        mStartDateTextView = findViewById(R.id.create_backup_start_date_textView);
        mEndDateTextView = findViewById(R.id.create_backup_end_date_textView);
        mChangeStartDateTextView = findViewById(R.id.create_backup_change_start_date_textView);
        mChangeEndDateTextView = findViewById(R.id.create_backup_change_end_date_textView);

        initializeBackupOptions();
        // The chain starts with both flags false and no files, so both enabled data types are
        // checked.
        mBackupTextView.setOnClickListener(view -> validateBackupFileNamesAndStartBackup(false, false, null, null));
        initializeBackupLocations();
        updateBackupLocationStatus();
        updateBackupLocationsList();
        mUploadOnWifiSwitch.setChecked(Common.checkAndMergeWifiUploadSettings(this));
        mUploadOnChargingSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "upload_charging_only"));
    }

    private void showAllLocations() {
        // Shows the local, Drive, Dropbox, OneDrive and email rows and hides the link that reveals
        // them.
        mAdditionalLocationsTextView.setVisibility(View.GONE);
        mDriveLayout.setVisibility(View.VISIBLE);
        mEmailLayout.setVisibility(View.VISIBLE);
        mLocalLayout.setVisibility(View.VISIBLE);
        mDropboxLayout.setVisibility(View.VISIBLE);
        mOneDriveLayout.setVisibility(View.VISIBLE);
    }

    private void startBackup() {
        // While another backup or restore runs, the user is asked to queue this one. Confirming
        // makes the same service call from onDialogPositiveClick.
        if (BackupRestoreService.isOperationInProgress()) {
            showDialogSafely(
                    AlertDialogFragment.newInstance(
                            null,
                            getString(R.string.backup_restore_in_progress_adding_to_queue, getString(R.string.backup)),
                            getString(R.string.button_ok),
                            getString(R.string.button_cancel)),
                    QUEUE_BACKUP_DIALOG_TAG);
        } else {
            BackupRestoreService.startBackup(this, mCallsBackupFile, mMessagesBackupFile);
            finish();
        }
    }

    private void startDriveConfiguration(boolean forceUserInteraction) {
        // With upload permission held, setup opens only when forced from the Configure link or
        // when saved Drive settings are invalid. Without it, a permission request is made unless
        // one is already pending, and its result arrives in onRequestPermissionsResult.
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            if (forceUserInteraction || !GoogleDriveHelper.getInstance().areSettingsValid(this))
                startActivity(new Intent(this, DriveSetupActivity.class));
        } else if (!mPermissionManager.isAwaitingPermissionResult())
                mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_DRIVE);
    }

    /**
     * Same rules as Drive, using Dropbox settings and the Dropbox request code.
     */
    private void startDropboxConfiguration(boolean forceUserInteraction) {
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            if (forceUserInteraction || !DropboxHelper.getInstance().areSettingsValid(this))
                startActivity(new Intent(this, DropboxSetupActivity.class));
        } else if (!mPermissionManager.isAwaitingPermissionResult())
                mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX);
    }

    /**
     * Same rules as Drive, using the mail settings check and the email request code.
     */
    private void startEmailConfiguration(boolean forceUserInteraction) {
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            if (forceUserInteraction || !MailHelper.areMailSettingsValid(this))
                startActivity(new Intent(this, EmailSetupActivity.class));
        } else if (!mPermissionManager.isAwaitingPermissionResult())
                mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_EMAIL);
    }

    private void startLocalConfiguration(boolean forceUserInteraction) {
        // The folder picker opens when forced, when no folder is saved, or when the saved folder
        // fails the local storage permission check.
        if (forceUserInteraction ||
                TextUtils.isEmpty(PreferenceHelper.getStringPreference(this, "Backup Folder")) ||
                !PermissionManager.checkPermissionsForLocalStorage(this, BackupFileHelper.Instance().getBackupFolder(this)))
            startLocalFolderSetup();
    }

    private void startLocalFolderSetup() {
        // The new fragment is kept so activity results reach it through onActivityResult.
        mBackupLocationSelectionDialogFragment = BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(false);
        showDialogSafely(mBackupLocationSelectionDialogFragment, null);
    }

    /**
     * Same rules as Drive, using OneDrive settings and the OneDrive request code.
     */
    private void startOneDriveConfiguration(boolean forceUserInteraction) {
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            if (forceUserInteraction || !OneDriveHelper.getInstance().areSettingsValid(this))
                startActivity(new Intent(this, OneDriveSetupActivity.class));
        } else if (!mPermissionManager.isAwaitingPermissionResult())
                mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE);
    }

    private void startWebDavConfiguration(boolean forceUserInteraction) {
        // Same rules as Drive. The setup intent comes from ProductHelper.
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            if (forceUserInteraction || !WebDavHelper.INSTANCE.areSettingsValid(this))
                startActivity(ProductHelper.getWebDavActivityIntent(this));
        } else if (!mPermissionManager.isAwaitingPermissionResult())
                mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV);
    }

    private void toggleAdvancedOptions() {
        // Flips the advanced-options area and its label. The flag is flipped last because both
        // branches read its old value.
        if (mAdvancedOptionsVisible) {
            mAdvancedOptionsLayout.setVisibility(View.GONE);
            mAdvancedOptionsTextView.setText(R.string.advanced_options);
            mAdvancedOptionsDividerView.setVisibility(View.GONE);
        } else {
            mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
            mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
            mAdvancedOptionsDividerView.setVisibility(View.VISIBLE);
        }

        mAdvancedOptionsVisible = !mAdvancedOptionsVisible;
    }

    private void toggleBackupCallLogOptions(boolean visible) {
        // INVISIBLE rather than GONE keeps the row's space. The backup button is recomputed
        // because the set of data types changed.
        mCallLogsFileNameEditText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        updateBackupButtonStatus();
    }

    private void toggleBackupTextMessagesOptions(boolean visible) {
        mTextMessagesFileNameEditText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        // Advanced options apply only to text messages. With messages on, the toggle link shows
        // and the area reappears only if the user had expanded it. With messages off, both the
        // link and the area are hidden, but the expanded flag is kept.
        if (visible) {
            mAdvancedOptionsTextView.setVisibility(View.VISIBLE);

            if (mAdvancedOptionsVisible) {
                mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
                mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
                mAdvancedOptionsDividerView.setVisibility(View.VISIBLE);
            } else {
                mAdvancedOptionsTextView.setText(R.string.advanced_options);
            }
        } else {
            mAdvancedOptionsTextView.setVisibility(View.GONE);
            mAdvancedOptionsLayout.setVisibility(View.GONE);
        }

        updateBackupButtonStatus();
    }

    @SuppressLint("NewApi")
    private void updateBackupButtonStatus() {
        boolean enabled = ((true == mEmailSwitch.isEnabled()) &&
                (mMessagesSwitch.isChecked() || mCallLogsSwitch.isChecked()));

        mBackupTextView.setEnabled(enabled);

        if (SdkHelper.hasMarshmallow()) {
            mBackupTextView.setTextAppearance(enabled ? R.style.BottomAction : R.style.BottomAction_Disabled);
        } else
            //noinspection deprecation
            mBackupTextView.setTextAppearance(this, enabled ? R.style.BottomAction : R.style.BottomAction_Disabled);
    }

    private void updateBackupLocationStatus() {
        // enableEmail becomes true when local, Dropbox, Drive, OneDrive or WebDAV is on.
        // uploadExternalStorage becomes true for any cloud location or for email. With only local
        // on, email stays usable but the Wi-Fi and charging options are hidden.
        boolean enableEmail = false;
        boolean uploadExternalStorage = false;

        if (mLocalSwitch.isChecked()) {
            enableEmail = true;
            mLocalConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mLocalConfigureTextView.setVisibility(View.INVISIBLE);
        }

        if (mDropboxSwitch.isChecked()) {
            enableEmail = true;
            uploadExternalStorage = true;
            mDropboxConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mDropboxConfigureTextView.setVisibility(View.INVISIBLE);
        }

        if (mDriveSwitch.isChecked()) {
            enableEmail = true;
            uploadExternalStorage = true;
            mDriveConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mDriveConfigureTextView.setVisibility(View.INVISIBLE);
        }

        if (mOneDriveSwitch.isChecked()) {
            enableEmail = true;
            uploadExternalStorage = true;
            mOneDriveConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mOneDriveConfigureTextView.setVisibility(View.INVISIBLE);
        }

        if (mWebDavSwitch.isChecked()) {
            enableEmail = true;
            uploadExternalStorage = true;
            mWebDavConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mWebDavConfigureTextView.setVisibility(View.INVISIBLE);
        }

        // Email can't be the only destination. With no other location on, email is forced off and
        // disabled, which also turns the backup button off. Unchecking a checked email switch runs
        // its listener, which calls this method again, and that second pass finds email already
        // off.
        if (enableEmail) {
            mEmailSwitch.setEnabled(true);
            if (mEmailSwitch.isChecked()) {
                mEmailConfigureTextView.setVisibility(View.VISIBLE);
                uploadExternalStorage = true;
            } else {
                mEmailConfigureTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            mEmailSwitch.setChecked(false);
            mEmailSwitch.setEnabled(false);
            mEmailConfigureTextView.setVisibility(View.INVISIBLE);
        }

        updateBackupButtonStatus();
        // The Wi-Fi-only and charging-only options matter only for uploads, so they show only when
        // something is sent off the device.
        mUploadLayout.setVisibility(uploadExternalStorage ? View.VISIBLE : View.GONE);
    }

    private void updateBackupLocationsList() {
        // Checked rows are shown and unchecked rows hidden. With nothing checked, only the Drive
        // row shows. allOptionsVisible becomes true only if local is checked and stays true only
        // if every other location is checked as well. Only then is the additional-locations link
        // hidden.
        boolean showInditionalOptions = false;
        boolean allOptionsVisible = false;

        if (mLocalSwitch.isChecked()) {
            showInditionalOptions = true;
            allOptionsVisible = true;
            mLocalLayout.setVisibility(View.VISIBLE);
        } else {
            mLocalLayout.setVisibility(View.GONE);
        }


        if (mDropboxSwitch.isChecked()) {
            showInditionalOptions = true;
            mDropboxLayout.setVisibility(View.VISIBLE);
        } else {
            mDropboxLayout.setVisibility(View.GONE);
            allOptionsVisible = false;
        }

        if (mOneDriveSwitch.isChecked()) {
            showInditionalOptions = true;
            mOneDriveLayout.setVisibility(View.VISIBLE);
        } else {
            mOneDriveLayout.setVisibility(View.GONE);
            allOptionsVisible = false;
        }

        if (mWebDavSwitch.isChecked()) {
            showInditionalOptions = true;
            mWebDavLayout.setVisibility(View.VISIBLE);
        } else {
            mWebDavLayout.setVisibility(View.GONE);
            allOptionsVisible = false;
        }

        if (mEmailSwitch.isChecked()) {
            showInditionalOptions = true;
            mEmailLayout.setVisibility(View.VISIBLE);
        } else {
            mEmailLayout.setVisibility(View.GONE);
            allOptionsVisible = false;
        }

        if (showInditionalOptions) {
            if (mDriveSwitch.isChecked()) {
                mDriveLayout.setVisibility(View.VISIBLE);
            } else {
                mDriveLayout.setVisibility(View.GONE);
                allOptionsVisible = false;
            }
        } else {
            mDriveLayout.setVisibility(View.VISIBLE);
        }

        if (allOptionsVisible) {
            mAdditionalLocationsTextView.setVisibility(View.GONE);
        } else {
            mAdditionalLocationsTextView.setVisibility(View.VISIBLE);
        }

        // Now update position
        mLocationsLayout.removeAllViews();
        int index = 0;
        mLocationsLayout.addView(mDriveLayout);
        if (mDriveSwitch.isChecked())
            index++;
        mLocationsLayout.addView(mDropboxLayout, mDropboxSwitch.isChecked() ? index : -1);
        if (mDropboxSwitch.isChecked())
            index++;
        mLocationsLayout.addView(mOneDriveLayout, mOneDriveSwitch.isChecked() ? index : -1);
        if (mOneDriveSwitch.isChecked())
            index++;
        mLocationsLayout.addView(mWebDavLayout, mWebDavSwitch.isChecked() ? index : -1);
        if (mWebDavSwitch.isChecked())
            index++;
        mLocationsLayout.addView(mLocalLayout, mLocalSwitch.isChecked() ? index : -1);
        if (mLocalSwitch.isChecked())
            index++;
        mLocationsLayout.addView(mEmailLayout, mEmailSwitch.isChecked() ? index : -1);
        // Rebuilding hides rows, so rows the user already expanded are shown again.
        if (mAllLocationsVisible)
            showAllLocations();
    }

    private void updateBackupSettingsAndStartBackup() {
        // Every current choice, including the date bounds, is written to preferences before the
        // backup starts.
        PreferenceHelper.setBooleanPreference(this, "enable_media_backup", mMediaSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "Selected Conversations Only", mSelectedConversationsSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "backup_text_messages", mMessagesSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "backup_call_logs", mCallLogsSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "upload_wifi_only", mUploadOnWifiSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "upload_charging_only", mUploadOnChargingSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_drive", mDriveSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_one_drive", mOneDriveSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_web_dav", mWebDavSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_dropbox", mDropboxSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_email", mEmailSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "keep_backups_locally", mLocalSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "backup_date_filter_enabled", mDateFilterSwitch.isChecked());
        PreferenceHelper.setLongPreference(this, "backup_date_filter_start", mStartDateCalendar.getTimeInMillis());
        PreferenceHelper.setLongPreference(this, "backup_date_filter_end", mEndDateCalendar.getTimeInMillis());
        startBackup();
    }

    private void updateConversationsCount() {
        int count = ConversationProcessor.getSelectedConversationsCount(this);
        // The count is passed twice: once to choose the plural form and once to fill the number
        // into the text.
        mSelectedConversationsTextView.setText(getResources().getQuantityString(R.plurals.number_of_conversations_selected, count, count));
    }

    private void validateBackupFileNamesAndStartBackup(boolean skipValidation, boolean messageBackupValidated, BackupFile callsBackupFile, BackupFile messagesBackupFile) {
        // Works as a small state machine. skipValidation true means the calls file is already
        // settled. Each overwrite dialog stops the chain, and its positive click calls back in
        // with the files chosen so far. When messages are off, the messages file stays whatever
        // was passed in, which is null from the button.
        mCallsBackupFile = callsBackupFile;
        mMessagesBackupFile = messagesBackupFile;
        BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
        // The target folder depends on whether local storage is on.
        String folderName = (skipValidation && messageBackupValidated) ? null : backupFileHelper.getFolderForCreatingBackup(this, mLocalSwitch.isChecked());

        if (!skipValidation && mCallLogsSwitch.isChecked()) {
            // Get the default name
            String defaultCallLogsFileName = BackupFileHelper.getNewBackupFileName(this, "calls", false);
            // fixFileName turns the typed name into a usable one, falling back to the default. The
            // file is marked as using the default name when the result equals either the prefilled
            // tag or a freshly generated default.
            String callsFileName = backupFileHelper.fixFileName(this, mCallLogsFileNameEditText.getText().toString(), defaultCallLogsFileName);
            mCallsBackupFile = new BackupFile(folderName, callsFileName);
            mCallsBackupFile.setUsingDefaultName(callsFileName.equals(mCallLogsFileNameEditText.getTag().toString())
                    || callsFileName.equals(defaultCallLogsFileName));

            // An existing backup under that name needs confirmation. Otherwise the method runs
            // again with skipValidation true, which moves on to the messages check.
            if (backupFileHelper.backupExists(this, mCallsBackupFile)) {
                showDialogSafely(AlertDialogFragment.newInstance(
                        null,
                        getString(R.string.backup_confirm_text, mCallsBackupFile.getFileName()),
                        getString(R.string.button_yes),
                        getString(R.string.button_no)),
                        OVERWRITE_CALLS_DIALOG_TAG);
            } else {
                validateBackupFileNamesAndStartBackup(true, false, mCallsBackupFile, mMessagesBackupFile);
            }
        } else if (!messageBackupValidated && mMessagesSwitch.isChecked()) {
            // Get the default name
            String defaultMessagesFileName = BackupFileHelper.getNewBackupFileName(this, "sms", false);
            String messagesFileName = backupFileHelper.fixFileName(this, mTextMessagesFileNameEditText.getText().toString(), defaultMessagesFileName);
            mMessagesBackupFile = new BackupFile(folderName, messagesFileName);
            mMessagesBackupFile.setUsingDefaultName(messagesFileName.equals(mTextMessagesFileNameEditText.getTag().toString())
                    || messagesFileName.equals(defaultMessagesFileName));

            // A clash waits for the user's answer. Otherwise, or once all file checks are done,
            // the locations are checked next.
            if (backupFileHelper.backupExists(this, mMessagesBackupFile)) {
                showDialogSafely(AlertDialogFragment.newInstance(
                        null,
                        getString(R.string.backup_confirm_text, mMessagesBackupFile.getFileName()),
                        getString(R.string.button_yes),
                        getString(R.string.button_no)),
                        OVERWRITE_MESSAGES_DIALOG_TAG);
            } else {
                validateLocationSettings();
            }
        } else
            validateLocationSettings();
    }

    private void validateLocationSettings() {
        // The backup starts only when the helper returns 1. Any other result stops here.
        if (BackupLocationValidationHelper.validateAndWarn(
                this,
                null,
                mDriveSwitch.isChecked(),
                mDropboxSwitch.isChecked(),
                mOneDriveSwitch.isChecked(),
                mWebDavSwitch.isChecked(),
                mEmailSwitch.isChecked(),
                mLocalSwitch.isChecked(),
                true) == 1)
            updateBackupSettingsAndStartBackup();
    }
}
