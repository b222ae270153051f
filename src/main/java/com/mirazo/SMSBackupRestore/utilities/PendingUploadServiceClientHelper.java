/*
 * Connects an activity to the pending-upload service through broadcasts. prepareAndServiceStart
 * shows a modal progress dialog listing the queued files, registers a receiver for progress,
 * per-file and finish broadcasts, and then starts the upload. That receiver moves the progress bar
 * and removes each processed file from the list. On finish it closes the dialog, passes the
 * service's messages to the client and unregisters itself. registerForUploadStatusUpdates instead
 * listens only for start and finish, forwarding both to the client. Receiver storage and
 * registration, and the parent activity, come from ServiceClientHelperBase.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.adapters.UploadQueueItemListAdapter;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;

import java.util.List;

public class PendingUploadServiceClientHelper extends ServiceClientHelperBase {
    /**
     * Callback target for upload start and completion; set once, at construction.
     */
    private final IPendingUploadServiceClient mPendingUploadServiceClient;
    private UploadQueueItemListAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Set by prepareAndServiceStart; the progress handler skips bar updates while this is null.
     */
    private AlertDialog mProgressDialog;

    public PendingUploadServiceClientHelper(CustomActionBarActivity parentActivity,
                                            IPendingUploadServiceClient pendingUploadServiceClient) {
        super(parentActivity);
        mPendingUploadServiceClient = pendingUploadServiceClient;
    }

    /**
     * totalSize is in bytes and sets the progress bar's range. If the service reports an upload
     * already running, only a message is shown and nothing starts. The receiver is registered
     * before the service starts, so early broadcasts from the service reach this dialog.
     */
    public void prepareAndServiceStart(List<UploadQueueItem> files, long totalSize) {
        closeProgressDialog();
        Activity activity = getParentActivity();
        if (PendingUploadService.isUploadInProgress()) {
            AlertDialogHelper.DisplayMessage(activity, activity.getString(R.string.upload_in_progress_try_later));
            return;
        }

        // Set here and cleared by the upload_finished handler in registerProgressReceiver.
        setAwaitingResults(true);

        // Show upload progress dialog
        mProgressDialog = new MaterialAlertDialogBuilder(activity)
                .setNegativeButton(activity.getString(R.string.button_cancel), null)
                .setView(createProgressView(activity, files, totalSize))
                .setTitle(R.string.uploading_files)
                .create();

        // We do this so that listener can stop dialog from closing when user clicks cancel
        mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The button exists only once the dialog is shown. Setting its click listener
                // replaces the dialog's default dismiss, so the dialog stays open until the
                // service reports that it has finished.
                Button cancelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancellation is requested from the service by broadcast. The button is
                        // disabled and relabelled so the request is sent once while the service
                        // winds down.
                        sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.cancel_operation"));
                        cancelButton.setText(R.string.cancelling);
                        cancelButton.setEnabled(false);
                    }
                });
            }
        });
        // Neither an outside tap nor Back closes the dialog, so it is closed through
        // closeProgressDialog instead of by the user.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        registerProgressReceiver();

        PendingUploadService.startUploadImmediate(activity, files, true, "manual");
    }

    /**
     * Listens only for upload start and finish and forwards each to the client on the UI thread;
     * completion passes null messages. A receiver that is already held is kept rather than
     * replaced and is registered with this filter.
     */
    public void registerForUploadStatusUpdates() {
        if (getProgressReceiver() == null) {
            setProgressReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    final Activity notifiedActivity = getParentActivity();
                    if (notifiedActivity == null) {
                        // activity must have been destroyed. Do nothing.
                        LogHelper.logWarn("Received progress update after parent activity destroyed.");
                        return;
                    }
                    String action = intent.getAction();
                    if (!TextUtils.isEmpty(action)) {
                        Runnable actionToRun = null;
                        // Any other action leaves actionToRun null and is ignored.
                        switch (action) {
                            case "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_started":
                                actionToRun = new Runnable() {
                                    @Override
                                    public void run() {
                                        mPendingUploadServiceClient.performActionsOnPendingUploadsStarted();
                                    }
                                };
                                break;
                            case "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_finished":
                                actionToRun = new Runnable() {
                                    @Override
                                    public void run() {
                                        mPendingUploadServiceClient.performActionsOnPendingUploadsComplete(null);
                                    }
                                };
                                break;
                        }
                        if (actionToRun != null) {
                            notifiedActivity.runOnUiThread(actionToRun);
                        }
                    }
                }
            });
        }
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_finished");
        filter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_started");
        registerProgressReceiver(filter);
    }

    @Override
    protected String getClientRegistrationAction() {
        return "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.client_registration";
    }

    @Override
    public int getNotificationId() {
        return 4;
    }

    /**
     * The dialog reference is cleared only when the dialog was showing. Clearing the adapter
     * empties the file list it backs.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    /**
     * Stores the adapter in mAdapter so file_processed broadcasts can remove entries, and the
     * progress bar in mProgressBar for upload_progress broadcasts.
     */
    private View createProgressView(Context context, List<UploadQueueItem> files, long totalSize) {
        // Load layout
        final View view = LayoutInflater.from(context).inflate(R.layout.cloud_operation_file_list_dialog, null);

        // Populate file list
        ListView listView = view.findViewById(R.id.cloud_operation_listView);
        mAdapter = new UploadQueueItemListAdapter(context, files, false);
        mAdapter.setShowErrorTypeImage(false);
        listView.setAdapter(mAdapter);

        // Add cloud operation details
        TextView detailsTextView = view.findViewById(R.id.cloud_operation_details_textView);
        // Html.fromHtml renders the markup in the formatted string, which receives the readable
        // total size and the current network type.
        detailsTextView.setText(Html.fromHtml(
                String.format(context.getString(R.string.uploading_files_details),
                        StorageHelper.getSizeDisplay(totalSize),
                        UploadConditionHelper.getCurrentNetworkType(context))));

        mProgressBar = view.findViewById(R.id.cloud_operation_progressBar);
        // Integer division truncates to whole KB and the maximum is kept at least 1. For example,
        // 500 bytes gives 0, which becomes 1, while 5,242,880 bytes gives 5120.
        mProgressBar.setMax(Math.max((int) (totalSize / 1024), 1)); // max is in KBs
        return view;
    }

    /**
     * Handles progress, per-file and finish broadcasts for the dialog from prepareAndServiceStart.
     * Like registerForUploadStatusUpdates, it keeps any receiver already held and registers it
     * with this filter.
     */
    private void registerProgressReceiver() {
        if (getProgressReceiver() == null) {
            setProgressReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, final Intent intent) {
                            final Activity notifiedActivity = getParentActivity();
                            // Unlike the status receiver, this one also skips an activity that is
                            // finishing, so no dialog work runs while the activity is going away.
                            if (notifiedActivity == null || notifiedActivity.isFinishing()) {
                                // activity must have been destroyed. Do nothing.
                                LogHelper.logWarn("Received progress update after parent activity destroyed.");
                                return;
                            }
                            switch (intent.getAction()) {
                                case "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_progress":
                                    notifiedActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mProgressDialog != null) {
                                                // The value extra is read against the KB maximum; a
                                                // missing extra counts as 1.
                                                mProgressBar.setProgress(intent.getIntExtra("value", 1));
                                            }
                                        }
                                    });
                                    break;
                                case "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_finished":
                                    // Cleared on the receiving thread, before the UI work is
                                    // posted.
                                    setAwaitingResults(false);
                                    notifiedActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog closes first, then the client gets the
                                            // service's message text, then the receiver is
                                            // unregistered so no later broadcast reaches it.
                                            closeProgressDialog();
                                            CharSequence messages = intent.getCharSequenceExtra("message");
                                            mPendingUploadServiceClient.performActionsOnPendingUploadsComplete(messages);
                                            unregisterProgressReceiver();
                                        }
                                    });
                                    break;
                                case "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.file_processed":
                                    notifiedActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The extra holds a serialized copy of the processed
                                            // item; when present, it is dropped from the dialog's
                                            // list.
                                            UploadQueueItem file = (UploadQueueItem) intent.getSerializableExtra("com.mirazo.SMSBackupRestore.services.PendingUploadService.extra.file");
                                            //  Remove this file from the list
                                            if (file != null && mAdapter != null) {
                                                mAdapter.remove(file);
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    }
            );
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_finished");
        filter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.file_processed");
        registerProgressReceiver(filter);
    }
}
