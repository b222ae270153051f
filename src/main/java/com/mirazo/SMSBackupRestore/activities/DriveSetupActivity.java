/*
 * Shows and edits the Google Drive backup settings: sign-in and sign-out, the target folder, and
 * how many days old uploads are kept. onCreate wires the click handlers, sets up the shared
 * GoogleDriveHelper singleton and loads values from preferences. The "drive_authenticated"
 * preference is read fresh each time rather than cached, and updateAuthenticationStatus refreshes
 * the labels after auth callbacks, on resume and after a test upload. Sign-in runs from the
 * permission request through startAuthentication, onTokenFetched and onActivityResult. Folder and
 * retention edits stay in fields until saveData writes them, and validateSettings then decides
 * whether the screen closes with RESULT_OK.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.KeyValueAdapter;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleAuthTokenFetcher;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;

/**
 * Activity to handle all Drive setup and settings
 *
 */
public class DriveSetupActivity extends CustomActionBarActivity implements GoogleAuthTokenFetcher.IGoogleTokenConsumer, DialogFragmentCommon.IAlertDialogClickHandler {
    /**
     * Must differ from REQUEST_AUTHORIZATION, the code used for the auth recovery intent, or
     * folder results would be treated as auth results.
     */
    private static final int FOLDER_REQUEST_CODE = 100;
    /**
     * Tag for the dialog shown when sign-out is tried while a backup or restore is running; dialog
     * callbacks receive it as dialogId.
     */
    private static final String TAG_CANCEL_LOGOUT = "cancel_logout";
    /**
     * Request code passed to PermissionManager and matched in onRequestPermissionsResult to resume
     * sign-in.
     */
    private static final int PERMISSION_REQUEST_GOOGLE_ACCOUNTS = 28;

    private TextView mAuthenticationStatusTextView;
    private TextView mAuthenticatedUserTextView;
    private TextView mAuthenticateTextView;
    private TextView mAccessLevelTextView;
    private TextView mFolderTextView;
    private SwitchCompat mDeleteOldFilesPermanentlySwitch;
    private Spinner mDeleteOldFilesSpinner;
    /**
     * Maps day counts (keys) to spinner labels; key 0 means old files are not deleted.
     */
    private KeyValueAdapter<Integer,String> mAdapter;
    private GoogleDriveHelper mGoogleDriveHelper;
    /**
     * Folder name and id picked by the user. They are held in memory, written to preferences only
     * by saveData, and cleared together on sign-out.
     */
    private String mSelectedFolder;
    private String mSelectedFolderId;
    private TextView mHistoryTextView;
    private TextView mShowHistoryTextView;
    /**
     * Whether Drive upload is, or is about to be, turned on. It comes from the "upload_enabled"
     * intent extra when present, otherwise from "send_backup_drive". It controls validateSettings
     * and whether sign-out asks for confirmation.
     */
    private boolean mUploadEnabled;
    /**
     * When true, saving with a nonzero retention asks for confirmation even if the day count has
     * not changed.
     */
    private boolean mWarnAboutDeleteOldFiles;
    /**
     * Retention days as loaded. Saving compares against it, so an unchanged value skips the
     * confirmation unless mWarnAboutDeleteOldFiles is set.
     */
    private int mDeleteOldFilesInitialValue;
    /**
     * Created lazily on the first permission request; onRequestPermissionsResult ignores results
     * while it is still null.
     */
    private PermissionManager mPermissionManager;

    @Override
    public void onBackPressed() {
        // Passing false means validateSettings shows no dialog. RESULT_OK is set when signed in or
        // when upload is off. Nothing is written to preferences here, so unsaved edits are
        // dropped.
        if (validateSettings(false)) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drive_setup_activity);

        mAuthenticationStatusTextView = findViewById(R.id.drive_authentication_status_textView);
        mAuthenticatedUserTextView = findViewById(R.id.drive_user_textView);
        mAccessLevelTextView = findViewById(R.id.drive_access_textView);

