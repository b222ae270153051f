/*
 * Drives the activity-side interface for a running restore: it shows a progress dialog, listens on
 * the local broadcast manager for the progress actions the backup/restore service sends, and turns
 * the final result into an alert dialog. Both prepareRestoreStart and the in-progress path of
 * processNotificationIntent open the dialog through createProgressDialog, which also registers the
 * progress receiver and marks the helper as awaiting results. The set_result action closes that
 * loop: it dismisses the dialog, shows the result and unregisters the receiver. Dialog shows go
 * through the base class's SafeFragmentTransactionManager, so the host must forward
 * onInstanceStateSaved and onResume for queued shows to run.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;

public class RestoreServiceHelper extends ServiceClientHelperBase {
    /**
     * Tag under which the progress dialog fragment is shown, both for a restore and for any
     * operation reopened from a notification.
     */
    private static final String TAG_CANCEL_RESTORE = "cancel_restore";
    /**
     * FileOperation value of the tracked operation; it must be set before createProgressDialog,
     * which reads it to decide on the cancel button, and refreshDialog reads it to pick the number
     * format.
     */
    private int mCurrentOperation;
    private ProgressDialogFragment mProgressDialog;
    /**
     * Read only by getProgressNumberFormat, to hide the count when a single record is restored.
     */
    private boolean mRestoringAllRecords;
    private AlertDialog mResultAlertDialog;
    private IBackupRestoreServiceClient mBackupRestoreServiceClient;
    /**
     * Starts true and is cleared by the first increment_progress that refreshes the dialog; no
     * code here sets it back to true.
     */
    private boolean mDialogRefreshNeeded = true;

    /**
     * The client is kept for the result dialog: it can suppress that dialog and is told when the
     * dialog is closed.
     */
    public RestoreServiceHelper(FragmentActivity parentActivity, IBackupRestoreServiceClient backupRestoreServiceClient) {
        super(parentActivity);
        mBackupRestoreServiceClient = backupRestoreServiceClient;
    }

    @Override
    public void onDestroy() {
        // The dialogs are dismissed before the base class unregisters the receiver and drops the
        // parent activity.
        if (mProgressDialog != null) {
            // A retained dialog defers this dismissal to its next resume after a configuration
            // change. A dialog never shown, or one of a finishing activity, has no fragment
            // manager left to dismiss it with.
            FragmentActivity parentActivity = getParentActivity();
            if (parentActivity != null && parentActivity.isChangingConfigurations()
                    && mProgressDialog.getRetainInstance()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

        if (mResultAlertDialog != null && mResultAlertDialog.isShowing()) {
            mResultAlertDialog.dismiss();
        }
        mResultAlertDialog = null;

        super.onDestroy();
    }

    /**
     * Must be called from the activity's onSaveInstanceState so that later dialog shows are queued
     * instead of committed on a saved state.
     */
    public void onInstanceStateSaved() {
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    /**
     * Gives an intent delivered to an already running activity the same handling as its launch
     * intent.
     */
    public void onNewIntent(Intent intent) {
        processNotificationIntent(intent);
    }

    @Override
    public void onResume() {
        // Queued dialog transactions are replayed before the base class tells the service that the
        // client is visible again.
        getSafeFragmentTransactionManager().onStateResumed(getParentActivity());
        super.onResume();
    }

    /**
     * Returns false without changing any state while the service reports an operation in progress.
     * On true, the dialog is requested and the receiver is registered, so broadcasts sent after
     * this returns reach the helper.
     */
    public boolean prepareRestoreStart(CharSequence progressMessage, boolean restoringAllRecords) {
        if (BackupRestoreService.isOperationInProgress()) {
            return false;
        }

        mRestoringAllRecords = restoringAllRecords;
        // FileOperation.Restore is the restore operation
        mCurrentOperation = FileOperation.Restore;

        createProgressDialog(progressMessage);
        return true;
    }

    public void processNotificationIntent(Intent intent) {
        // A missing operation extra reads as FileOperation.None.
        OperationResult operationResult = (OperationResult) intent.getSerializableExtra("NotificationIntentOperationResult");
        int fileOperation = intent.getIntExtra("NotificationIntentFileOperation", FileOperation.None);

        // FileOperation.Backup is ignored here
        if (fileOperation > 0 &&
                fileOperation != FileOperation.Backup) {
            // The result extra decides the branch: a finished operation only shows the result
            // dialog and registers nothing, while a running one gets a new progress dialog and
            // receiver under the operation value from the notification.
            if (operationResult != null) {
                // Operation has already finished
                showResultDialog(operationResult);
            } else {
                // Operation is in progress
                mCurrentOperation = fileOperation;
                // The generic wait message stays until the next progress broadcast replaces it.
                createProgressDialog(getParentActivity().getString(R.string.please_wait));
            }
        }
        // Remove the operation result after displaying the status
        if (getParentActivity() != null) {
            // Runs for every intent handled here while a parent activity exists, whether or not
            // the intent carried an operation.
            PreferenceHelper.removePreference(getParentActivity(), "last_failed_operation_result");
        }
    }

    /**
     * Builds and shows an indeterminate dialog, then registers the receiver and sets the awaiting
     * flag, so onPause and onResume report visibility to the service.
     */
    private void createProgressDialog(CharSequence message) {
        // Do not create if a progress dialog is already being shown
        if (mProgressDialog != null && mProgressDialog.isAdded()) {
            // Returning early also skips receiver registration, leaving the existing dialog and
            // receiver in place.
            return;
        }

        FragmentActivity fragmentActivity = getParentActivity();

        // The dialog starts with no number format; refreshDialog later supplies one through
        // getProgressNumberFormat.
        ProgressDialogFragment.Builder builder =
                new ProgressDialogFragment.Builder(fragmentActivity)
                        .setMessage(message)
                        .setIndeterminate(true)
                        .setNumberFormat(null);

        if (mCurrentOperation == FileOperation.Restore) {
            // Show a cancel button for the restore operation
            builder.setShowCancelButton(true);
        }

        mProgressDialog = builder.build();

        // Cancel is the only event this handler acts on; dismiss and button clicks are ignored.
        mProgressDialog.setupParentHandler(new DialogFragmentCommon.IAlertDialogClickHandler() {

            // Cancel reaches the service synchronously through the local broadcast manager. Only
            // restore (FileOperation.Restore) gets a cancel button.
            @Override
            public void onDialogCancel(String tag, DialogInterface dialog) {
                sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel"));
            }

            @Override
            public void onDialogDismiss(String tag, DialogInterface dialog) {
            }

            @Override
            public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
            }

            @Override
            public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
            }

            @Override
            public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
            }
        });

        // While the instance state is saved, the show is queued until onResume, but the receiver
        // below is registered at once, so early broadcasts find mProgressDialog set even though it
        // is not yet added.
        getSafeFragmentTransactionManager().showDialogSafely(mProgressDialog, TAG_CANCEL_RESTORE, fragmentActivity.getSupportFragmentManager());

        registerProgressReceiver();
        setAwaitingResults(true);
    }

    /**
     * Example: a Restore with mRestoringAllRecords false returns null, so no count is shown; a
     * restore of all records, or any other operation, gets the count format.
     */
    private String getProgressNumberFormat(int operation) {
        if (operation == FileOperation.Restore && !mRestoringAllRecords) {
            // When restoring a single record, this value does not make sense
            return null;
        } else {
            // Use default progress number format
            return "%1d/%2d";
        }
    }

    /**
     * A missing value extra becomes 0 and a missing max_value becomes 1, so a reset broadcast with
     * no extras shows 0 out of 1.
     */
    private void refreshDialog(Intent intent) {
        int value = 0;
        if (intent.hasExtra("value")) {
            value = intent.getIntExtra("value", 0);
        }

        mProgressDialog.resetProgress(intent.getCharSequenceExtra("message"),
                intent.getIntExtra("max_value", 1),
                value,
                getProgressNumberFormat(mCurrentOperation));
    }

    /**
     * The receiver is created once per helper and then reused, while the filter is built and
     * registered on every call.
     */
    private void registerProgressReceiver() {
        if (getProgressReceiver() == null) {
            setProgressReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    final Activity parentActivity = getParentActivity();
                    // Broadcasts that arrive after onDestroy has cleared the parent activity, or
                    // while the activity is finishing, are logged and dropped.
                    if (parentActivity == null || parentActivity.isFinishing()) {
                        LogHelper.logWarn(context, "RestoreServiceHelper received progress update after parent activity was destroyed.");
                        return;
                    }

                    String action = intent.getAction();
                    // Each case checks mProgressDialog because onDestroy can clear the dialog
                    // reference while the receiver is still registered.
                    switch (action) {
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress":
                            if (mProgressDialog != null) {
                                // Here a missing value extra defaults to 1, unlike refreshDialog,
                                // which defaults to 0.
                                mProgressDialog.setProgress(intent.getCharSequenceExtra("message"),
                                        intent.getIntExtra("max_value", 1),
                                        intent.getIntExtra("value", 1));
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress":
                            if (mProgressDialog != null) {
                                mProgressDialog.resetProgress(intent.getCharSequenceExtra("message"),
                                        intent.getIntExtra("max_value", 1), null);
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress":
                            if (mProgressDialog != null) {
                                // Reset value to 0 so that the dialog gets refreshed properly
                                mProgressDialog.setProgressValue(0);

                                refreshDialog(intent);
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress":
                            if (mProgressDialog != null) {
                                // Only the first increment this helper receives takes the message,
                                // maximum and value from the intent; every later increment just
                                // adds one.
                                if (mDialogRefreshNeeded) {
                                    refreshDialog(intent);
                                    mDialogRefreshNeeded = false;
                                }

                                mProgressDialog.incrementProgress();
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate":
                            if (mProgressDialog != null) {
                                mProgressDialog.setIndeterminateProgress(intent.getCharSequenceExtra("message"));
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result":
                            // Posted to the UI thread so the dialog work runs there. Only a dialog
                            // that is actually added gets dismissed; a queued show that has not
                            // yet been replayed is not added.
                            parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog != null && mProgressDialog.isAdded()) {
                                        mProgressDialog.dismiss();
                                    }

                                    showResultDialog((OperationResult) intent.getSerializableExtra("result"));

                                    // Clearing the flag stops onPause and onResume from reporting
                                    // visibility once the result has arrived.
                                    setAwaitingResults(false);

                                    // The next createProgressDialog registers the receiver again.
                                    unregisterProgressReceiver();
                                }
                            });
                            break;
                    }
                }
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result");
        registerProgressReceiver(filter);
    }

    /**
     * Any result dialog still showing is replaced. If performActionsBeforeShowingResult returns
     * false, no new dialog is built.
     */
    private void showResultDialog(final OperationResult result) {
        if (mResultAlertDialog != null && mResultAlertDialog.isShowing()) {
            mResultAlertDialog.dismiss();
        }

        if (mBackupRestoreServiceClient.performActionsBeforeShowingResult(result)) {
            final Activity parent = getParentActivity();
            // The listener passes the same result object to performActionsOnResultClose when the
            // dialog built by AlertDialogHelper invokes it.
            mResultAlertDialog = AlertDialogHelper.createDialogFromResult(parent, result, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mBackupRestoreServiceClient.performActionsOnResultClose(result);
                }
            });

            // The dialog is built even when the activity is missing or finishing, but it is shown
            // only for a live activity.
            if (parent != null && !parent.isFinishing()) {
                mResultAlertDialog.show();
            }
        }
    }

    @Override
    protected String getClientRegistrationAction() {
        // Replaces the base class's default action, so visibility updates use this service's
        // registration action.
        return "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client";
    }

    @Override
    public int getNotificationId() {
        return 5;
    }
}
