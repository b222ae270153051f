/*
 * Restores call logs and SMS/MMS from backup files chosen on the device or found on Google Drive,
 * Dropbox, OneDrive or WebDAV. A scan runs through searchForFiles and a FileLoadTask;
 * onFilesLoaded then fills the calls and messages SelectedFileViews with the newest backup of each
 * kind. Pressing restore calls downloadAndStartRestore: cloud files are downloaded first, and
 * performActionsOnDownloadComplete resumes the flow. startRestoreProcess loads file details with
 * LoadFilesDetailsTask when a file is unread or needs a password, then builds RestoreOptions and
 * hands them to BackupRestoreService. Activity results, permission results, dialog clicks and task
 * callbacks all feed back into these methods, and fields such as mCurrentProvider and
 * mDeleteFilesAfterRestore carry state between the steps.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.controls.SelectedFileView;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.DownloadService;
import com.mirazo.SMSBackupRestore.tasks.DropboxProcessAuthenticationResultTask;
import com.mirazo.SMSBackupRestore.tasks.FileLoadTask;
import com.mirazo.SMSBackupRestore.tasks.LoadFilesDetailsTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.DownloadServiceClientHelper;
import com.mirazo.SMSBackupRestore.utilities.FilesPasswordHolder;
import com.mirazo.SMSBackupRestore.utilities.IBackupRestoreServiceClient;
import com.mirazo.SMSBackupRestore.utilities.IDownloadServiceClient;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.RestoreServiceHelper;
import com.mirazo.SMSBackupRestore.utilities.ScheduleBackupRecommender;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleAuthTokenFetcher;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Serves as the callback target for many collaborators at once: file-list and detail tasks, the
 * download and restore service clients, dialogs, OneDrive authentication and the two file views.
 * Each callback re-enters one of the private search or restore methods below.
 */