        mAuthenticateTextView = findViewById(R.id.drive_authenticate_textView);
        mAuthenticateTextView.setOnClickListener(view -> {
            // The same text view is the sign-out action when the stored flag says signed in, and
            // the sign-in action otherwise.
            if (PreferenceHelper.getBooleanPreference(DriveSetupActivity.this, "drive_authenticated")) {
                handleLogOut();
            } else {
                // Sign-in stops here when the helper's Play Services check returns false.
                if (!mGoogleDriveHelper.checkGooglePlayServices(DriveSetupActivity.this)) {
                    return;
                }

                // After a new sign-in, the next save with a nonzero retention asks for
                // confirmation even if the day count is unchanged.
                mWarnAboutDeleteOldFiles = true;
                // With permission already granted, auth starts at once. Otherwise an explanatory
                // dialog comes first, its OK button sends the system request, and auth continues
                // in onRequestPermissionsResult.
                if (PermissionManager.checkPermissionsForGoogleAccounts(DriveSetupActivity.this)) {
                    mGoogleDriveHelper.startAuthentication(DriveSetupActivity.this, null);
                } else {
                    // Request permissions
                    LogHelper.logDebug("Permissions for Google accounts not granted");

                    // Initialize permission manager
                    if (mPermissionManager == null) {
                        mPermissionManager = new PermissionManager(DriveSetupActivity.this);
                    }

                    // Display info dialog
                    AlertDialogHelper.DisplayMessage(DriveSetupActivity.this, getString(R.string.permission_info_google_accounts),
                            R.string.button_ok, (dialog, which) ->
                                    mPermissionManager.requestGoogleAccountsPermissions(PERMISSION_REQUEST_GOOGLE_ACCOUNTS));
                }
            }
            // Refreshes the labels right away; the auth outcome arrives later through
            // onTokenFetched or onRequestAuthResult, which refresh them again.
            updateAuthenticationStatus();
        });

        findViewById(R.id.drive_save_button).setOnClickListener(view -> {
            // Reads the day count at the selected position. Entries are added as 1 to 30 and then
            // 0, so position 6 gives 7 days and position 30 gives 0.
            int deleteDays = mAdapter.getKey(mDeleteOldFilesSpinner.getSelectedItemPosition());
            // Confirmation is asked only for a nonzero retention while signed in, and only on
            // first use or after a change. For example, a loaded value of 7 saved as 7 goes
            // straight to saveData, while 10 asks first. Answering No resets the spinner to "do
            // not delete" without saving.
            if (deleteDays > 0 && (mWarnAboutDeleteOldFiles ||
                    (deleteDays != mDeleteOldFilesInitialValue)) && PreferenceHelper.getBooleanPreference(DriveSetupActivity.this, "drive_authenticated")) {
                // Ask for user confirmation
                AlertDialogHelper.DisplayMessage(DriveSetupActivity.this,
                        getResources().getQuantityString(R.plurals.delete_old_files_confirmation, deleteDays, deleteDays),
                        R.string.button_yes, (dialog, which) -> saveData(),
                        R.string.button_no, (dialog, which) ->
                                mDeleteOldFilesSpinner.setSelection(mAdapter.getKeyPosition(0), true));
            } else {
                saveData();
            }
        });

        findViewById(R.id.drive_test_button).setOnClickListener(view -> {
            if (!PreferenceHelper.getBooleanPreference(DriveSetupActivity.this, "drive_authenticated")) {
                AlertDialogHelper.DisplayMessage(DriveSetupActivity.this, getString(R.string.login_required));
                return;
            }
            // The test uses the folder currently held in memory, which may not have been saved
            // yet.
            new TestUploaderTask(new BackupFolder(mSelectedFolderId, mSelectedFolder)).execute();
        });

        mHistoryTextView = findViewById(R.id.drive_history_textView);
        // Stored auth history text; it stays hidden until the show-history link swaps the two
        // views' visibility.
        String authHistory = PreferenceHelper.getStringPreference(this, "drive_history");
        mHistoryTextView.setText(authHistory);

        mShowHistoryTextView = findViewById(R.id.drive_show_history_textView);
        mShowHistoryTextView.setOnClickListener(view -> {
            mShowHistoryTextView.setVisibility(View.GONE);
            mHistoryTextView.setVisibility(View.VISIBLE);
        });

