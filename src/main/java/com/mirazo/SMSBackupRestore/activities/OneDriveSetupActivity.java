/*
 * Lets the user set up backup uploads to OneDrive: log in or out through OneDriveHelper, pick a
 * destination folder through SelectFileActivity, choose how many days old backups are kept, and
 * run a test upload. The chosen folder name and id and the retention choice are held in fields and
 * written to preferences only by saveData. saveData then checks that an enabled upload has a
 * logged-in account before finishing with RESULT_OK. Login state is read from the
 * one_drive_authenticated preference each time it is needed. updateAuthenticationStatus refreshes
 * the status rows on resume and after logins and logouts.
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

import com.microsoft.graph.core.ClientException;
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
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;

public class OneDriveSetupActivity extends CustomActionBarActivity implements DialogFragmentCommon.IAlertDialogClickHandler, OneDriveHelper.IOneDriveAuthenticationCallback
{
    private static final String TAG_CANCEL_LOGOUT = "cancel_logout";
    
    /**
     * Request code that ties the SelectFileActivity result back to onActivityResult; results with
     * any other code are ignored there.
     */
    private static final int FOLDER_REQUEST_CODE = 100;

    /**
     * Whether OneDrive upload is switched on for this session. It comes from the upload_enabled
     * intent extra when present, else from the send_backup_one_drive preference. It decides
     * whether leaving without a login counts as valid and which logout path is taken.
     */
    private boolean mUploadEnabled;
    /**
     * Folder name and id chosen on this screen; they stay in memory until saveData stores them,
     * and performLogOut clears both.
     */
    private String mSelectedFolder;
    private String mSelectedFolderId;
    /**
     * True when the retention value was never saved or a login was just started; it forces the
     * delete confirmation on save even if the value is unchanged.
     */
    private boolean mWarnAboutDeleteOldFiles;
    /**
     * Retention in days as loaded at start, used to tell whether the user changed it.
     */
    private int mDeleteOldFilesInitialValue;

    private TextView mHistoryTextView;
    private TextView mShowHistoryTextView;
    private TextView mFolderTextView;
    private TextView mAuthenticateTextView;
    private TextView mAuthenticationStatusTextView;
    private TextView mAuthenticatedUserTextView;
    private TextView mAccessLevelTextView;
    private Spinner mDeleteOldFilesSpinner;
    private KeyValueAdapter<Integer, String> mAdapter;

    private OneDriveHelper mOneDriveHelper;

    @Override
    public void onBackPressed()
    {
        // With false, no dialog is shown. RESULT_OK is set only when a login exists or upload is
        // off, and unsaved changes on the screen are not written.
        boolean validationResult = validateSettings(false);
        if (validationResult)
        {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_drive_setup_activity);

        mAuthenticationStatusTextView = findViewById(R.id.one_drive_authentication_status_textView);
        mAuthenticatedUserTextView = findViewById(R.id.one_drive_user_textView);
        mAccessLevelTextView = findViewById(R.id.one_drive_access_textView);

        mAuthenticateTextView = findViewById(R.id.one_drive_authenticate_textView);

        // Initialize the authentication button.
        mAuthenticateTextView.setOnClickListener((view) -> 
        {
            // The button toggles: the stored login flag decides between logging out and starting a
            // login, with this activity passed as the authentication callback.
            if (PreferenceHelper.getBooleanPreference(this, "one_drive_authenticated"))
            {
                handleLogOut();
            }
            else
            {
                mWarnAboutDeleteOldFiles = true;
                mOneDriveHelper.startAuthentication(this, null);
            }
        });

        // Save button
        findViewById(R.id.one_drive_save_button).setOnClickListener((view) -> 
        {
            // Confirmation is needed only when deletion is on (key above 0), a login exists, and
            // either the value changed or the warning flag is set. Example: with 7 loaded and the
            // flag false, picking 7 saves at once, while picking 14 asks first.
            int oldFilesValue = mAdapter.getKey(mDeleteOldFilesSpinner.getSelectedItemPosition());
            if (oldFilesValue > 0
                && (mWarnAboutDeleteOldFiles || oldFilesValue != mDeleteOldFilesInitialValue)
                && PreferenceHelper.getBooleanPreference(this, "one_drive_authenticated"))
            {
                // Ask for confirmation
                AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this, 
                                                 getResources().getQuantityString(R.plurals.delete_old_files_confirmation, oldFilesValue, oldFilesValue), 
                                                 R.string.button_yes, 
                                                 (dialog, which) -> 
                                                 { 
                                                     saveData(); 
                                                 }, 
                                                 R.string.button_no, 
                                                 (dialog, which) -> 
                                                 { 
                                                     // Declining does not save; it moves the spinner to
                                                     // the entry with key 0 ("do not delete") so the user
                                                     // can review and save again.
                                                     mDeleteOldFilesSpinner.setSelection(mAdapter.getKeyPosition(0), true);
                                                 });
            }
            else
            {
                saveData();
            }
        });

        // Test button
        findViewById(R.id.one_drive_test_button).setOnClickListener((view) -> 
        {
            // A test upload needs a login; without one only an alert is shown.
            if (!PreferenceHelper.getBooleanPreference(this, "one_drive_authenticated"))
            {
                AlertDialogHelper.DisplayMessage(this, getString(R.string.login_required));
                return;
            }

            try
            {
                // Uses the folder currently chosen on screen, even if it is not yet saved. The
                // catch only covers failures while creating or starting the task, because upload
                // errors are turned into messages inside it.
                new TestUploaderTask(new BackupFolder(mSelectedFolderId, mSelectedFolder)).execute();
            }
            catch(Exception e)
            {
                LogHelper.logError(getApplicationContext(), "Upload test failed", e);
            }
        });

        // History
        mHistoryTextView = findViewById(R.id.one_drive_history_textView);
        // The text is filled here regardless; the show-history link below swaps itself for this
        // text when tapped.
        mHistoryTextView.setText(PreferenceHelper.getStringPreference(this, "one_drive_history"));

        mShowHistoryTextView = findViewById(R.id.one_drive_show_history_textView);
        mShowHistoryTextView.setOnClickListener((view) -> 
        {
            mShowHistoryTextView.setVisibility(View.GONE);
            mHistoryTextView.setVisibility(View.VISIBLE);
        });

        // Retention period
        mDeleteOldFilesSpinner = findViewById(R.id.one_drive_delete_old_files_spinner);
        mAdapter = new KeyValueAdapter<>(this);
        Resources res = getResources();
        // Keys 1 to 30 fill positions 0 to 29, and key 0 is added last at position 30. Because
        // position and key differ, every lookup goes through the adapter's getKey and
        // getKeyPosition.
        for (int i = 1; i <= 30; i++)
        {
            mAdapter.add(i, res.getQuantityString(R.plurals.number_of_days, i, i));
        }
        mAdapter.add(0, getString(R.string.do_not_delete));
        mDeleteOldFilesSpinner.setAdapter(mAdapter);
        mDeleteOldFilesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                TextView textView = findViewById(R.id.one_drive_retention_description_textView);
                if (textView != null)
                {
                    // Key 0 means old files are not deleted; any other key is a day count, e.g.
                    // position 6 gives key 7 and the seven-day description.
                    int days = mAdapter.getKey(position);
                    if (days == 0)
                    {
                        textView.setText(getString(R.string.cloud_retention_disabled));
                    }
                    else
                    {
                        textView.setText(getResources().getQuantityString(R.plurals.cloud_retention_description, days, days));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // Warn about deleting old files if the retention setting was never saved.
        mWarnAboutDeleteOldFiles = !PreferenceHelper.preferenceExists(this, "one_drive_delete_old_files");

        mDeleteOldFilesInitialValue = PreferenceHelper.getIntPreference(this, "one_drive_delete_old_files");

        // The adapter maps the stored day count back to its spinner position.
        mDeleteOldFilesSpinner.setSelection(mAdapter.getKeyPosition(mDeleteOldFilesInitialValue), true);

        // Initialize OneDrive Helper
        if (mOneDriveHelper == null)
        {
            // OneDriveHelper is a shared instance; it is initialized with this activity only if no
            // earlier caller has already done so.
            OneDriveHelper oneDriveHelper = OneDriveHelper.getInstance();
            if (!oneDriveHelper.isInitialized())
            {
                oneDriveHelper.initialize(this);
            }
            mOneDriveHelper = oneDriveHelper;
        }

        // Change button
        findViewById(R.id.one_drive_change_folder_textView).setOnClickListener((view) -> startSelectFileActivityToSelectFolder());

        mSelectedFolderId = PreferenceHelper.getStringPreference(this, "one_drive_folder_id");

        mSelectedFolder = PreferenceHelper.getStringPreference(this, "one_drive_folder");
        // A stored id without a folder name is discarded so that the id and name never disagree.
        if (TextUtils.isEmpty(mSelectedFolder))
        {
            mSelectedFolderId = "";
        }

        // Folder
        mFolderTextView = findViewById(R.id.one_drive_folder_textView);
        mFolderTextView.setText(mOneDriveHelper.getFolderForDisplay(OneDriveSetupActivity.this, mSelectedFolder, null));

        Intent startupIntent = getIntent();
        // An explicit upload_enabled extra from the caller overrides the stored preference.
        if (startupIntent != null	&& startupIntent.hasExtra("upload_enabled"))
        {
            mUploadEnabled = startupIntent.getBooleanExtra("upload_enabled", false);
        }
        else
        {
            mUploadEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive");
        }

        setGoBackOnUp(true);
    }

    @Override
    public void onOneDriveAuthenticationComplete(boolean success, String message)
    {
        // The toast shows the helper's message when one is given, else a generic failure text; the
        // status rows are refreshed in either case.
        if (success)
        {
            Toast.makeText(this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (TextUtils.isEmpty(message))
            {
                Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }                   
        
        updateAuthenticationStatus();
    }

    public void updateAuthenticationStatus()
    {
        // Every value shown is read from preferences, so this can be called after any login
        // change.
        boolean authenticationSuccess = PreferenceHelper.getBooleanPreference(OneDriveSetupActivity.this, "one_drive_authenticated");
        mAuthenticationStatusTextView.setText(String.format(getString(R.string.authentication_status), 
                                                            getString(authenticationSuccess ? R.string.authenticated : R.string.not_authenticated)));

        mAuthenticateTextView.setText(getString(authenticationSuccess ? R.string.log_out : R.string.log_in));

        String user = PreferenceHelper.getStringPreference(this, "one_drive_account");
        // The user and access rows appear only with both a login and a stored account name; the
        // access level reads as limited when one_drive_folder_access_only is set.
        if (authenticationSuccess && !TextUtils.isEmpty(user))
        {
            mAuthenticatedUserTextView.setText(user);
            mAuthenticatedUserTextView.setVisibility(View.VISIBLE);

            boolean folderAccessOnly = PreferenceHelper.getBooleanPreference(this, "one_drive_folder_access_only");
            mAccessLevelTextView.setText(folderAccessOnly ? R.string.limited_access : R.string.full_access);
            mAccessLevelTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mAuthenticatedUserTextView.setVisibility(View.GONE);
            mAccessLevelTextView.setVisibility(View.GONE);
        }

        // The folder label is redrawn because a logout clears mSelectedFolder.
        mFolderTextView.setText(mOneDriveHelper.getFolderForDisplay(OneDriveSetupActivity.this, mSelectedFolder, null));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateAuthenticationStatus();
    }
    
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only a successful folder pick is used. The chosen folder updates the label and fields,
        // but nothing is stored until save.
        if (requestCode == FOLDER_REQUEST_CODE && resultCode == RESULT_OK)
        {
            BackupFolder folder = (BackupFolder) intent.getSerializableExtra("BackupFolder");
            if (folder != null)
            {
                mSelectedFolder = folder.getName();
                mFolderTextView.setText(mOneDriveHelper.getFolderForDisplay(OneDriveSetupActivity.this, mSelectedFolder, null));
                mSelectedFolderId = folder.getId();
            }
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * These dialog callbacks are required by the interface and take no action here.
     */
    @Override
    public void onDialogCancel(String tag, DialogInterface dialog)
    {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog)
    {
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which)
    {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which)
    {
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which)
    {
    }

    private void performLogOut(boolean updateStatus)
    {
        // logOut runs on a worker thread, and the folder fields are cleared on the UI thread
        // afterwards. Callers pass false when the activity finishes right after, so no status
        // refresh is made.
        new Thread(() ->
        {
            mOneDriveHelper.logOut(this);
            runOnUiThread(() ->
            {
                mSelectedFolderId = "";
                mSelectedFolder = "";
                if (updateStatus)
                {
                    updateAuthenticationStatus();
                }
            });
        }).start();
    }

    private void startSelectFileActivityToSelectFolder()
    {
        // Picking a folder requires a login. SelectFileActivity receives the current folder as its
        // starting point and returns a BackupFolder through onActivityResult.
        if (PreferenceHelper.getBooleanPreference(this, "one_drive_authenticated"))
        {
            Intent replyIntent = new Intent(this, SelectFileActivity.class);
            replyIntent.putExtra("FileOperation", FileOperation.SelectFolder)
                       .putExtra("InitialFolder", new BackupFolder(mSelectedFolderId, mSelectedFolder))
                       .putExtra("FolderSelectionBackupLocation", "OneDrive");
            startActivityForResult(replyIntent, FOLDER_REQUEST_CODE);
        }
        else
        {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.login_required));
        }
    }

    private void handleLogOut()
    {
        // Logging out while a backup or restore is running is refused with an alert, and the login
        // is left untouched.
        if (BackupRestoreService.isOperationInProgress())
        {
            showDialogSafely(AlertDialogFragment.newInstance(null, 
                                                         getString(R.string.cancel_cloud_logout, getString(R.string.one_drive))),
                             TAG_CANCEL_LOGOUT);
            return;                                 
        }
       
        // Files still queued for OneDrive need confirmation, because confirming removes them from
        // the queue.
        int fileCountInQueue = PendingUploadService.getFileCountInQueue(this, "OneDrive");
        if (fileCountInQueue > 0)
        {
            // Confirming turns off OneDrive upload, logs out without a status refresh, removes
            // this cloud's entries from the pending queue and closes the screen.
            DialogInterface.OnClickListener positiveListener = (dialog, which) -> 
            { 
                PreferenceHelper.setBooleanPreference(this, "send_backup_one_drive", false);
                performLogOut(false);
                PendingUploadService.removeCloudFromQueue(this, "OneDrive");
                finish();
            };
            
            // The wording depends on whether backups are also kept on the device. When they are
            // not, the queued count is included, e.g. 3 formatted through the number_of_files
            // plural.
            if (PreferenceHelper.getBooleanPreference(this, "keep_backups_locally"))
            {
                AlertDialogHelper.DisplayMessage(this,
                                                 R.string.pending_files_warning, 
                                                 getString(R.string.confirm_cloud_removal, 
                                                           getString(R.string.one_drive)),
                                                 R.string.button_continue,
                                                 positiveListener,
                                                 R.string.button_cancel,
                                                 null);
            }
            else
            {
                AlertDialogHelper.DisplayMessage(this,
                                                 R.string.deleting_files_warning, 
                                                 getString(R.string.confirm_cloud_only_removal,
                                                           getString(R.string.one_drive),
                                                           getResources().getQuantityString(R.plurals.number_of_files, fileCountInQueue, fileCountInQueue)),
                                                 R.string.button_yes,
                                                 positiveListener,
                                                 R.string.button_no,
                                                 null);
            }
        }
        else if (mUploadEnabled)
        {
            // With upload on but nothing queued, the user confirms first. The "no" button is
            // passed first with no action, and "yes" turns upload off, logs out and closes.
            AlertDialogHelper.DisplayMessage(this,
                                             getString(R.string.confirm_cloud_logout, getString(R.string.one_drive)),
                                             R.string.button_no,
                                             null,
                                             R.string.button_yes,
                                             (dialog, which) -> 
                                             { 
                                                 PreferenceHelper.setBooleanPreference(this, "send_backup_one_drive", false);
                                                 performLogOut(false);
                                                 finish(); 
                                             });
        }
        else
        {
            // Upload is off and nothing is queued: log out at once and refresh the status rows,
            // since the screen stays open.
            performLogOut(true);
        }
    }

    private void saveData()
    {
        // Retention, folder name and id are stored before validation, so they persist even when
        // validation fails and the incomplete-settings dialog appears.
        PreferenceHelper.setIntPreference(this, 
                                          "one_drive_delete_old_files", 
                                          mAdapter.getKey(mDeleteOldFilesSpinner.getSelectedItemPosition()));

        PreferenceHelper.setStringPreference(this, "one_drive_folder", mSelectedFolder);
        PreferenceHelper.setStringPreference(this, "one_drive_folder_id", mSelectedFolderId);

        if (validateSettings(true))
        {
            // With a login present, queued OneDrive files that failed with a settings failure are
            // retried.
            if (PreferenceHelper.getBooleanPreference(this, "one_drive_authenticated"))
            {
                PendingUploadService.retryQueuedFilesWithSettingsFailure(this, "OneDrive");
            }
            
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean validateSettings(boolean finishActivity)
    {
        // Settings are valid when logged in or when upload is off. Example: logged out with upload
        // on returns false; with finishActivity true the user is also asked whether to leave
        // anyway, and "yes" closes without RESULT_OK.
        boolean result = PreferenceHelper.getBooleanPreference(this, "one_drive_authenticated");
        
        if (!result && mUploadEnabled && finishActivity)
        {
            AlertDialogHelper.DisplayMessage(this,
                                             String.format(getString(R.string.cloud_settings_incomplete), getString(R.string.one_drive)),
                                             R.string.button_no,
                                             null,
                                             R.string.button_yes,
                                             (dialog, which) -> finish());
        }
   
        return result || !mUploadEnabled;
    }

    /**
     * Runs a test upload to the given folder in the background behind a non-cancelable progress
     * dialog, then shows the resulting message in an alert.
     */
    private class TestUploaderTask extends AsyncTask<Boolean, Boolean, String>
    {
        private ProgressDialogFragment mProgressDialog;

        private final BackupFolder mFolder;

        private TestUploaderTask(BackupFolder folder)
        {
            mFolder = folder;
        }

        @Override
        protected String doInBackground(Boolean... args)
        {
            try
            {
                mOneDriveHelper.testFileUpload(OneDriveSetupActivity.this, mFolder);
                return getString(R.string.upload_test_successful);
            }
            catch (ClientException e)
            {
                // A ClientException caused by an IllegalArgumentException whose message contains
                // "Unknown pattern character" is reported as the device being unsupported. Other
                // client errors show their own message and are not logged.
                Throwable cause = e.getCause();
                if (cause instanceof IllegalArgumentException)
                {
                    String message = cause.getMessage();
                    if (message != null && message.contains("Unknown pattern character"))
                    {
                        return getString(R.string.device_not_supported_one_drive);
                    }
                }
                return String.format(getString(R.string.upload_test_unsuccessful), e.getMessage());
            }
            catch (Exception e)
            {
                LogHelper.logError(getApplicationContext(), "Could not upload File", e);
                return String.format(getString(R.string.upload_test_unsuccessful), e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String message)
        {
            // The dialog is dismissed and the result shown only if onPreExecute created it; any
            // exception while doing so is swallowed.
            if (mProgressDialog != null)
            {
                try
                {
                    dismissDialogSafely(mProgressDialog);
                    AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this, message);
                }
                catch (Exception e)
                {
                    // Ignore
                }
            }

            super.onPostExecute(message);
        }

        @Override
        protected void onPreExecute()
        {
            // Built on the UI thread before doInBackground starts; with no cancel button it stays
            // until onPostExecute dismisses it.
            mProgressDialog = new ProgressDialogFragment.Builder(OneDriveSetupActivity.this)
                                      .setMessage(getString(R.string.upload_testing))
                                      .setCancelable(false)
                                      .setShowCancelButton(false)
                                      .build();
            showDialogSafely(mProgressDialog, null);
            super.onPreExecute();
        }
    }
}
