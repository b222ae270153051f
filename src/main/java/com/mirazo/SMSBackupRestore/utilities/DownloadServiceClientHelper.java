/*
 * Drives one cloud download from the screen's side. prepareAndServiceStart sizes a progress dialog
 * from the files' total size, registers a receiver for the service's progress and result
 * broadcasts, marks the helper as awaiting results and only then starts DownloadService. Progress
 * broadcasts move the dialog. The result broadcast dismisses the dialog, unregisters the receiver
 * and passes the message and file list to the IDownloadServiceClient. The dialog field is shared
 * by the receiver, the cancel handler and onDestroy, and each of them checks it for null.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.services.DownloadService;

/**
 * Starts DownloadService for a list of cloud backup files, shows its progress and hands the
 * downloaded files (or the error) to the client when the service reports its result.
 */
public class DownloadServiceClientHelper extends ServiceClientHelperBase {
    private static final String TAG_DOWNLOAD_PROGRESS = "download_progress";
    private final IDownloadServiceClient mDownloadServiceClient;
    private ProgressDialogFragment mProgressDialog;
    private int mMaxProgressValue;

    public DownloadServiceClientHelper(FragmentActivity parentActivity, IDownloadServiceClient downloadServiceClient) {
        super(parentActivity);
        mDownloadServiceClient = downloadServiceClient;
    }

    @Override
    public void onDestroy() {
        // Dismissing first drops the dialog reference, so a late progress broadcast finds
        // mProgressDialog null and skips the update.
        dismissProgressDialog();

        super.onDestroy();
    }

    /**
     * The progress is counted in kilobytes, the unit DownloadService reports.
     */
    public void prepareAndServiceStart(BackupFileListResult filesToDownload) {
        FragmentActivity activity = getParentActivity();
        if (activity == null) {
            return;
        }

        long totalSize = 0;
        for (BackupFile file : filesToDownload.Files) {
            totalSize += file.getSizeBytes();
        }

        // The total is divided before the int cast, so the maximum is in kilobytes and is at least
        // 1. For example, 3,000,000 bytes gives 2929, and a 500 byte total gives 0, which is
        // raised to 1 so the dialog never has a zero maximum.
        mMaxProgressValue = Math.max((int) (totalSize / 1024), 1);
        // The dialog exists before the receiver is registered, so the first progress broadcast
        // already has a dialog to update.
        createProgressDialog(activity);

        // Registering before the service starts means early progress or a fast result cannot be
        // sent before anyone listens.
        registerProgressReceiver();
        setAwaitingResults(true);

        DownloadService.startDownload(activity, filesToDownload);
    }

    @Override
    public int getNotificationId() {
        return 3;
    }

    private void createProgressDialog(FragmentActivity activity) {
        // Only one dialog with this tag is kept; a second start replaces the first rather than
        // stacking another.
        dismissProgressDialog();

        mProgressDialog = new ProgressDialogFragment.Builder(activity)
                .setMessage(activity.getString(R.string.downloading_files))
                .setIndeterminate(false)
                .setShowCancelButton(true)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setNumberFormat(null)
                .build();

        mProgressDialog.setupParentHandler(new DialogFragmentCommon.IAlertDialogClickHandler() {

            // The service stops after the file in progress; its result broadcast then closes the
            // dialog.
            @Override
            public void onDialogCancel(String tag, DialogInterface dialog) {
                sendBroadcastSync(new Intent(ACTION_CANCEL_OPERATION));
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

        mProgressDialog.show(activity.getSupportFragmentManager(), TAG_DOWNLOAD_PROGRESS);
    }

    /**
     * The result can arrive while the screen is in the background, so the dialog is removed
     * without requiring a saved-state-safe moment.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // A dialog that is not attached to a fragment manager cannot be dismissed, but its
            // reference is still cleared.
            if (mProgressDialog.isAdded()) {
                mProgressDialog.dismissAllowingStateLoss();
            }
            mProgressDialog = null;
        }
    }

    private void registerProgressReceiver() {
        // The receiver object is created once and reused on later downloads, while the filter is
        // registered again on each start.
        if (getProgressReceiver() == null) {
            setProgressReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    final Activity parentActivity = getParentActivity();
                    // A broadcast that comes while the screen is finishing is dropped, so neither
                    // the dialog nor the client is touched.
                    if (parentActivity == null || parentActivity.isFinishing()) {
                        LogHelper.logWarn("DownloadServiceClientHelper received progress update after parent activity was destroyed.");
                        return;
                    }

                    String action = intent.getAction();
                    if (DownloadService.ACTION_SET_PROGRESS.equals(action)) {
                        // The maximum goes with every update, because the dialog starts from its own
                        // default when it is created.
                        if (mProgressDialog != null) {
                            // A missing "value" extra shows as 0 kilobytes.
                            mProgressDialog.setProgress(parentActivity.getString(R.string.downloading_files),
                                    mMaxProgressValue, intent.getIntExtra("value", 0));
                        }
                    } else if (DownloadService.ACTION_SET_RESULT.equals(action)) {
                        // Sent synchronously on the service's thread, so the client is called on
                        // the UI thread. A cancelled download carries neither extra.
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is gone and the helper no longer awaits results
                                // before the client runs, so the client sees a finished operation
                                // and may start another one.
                                dismissProgressDialog();

                                setAwaitingResults(false);
                                unregisterProgressReceiver();

                                mDownloadServiceClient.performActionsOnDownloadComplete(
                                        intent.getCharSequenceExtra("message"),
                                        (BackupFileListResult) intent.getSerializableExtra("result"));
                            }
                        });
                    }
                }
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION_SET_PROGRESS);
        filter.addAction(DownloadService.ACTION_SET_RESULT);
        registerProgressReceiver(filter);
    }
}