        // Initialize Google Drive Helper
        try {
            // The helper is a shared singleton and is initialized only once. A VerifyError is an
            // Error, not an Exception, so it needs its own catch. Both failure paths show an
            // unsupported-device message whose button finishes the activity, and they return
            // before the folder and retention views below are bound.
            if (mGoogleDriveHelper == null) {
                GoogleDriveHelper googleDriveHelper = GoogleDriveHelper.getInstance();
                if (!googleDriveHelper.isInitialized()) {
                    googleDriveHelper.initialize(this);
                }
                mGoogleDriveHelper = googleDriveHelper;
            }
        } catch (VerifyError e) {
            LogHelper.logInfo("Could not initialize Drive Helper");
            AlertDialogHelper.DisplayMessage(this, getString(R.string.device_not_supported_drive),
                    (dialog, which) -> finish());
            return;
        } catch (Exception e) {
            LogHelper.logError(this, "Could not initialize Drive Helper", e);
            AlertDialogHelper.DisplayMessage(this, getString(R.string.device_not_supported_drive),
                    (dialog, which) -> finish());
            return;
        }

        mFolderTextView = findViewById(R.id.drive_folder_textView);
        TextView changeFolderTextView = findViewById(R.id.drive_change_folder_textView);
        changeFolderTextView.setOnClickListener(view -> startSelectFileActivityToSelectFolder());

        mSelectedFolderId = PreferenceHelper.getStringPreference(this, "drive_folder_id");
        mSelectedFolder = PreferenceHelper.getStringPreference(this, "drive_folder");
        // An id without a folder name is dropped so the name and id stay a matched pair.
        if (TextUtils.isEmpty(mSelectedFolder)) {
            mSelectedFolderId = "";
        }

        mFolderTextView.setText(mGoogleDriveHelper.getFolderForDisplay(DriveSetupActivity.this, mSelectedFolder, null));

