/*
 * Sets up Dropbox as a backup destination: logging in and out, choosing how many days old cloud
 * backups are kept, picking the upload folder, running a test upload and showing upload history.
 * onCreate wires the views and loads the saved preferences. onNewIntent and onResume pick up the
 * result of the external log-in through the mAuthenticationStarted flag. The
 * "dropbox_authenticated" preference gates the test, folder picker and delete confirmation, while
 * mUploadEnabled decides whether leaving unauthenticated counts as valid. Saving writes the
 * retention and folder preferences and closes the screen only when validateSettings passes, and
 * logging out can turn off Dropbox uploads and drop queued files.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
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

import androidx.fragment.app.FragmentManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.KeyValueAdapter;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.tasks.DropboxProcessAuthenticationResultTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;

/**
 * The dialog callbacks required by IAlertDialogClickHandler have empty bodies, so the dialogs
 * shown here act only through the listeners passed to AlertDialogHelper.
 */
public class DropboxSetupActivity extends CustomActionBarActivity implements DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * Matches the SelectFileActivity result in onActivityResult to the folder request started by
     * startSelectFileActivityToSelectFolder.
     */
    private static final int FOLDER_REQUEST_CODE = 100;
    /**
     * Tag for the dialog shown when log-out is requested while a backup or restore is running.
     */
    private static final String TAG_CANCEL_LOGOUT = "cancel_logout";

    /**
     * Maps retention day counts to labels: keys 1 to 30, plus key 0 for keeping files forever.
     */
    private KeyValueAdapter<Integer, String> mAdapter;
    private Spinner mDeleteOldFilesSpinner;
    /**
     * Retention value read from preferences in onCreate; the save button compares the current
     * choice against it to decide whether to ask for confirmation.
     */
    private int mDeleteOldFilesInitialValue;
    private TextView mAuthenticationStatusTextView;
    private TextView mHistoryTextView;
    private TextView mShowHistoryTextView;
    private TextView mAuthenticatedUserTextView;
    private TextView mFolderTextView;
    /**
     * True when the retention preference has never been saved or a log-in was started, which
     * forces the delete confirmation even if the value is unchanged.
     */
    private boolean mWarnAboutDeleteOldFiles;
    /**
     * Set to true only just before the external log-in starts, and cleared by whichever of
     * onNewIntent or onResume sees it first, so the result is processed once.
     */
    private Boolean mAuthenticationStarted;
    /**
     * Whether Dropbox uploads are on; without authentication, settings count as valid only when
     * this is false.
     */
    private boolean mUploadEnabled;
    private DropboxHelper mDropboxHelper;

    /**
     * Folder id that is saved as "dropbox_folder"; performLogOut resets it to an empty string.
     */
    private String mSelectedFolderId;

    @Override
    public void onBackPressed() {
        // validateSettings(false) never shows a dialog, so Back sets RESULT_OK when authenticated
        // or when uploads are off, and otherwise leaves the default result.
        if (validateSettings(false)) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onResume reads it, because unboxing a null Boolean there would throw.
        mAuthenticationStarted = false;

        setContentView(R.layout.dropbox_setup_activity);

        mAuthenticationStatusTextView = this.findViewById(R.id.dropbox_authentication_status_textView);
        mAuthenticatedUserTextView = this.findViewById(R.id.dropbox_user_textView);
        mAuthenticateTextView = this.findViewById(R.id.dropbox_authenticate_textView);
        // One link does both jobs: it logs out when authenticated, otherwise it starts log-in and
        // arms the delete warning for the next save.
        mAuthenticateTextView.setOnClickListener(view -> {
            if (PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this, "dropbox_authenticated")) {
                handleLogOut();
            } else {
                mWarnAboutDeleteOldFiles = true;
                checkAndStartAuthentication();
            }

        });

        final View saveButton = this.findViewById(R.id.dropbox_save_button);
        saveButton.setOnClickListener(view -> {
            // Example: initial value 7, warning not armed, choice still 7 saves at once; changing
            // to 10 asks about 10 days first. Key 0, or not being authenticated, always saves
            // without asking.
            int selectedValue = mAdapter.getKey(mDeleteOldFilesSpinner.getSelectedItemPosition());
            if ((selectedValue > 0) &&
                    (mWarnAboutDeleteOldFiles || (selectedValue != mDeleteOldFilesInitialValue)) &&
                    PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this, "dropbox_authenticated")) {
                final Resources resources = getResources();
                AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this,
                        resources.getQuantityString(R.plurals.delete_old_files_confirmation, selectedValue, selectedValue),
                        R.string.button_yes, (dialog, which) -> saveData(), R.string.button_no, (dialog, which) -> {
                            // Answering No resets the spinner to "do not delete" (key 0) without
                            // saving, so the user has to press save again.
                            mDeleteOldFilesSpinner.setSelection(mAdapter.getKeyPosition(0), true);
                        });
            } else {
                saveData();
            }
        });

        final View testButton = DropboxSetupActivity.this.findViewById(R.id.dropbox_test_button);
        testButton.setOnClickListener(view -> {
            if (!PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this, "dropbox_authenticated")) {
                AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, getString(R.string.login_required));
            } else {
                try {
                    // The folder id is passed as both id and name; an exception while starting the
                    // task is only logged.
                    new TestUploaderTask(new BackupFolder(mSelectedFolderId, mSelectedFolderId)).execute();
                } catch (final Exception ex) {
                    LogHelper.logError(getApplicationContext(), "Upload test failed", ex);
                }
            }
        });

        mHistoryTextView = this.findViewById(R.id.dropbox_history_textView);
        // History text is loaded now; the link below hides itself and reveals it.
        mHistoryTextView.setText(PreferenceHelper.getStringPreference(this, "dropbox_history"));

        mShowHistoryTextView = this.findViewById(R.id.dropbox_show_history_textView);
        mShowHistoryTextView.setOnClickListener(view -> {
            mShowHistoryTextView.setVisibility(View.GONE);
            mHistoryTextView.setVisibility(View.VISIBLE);
        });

        mDeleteOldFilesSpinner = this.findViewById(R.id.dropbox_delete_old_files_spinner);
        mAdapter = new KeyValueAdapter<>(this);
        final Resources resources = getResources();
        // Days 1 to 30 are added first and key 0 last, so "do not delete" is the final entry in
        // the list.
        for (int day = 1; day <= 30; day++) {
            mAdapter.add(day, resources.getQuantityString(R.plurals.number_of_days, day, day));
        }
        mAdapter.add(0, getString(R.string.do_not_delete));
        mDeleteOldFilesSpinner.setAdapter(mAdapter);

        mDeleteOldFilesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Looked up on each selection; if the view is not found, no description is
                // updated.
                final TextView retentionDescription = findViewById(R.id.dropbox_retention_description_textView);
                if (retentionDescription != null) {
                    final int selectedRetention = mAdapter.getKey(pos);
                    // Key 0 shows the disabled text; any other key uses the plural description
                    // with the day count, for example 5 days.
                    if (selectedRetention == 0) {
                        retentionDescription.setText(getString(R.string.cloud_retention_disabled));
                    } else {
                        retentionDescription.setText(getResources().getQuantityString(R.plurals.cloud_retention_description, selectedRetention, selectedRetention));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // If the preference does not exist, then warn the user that we are deleting the old files.
        mWarnAboutDeleteOldFiles = !PreferenceHelper.preferenceExists(DropboxSetupActivity.this, "dropbox_delete_old_files");

        final int deleteOldFilesValue = PreferenceHelper.getIntPreference(this, "dropbox_delete_old_files");
        mDeleteOldFilesInitialValue = deleteOldFilesValue;

        mDeleteOldFilesSpinner.setSelection(mAdapter.getKeyPosition(deleteOldFilesValue), true);

        // Uses the shared DropboxHelper instance and initializes it only if no earlier caller has
        // done so.
        if (mDropboxHelper == null) {
            final DropboxHelper singletonInstance = DropboxHelper.getInstance();
            if (!singletonInstance.isInitialized()) {
                singletonInstance.initialize(this);
            }
            mDropboxHelper = singletonInstance;
        }
        final TextView changeFolderTextView = this.findViewById(R.id.dropbox_change_folder_textView);
        changeFolderTextView.setOnClickListener(view -> {
            startSelectFileActivityToSelectFolder();
        });

        mSelectedFolderId = PreferenceHelper.getStringPreference(this, "dropbox_folder");
        mFolderTextView = this.findViewById(R.id.dropbox_folder_textView);
        mFolderTextView.setText(mDropboxHelper.getFolderForDisplay(this, mSelectedFolderId, null));

        final Intent intent = this.getIntent();
        // An "upload_enabled" extra from the caller overrides the saved "send_backup_dropbox"
        // preference, so the caller can pass an upload state that has not been saved yet.
        if ((intent != null) && intent.hasExtra("upload_enabled")) {
            mUploadEnabled = intent.getBooleanExtra("upload_enabled", false);
        } else {
            mUploadEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox");
        }

        this.setGoBackOnUp(true);
    }

    private TextView mAuthenticateTextView;

    /**
     * Refreshes the status line and log-in/log-out label from the preference. It is called from
     * onResume, after an authentication result and after a log-out that needs no confirmation. The
     * account name shows only when authenticated and non-empty.
     */
    public void updateAuthenticationStatus() {
        final boolean isAuthenticated = PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this, "dropbox_authenticated");
        mAuthenticationStatusTextView.setText(String.format(getString(R.string.authentication_status), getString(isAuthenticated ? R.string.authenticated : R.string.not_authenticated)));
        mAuthenticateTextView.setText(getString(isAuthenticated ? R.string.log_out : R.string.log_in));
        final String accountName = PreferenceHelper.getStringPreference(this, "dropbox_account");
        if (isAuthenticated && !TextUtils.isEmpty(accountName)) {
            mAuthenticatedUserTextView.setText(accountName);
            mAuthenticatedUserTextView.setVisibility(View.VISIBLE);
        } else {
            mAuthenticatedUserTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FOLDER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The display text is built from the folder name, but the id is what gets stored
                // and later saved.
                final BackupFolder selectedFolder = (BackupFolder) data.getSerializableExtra("BackupFolder");
                if (selectedFolder != null) {
                    final String selectedFolderName = selectedFolder.getName();
                    mFolderTextView.setText(mDropboxHelper.getFolderForDisplay(this, selectedFolderName, null));
                    mSelectedFolderId = selectedFolder.getId();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // On Android, onNewIntent runs before onResume, so clearing the flag here stops onResume
        // from handling the same log-in a second time.
        if (mAuthenticationStarted) {
            mAuthenticationStarted = false;
            processAuthenticationResult();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the Dropbox log-in lands here. If the helper already reports valid
        // settings, only a toast is shown; otherwise the result is processed. The flag is cleared
        // first so the result is handled only once.
        if (mAuthenticationStarted) {
            mAuthenticationStarted = false;
            // If the helper already has valid settings, no processing task is started.
            if (DropboxHelper.getInstance().areSettingsValid(this)) {
                Toast.makeText(this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
            } else {
                processAuthenticationResult();
            }
        }
        updateAuthenticationStatus();
    }

    private void checkAndStartAuthentication() {
        // If no suitable log-in activity exists, the flag stays false and nothing else happens.
        if (mDropboxHelper.validAuthActivityExists(this)) {
            mAuthenticationStarted = true;
            mDropboxHelper.startAuthentication(this, null);
        }
    }

    private void handleLogOut() {
        // First check if the operation is in progress. If so, then ensure that
        // the user wants to cancel it
        if (BackupRestoreService.isOperationInProgress()) {
            // While an operation is in progress, only this dialog is shown and no log-out happens.
            showDialogSafely(AlertDialogFragment.newInstance(null, getString(R.string.cancel_cloud_logout, getString(R.string.dropbox))), TAG_CANCEL_LOGOUT);
        } else {
            // Counts queued Dropbox uploads to decide whether the user must be warned about losing
            // them.
            final int filesInQueue = PendingUploadService.getFileCountInQueue(this, "Dropbox");
            if (filesInQueue > 0) {
                // Confirm logout
                final DialogInterface.OnClickListener confirmListener = (dialog, which) -> {
                    PreferenceHelper.setBooleanPreference(DropboxSetupActivity.this, "send_backup_dropbox", false);
                    performLogOut();
                    PendingUploadService.removeCloudFromQueue(DropboxSetupActivity.this, "Dropbox");
                    DropboxSetupActivity.this.finish();
                };
                // When local copies are kept, only a pending-files warning is shown. Otherwise the
                // message says the queued files, for example "3 files", will be deleted.
                if (PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")) {
                    AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, R.string.pending_files_warning, getString(R.string.confirm_cloud_removal, getString(R.string.dropbox)),
                            R.string.button_continue, confirmListener, R.string.button_cancel, null);
                } else {
                    final Resources resources = getResources();
                    final String fileDescription = resources.getQuantityString(R.plurals.number_of_files, filesInQueue, filesInQueue);
                    AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, R.string.deleting_files_warning, getString(R.string.confirm_cloud_only_removal, getString(R.string.dropbox),
                            fileDescription), R.string.button_yes, confirmListener, R.string.button_no, null);
                }
            } else {
                // With nothing queued: if uploads are on, a confirmation whose action sits on the
                // second (Yes) button is shown; if they are off, log-out happens at once and the
                // labels refresh.
                if (mUploadEnabled) {
                    AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, getString(R.string.confirm_cloud_logout, getString(R.string.dropbox)), R.string.button_no, null, R.string.button_yes,
                            (dialog, which) -> {
                                PreferenceHelper.setBooleanPreference(DropboxSetupActivity.this, "send_backup_dropbox", false);
                                performLogOut();
                                DropboxSetupActivity.this.finish();
                            });
                } else {
                    performLogOut();
                    updateAuthenticationStatus();
                }
            }
        }
    }

    @Override
    public void onDialogCancel(final String tag, final DialogInterface dialogInterface) {

    }

    @Override
    public void onDialogDismiss(final String tag, final DialogInterface dialogInterface) {

    }

    @Override
    public void onDialogNegativeClick(final String tag, final DialogInterface dialogInterface, final int buttonId) {

    }

    @Override
    public void onDialogNeutralClick(final String tag, final DialogInterface dialogInterface, final int buttonId) {

    }

    @Override
    public void onDialogPositiveClick(final String tag, final DialogInterface dialogInterface, final int buttonId) {

    }

    /**
     * Clears the folder id, so a later save stores an empty folder, and recomputes the folder
     * label for an empty id.
     */
    private void performLogOut() {
        this.mDropboxHelper.logOut(this);
        mSelectedFolderId = "";
        mFolderTextView.setText(mDropboxHelper.getFolderForDisplay(this, "", null));
    }

    /**
     * Runs the result-processing task with this screen as context and fragment manager. Its
     * callback shows a success or failure toast and refreshes the labels.
     */
    private void processAuthenticationResult() {
        new DropboxProcessAuthenticationResultTask(new DropboxProcessAuthenticationResultTask.ITaskHolder() {
            @Override
            public Context getContext() {
                return DropboxSetupActivity.this;
            }

            @Override
            public FragmentManager getFragmentManager() {
                return getSupportFragmentManager();
            }

            @Override
            public void onAuthenticationResultProcessed(boolean successful) {
                if (successful) {
                    Toast.makeText(DropboxSetupActivity.this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DropboxSetupActivity.this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
                }
                updateAuthenticationStatus();
            }
        }).execute();
    }

    private void saveData() {
        final int selectedValue = mAdapter.getKey(mDeleteOldFilesSpinner.getSelectedItemPosition());
        // Both preferences are written before validation, so they persist even when validation
        // fails and the screen stays open.
        PreferenceHelper.setIntPreference(this, "dropbox_delete_old_files", selectedValue);
        PreferenceHelper.setStringPreference(this, "dropbox_folder", mSelectedFolderId);
        if (validateSettings(true)) {
            if (PreferenceHelper.getBooleanPreference(this, "dropbox_authenticated")) {
                // Queued files that failed because of settings are retried only when
                // authenticated.
                PendingUploadService.retryQueuedFilesWithSettingsFailure(this, "Dropbox");
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    private void startSelectFileActivityToSelectFolder() {
        // The picker requires authentication. It starts at the current folder and reports back
        // through FOLDER_REQUEST_CODE.
        if (!PreferenceHelper.getBooleanPreference(this, "dropbox_authenticated")) {
            AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, getString(R.string.login_required));
        } else {
            final Intent intent = new Intent(this, SelectFileActivity.class);
            intent.putExtra("FileOperation", FileOperation.SelectFolder);
            intent.putExtra("InitialFolder", new BackupFolder(mSelectedFolderId, mSelectedFolderId));
            intent.putExtra("FolderSelectionBackupLocation", "Dropbox");
            this.startActivityForResult(intent, FOLDER_REQUEST_CODE);
        }
    }

    /**
     * Returns true when authenticated, otherwise true only when uploads are off. When saving with
     * uploads on and no log-in, it shows a dialog whose Yes closes the screen without setting
     * RESULT_OK, and it returns false.
     */
    private boolean validateSettings(boolean saveSelected) {
        if (PreferenceHelper.getBooleanPreference(this, "dropbox_authenticated")) {
            return true;
        }
        if (mUploadEnabled && saveSelected) {
            AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, String.format(getString(R.string.cloud_settings_incomplete), getString(R.string.dropbox)),
                    R.string.button_no, null, R.string.button_yes, (dialog, which) -> {
                        finish();
                    });
        }
        return !mUploadEnabled;
    }

    /**
     * onPreExecute shows a non-cancelable progress dialog, doInBackground tries one upload to the
     * given folder and turns the outcome into a message, and onPostExecute replaces the progress
     * dialog with that message. The Boolean params are unused.
     */
    private class TestUploaderTask extends AsyncTask<Boolean, Boolean, String> {

        private ProgressDialogFragment mProgressDialog;
        private BackupFolder mFolder;

        private TestUploaderTask(BackupFolder folder) {
            mFolder = folder;
        }

        @Override
        protected String doInBackground(final Boolean... params) {
            try {
                mDropboxHelper.testFileUpload(DropboxSetupActivity.this, mFolder);
                return getString(R.string.upload_test_successful);
            } catch (final InvalidAccessTokenException ex) {
                LogHelper.logError(getApplicationContext(), "Could not get file list", ex);
                return String.format(getString(R.string.upload_test_unsuccessful), getString(R.string.authentication_failed));
            } catch (final NetworkIOException ex) {
                LogHelper.logError(getApplicationContext(), "Could not upload File", ex);
                return String.format(getString(R.string.upload_test_unsuccessful), getString(R.string.network_error));
            } catch (final DbxException ex) {
                LogHelper.logError(getApplicationContext(), "Could not upload File", ex);
                return String.format(getString(R.string.upload_test_unsuccessful), getString(R.string.server_error));
            } catch (final Exception ex) {
                LogHelper.logError(getApplicationContext(), "Could not upload File", ex);
                // Any other exception puts its own message into the text; String.format renders a
                // null message as "null".
                return String.format(getString(R.string.upload_test_unsuccessful), ex.getMessage());
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // The message is shown only if the progress dialog was created. Any exception while
            // dismissing or showing is ignored, so the result may not appear at all.
            if (mProgressDialog != null) {
                try {
                    DropboxSetupActivity.this.dismissDialogSafely(mProgressDialog);
                    AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, result);
                } catch (final Exception ignored) {
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is built on the UI thread before doInBackground starts, and it
            // has no cancel option, so it stays up until onPostExecute.
            mProgressDialog = new ProgressDialogFragment.Builder(DropboxSetupActivity.this)
                    .setMessage(getString(R.string.upload_testing))
                    .setCancelable(false)
                    .setShowCancelButton(false)
                    .build();
            DropboxSetupActivity.this.showDialogSafely(mProgressDialog, null);
            super.onPreExecute();
        }
    }
}
