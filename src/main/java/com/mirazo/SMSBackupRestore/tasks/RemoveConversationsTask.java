/*
 * Runs one conversation removal from a backup file off the UI thread while a progress dialog
 * tracks it, then reports the outcome. onPreExecute builds and shows a non-cancellable progress
 * dialog and only then creates the progress updater, so the updater handed to
 * BackupProcessor.removeConversation in doInBackground is already set. The updater's callbacks
 * arrive on the worker thread and post each dialog change to the UI thread through runOnUiThread.
 * The task registers itself with the parent activity when constructed so the dialog can be
 * dismissed if that activity is destroyed. onPostExecute skips all UI work once the activity is
 * gone or finishing.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

public class RemoveConversationsTask extends AsyncTask<Void, Void, OperationResult> implements CustomActionBarActivity.IActivityDestroyedListener {
    private final CustomActionBarActivity mParentActivity;
    private final BackupFile mBackupFile;
    private final ContactNumbers mConversationToRemove;
    /**
     * Set in onPreExecute and read from the destroy callback and from the updater's UI-thread
     * runnables; it is null until the task starts, which is why every use checks for null.
     */
    private ProgressDialogFragment mProgressDialog;
    /**
     * AsyncTask always runs onPreExecute before doInBackground, so this is assigned by the time it
     * is passed to BackupProcessor.
     */
    private IProgressUpdater mProgressUpdater;

    public RemoveConversationsTask(CustomActionBarActivity parentActivity,
                                   BackupFile backupFile,
                                   ContactNumbers conversationToRemove) {
        mParentActivity = parentActivity;
        mBackupFile = backupFile;
        mConversationToRemove = conversationToRemove;
        // Registration happens at construction, before any dialog exists; if the activity is
        // destroyed before execution, the callback finds mProgressDialog null and does nothing.
        parentActivity.addActivityDestroyedListener(this);
    }

    // Is called by the parent activity class when it is about to be destroyed. It allows us to close any open
    // dialogs.
    @Override
    public void performActionsOnParentActivityDestroyed() {
        LogHelper.logDebug("Parent Activity was destroyed. We should remove the progress dialog: " + mProgressDialog);

        // Null when the activity is destroyed before onPreExecute has run.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected OperationResult doInBackground(Void... params) {
        // Runs on the background thread before the removal so whatever it prepares on
        // mConversationToRemove is in place when removeConversation uses it.
        mConversationToRemove.preparePartialMatches();
        // The returned OperationResult is delivered to onPostExecute on the UI thread.
        return BackupProcessor.removeConversation(mParentActivity, mBackupFile, mConversationToRemove, mProgressUpdater);
    }

    @Override
    protected void onPostExecute(OperationResult result) {
        super.onPostExecute(result);

        // When the activity no longer exists or is finishing, no dialog, toast or refresh is
        // attempted; dismissing the progress dialog is then left to
        // performActionsOnParentActivityDestroyed.
        if ((!mParentActivity.stillExists()) ||
                (mParentActivity.isFinishing())) {
            return;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Inserted through String.format into both the failure title and the success toast.
        String operationDescription = mParentActivity.getString(R.string.remove_conversation);

        // On failure the refresh waits until the user closes the error dialog; on success it
        // follows the toast straight away.
        if (result.hasFailed()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mParentActivity);
            builder.setTitle(String.format(mParentActivity.getString(R.string.operation_failed), operationDescription));
            builder.setMessage(result.getMessage());
            builder.setPositiveButton(R.string.button_close, (d, which) -> {
                // Only activities implementing IRefreshView are refreshed; for others the button
                // just closes the dialog.
                if (mParentActivity instanceof IRefreshView) {
                    ((IRefreshView) mParentActivity).refreshView();
                }
            });

            builder.show();
        } else {
            Toast.makeText(
                    mParentActivity,
                    String.format(mParentActivity.getString(R.string.operation_completed), operationDescription),
                    Toast.LENGTH_SHORT).show();

            if (mParentActivity instanceof IRefreshView) {
                ((IRefreshView) mParentActivity).refreshView();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // No cancel button and not cancellable, so the user cannot stop the removal from the
        // dialog; the bar is determinate so incrementProgress and setProgressValue have an effect.
        mProgressDialog = new ProgressDialogFragment.Builder(mParentActivity)
                .setMessage(mParentActivity.getString(R.string.removing_conversation))
                .setCancelable(false)
                .setIndeterminate(false)
                .setShowCancelButton(false)
                .setNumberFormat("")
                .build();

        mParentActivity.showDialogSafely(mProgressDialog, null);

        // The updater reads mProgressDialog as a field at each call, so it always uses the dialog
        // assigned just above.
        createProgressUpdater();
    }

    private void createProgressUpdater() {
        mProgressUpdater = new IProgressUpdater() {
            @Override
            public void incrementProgress() {
                // Each posted runnable checks for null again because it runs later on the UI
                // thread, not at the moment the worker calls in.
                mParentActivity.runOnUiThread(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.incrementProgress();
                    }
                });
            }

            @Override
            public void resetProgress(CharSequence message, int maxProgress, String numberFormat) {
                mParentActivity.runOnUiThread(() -> {
                    if (mProgressDialog != null) {
                        // The numberFormat argument is ignored and an empty format is passed,
                        // matching the one set in onPreExecute.
                        mProgressDialog.resetProgress(message, maxProgress, "");
                    }
                });
            }

            @Override
            public void setMaxProgressValue(int maxProgress) {
                mParentActivity.runOnUiThread(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.setMaxProgressValue(maxProgress);
                    }
                });
            }

            @Override
            public void setProgressValue(int maxProgress) {
                mParentActivity.runOnUiThread(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgressValue(maxProgress);
                    }
                });
            }

            // Indeterminate requests are ignored, so the dialog stays determinate and keeps its
            // current message.
            @Override
            public void setIndeterminateProgress(CharSequence message) {
            }
        };
    }
}