        mDeleteOldFilesPermanentlySwitch = findViewById(R.id.drive_delete_permanently_checkbox);
        mDeleteOldFilesPermanentlySwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "drive_delete_old_files_permanently"));

        mDeleteOldFilesSpinner = findViewById(R.id.drive_delete_old_files_spinner);
        mAdapter = new KeyValueAdapter<>(this);
        Resources res = getResources();
        // Builds 30 entries keyed by day count in order, then appends 0 last. Position equals days
        // minus one for 1 to 30, and position 30 is "do not delete".
        for (int i = 1; i <= 30; i++) {
            mAdapter.add(i, res.getQuantityString(R.plurals.number_of_days, i, i));
        }

        // Add 0 to indicate no file delete
        mAdapter.add(0, getString(R.string.do_not_delete));
        mDeleteOldFilesSpinner.setAdapter(mAdapter);
        mDeleteOldFilesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Also runs for the selection applied at the end of onCreate, so the switch state
                // and the description match the loaded value. Permanent deletion can be toggled
                // only when some retention is set.
                int nDays = mAdapter.getKey(pos);
                // Enable/disable the permanent deletion checkbox
                mDeleteOldFilesPermanentlySwitch.setEnabled(nDays > 0);

                TextView retentionDescription = findViewById(R.id.drive_retention_description_textView);
                if (retentionDescription != null){
                    if (nDays == 0) {
                        retentionDescription.setText(getString(R.string.cloud_retention_disabled));
                    } else {
                        retentionDescription.setText(getResources().getQuantityString(R.plurals.cloud_retention_description,
                                nDays, nDays));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                mDeleteOldFilesPermanentlySwitch.setEnabled(false);
            }
        });

        // Show warning only when first time user has never entered this value
        mWarnAboutDeleteOldFiles = !PreferenceHelper.preferenceExists(this, "drive_delete_old_files");

        // The stored day count is turned into a spinner position by getKeyPosition; for example, 7
        // becomes position 6.
        mDeleteOldFilesInitialValue =  PreferenceHelper.getIntPreference(this, "drive_delete_old_files");
        mDeleteOldFilesSpinner.setSelection(mAdapter.getKeyPosition(mDeleteOldFilesInitialValue), true);

        Intent intent = getIntent();
        // A caller-supplied extra takes precedence over the stored preference, so validation uses
        // the caller's upload setting.
        if (intent != null && intent.hasExtra("upload_enabled")) {
            mUploadEnabled = intent.getBooleanExtra("upload_enabled", false);
        } else {
            mUploadEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_drive");
        }

        setGoBackOnUp(true);
    }

    @Override
    public void onRequestAuthResult(boolean success) {
        // Auth outcome from the Drive helper: a toast reports it, then the labels are refreshed
        // from preferences.
        if (success) {
            Toast.makeText(this, R.string.authentication_successful,
                    Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, R.string.authentication_failed,
                    Toast.LENGTH_SHORT).show();
        }
        updateAuthenticationStatus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mPermissionManager == null) {
            LogHelper.logWarn("Permission result received but permission manager instance not initialized!");
            return;
        }

        if (requestCode == PERMISSION_REQUEST_GOOGLE_ACCOUNTS) {
            boolean denied;

            // Determine which permissions were denied
            PermissionManager.PermissionRequestResult requestResult = mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);
            // Sign-in resumes only if every requested permission was granted.
            denied = !requestResult.wereAllPermissionsGranted();

            if (denied) {
                // A non-empty rationale offers a retry of the same request. An empty one sends the
                // user to the app's system settings screen instead.
                String rationale = requestResult.getRequestDenialRationale();
                if (!TextUtils.isEmpty(rationale)) {
                    AlertDialogHelper.DisplayMessage(this, rationale, R.string.retry,
                            (dialog, which) -> mPermissionManager.requestGoogleAccountsPermissions(PERMISSION_REQUEST_GOOGLE_ACCOUNTS), R.string.button_cancel, null);
                } else {
                    AlertDialogHelper.DisplayMessage(this, getString(R.string.permission_denied_google_accounts),
                            R.string.go_to_settings, (dialog, which) -> {
                        startActivity(Common.createSettingsIntent(DriveSetupActivity.this));
                    }, R.string.go_back, null);
                }
            } else {
                mGoogleDriveHelper.startAuthentication(this, null);
            }
        }
    }

    @Override
    public void onTokenFetched(GoogleAuthTokenFetcher.TokenResult result) {
        // "result_need_auth" means the user must grant consent. The exception's intent is launched
        // with REQUEST_AUTHORIZATION, and its result comes back through onActivityResult to the
        // helper. A null result only refreshes the labels.
        if ((result != null) && result.getResultCode().equals("result_need_auth")) {
            startActivityForResult(result.getUserRecoverableAuthException().getIntent(), GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION);
        } else {
            updateAuthenticationStatus();
        }
    }

    /**
     * Rebuilds the status, button text, account name and access level from preferences. It is
     * called after every auth-related event and on each resume.
     */
    public void updateAuthenticationStatus() {
        boolean isAuthenticated = PreferenceHelper.getBooleanPreference(this, "drive_authenticated");

        mAuthenticationStatusTextView.setText(String.format(getString(R.string.authentication_status),
                getString(isAuthenticated ? R.string.authenticated : R.string.not_authenticated)));

        mAuthenticateTextView.setText(getString(isAuthenticated ? R.string.log_out : R.string.log_in));
        if (isAuthenticated) {
            mAuthenticatedUserTextView.setText(PreferenceHelper.getStringPreference(this, "drive_account"));
            mAuthenticatedUserTextView.setVisibility(View.VISIBLE);

            // The "drive_own_files_access_only" flag chooses between the limited and full access
            // labels.
            boolean limitedAccess = PreferenceHelper.getBooleanPreference(this, "drive_own_files_access_only");
            mAccessLevelTextView.setText(limitedAccess ? R.string.limited_access : R.string.full_access);
            mAccessLevelTextView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the space for the account name in the layout, while GONE collapses
            // the access line.
            mAuthenticatedUserTextView.setVisibility(View.INVISIBLE);
            mAccessLevelTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FOLDER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The folder picked in SelectFileActivity comes back in the "BackupFolder" extra;
                // a null folder leaves the selection unchanged. The choice is kept only in memory
                // until saveData.
                BackupFolder folder = (BackupFolder)data.getSerializableExtra("BackupFolder");
                if (folder != null) {
                    mSelectedFolder = folder.getName();
                    mFolderTextView.setText(mGoogleDriveHelper.getFolderForDisplay(DriveSetupActivity.this, mSelectedFolder, null));
                    mSelectedFolderId = folder.getId();
                }
            }
        } else {
            // Every request code other than FOLDER_REQUEST_CODE goes to the Drive helper,
            // including the REQUEST_AUTHORIZATION used in onTokenFetched. Any new request code must be routed above
            // this branch.
            mGoogleDriveHelper.processAuthenticatedIntent(this, requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, including the return from the consent screen or the system
        // settings.
        updateAuthenticationStatus();
    }

    public void onDialogPositiveClick(String dialogId, DialogInterface dialog, int which) {

    }

    public void onDialogNegativeClick(String dialogId, DialogInterface dialog, int which) {

    }

    public void onDialogNeutralClick(String dialogId, DialogInterface dialog, int which) {

    }

    public void onDialogCancel(String dialogId, DialogInterface dialog) {

    }

    public void onDialogDismiss(String dialogId, DialogInterface dialog) {

    }

    /**
     * Handles user request to logout and calls Google logout
     *
     */
    private void handleLogOut() {
        // While an operation is in progress, sign-out is refused with a dialog tagged
        // TAG_CANCEL_LOGOUT.
        if (BackupRestoreService.isOperationInProgress()) {
            showDialogSafely(AlertDialogFragment.newInstance(null,
                    getString(R.string.cancel_cloud_logout, getString(R.string.google_drive))), TAG_CANCEL_LOGOUT);
        } else {
            // Number of files still queued for upload to GoogleDrive; any queued file means
            // sign-out needs confirmation.
            int oldPendingCount = PendingUploadService.getFileCountInQueue(this, "GoogleDrive");
            if (oldPendingCount > 0) {
                // Continue turns off Drive upload before signing out, removes the Drive entries
                // from the upload queue, and closes without saving other edits.
                DialogInterface.OnClickListener positiveClickListener = (dialog, which) -> {
                    // Turn off Drive saving
                    PreferenceHelper.setBooleanPreference(DriveSetupActivity.this, "send_backup_drive", false);

                    performLogOut();

                    // Clear any units in queue
                    PendingUploadService.removeCloudFromQueue(DriveSetupActivity.this, "GoogleDrive");

                    finish();
                };

                // The wording depends on whether backups are also kept locally. When they are not,
                // the warning includes the queued file count, for example "3 files".
                boolean createLocalBackups = PreferenceHelper.getBooleanPreference(this, "keep_backups_locally");
                if (createLocalBackups) {
                    AlertDialogHelper.DisplayMessage(DriveSetupActivity.this, R.string.pending_files_warning,
                            getString(R.string.confirm_cloud_removal, getString(R.string.google_drive)),
                            R.string.button_continue, positiveClickListener,
                            R.string.button_cancel, null);
                } else {
                    AlertDialogHelper.DisplayMessage(DriveSetupActivity.this, R.string.deleting_files_warning,
                            getString(R.string.confirm_cloud_only_removal, getString(R.string.google_drive), getResources()
                                    .getQuantityString(R.plurals.number_of_files, oldPendingCount, oldPendingCount)),
                            R.string.button_yes, positiveClickListener,
                            R.string.button_no, null);
                }

                return;
            }

            // Upload not enabled, just perform logout and return
            if (!mUploadEnabled) {
                performLogOut();
                return;
            }

            String logoutMessage = getString(R.string.confirm_cloud_logout, getString(R.string.google_drive));
            // The No button has no action. The Yes handler turns off "send_backup_drive", signs
            // out and finishes.
            AlertDialogHelper.DisplayMessage(this, logoutMessage,
                    R.string.button_no, null, R.string.button_yes, (dialog, which) -> {
                // Turn off Drive saving
                PreferenceHelper.setBooleanPreference(DriveSetupActivity.this, "send_backup_drive", false);

                performLogOut();

                finish();
            });
        }
    }

    /**
     * Logs out of Drive and clears the selected folder.
     *
     */
    private void performLogOut() {
        // Clear out the selected folder as user account is now cleared
        mGoogleDriveHelper.logOut(this);
        // Clears the folder only in memory; the preferences keep the old folder until saveData
        // writes these values.
        mSelectedFolder = "";
        mSelectedFolderId = "";
        mFolderTextView.setText(mGoogleDriveHelper.getFolderForDisplay(this, "", null));
    }

    /**
     * Saves data to preferences and exits
     *
     */
    private void saveData() {
        // Every value is written before validation, so the preferences are updated even when
        // validation then keeps the screen open.
        PreferenceHelper.setBooleanPreference(this, "drive_delete_old_files_permanently", mDeleteOldFilesPermanentlySwitch.isChecked());

        int deleteDays = mAdapter.getKey(mDeleteOldFilesSpinner.getSelectedItemPosition());
        PreferenceHelper.setIntPreference(this, "drive_delete_old_files", deleteDays);

        PreferenceHelper.setStringPreference(this, "drive_folder", mSelectedFolder);
        PreferenceHelper.setStringPreference(this, "drive_folder_id", mSelectedFolderId);
        // Returns false when upload is on but not signed in. It then shows a dialog whose Yes
        // finishes without RESULT_OK.
        if (validateSettings(true)) {
            if (PreferenceHelper.getBooleanPreference(this, "drive_authenticated")) {
                // While signed in, queued Drive uploads that failed because of settings are
                // retried using the newly saved folder and options.
                PendingUploadService.retryQueuedFilesWithSettingsFailure(this, "GoogleDrive");
            }

            // Report success to the caller
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Launches folder picker to select the Drive folder
     *
     */
    private void startSelectFileActivityToSelectFolder() {
        // Choosing a folder needs a Drive account, so this shows the login-required message and
        // stops.
        if (!PreferenceHelper.getBooleanPreference(this, "drive_authenticated")) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.login_required));
            return;
        }

        Intent selectFolderIntent = new Intent(this, SelectFileActivity.class);
        // Passes the current folder as the starting point and GoogleDrive as the location. The
        // result comes back under FOLDER_REQUEST_CODE.
        selectFolderIntent.putExtra("FileOperation", FileOperation.SelectFolder)
                .putExtra("InitialFolder", new BackupFolder(mSelectedFolderId, mSelectedFolder))
                .putExtra("FolderSelectionBackupLocation", "GoogleDrive");
        startActivityForResult(selectFolderIntent, FOLDER_REQUEST_CODE);
    }

    /**
     * Validates the cloud settings
     *
     * @param save  Save requested
     * @return True if validation was successful.
     */
    private boolean validateSettings(boolean save) {
        // Outcomes: signed in gives true; not signed in with upload off gives true; not signed in
        // with upload on gives false, and only when save is true is a dialog shown.
        boolean isAuthenticated = PreferenceHelper.getBooleanPreference(this, "drive_authenticated");

        if (isAuthenticated) {
            return true;
        } else if (mUploadEnabled && save) {
            AlertDialogHelper.DisplayMessage(                    DriveSetupActivity.this, String.format(getString(R.string.cloud_settings_incomplete),
                    getString(R.string.google_drive)),
                    R.string.button_no, null, R.string.button_yes, (dialog, which) -> {
                // User opted to disable Drive backup here, done, exit
                finish();
            });
        }

        return !mUploadEnabled;
    }

    /**
     * Sub-class to test successful upload
     *
     */
    private class TestUploaderTask extends AsyncTask<Boolean, Boolean, String> {
        /**
         * The folder is captured when the task is built, so later changes to the selection do not
         * affect a running test.
         */
        private final BackupFolder mFolder;
        private ProgressDialogFragment mProgressDialog;

        private TestUploaderTask(BackupFolder folder) {
            mFolder = folder;
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // Runs off the main thread. An auth problem the user must resolve signs Drive out
            // locally and returns a message asking to sign in again. onPostExecute then shows the
            // signed-out state.
            try {
                mGoogleDriveHelper.testFileUpload(DriveSetupActivity.this, mFolder);
            } catch (UserRecoverableAuthIOException e) {
                mGoogleDriveHelper.logOut(DriveSetupActivity.this);
                return getString(R.string.drive_authenticate_again);
            } catch (Exception e) {
                // Any other failure reports the exception message inside the "unsuccessful" text.
                return String.format(DriveSetupActivity.this.getString(R.string.upload_test_unsuccessful), e.getMessage());
            }
            return getString(R.string.upload_test_successful);
        }

        @Override
        protected void onPostExecute(String result) {
            // The result dialog appears only after the progress dialog from onPreExecute is
            // dismissed; exceptions from either step are ignored.
            if (mProgressDialog != null) {
                try {
                    dismissDialogSafely(mProgressDialog);
                    AlertDialogHelper.DisplayMessage(DriveSetupActivity.this, result);
                } catch (Exception ignored) {
                }
            }

            updateAuthenticationStatus();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable progress dialog with no cancel button stays up until onPostExecute
            // dismisses it.
            mProgressDialog = new ProgressDialogFragment.Builder(DriveSetupActivity.this)
                    .setMessage(getString(R.string.upload_testing))
                    .setCancelable(false)
                    .setShowCancelButton(false)
                    .build();
            showDialogSafely(mProgressDialog, null);

            super.onPreExecute();
        }
    }

    /**
     * Supplies this activity to GoogleAuthTokenFetcher as the consumer that hosts auth intents and
     * receives callbacks.
     */
    @Override
    public CustomActionBarActivity getConsumerActivity() {
        return this;
    }
}
