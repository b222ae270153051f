/*
 * Takes a backup file handed in through the data Uri of the starting intent, checks it, and offers
 * to restore or view it. onCreate starts ProcessIntentDataUriTask, and its callback stores the
 * resulting BackupFile and starts LoadFilesDetailsTask with the saved encryption password. That
 * task's callback then shows one of three things: the restore/view choice, a password prompt that
 * reruns verification with the typed text, or an invalid-file message. One progress dialog stays
 * up from Uri processing through verification and is dismissed when either step ends without
 * success. mDeleteFileOnCompletion, set through a task callback, decides whether the temporary
 * copy is deleted when the user backs out, and it is forwarded to the restore and viewer screens.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.tasks.LoadFilesDetailsTask;
import com.mirazo.SMSBackupRestore.tasks.ProcessIntentDataUriTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.FilesPasswordHolder;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;

import java.io.IOException;

/**
 * Manages viewing and restoring of a backup file passed in through
 * the data Uri of the intent that started this activity.
 */
public class ExternalBackupFileManagerActivity extends ProtectedActivity implements
        ProcessIntentDataUriTask.ITaskHolder, LoadFilesDetailsTask.ITaskHolder,
        DialogFragmentCommon.IEditTextDialogOnClickHandler {

    // dialog tags (arbitrary, to be used in OnDialogClick)
    private static final String PASSWORD_DIALOG_TAG = "PasswordDialogTag";
    /**
     * Tag shared by every show of the single progress dialog instance, whether it comes from the
     * Uri task or from a password retry.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";

    // indicates if the temporary file generated for this intent (through
    // ProcessIntentDataUriTask) should be deleted
    // after we're done with it.
    private boolean mDeleteFileOnCompletion;

    // represents the backup file associated with this activity
    private BackupFile mBackupFile;

    // background tasks started by this activity
    private ProcessIntentDataUriTask mProcessIntentDataUriTask;
    /**
     * Reassigned on every verification run, including password retries, so onDestroy only sees and
     * cancels the latest run.
     */
    private LoadFilesDetailsTask mFileVerifierTask;

    // progress dialog
    private ProgressDialogFragment mProgressDialog;

    /**
     * Gives both tasks this activity as their Context through the ITaskHolder interfaces.
     */
    @Override
    public Context getHolderContext() {
        return this;
    }

    @Override
    public void onDataIntentUriProcessed(BackupFile backupFile) {

        // Task callbacks can arrive after the activity has gone; when stillExists reports false,
        // no dialog is shown and nothing else runs.
        if (!stillExists()) {
            LogHelper.logWarn("Data intent uri processed but activity does not exist. Not continuing");
            return;
        }

        // A null file means the Uri could not be turned into a backup file; the message's button
        // finishes the activity without deleting anything, since mBackupFile is still unset.
        if (backupFile == null) {
            AlertDialogHelper.DisplayMessage(
                    this,
                    this.getString(R.string.could_not_retrieve_attachment),
                    (dialog, which) -> ExternalBackupFileManagerActivity.this.finish());

            // The progress dialog is dismissed only on this failure path; on success it stays up
            // while verification runs and is dismissed in onFilesDetailsLoaded.
            dismissProgressDialog();

        } else {
            mBackupFile = backupFile;
            // The first attempt uses the stored encryption password; if that is wrong,
            // onFilesDetailsLoaded asks the user for another one.
            this.startFileVerification(BackupFileHelper.getEncryptionPassword(this));
        }
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        // Cancelling any dialog of this activity ends it and removes a downloaded temporary copy.
        this.deleteTemporaryFileAndFinish();
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    /**
     * Every plain button of any dialog routed here ends the activity; only the text-entry overload
     * of onDialogPositiveClick below continues the work.
     */
    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        this.deleteTemporaryFileAndFinish();
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
        this.deleteTemporaryFileAndFinish();
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        this.deleteTemporaryFileAndFinish();
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, String insertedText) {

        // Only the password dialog continues; text entered in any other dialog is ignored and the
        // activity stays as it is.
        if (PASSWORD_DIALOG_TAG.equals(tag)) {
            // only dismiss in case this is a dialog with EditText.
            dialog.dismiss();
            // The progress dialog was dismissed before the prompt appeared, so it is shown again
            // for the new verification run.
            showProgressDialog();
            // The typed password is handed to ProductHelper before verification is retried with
            // the same text.
            ProductHelper.setCurrentTemporaryPassword(insertedText);
            startFileVerification(insertedText);
        }
    }

    @Override
    public void onFilesDetailsLoaded(boolean success, FilesPasswordHolder result) {

        if (!stillExists()) {
            LogHelper.logWarn("File verification complete but activity does not exist. Not continuing");
            return;
        }

        // Dismissed on both outcomes, before the follow-up dialog is shown, so the two never
        // overlap.
        dismissProgressDialog();

        if (success) {
            // Both Restore and View check backupExists again when clicked, because the file may
            // have disappeared while the dialog was open; a missing file sends the Uri through
            // processing and verification once more.
            AlertDialogHelper.DisplayMessage(
                    this,
                    String.format(this.getString(R.string.ask_file_action),
                            mBackupFile.getFileName()), R.string.restore,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (BackupFileHelper.Instance().backupExists(ExternalBackupFileManagerActivity.this, mBackupFile)) {
                                startRestore(mBackupFile);
                            } else {
                                processIntentAfterMissingBackupFile();
                            }
                        }
                    }, R.string.button_view, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (BackupFileHelper.Instance().backupExists(ExternalBackupFileManagerActivity.this, mBackupFile)) {
                                startViewer(mBackupFile);
                                // The viewer path finishes here, while startRestore finishes the
                                // activity itself.
                                ExternalBackupFileManagerActivity.this.finish();
                            } else {
                                processIntentAfterMissingBackupFile();
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Backing out of the choice dialog deletes the temporary copy if one
                            // was downloaded, then finishes.
                            deleteTemporaryFileAndFinish();
                        }
                    });

        } else {
            //verification failed. if this backup file has incorrect password, prompt for password again.
            if (mBackupFile.hasWrongPassword()) {
                //seek the password
                showDialogSafely(Common.createIncorrectPasswordDialog(this, mBackupFile.getFileName()),
                        PASSWORD_DIALOG_TAG);

            } else {
                // Not a password problem: the file is reported invalid, and both the button and a
                // cancel delete the temporary copy and finish.
                AlertDialogHelper.DisplayMessage(this,
                        String.format(this.getString(R.string.invalid_backup_file),
                                mBackupFile.getFileName(), this.getString(R.string.app_name)),
                        (dialog, which) -> ExternalBackupFileManagerActivity.this
                                .deleteTemporaryFileAndFinish(), (DialogInterface.OnCancelListener) dialog -> {
                            deleteTemporaryFileAndFinish();
                        });
            }
        }
    }

    @Override
    public void onPreProcessIntentDataUriTaskExecute() {

        // Built once and reused on later runs; it is not cancelable and has no cancel button, so
        // the user waits for the task to end.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogFragment.Builder(this)
                    .setMessage(getString(R.string.please_wait)).setIndeterminate(true)
                    .setCanceledOnTouchOutside(false).setCancelable(false)
                    .setShowCancelButton(false).setConfirmCancel(false)
                    .build();
        }
        showDialogSafely(mProgressDialog, PROGRESS_DIALOG_TAG);
    }

    @Override
    public void setTemporaryFileDownloaded() {
        // This callback is the only place the flag becomes true; onCreate starts it at false.
        mDeleteFileOnCompletion = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Starts false on each creation, so a copy is only deleted after the task reports it
        // downloaded one.
        this.mDeleteFileOnCompletion = false;

        Intent intent = this.getIntent();
        Uri dataUri = intent.getData();

        LogHelper.logDebug("ExternalBackupFileManagerActivity received intent Uri: " + dataUri);
        // Without a data Uri no task starts and no dialog is shown.
        if (dataUri != null) {
            mProcessIntentDataUriTask = new ProcessIntentDataUriTask(this);
            mProcessIntentDataUriTask.execute(dataUri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Tasks are cancelled only when the activity is finishing. cancel(false) does not
        // interrupt a running background step; AsyncTask then calls onCancelled instead of
        // onPostExecute.
        if (this.isFinishing()) {

            if (mFileVerifierTask != null
                    && mFileVerifierTask.getStatus() != AsyncTask.Status.FINISHED
                    && !mFileVerifierTask.isCancelled()) {

                mFileVerifierTask.cancel(false);
            }

            if (mProcessIntentDataUriTask != null
                    && mProcessIntentDataUriTask.getStatus() != android.os.AsyncTask.Status.FINISHED
                    && !mProcessIntentDataUriTask.isCancelled()) {

                mProcessIntentDataUriTask.cancel(false);
            }
        }
    }

    /**
     * Displays the progress dialog unless it is already being displayed
     */
    protected void showProgressDialog() {
        // isAdded prevents adding the same fragment twice; mProgressDialog is null until the Uri
        // task's pre-execute callback has built it.
        if (mProgressDialog != null && !mProgressDialog.isAdded() && !this.isFinishing()) {
            showDialogSafely(mProgressDialog, PROGRESS_DIALOG_TAG);
        }
    }

    private void deleteTemporaryFileAndFinish() {

        // A file is deleted only when a temporary copy was downloaded and a backup file exists. A
        // failed delete is logged, and the activity still finishes.
        if (mDeleteFileOnCompletion && mBackupFile != null) {

            try {
                BackupFileHelper.Instance().deleteFile(
                        ExternalBackupFileManagerActivity.this, mBackupFile);

            } catch (IOException e) {
                LogHelper.logError(this, "Could not delete temporary file.");
            }
        }

        this.finish();
    }

    // dismiss progress dialog
    private void dismissProgressDialog() {
        // Dismiss failures are logged rather than thrown, so callers go on to show their next
        // dialog.
        try {
            if (mProgressDialog != null) {
                dismissDialogSafely(mProgressDialog);
            }
        } catch (Exception e) {
            LogHelper.logError(this, "Could not dismiss ProgressDialog", e);
        }
    }

    //a legitimate case where the backup is missing. Process intent again and let the
    //application decide what to do next.
    private void processIntentAfterMissingBackupFile () {

        LogHelper.logDebug("Backup file is missing after the user selected to Restore, trying to process the intent again.");

        // Replaces the task reference; its callback repeats the whole path, storing the new file
        // and verifying it from the start.
        Uri dataUri = this.getIntent().getData();
        if (dataUri != null) {
            mProcessIntentDataUriTask = new ProcessIntentDataUriTask(this);
            mProcessIntentDataUriTask.execute(dataUri);
        }
    }

    // verify the file's contents.
    private void startFileVerification(final String password) {
        mFileVerifierTask = new LoadFilesDetailsTask(this);
        // Clears any wrong-password flag left from an earlier run; onFilesDetailsLoaded reads it
        // afterwards to choose between the password prompt and the invalid-file message.
        mBackupFile.setWrongPassword(false);
        mFileVerifierTask.execute(new FilesPasswordHolder(mBackupFile, password));
    }

    private void startRestore(final BackupFile file) {
        Intent intent = new Intent(this, RestoreActivity.class);
        // The single file is wrapped in a BackupFileListResult under files_to_restore, the same
        // extra shape FileListActivityBase returns for RestoreSelect.
        BackupFileListResult fileList = new BackupFileListResult();
        fileList.Files.add(file);
        intent.putExtra("files_to_restore", fileList);
        intent.putExtra("delete_after_processing_finished", mDeleteFileOnCompletion);
        this.startActivity(intent);
        this.finish();
    }

    private void startViewer(final BackupFile file) {
        // Messages take precedence, so a file with both messages and calls opens the contact list.
        // A file with neither opens nothing, though the caller still finishes the activity.
        if (file.hasMessages()) {
            try {
                Intent intent = new Intent(this, ContactListActivity.class);
                intent.putExtra("CurrentBackupFile", file);
                intent.putExtra("delete_after_processing_finished", mDeleteFileOnCompletion);
                this.startActivity(intent);

            } catch (Exception e) {
                LogHelper.logError(this, "Could not open ContactView", e);
            }
        } else if (file.hasCalls()) {
            try {
                Intent intent = new Intent(this, CallsSummaryActivity.class);
                intent.putExtra("CurrentBackupFile", file);
                intent.putExtra("delete_after_processing_finished", mDeleteFileOnCompletion);
                this.startActivity(intent);

            } catch (Exception e) {
                LogHelper.logError(this, "Could not open CallsView", e);
            }
        }
    }
}