public class RestoreActivity extends ProtectedActivity
    implements IBackupRestoreServiceClient, IDownloadServiceClient,
    SelectedFileView.IRestoreSelectionHandler,
    FileLoadTask.IFileLoadTaskHolder,
    DialogFragmentCommon.IAlertDialogClickHandler,
    OneDriveHelper.IOneDriveAuthenticationCallback,
    DialogFragmentCommon.IEditTextDialogOnClickHandler,
    LoadFilesDetailsTask.ITaskHolder
{
    /**
     * Intent and result extra holding a serialized BackupFileListResult; onCreate reads it from
     * the launch intent and handleFileSelectionResult reads it from the file picker's result.
     */
    public static final String EXTRAS_FILES_TO_RESTORE = "files_to_restore";
    /**
     * When true together with files in the launch intent, onCreate turns media on and starts the
     * restore straight away instead of waiting for the user.
     */
    public static final String EXTRAS_START_RESTORE = "start_restore";

    /**
     * Request codes that onActivityResult switches on; a code without its own case falls to the
     * Google Drive branch, so any new code needs a case there.
     */
    private static final int SELECT_FILE_REQUEST_CODE = 1;
    private static final int REQUEST_SELECT_FOLDER = 61;
    private static final int REQUEST_SELECT_FOLDER_LOLLIPOP = 67;
    private static final int REQUEST_WEB_DAV_LOGIN = 68;

    /**
     * Tag of the scan/detail progress dialog; cancelling a dialog with this tag cancels both
     * background tasks in onDialogCancel.
     */
    private static final String TAG_PROGRESS_DIALOG = "FileLoadProgressDialogTag";
    /**
     * Tag of the wrong-password dialog; its buttons are handled in onDialogNegativeClick and the
     * password overload of onDialogPositiveClick.
     */
    private static final String TAG_PASSWORD_DIALOG = "PasswordDialogTag";
    /**
     * Request code for the Google accounts permission, matched in onRequestPermissionsResult
     * before Drive authentication resumes.
     */
    private static final int PERMISSION_REQUEST_GOOGLE_ACCOUNTS = 28;
    // Static variable used to persist Media checkbox state between activity instances
    private static boolean sMediaCheckboxValue = true;
    /**
     * Google Drive helper singleton, set in onCreate and initialized there when needed; the Drive
     * search and the permission callback rely on it being non-null.
     */
    private GoogleDriveHelper mGoogleDriveHelper;
    /**
     * Most recent scan task, kept so the progress dialog's cancel can stop it.
     */
    private FileLoadTask mFileLoadTask;
    /**
     * Progress dialog created by showProgressDialog; dismissProgressDialog dismisses whichever one
     * is held here.
     */
    private ProgressDialogFragment mProgressDialog;
    /**
     * Message for the next scan's progress dialog; searchForFiles sets it before executing the
     * task because onPreExecute reads it.
     */
    private CharSequence mLoadingMessage;
    /**
     * Provider of the last scan, used by onErrorOccurred to name the service and pick which search
     * to retry.
     */
    private IFileListProvider mCurrentProvider;
    private TextView mRestoreTextView;
    private View mNoFilesAvailableView;
    private View mFirstTimeView;
    private View mRestoreOptionsView;
    private ViewGroup mAdvancedOptionsLayout;
    private TextView mAdvancedOptionsTextView;
    private SwitchMaterial mMediaSwitch;
    private RadioButton mRestoreAllRadioButton;
    private TextView mMinimumDateTextView;
    private SwitchMaterial mDisableDuplicateCheckSwitch;
    /**
     * Earliest date to restore from. setupView starts it one month before today, the date picker
     * overwrites it, and only its year, month and day are used by startRestoreProcess.
     */
    private GregorianCalendar mMinimumRestoreDate;
    private SelectedFileView mCallsSelectedFileView;
    private SelectedFileView mMessagesSelectedFileView;
    private RadioButton mRestoreSinceDateRadioButton;
    private DatePickerDialog mDatePickerDialog;
    private RestoreServiceHelper mRestoreServiceHelper;
    /**
     * Set when files came in the launch intent; the restore result's close callback then finishes
     * the activity.
     */
    private boolean mCloseActivityAfterRestore = false;
    /**
     * True when files came in the launch intent. It must be set before setupView runs, because
     * setupView skips the first-time screen and the default local scan when it is true.
     */
    private boolean mReceivedFileInIntent = false;
    /**
     * Whether the restore service should delete the files afterwards. setBackupFile ORs in its
     * temp flag, setBackupFiles clears it, and a completed download sets it to true.
     */
    private boolean mDeleteFilesAfterRestore = false;
    /**
     * Guards the no-files screen so it is built once; a later empty scan goes through the else
     * branch of onFilesLoaded instead.
     */
    private boolean mShownNoFilesView;
    private PermissionManager mPermissionManager;
    private LoadFilesDetailsTask mLoadFilesDetailsTask;
    private DownloadServiceClientHelper mDownloadServiceClientHelper;
    /**
     * Set when a download is started here and cleared once its completion is handled.
     */
    private boolean mDownloadStarted;
    /**
     * Dropbox authentication comes back through onResume rather than onActivityResult, so this
     * flag tells onResume to finish the Dropbox flow.
     */
    private boolean mDropboxAuthenticationStarted;
    /**
     * Tracks onResume/onPause; its negation is passed to BackupRestoreService.startRestore when a
     * restore begins.
     */
    private boolean mActivityVisible;
    /**
     * Last seen orientation, so onConfigurationChanged reacts only to a real orientation change.
     */
    private int mCurrentOrientation;

    /**
     * Supplies this activity as the context for the tasks that hold it.
     */
    @Override
    public Context getHolderContext()
    {
        return this;
    }

    /**
     * Media restore depends on messages, so checking or unchecking the SMS view enables or
     * disables the media switch; either view's change refreshes the restore button.
     */
    @Override
    public void handleSelectionChange(String backupMode, boolean isChecked)
    {
        if ("sms".equals(backupMode)) {
            mMediaSwitch.setEnabled(isChecked);
        }

        updateRestoreButtonState();
    }

    /**
     * A cancelled background task only needs its progress dialog removed.
     */
    @Override
    public void onCancelled()
    {
        dismissProgressDialog();
    }

    /**
     * On an orientation change an open date picker is rebuilt; showMinimumDateDialog copies the
     * date currently shown in the old picker, so the user's unsaved choice survives.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration)
    {
        super.onConfigurationChanged(newConfiguration);
        if (mCurrentOrientation != newConfiguration.orientation) {
            mCurrentOrientation = newConfiguration.orientation;
            if (mDatePickerDialog != null && mDatePickerDialog.isShowing()) {
                showMinimumDateDialog();
            }
        }
    }

    /**
     * Cancelling the progress dialog stops whichever task is running, the file scan or the detail
     * load.
     */
    @Override
    public void onDialogCancel(String alertTag, DialogInterface dialog)
    {
        if (TAG_PROGRESS_DIALOG.equals(alertTag)) {
            if (mFileLoadTask != null) {
                mFileLoadTask.cancel(true);
            }

            if (mLoadFilesDetailsTask != null) {
                mLoadFilesDetailsTask.cancel(true);
            }
        }
    }

    @Override
    public void onDialogDismiss(String alertTag, DialogInterface dialog)
    {
        // NOOP
    }

    /**
     * Declining the wrong-password dialog abandons the restore, so downloaded copies are removed
     * and the button state refreshed.
     */
    @Override
    public void onDialogNegativeClick(String alertTag, DialogInterface dialog, int buttonId)
    {
        if (TAG_PASSWORD_DIALOG.equals(alertTag)) {
            deleteDownloadedFiles();
            updateRestoreButtonState();
        }
    }

    @Override
    public void onDialogNeutralClick(String alertTag, DialogInterface alertDialog, int buttonId)
    {

    }

    /**
     * Positive click on the change-SMS-app prompt hands over to DefaultSmsAppHelper to request the
     * default-app switch.
     */
    @Override
    public void onDialogPositiveClick(String alertTag, DialogInterface dialog, int buttonId)
    {
        if ("change_sms_app".equals(alertTag)) {
            DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null);
        }
    }

    /**
     * Password entered after a wrong-password prompt: it is kept as the temporary password and the
     * details of every checked file are reloaded with it, which ends in onFilesDetailsLoaded
     * again.
     */
    @Override
    public void onDialogPositiveClick(String alertTag, DialogInterface dialog, String password)
    {
        if (TAG_PASSWORD_DIALOG.equals(alertTag)) {
            dialog.dismiss();

            showProgressDialog(getString(R.string.please_wait));

            ProductHelper.setCurrentTemporaryPassword(password);

            loadFileDetails(password, mCallsSelectedFileView.getFilesIfChecked(), mMessagesSelectedFileView.getFilesIfChecked());
        }
    }

    /**
     * Error callback from the scan or detail tasks; nothing is shown once the activity no longer
     * exists.
     */
    @Override
    public void onErrorOccurred(final Exception exception)
    {
        if (stillExists()) {
            dismissProgressDialog();
            if (exception != null) {
                // Missing cloud folder: after the user acknowledges, the same provider is scanned
                // again with false, so no initial folder is passed.
                if (exception instanceof CloudFolderNotFoundException) {
                    AlertDialogHelper.DisplayMessage(this, String.format(getString(R.string.cloud_folder_not_found), ((CloudFolderNotFoundException) exception).getFolder(),
                        mCurrentProvider.getProviderName(this)), (dialog, which) -> {
                        if (mCurrentProvider instanceof DropboxHelper) {
                            searchDropboxForBackupFiles(false);
                        } else if (mCurrentProvider instanceof GoogleDriveHelper) {
                            searchGoogleDriveForBackupFiles(false);
                        } else if (mCurrentProvider instanceof OneDriveHelper) {
                            searchOneDriveForBackupFiles(false);
                        } else if (mCurrentProvider instanceof WebDavHelper) {
                            searchWebDavForBackupFiles(false);
                        }
                    });
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    // Google needs the user's consent; the consent screen's result comes back
                    // through the default branch of onActivityResult.
                    startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION);
                } else {
                    AlertDialogHelper.DisplayMessage(this, exception.getMessage());
                }
            }
        }
    }

    /**
     * Result of LoadFilesDetailsTask. On success every file is checked against the view it came
     * from; on failure the first file with a wrong password or invalid content decides the
     * message.
     */
    @Override
    public void onFilesDetailsLoaded(boolean success, FilesPasswordHolder holder)
    {
        if (stillExists()) {
            dismissProgressDialog();
        }

        // Calls files must read as "calls" and messages files as "sms"; the first mismatch stops
        // the check and its message is shown instead of restoring.
        if (success) {
            boolean valid = true;
            String errorMessage = null;

            for (BackupFile file : holder.getCallsFiles()) {
                if (!"calls".equals(file.getBackupMode())) {
                    valid = false;
                    errorMessage = getString(R.string.invalid_backup_file, file.getFileName(), getString(R.string.calls));
                    break;
                }
            }

            if (valid) {
                for (BackupFile file : holder.getMessagesFiles()) {
                    if (!"sms".equals(file.getBackupMode())) {
                        valid = false;
                        errorMessage = getString(R.string.invalid_backup_file, file.getFileName(), getString(R.string.messages));
                        break;
                    }
                }
            }

            if (valid) {
                // Details are now loaded, so this overload goes straight to the options, skipping
                // the detail check that could loop back here.
                startRestoreProcess(holder.getCallsFiles(), holder.getMessagesFiles(), false);
            } else {
                LogHelper.logError(this, errorMessage);
                AlertDialogHelper.DisplayMessage(this, errorMessage);
                deleteDownloadedFiles();
            }
        } else {
            // Calls files are scanned before messages files, and the loop stops at the first file
            // that has a wrong password or is invalid.
            List<BackupFile> allFiles = new ArrayList<>(holder.getCallsFiles());
            allFiles.addAll(holder.getMessagesFiles());

            for (BackupFile file : allFiles) {
                if (file.hasWrongPassword()) {
                    // A wrong password opens the password dialog, whose answer goes to the
                    // password overload of onDialogPositiveClick.
                    showDialogSafely(Common.createIncorrectPasswordDialog(this, file.getFileName()), TAG_PASSWORD_DIALOG);
                    break;
                } else {
                    if (!file.isValid()) {
                        AlertDialogHelper.DisplayMessage(this, getString(R.string.invalid_backup_file, file.getFileName(), ""));
                        deleteDownloadedFiles();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sorts the scanned files into calls and messages lists and keeps the newest of each by backup
     * date. A file with calls goes only to the calls list, because messages are checked in the
     * else branch. Example: calls at dates 100 and 200 plus messages at 150 give callsBackupFile
     * 200 and messagesBackupFile 150.
     */
    @Override
    public void onFilesLoaded(final BackupFileListResult backupFileList, BackupFolder folder)
    {
        int i;
        BackupFile callsBackupFile = null;
        BackupFile messagesBackupFile = null;

        final List<BackupFile> callsBackupFiles = new ArrayList<>();
        final List<BackupFile> messagesBackupFiles = new ArrayList<>();

        // The first-time screen is hidden once any scan returns, whether or not files were found.
        dismissProgressDialog();
        if (mFirstTimeView != null && mFirstTimeView.getVisibility() == View.VISIBLE) {
            mFirstTimeView.setVisibility(View.GONE);
        }

        if (backupFileList != null && backupFileList.HasFiles) {
            for (i = 0; i < backupFileList.Files.size(); i++) {
                BackupFile backupFile = backupFileList.Files.get(i);

                if (backupFile.hasCalls()) {
                    callsBackupFiles.add(backupFile);

                    if (callsBackupFile == null || callsBackupFile.getBackupDate() < backupFile.getBackupDate()) {
                        callsBackupFile = backupFile;
                    }
                } else if (backupFile.hasMessages()) {
                    messagesBackupFiles.add(backupFile);

                    if (messagesBackupFile == null || messagesBackupFile.getBackupDate() < backupFile.getBackupDate()) {
                        messagesBackupFile = backupFile;
                    }
                }
            }
        }

        // No backups of either kind, and the empty screen not built yet: the options are hidden
        // and the empty screen gets provider buttons that start a fresh scan.
        if (callsBackupFile == null && messagesBackupFile == null && !mShownNoFilesView) {
            mRestoreOptionsView.setVisibility(View.GONE);

            mNoFilesAvailableView.setVisibility(View.VISIBLE);
            mShownNoFilesView = true;
            TextView bodyText = mNoFilesAvailableView.findViewById(R.id.no_backups_found_description_body);
            if (bodyText != null) {
                bodyText.setText(R.string.zero_state_text_restore);
            }
            Button googleDriveLoginButton = mNoFilesAvailableView.findViewById(R.id.restore_file_list_empty_login_to_google_drive_button);
            if (googleDriveLoginButton != null) {
                // Each cloud button reads just the provider name when its settings are already
                // valid, otherwise "log in to" plus the name.
                if (GoogleDriveHelper.getInstance().areSettingsValid(this)) {
                    googleDriveLoginButton.setText(R.string.google_drive);
                } else {
                    googleDriveLoginButton.setText(String.format(getString(R.string.log_in_to), getString(R.string.google_drive)));
                }
                googleDriveLoginButton.setOnClickListener(v -> searchGoogleDriveForBackupFiles(true));
            }
            Button dropboxLoginButton = mNoFilesAvailableView.findViewById(R.id.restore_file_list_empty_login_to_dropbox_button);
            if (dropboxLoginButton != null) {
                if (DropboxHelper.getInstance().areSettingsValid(this)) {
                    dropboxLoginButton.setText(R.string.dropbox);
                } else {
                    dropboxLoginButton.setText(String.format(getString(R.string.log_in_to), getString(R.string.dropbox)));
                }
                dropboxLoginButton.setOnClickListener(v -> searchDropboxForBackupFiles(true));
            }
            Button oneDriveLoginButton = mNoFilesAvailableView.findViewById(R.id.restore_file_list_empty_login_to_one_drive_button);
            if (oneDriveLoginButton != null) {
                if (OneDriveHelper.getInstance().areSettingsValid(this)) {
                    oneDriveLoginButton.setText(R.string.one_drive);
                } else {
                    oneDriveLoginButton.setText(String.format(getString(R.string.log_in_to), getString(R.string.one_drive)));
                }
                oneDriveLoginButton.setOnClickListener(v -> searchOneDriveForBackupFiles(true));
            }
            Button webDavLoginButton = mNoFilesAvailableView.findViewById(R.id.restore_file_list_empty_login_to_web_dav_button);
            if (webDavLoginButton != null) {
                // WebDAV is hidden on this screen, as it is on the first-time screen.
                webDavLoginButton.setVisibility(View.GONE);
            }
            View localFolderButton = mNoFilesAvailableView.findViewById(R.id.button_local_folder);
            if (localFolderButton != null) {
                // The local-folder button opens the system folder picker.
                localFolderButton.setOnClickListener(v -> startSystemFolderPicker());
            }
            mRestoreTextView.setVisibility(View.GONE);
        } else {
            // Restores the options view if an earlier empty result or the first-time screen hid
            // it. An empty result after the empty screen was already shown also lands here and
            // marks both views as having no files.
            if (mRestoreOptionsView.getVisibility() == View.GONE) {
                if (mNoFilesAvailableView != null && mNoFilesAvailableView.getVisibility() == View.VISIBLE) {
                    mNoFilesAvailableView.setVisibility(View.GONE);
                }

                mRestoreOptionsView.setVisibility(View.VISIBLE);
                mRestoreTextView.setVisibility(View.VISIBLE);
            }

            //Calls backup files
            setSelectedFiles("calls", callsBackupFile, callsBackupFiles);

            // Messages file selection
            setSelectedFiles("sms", messagesBackupFile, messagesBackupFiles);

            updateRestoreButtonState();
        }
    }

    /**
     * Starts a WebDAV scan of the configured initial folder.
     */
    private void onFilesLoadedWebDavClick(final View view)
    {
        searchWebDavForBackupFiles(true);
    }

    /**
     * OneDrive login result: success scans the initial folder, failure shows the given error or a
     * generic one when the error is empty.
     */
    @Override
    public void onOneDriveAuthenticationComplete(boolean success, String errorMessage)
    {
        if (success) {
            searchOneDriveForBackupFiles(true);
        } else if (TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called as a scan or detail load starts; the restore button stays disabled until
     * updateRestoreButtonState runs again.
     */
    @Override
    public void onPreExecute()
    {
        showProgressDialog(mLoadingMessage);
        mRestoreTextView.setEnabled(false);
    }

    /**
     * Only the Google accounts request is handled here; if the manager was never created, the
     * result cannot be parsed and is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissionManager == null) {
            LogHelper.logWarn("Permission result received but permission manager instance not initialized!");
            return;
        }

        if (requestCode == PERMISSION_REQUEST_GOOGLE_ACCOUNTS) {
            PermissionManager.PermissionRequestResult requestResult = mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);
            // With the permission granted, Drive authentication resumes; a denial shows either the
            // rationale with a retry or a pointer to the app's settings.
            if (requestResult.wereAllPermissionsGranted()) {
                mGoogleDriveHelper.startAuthentication(this, null);
            } else {
                String denialRationale = requestResult.getRequestDenialRationale();
                if (!TextUtils.isEmpty(denialRationale)) {
                    AlertDialogHelper.DisplayMessage(this, denialRationale,
                        R.string.retry, (dialog, which) -> mPermissionManager.requestGoogleAccountsPermissions(PERMISSION_REQUEST_GOOGLE_ACCOUNTS),
                        R.string.button_cancel, null);

                } else {
                    AlertDialogHelper.DisplayMessage(this, getString(R.string.permission_denied_google_accounts),
                        R.string.go_to_settings, (dialog, which) -> {
                            Intent myIntent = Common.createSettingsIntent(this);
                            startActivity(myIntent);
                        },
                        R.string.go_back, null);
                }
            }
        }
    }

    /**
     * The helpers follow the activity's visibility, so onResume and onPause mirror each other.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        mRestoreServiceHelper.onResume();
        mActivityVisible = true;

        if (mDownloadServiceClientHelper != null) {
            mDownloadServiceClientHelper.onResume();
        }

        // Returning from Dropbox login: if settings are not valid yet, a task processes the
        // authentication result before scanning; the flag is cleared either way so a later resume
        // does not repeat this.
        if (mDropboxAuthenticationStarted) {
            if (!DropboxHelper.getInstance().areSettingsValid(this)) {
                new DropboxProcessAuthenticationResultTask(new DropboxProcessAuthenticationResultTask.ITaskHolder() {
                    @Override
                    public Context getContext()
                    {
                        return RestoreActivity.this;
                    }

                    @Override
                    public FragmentManager getFragmentManager()
                    {
                        return getSupportFragmentManager();
                    }

                    @Override
                    public void onAuthenticationResultProcessed(boolean success)
                    {
                        if (success) {
                            searchDropboxForBackupFiles(true);
                        } else {
                            Toast.makeText(RestoreActivity.this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            } else {
                searchDropboxForBackupFiles(true);
            }

            mDropboxAuthenticationStarted = false;
        }
    }

    /**
     * When the restore needs this app as the default SMS app, that change is requested and false
     * stops the result from being shown yet.
     */
    @Override
    public boolean performActionsBeforeShowingResult(OperationResult result)
    {
        if (result.restoreNeedsDefaultSmsApp()) {
            DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Download finished: an error message is shown as is, an empty result is only logged, and
     * otherwise the downloaded copies replace the cloud entries before the restore starts.
     */
    @Override
    public void performActionsOnDownloadComplete(CharSequence errorMessage, BackupFileListResult backupFileListResult)
    {
        if (!TextUtils.isEmpty(errorMessage)) {
            AlertDialogHelper.DisplayMessage(this, errorMessage.toString());
        } else if (backupFileListResult == null || backupFileListResult.Files == null || backupFileListResult.Files.isEmpty()) {
            LogHelper.logDebug("Download completed but returned no files");
        } else {
            // Remember to delete files
            mDeleteFilesAfterRestore = true;

            List<BackupFile> allSelectedFiles = new ArrayList<>(mCallsSelectedFileView.getFilesIfChecked());

            allSelectedFiles.addAll(mMessagesSelectedFileView.getFilesIfChecked());

            // For all downloaded files, find the matching selected file and copy the downloaded file name, folder and record count to it
            for (BackupFile downloadedFile : backupFileListResult.Files) {
                for (BackupFile selectedFile : allSelectedFiles) {
                    if (downloadedFile.getCloudId().equals(selectedFile.getCloudId())) {
                        selectedFile.setFileName(downloadedFile.getFileName());
                        selectedFile.setFolder(downloadedFile.getFolder());
                        selectedFile.setRecordCount(downloadedFile.getRecordCount());
                        break;
                    }
                }
            }

            // Only for a download started from this screen, and only when this app is already the
            // default SMS app, is notification 3 cancelled.
            if (mDownloadStarted) {
                mDownloadStarted = false;

                if (DefaultSmsAppHelper.isDefaultSmsApp(this)) {
                    NotificationHelper.cancel(this, 3);
                }
            }

            // Passing false keeps the default-SMS-app check, since the download may have run while
            // another app was default.
            startRestoreProcess(false);
        }
    }

    /**
     * After the result closes, post-restore UI runs, then the scheduled-backup suggestion, and
     * only then finish for an intent-launched restore.
     */
    @Override
    public void performActionsOnResultClose(OperationResult result)
    {
        RestoreProcessor.performUiOperationsAfterRestoreCompletion(this, result,
            () -> ScheduleBackupRecommender.recommendScheduledBackups(this,
                () -> {
                    if (mCloseActivityAfterRestore) {
                        finish();
                    }
                }));
    }

    /**
     * Opens SelectFileActivity with every file of this mode so the user can pick another one; the
     * choice returns under SELECT_FILE_REQUEST_CODE.
     */
    @Override
    public void startFileSelection(String backupMode, List<BackupFile> allBackupFiles)
    {
        final Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("FileOperation", FileOperation.RestoreSelect);
        intent.putExtra("BackupMode", backupMode);
        intent.putExtra("selected_files", new BackupFileListResult(allBackupFiles));
        startActivityForResult(intent, SELECT_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case SELECT_FILE_REQUEST_CODE:
                handleFileSelectionResult(resultCode, data);
                break;
            case REQUEST_SELECT_FOLDER:
                handleSelectLocalFolderResult(resultCode, data);
                break;
            // Result of the default-SMS-app change prompt.
            case 5000:
                handleChangeSmsAppResult(resultCode);
                break;
            case REQUEST_SELECT_FOLDER_LOLLIPOP:
                handleLollipopFolderSelectionResult(resultCode, data);
                break;
            case REQUEST_WEB_DAV_LOGIN:
                // A cancelled WebDAV login does nothing; success scans the configured initial
                // folder.
                if (resultCode == RESULT_OK) {
                    searchWebDavForBackupFiles(true);
                }
                break;
            // Any request code not matched above is handed to the Google Drive helper as an
            // authentication result. That includes the consent screen launched with REQUEST_AUTHORIZATION.
            default:
                GoogleDriveHelper.getInstance().processAuthenticatedIntent(new GoogleAuthTokenFetcher.IGoogleTokenConsumer() {
                    @Override
                    public CustomActionBarActivity getConsumerActivity()
                    {
                        return RestoreActivity.this;
                    }

                    @Override
                    public void onRequestAuthResult(boolean authSuccess)
                    {
                        if (authSuccess) {
                            searchGoogleDriveForBackupFiles(true);
                        }
                    }

                    @Override
                    public void onTokenFetched(GoogleAuthTokenFetcher.TokenResult result)
                    {
                        if (result != null) {
                            if (result.getResultCode().equals("result_need_auth")) {
                                startActivityForResult(result.getUserRecoverableAuthException().getIntent(), GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION);
                            } else if (result.getResultCode().equals("result_ok")) {
                                searchGoogleDriveForBackupFiles(true);
                            }
                        }
                    }
                }, requestCode, resultCode, data);
                break;
        }

        // super runs after the local handling so the base class also sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the launch intent, builds the views, prepares Google Drive and, for files passed in
     * the intent, selects them and may start the restore right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created first because the notification-intent path below and every lifecycle method use
        // it.
        mRestoreServiceHelper = new RestoreServiceHelper(this, this);

        Intent intent = this.getIntent();

        BackupFileListResult backupFileList = null;
        boolean deleteAfterProcessing = false;

        mReceivedFileInIntent = false;

        // An intent carrying files is treated as a direct restore request; any other intent is
        // passed to the service helper as a notification intent.
        if (intent != null) {
            if (intent.hasExtra(EXTRAS_FILES_TO_RESTORE)) {
                backupFileList = (BackupFileListResult) intent.getSerializableExtra(EXTRAS_FILES_TO_RESTORE);
                mReceivedFileInIntent = true;
                deleteAfterProcessing = intent.getBooleanExtra("delete_after_processing_finished", false);
            } else {
                mRestoreServiceHelper.processNotificationIntent(intent);
            }
        }

        // setupView needs mReceivedFileInIntent set above to decide between the first-time screen
        // and a default scan.
        setupView();

        setDrawerMenuItem(R.id.drawer_restore_menu);

        // Ensure Google Drive initialization
        mGoogleDriveHelper = GoogleDriveHelper.getInstance();
        if (!mGoogleDriveHelper.isInitialized()) {
            mGoogleDriveHelper.initialize(this);
        }

        // Both views are cleared first so only the files from the intent end up selected.
        if (mReceivedFileInIntent) {
            boolean needCalls = false;
            boolean needMessages = false;

            setBackupFile("calls", null, false);
            setBackupFile("sms", null, false);

            if (backupFileList != null) {
                // Splits the list into its calls and messages files before they are read below.
                backupFileList.setBackupFilesFromList();

                if (backupFileList.getCallsBackupFile() != null) {
                    setBackupFile("calls", backupFileList.getCallsBackupFile(), deleteAfterProcessing);
                    needCalls = true;
                }

                if (backupFileList.getMessagesBackupFile() != null) {
                    setBackupFile("sms", backupFileList.getMessagesBackupFile(), deleteAfterProcessing);
                    needMessages = true;
                    needCalls = true;
                }

                // Any file from the intent makes the activity close after the restore result is
                // dismissed.
                if (needCalls) {
                    mCloseActivityAfterRestore = true;

                    //noinspection ConstantConditions
                    if (intent.getBooleanExtra(EXTRAS_START_RESTORE, false)) {
                        // An immediate restore turns media on no matter what the stored switch
                        // value was.
                        mMediaSwitch.setChecked(true);
                        startRestoreProcess(false);
                    } else {
                        // Without an immediate restore, media stays on and usable only when a
                        // messages file was supplied.
                        mMediaSwitch.setChecked(needMessages);
                        mMediaSwitch.setEnabled(needMessages);
                    }
                }
            }
        }

        // Records the starting orientation for onConfigurationChanged.
        mCurrentOrientation = getResources().getConfiguration().orientation;
    }

    /**
     * Lets both service helpers release their bindings with the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mRestoreServiceHelper.onDestroy();

        if (mDownloadServiceClientHelper != null) {
            mDownloadServiceClientHelper.onDestroy();
        }
    }

    /**
     * A new intent while the activity exists goes to the service helper, as the notification path
     * does in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        mRestoreServiceHelper.onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mRestoreServiceHelper.onPause();
        mActivityVisible = false;

        if (mDownloadServiceClientHelper != null) {
            mDownloadServiceClientHelper.onPause();
        }
    }

    /**
     * The helper is told before super saves state; it is null-checked here, unlike in the other
     * lifecycle methods.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (mRestoreServiceHelper != null) {
            mRestoreServiceHelper.onInstanceStateSaved();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A restore that includes SMS can go ahead only if this app is already the default SMS app.
     * Otherwise a change is requested, this returns false, and handleChangeSmsAppResult restarts
     * the restore with the check skipped once the user agrees.
     */
    private boolean allowRestore(RestoreOptions options)
    {
        if (options.Sms) {
            return DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore));
        } else {
            return true;
        }
    }

    /**
     * Removes the local copies the download service made.
     */
    private void deleteDownloadedFiles()
    {
        DownloadService.deleteDownloadedFiles(this);
    }

    private void dismissProgressDialog()
    {
        if (mProgressDialog != null) {
            dismissDialogSafely(mProgressDialog);
        }
    }

    /**
     * Collects the checked files that are not local; if there are any they are downloaded and the
     * restore continues in performActionsOnDownloadComplete, otherwise the restore starts at once.
     */
    private void downloadAndStartRestore()
    {
        List<BackupFile> filesToDownload = new ArrayList<>();
        List<BackupFile> messagesFilesToDownload;

        for (BackupFile file : mCallsSelectedFileView.getFilesIfChecked()) {
            if (!file.isLocal()) {
                filesToDownload.add(file);
            }
        }

        messagesFilesToDownload = mMessagesSelectedFileView.getFilesIfChecked();

        for (BackupFile file : messagesFilesToDownload) {
            if (!file.isLocal()) {
                filesToDownload.add(file);
            }
        }

        if (filesToDownload.size() > 0) {
            startDownloadService(filesToDownload);
        } else {
            startRestoreProcess(false);
        }
    }

    /**
     * The user's answer to the default-app prompt: agreement restarts the restore skipping the
     * check, refusal clears the restore_started preference.
     */
    private void handleChangeSmsAppResult(int resultCode)
    {
        if (resultCode == RESULT_OK) {
            startRestoreProcess(true);
        } else {
            PreferenceHelper.setBooleanPreference(this, "restore_started", false);
        }
    }

    /**
     * Applies the files picked in SelectFileActivity. A missing BackupMode extra leaves "none",
     * which setBackupFiles treats as messages because only "calls" selects the calls view.
     */
    private void handleFileSelectionResult(int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK && data != null) {
            String backupMode = "none";

            if (data.hasExtra("BackupMode")) {
                backupMode = data.getStringExtra("BackupMode");
            }

            if (data.hasExtra(EXTRAS_FILES_TO_RESTORE)) {
                BackupFileListResult result = (BackupFileListResult) data.getSerializableExtra(EXTRAS_FILES_TO_RESTORE);
                setBackupFiles(backupMode, result.Files);
            }
        }
    }

    /**
     * Handles a folder picked in the system document-tree picker and scans it with the local file
     * helper.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleLollipopFolderSelectionResult(int resultCode, final Intent data)
    {
        if (resultCode == RESULT_OK) {
            final String defaultFolderName = BackupFileHelper.Instance().getDefaultBackupFolderName();
            Uri treeUri = data.getData();

            DocumentFile backupDocument = DocumentFile.fromTreeUri(this, treeUri);
            String path;

            LogHelper.logDebug("processActivityResult got folder: " + backupDocument.getName() + " with Uri: " + treeUri);
            //noinspection ConstantConditions
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            path = treeUri.toString();
            // A tree URI ending in an encoded colon points at a volume root, so the app's default
            // backup folder is looked for or created inside it.
            if (path.endsWith("%3A")) {
                boolean foundDefaultFolder = false;

                // Only a writable entry with the default folder's name counts; if that entry is a
                // file, the root path is kept but no folder is created.
                for (DocumentFile document : backupDocument.listFiles()) {
                    if (document.canWrite() && document.getName().equals(defaultFolderName)) {
                        if (document.isDirectory()) {
                            BackupFile defaultBackupFile = new BackupFile(treeUri.toString(), defaultFolderName, 0L, true);
                            path = defaultBackupFile.getFullPath();
                        }
                        foundDefaultFolder = true;
                        break;
                    }
                }

                if (!foundDefaultFolder) {
                    // When the folder cannot be created, the path stays at the root, as the log
                    // message says.
                    try {
                        backupDocument.createDirectory(defaultFolderName);
                        path = new BackupFile(treeUri.toString(), defaultFolderName, 0L, true).getFullPath();
                    } catch (Exception e) {
                        LogHelper.logError(this, "Could not create a folder, using storage root", e);
                    }
                }
            }

            BackupFileHelper fileHelper = BackupFileHelper.Instance();
            BackupFolder folder = new BackupFolder(path, path);
            searchForFiles(fileHelper, folder, getString(R.string.searching_for_backup_files));
        }
    }

    /**
     * Result of the app's own folder picker, used when the system picker is unavailable; a missing
     * folder extra skips the scan.
     */
    private void handleSelectLocalFolderResult(int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK) {
            BackupFolder folder = (BackupFolder) data.getSerializableExtra("BackupFolder");
            if (folder != null) {
                searchForFiles(BackupFileHelper.Instance(), folder, getString(R.string.searching_for_backup_files));
            }
        }
    }

    /**
     * Sets the same password on every selected file and clears their wrong-password flags so the
     * task judges each one afresh; the outcome arrives in onFilesDetailsLoaded. Either list may be
     * null.
     */
    private void loadFileDetails(String password, List<BackupFile> callsSelectedFiles, List<BackupFile> messagesSelectedFiles)
    {
        if (callsSelectedFiles != null) {
            for (BackupFile file : callsSelectedFiles) {
                file.setPassword(password);
                file.setWrongPassword(false);
            }
        }

        if (messagesSelectedFiles != null) {
            for (BackupFile file : messagesSelectedFiles) {
                file.setPassword(password);
                file.setWrongPassword(false);
            }
        }

        this.mLoadFilesDetailsTask = new LoadFilesDetailsTask(this);
        this.mLoadFilesDetailsTask.execute(new FilesPasswordHolder(callsSelectedFiles, messagesSelectedFiles, password));
    }

    /**
     * Scans the app's default local backup folder.
     */
    private void searchDefaultLocalDirectory()
    {
        BackupFileHelper fileHelper = BackupFileHelper.Instance();
        BackupFolder folder = fileHelper.getLocalBackupFolderForRestore(this);
        CharSequence loadingMessage = getString(R.string.searching_for_backup_files);

        searchForFiles(fileHelper, folder, loadingMessage);
    }

    /**
     * Dropbox scan: valid settings scan the initial folder when asked, or the root with null.
     * Otherwise login starts, if an authentication activity exists, and onResume picks up its
     * result.
     */
    private void searchDropboxForBackupFiles(boolean scanInitialFolder)
    {
        DropboxHelper helper = DropboxHelper.getInstance();

        if (!helper.isInitialized()) {
            helper.initialize(this);
        }

        if (helper.areSettingsValid(this)) {
            BackupFolder folder = null;
            if (scanInitialFolder) {
                folder = helper.getInitialFolder(this);
            }

            CharSequence loadingMessage = String.format(getString(R.string.scanning_files_on_cloud), getString(R.string.dropbox));
            searchForFiles(helper, folder, loadingMessage);
        } else if (helper.validAuthActivityExists(this)) {
            helper.startAuthentication(this, null);
            mDropboxAuthenticationStarted = true;
        }
    }

    /**
     * Common entry point for every scan: it records the provider and message, then runs the task,
     * whose onPreExecute, onFilesLoaded and onErrorOccurred callbacks drive the UI.
     */
    private void searchForFiles(IFileListProvider fileListProvider, BackupFolder backupFolder, CharSequence loadingMessage)
    {
        this.mCurrentProvider = fileListProvider;
        this.mLoadingMessage = loadingMessage;
        mFileLoadTask = new FileLoadTask(fileListProvider, RestoreActivity.this, backupFolder, false);
        mFileLoadTask.execute();
    }

    /**
     * Drive scan when settings are valid. Otherwise, with Google Play services present, login
     * starts directly when the accounts permission is held, or after an explanatory dialog that
     * requests it.
     */
    private void searchGoogleDriveForBackupFiles(boolean scanInitialFolder)
    {
        if (mGoogleDriveHelper.areSettingsValid(this)) {
            BackupFolder folder = null;

            if (scanInitialFolder) {
                folder = mGoogleDriveHelper.getInitialFolder(this);
            }

            CharSequence loadingMessage = String.format(getString(R.string.scanning_files_on_cloud), getString(R.string.google_drive));
            searchForFiles(mGoogleDriveHelper, folder, loadingMessage);
        } else if (mGoogleDriveHelper.checkGooglePlayServices(this)) {
            if (PermissionManager.checkPermissionsForGoogleAccounts(this)) {
                this.mGoogleDriveHelper.startAuthentication(this, null);
            } else {
                LogHelper.logDebug("Permissions for Google accounts not granted");
                if (mPermissionManager == null) {
                    // Created lazily because onRequestPermissionsResult needs it to parse the
                    // answer.
                    mPermissionManager = new PermissionManager(this);
                }
                // Show a dialog explaining why we need this permission and request access
                AlertDialogHelper.DisplayMessage(this, getString(R.string.permission_info_google_accounts),
                    R.string.button_ok, (dialog, which) -> mPermissionManager.requestGoogleAccountsPermissions(PERMISSION_REQUEST_GOOGLE_ACCOUNTS));
            }
        }
    }

    /**
     * OneDrive scan, or login when settings are invalid; the login result comes back through
     * onOneDriveAuthenticationComplete.
     */
    private void searchOneDriveForBackupFiles(boolean scanInitialFolder)
    {
        OneDriveHelper helper = OneDriveHelper.getInstance();

        if (!helper.isInitialized()) {
            helper.initialize(this);
        }

        if (helper.areSettingsValid(this)) {
            BackupFolder folder = null;

            if (scanInitialFolder) {
                folder = helper.getInitialFolder(this);
            }

            CharSequence loadingMessage = String.format(getString(R.string.scanning_files_on_cloud), getString(R.string.one_drive));
            searchForFiles(helper, folder, loadingMessage);
        } else {
            helper.startAuthentication(this, null);
        }
    }

    /**
     * WebDAV scan, or the WebDAV login screen when settings are invalid; its result is handled
     * under REQUEST_WEB_DAV_LOGIN.
     */
    private void searchWebDavForBackupFiles(boolean scanInitialFolder)
    {
        WebDavHelper helper = WebDavHelper.INSTANCE;

        if (!helper.isInitialized()) {
            helper.initialize(this);
        }

        if (helper.areSettingsValid(this)) {
            BackupFolder folder = null;

            if (scanInitialFolder) {
                folder = helper.getInitialFolder(this);
            }

            CharSequence loadingMessage = String.format(getString(R.string.scanning_files_on_cloud), getString(R.string.web_dav));
            searchForFiles(helper, folder, loadingMessage);
        } else {
            startActivityForResult(ProductHelper.getWebDavActivityIntent(this), REQUEST_WEB_DAV_LOGIN);
        }
    }

    /**
     * Fallback folder chooser that opens SelectFileActivity at external storage; the chosen folder
     * returns under REQUEST_SELECT_FOLDER.
     */
    private void selectLocalFolderToRestoreFrom()
    {
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("FileOperation", FileOperation.SelectFolder);

        String path = BackupFileHelper.getExternalStorageDirectory();
        BackupFolder folder = new BackupFolder(path, path);
        intent.putExtra("InitialFolder", folder);

        startActivityForResult(intent, REQUEST_SELECT_FOLDER);
    }

    /**
     * Puts one file (or null) in the view for the mode; any mode other than "calls" goes to
     * messages. isTemp is ORed in, so one temporary file keeps the delete flag on until
     * setBackupFiles clears it.
     */
    private void setBackupFile(String backupMode, BackupFile file, boolean isTemp)
    {
        if ("calls".equals(backupMode)) {
            mCallsSelectedFileView.setFile(file);
        } else {
            mMessagesSelectedFileView.setFile(file);
        }

        mDeleteFilesAfterRestore |= isTemp;
    }

    /**
     * Puts a list of files in the view for the mode and clears the delete flag, because such lists
     * come from scans or the picker rather than from temporary copies.
     */
    private void setBackupFiles(String backupMode, List<BackupFile> files)
    {
        if ("calls".equals(backupMode)) {
            mCallsSelectedFileView.setFiles(files);
        } else {
            mMessagesSelectedFileView.setFiles(files);
        }

        mDeleteFilesAfterRestore = false;
    }

    /**
     * Marks a view as empty; an empty messages view also disables the media switch.
     */
    private void setNoFilesFound(String backupMode)
    {
        if ("calls".equals(backupMode)) {
            mCallsSelectedFileView.setNoFilesFound();
        } else {
            mMediaSwitch.setEnabled(false);
            mMessagesSelectedFileView.setNoFilesFound();
        }
    }

    /**
     * Uses the newest file alone unless it belongs to a backup set; then every scanned file with
     * the same set id is selected. Example: newest file in set "A" and three scanned files, two of
     * them in "A", selects those two, the newest among them.
     */
    private void setSelectedFiles(String backupMode, BackupFile selectedBackupFile, List<BackupFile> allBackupFiles)
    {
        if (selectedBackupFile == null) {
            setNoFilesFound(backupMode);
        } else {
            String backupSetId = selectedBackupFile.getBackupSetId();
            if (TextUtils.isEmpty(backupSetId)) {
                setBackupFile(backupMode, selectedBackupFile, false);
            } else {
                final List<BackupFile> files = new ArrayList<>();

                for (final BackupFile file : allBackupFiles) {
                    if (backupSetId.equals(file.getBackupSetId())) {
                        files.add(file);
                    }
                }

                setBackupFiles(backupMode, files);
            }
        }
    }

    /**
     * Builds the screen, wires the listeners and, unless files came in the intent, shows the
     * first-time screen once or else scans the default local folder.
     */
    private void setupView()
    {
        setContentView(R.layout.restore_activity);
        setDrawerEnabled(true);
        setTitle(R.string.restore_backup);

        mRestoreOptionsView = findViewById(R.id.restore_options_scrollView);
        mNoFilesAvailableView = findViewById(R.id.restore_no_files_scrollView);
        mAdvancedOptionsTextView = findViewById(R.id.restore_options_textView);
        mAdvancedOptionsLayout = findViewById(R.id.restore_advanced_options_layout);
        mAdvancedOptionsTextView.setOnClickListener(v -> toggleAdvancedOptions());

        mMediaSwitch = findViewById(R.id.restore_media_switch);
        mMinimumDateTextView = findViewById(R.id.restore_date_textView);
        mRestoreAllRadioButton = findViewById(R.id.restore_restore_all_radioButton);
        this.mRestoreSinceDateRadioButton = findViewById(R.id.restore_restore_since_radioButton);

        mCallsSelectedFileView = findViewById(R.id.restore_calls_view);
        mCallsSelectedFileView.initialize("calls");
        mMessagesSelectedFileView = findViewById(R.id.restore_messages_view);
        mMessagesSelectedFileView.initialize("sms");

        // The media switch starts from the static value, so the last choice carries over to the
        // next instance of this screen.
        mMediaSwitch.setChecked(sMediaCheckboxValue);
        mMediaSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> sMediaCheckboxValue = isChecked);

        // Default minimum date is one month back, e.g. 15 March becomes 15 February.
        mMinimumRestoreDate = new GregorianCalendar();
        mMinimumRestoreDate.add(Calendar.MONTH, -1);
        mMinimumDateTextView.setText(Common.getDateFormatToUse(this).format(mMinimumRestoreDate.getTimeInMillis()));
        mMinimumDateTextView.setOnClickListener(v -> showMinimumDateDialog());
        // The date stays hidden until the "restore since" radio button is checked.
        mMinimumDateTextView.setVisibility(View.INVISIBLE);
        mRestoreSinceDateRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> mMinimumDateTextView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE));

        mRestoreTextView = findViewById(R.id.restore_restore_textView);
        // Restore is refused while a checked view has no files; otherwise any needed downloads run
        // first.
        mRestoreTextView.setOnClickListener(v -> {
            if (mCallsSelectedFileView.isChecked() && !mCallsSelectedFileView.hasFiles()) {
                AlertDialogHelper.DisplayMessage(RestoreActivity.this, getString(R.string.select_call_logs_file_to_restore));
            } else if (mMessagesSelectedFileView.isChecked() && !mMessagesSelectedFileView.hasFiles()) {
                AlertDialogHelper.DisplayMessage(RestoreActivity.this, getString(R.string.select_messages_file_to_restore));
            } else {
                downloadAndStartRestore();
            }
        });
        mDisableDuplicateCheckSwitch = findViewById(R.id.restore_disable_duplicate_switch);

        // The first-time screen appears once per install, because the preference is set as soon as
        // it is shown; later launches scan the default local folder.
        if (!mReceivedFileInIntent) {
            if (!PreferenceHelper.getBooleanPreference(this, "restore_first_time_shown")) {
                mFirstTimeView = findViewById(R.id.restore_first_time_scrollView);
                if (mFirstTimeView != null) {
                    mRestoreOptionsView.setVisibility(View.GONE);
                    mRestoreTextView.setVisibility(View.GONE);

                    View backupLocationButton = mFirstTimeView.findViewById(R.id.restore_first_time_local_backup_location_button);
                    if (backupLocationButton != null) {
                        backupLocationButton.setOnClickListener(v -> searchDefaultLocalDirectory());
                    }
                    View googleDriveLoginButton = mFirstTimeView.findViewById(R.id.restore_first_time_login_to_google_drive_button);
                    if (googleDriveLoginButton != null) {
                        googleDriveLoginButton.setOnClickListener(v -> searchGoogleDriveForBackupFiles(true));
                    }
                    View dropboxLoginButton = mFirstTimeView.findViewById(R.id.restore_first_time_login_to_dropbox_button);
                    if (dropboxLoginButton != null) {
                        dropboxLoginButton.setOnClickListener(v -> searchDropboxForBackupFiles(true));
                    }
                    View oneDriveLoginButton = mFirstTimeView.findViewById(R.id.restore_first_time_login_to_one_drive_button);
                    if (oneDriveLoginButton != null) {
                        oneDriveLoginButton.setOnClickListener(v -> searchOneDriveForBackupFiles(true));
                    }
                    TextView webDavLoginButton = mFirstTimeView.findViewById(R.id.restore_first_time_login_to_web_dav_button);
                    if (webDavLoginButton != null) {
                        webDavLoginButton.setVisibility(View.GONE);
                    }
                    mFirstTimeView.setVisibility(View.VISIBLE);
                    PreferenceHelper.setBooleanPreference(this, "restore_first_time_shown", true);
                }
            } else {
                searchDefaultLocalDirectory();
            }
        }
    }

    private void setupViewWebDavClick(final View view)
    {
        searchWebDavForBackupFiles(true);
    }

    /**
     * Opens the date picker for the minimum date; the chosen day is written into
     * mMinimumRestoreDate and shown in the date text.
     */
    private void showMinimumDateDialog()
    {
        try {
            Context context;
            // Use a Holo dialog theme on Samsung devices flagged as broken
            if (Common.isBrokenSamsungDevice()) {
                context = new ContextThemeWrapper(RestoreActivity.this, android.R.style.Theme_Holo_Light_Dialog);
            } else {
                context = RestoreActivity.this;
            }

            Calendar calendar;
            // When a picker is already open, its current date is carried into the new one before
            // the old one is closed.
            if (mDatePickerDialog != null && mDatePickerDialog.isShowing()) {
                DatePicker picker = mDatePickerDialog.getDatePicker();
                calendar = Calendar.getInstance();
                calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                mDatePickerDialog.dismiss();
            } else {
                calendar = mMinimumRestoreDate;
            }

            mDatePickerDialog = new DatePickerDialog(context,
                (view, year, monthOfYear, dayOfMonth) -> {
                    mMinimumRestoreDate.set(year, monthOfYear, dayOfMonth);
                    mMinimumDateTextView.setText(Common.getDateFormatToUse(RestoreActivity.this).format(mMinimumRestoreDate.getTimeInMillis()));
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            mDatePickerDialog.show();
        } catch (Exception ex) {
            LogHelper.logError(this, "Could not updateDate in picker", ex);
            mDatePickerDialog = null;
        }
    }

    /**
     * Indeterminate progress dialog with a cancel button; cancelling calls onDialogCancel under
     * TAG_PROGRESS_DIALOG.
     */
    private void showProgressDialog(CharSequence message)
    {
        final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(this);
        mProgressDialog = builder.setShowCancelButton(true)
            .setIndeterminate(true)
            .setConfirmCancel(false)
            .setMessage(message)
            .build();

        showDialogSafely(mProgressDialog, TAG_PROGRESS_DIALOG);
    }

    /**
     * Creates the download client once and starts the download; mDownloadStarted marks that the
     * completion belongs to this screen.
     */
    private void startDownloadService(List<BackupFile> filesToDownload)
    {
        if (mDownloadServiceClientHelper == null) {
            mDownloadServiceClientHelper = new DownloadServiceClientHelper(this, this);
        }

        BackupFileListResult backupFileList = new BackupFileListResult();
        backupFileList.Files = filesToDownload;
        mDownloadServiceClientHelper.prepareAndServiceStart(backupFileList);
        mDownloadStarted = true;
    }

    /**
     * Gathers the checked files; if any has no backup mode, a wrong password or no records,
     * details are loaded with the saved encryption password first. Example: a messages file with
     * record count 0 sends both lists to loadFileDetails.
     */
    private void startRestoreProcess(boolean isAllowToRestoreAgain)
    {
        List<BackupFile> messagesFiles = null;
        List<BackupFile> callsFiles = null;
        boolean loadFileDetails = false;

        if (mMessagesSelectedFileView.isChecked() && mMessagesSelectedFileView.hasFiles()) {
            messagesFiles = mMessagesSelectedFileView.getFilesIfChecked();

            for (BackupFile backupFile : messagesFiles) {
                if (backupFile.getBackupMode() == null || backupFile.hasWrongPassword() || backupFile.getRecordCount() <= 0) {
                    loadFileDetails = true;
                    break;
                }
            }
        }

        if (mCallsSelectedFileView.isChecked() && mCallsSelectedFileView.hasFiles()) {
            callsFiles = mCallsSelectedFileView.getFilesIfChecked();

            for (BackupFile backupFile : callsFiles) {
                if (backupFile.getBackupMode() == null || backupFile.hasWrongPassword() || backupFile.getRecordCount() <= 0) {
                    loadFileDetails = true;
                    break;
                }
            }
        }

        if (loadFileDetails) {
            loadFileDetails(BackupFileHelper.getEncryptionPassword(this), callsFiles, messagesFiles);
        } else {
            startRestoreProcess(callsFiles, messagesFiles, isAllowToRestoreAgain);
        }
    }

    /**
     * Builds the options from the switches and dates, checks the default-SMS-app rule unless
     * isAllowToRestoreAgain says it was just settled, logs an analytics event and starts the
     * service.
     */
    private void startRestoreProcess(List<BackupFile> callsFiles, List<BackupFile> messagesFiles, boolean isAllowToRestoreAgain)
    {
        RestoreOptions options = new RestoreOptions();

        options.CallLogs = mCallsSelectedFileView.isChecked();
        options.Sms = mMessagesSelectedFileView.isChecked();
        // Media can be restored only together with SMS.
        options.Media = options.Sms && mMediaSwitch.isChecked();
        options.CheckDuplicates = !mDisableDuplicateCheckSwitch.isChecked();
        options.DeleteFilesAfterRestore = mDeleteFilesAfterRestore;

        // Rebuilds the date from year, month and day alone, so the minimum time is midnight of the
        // chosen day.
        if (mRestoreSinceDateRadioButton.isChecked() && mMinimumRestoreDate != null) {
            options.MinimumDate = new GregorianCalendar(
                mMinimumRestoreDate.get(Calendar.YEAR),
                mMinimumRestoreDate.get(Calendar.MONTH),
                mMinimumRestoreDate.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        }

        if (!isAllowToRestoreAgain && !allowRestore(options)) {
            return;
        }

        AnalyticsApplication application = (AnalyticsApplication) this.getApplication();
        Bundle bag = new Bundle();
        if (options.CallLogs) {
            bag.putBoolean("CallLogs", true);
        }
        if (options.Sms) {
            bag.putBoolean("SMS", true);
        }
        if (options.Media) {
            bag.putBoolean("MMS", true);
        }
        application.sendEvent("Restore", bag);

        // prepareRestoreStart returning false means another backup or restore is in progress, so
        // the user is asked to try later.
        if (mRestoreServiceHelper.prepareRestoreStart(getString(R.string.restoring), mRestoreAllRadioButton.isChecked())) {
            BackupRestoreService.startRestore(this, callsFiles, messagesFiles, options, !mActivityVisible);
        } else {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.backup_restore_in_progress_try_later));
        }
    }

    /**
     * Opens the system folder picker with a hint toast; where no activity handles the picker, the
     * app's own folder chooser is used instead.
     */
    private void startSystemFolderPicker()
    {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SELECT_FOLDER_LOLLIPOP);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogHelper.logError(this, "Could not sleep", e);
            }

            Toast.makeText(this, R.string.folder_selection_hint_2, Toast.LENGTH_SHORT).show();

        } catch (ActivityNotFoundException e) {
            LogHelper.logError(this, "Could not start Lollipop folder picker, trying old version now", e);
            selectLocalFolderToRestoreFrom();
        }
    }

    /**
     * Shows or hides the advanced options and swaps the toggle text to match.
     */
    private void toggleAdvancedOptions()
    {
        if (mAdvancedOptionsLayout.getVisibility() == View.VISIBLE) {
            mAdvancedOptionsLayout.setVisibility(View.GONE);
            mAdvancedOptionsTextView.setText(R.string.advanced_options);
        } else {
            mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
            mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
        }
    }

    /**
     * Restore is enabled when either view is checked; the text style follows it, using the
     * style-only setter on Marshmallow and later and the context-taking one before.
     */
    private void updateRestoreButtonState()
    {
        boolean isEnable = mMessagesSelectedFileView.isChecked() || mCallsSelectedFileView.isChecked();
        mRestoreTextView.setEnabled(isEnable);

        if (SdkHelper.hasMarshmallow()) {
            mRestoreTextView.setTextAppearance(isEnable ? R.style.BottomAction : R.style.BottomAction_Disabled);
        } else {
            //noinspection deprecation
            mRestoreTextView.setTextAppearance(this, isEnable ? R.style.BottomAction : R.style.BottomAction_Disabled);
        }
    }
}
