/*
 * Runs the receiving side of a Wi-Fi Direct transfer. A WifiDirectHelper built for receiving
 * starts discovery the first time the view is created, and once a peer connects the user is asked
 * to accept. The answer goes to a FileReceiverTask added under TAG_FILE_RECEIVER_TASK, whose
 * pre-execute, progress and post-execute callbacks drive a progress dialog. A "completed" status
 * hands the received file list to startRestore, which may first ask to become the default SMS app
 * before starting BackupRestoreService; handleBackupRestoreComplete shows the outcome. Cancel,
 * error and destroy paths close the helper's connections.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.tasks.FileReceiverTask;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

import java.net.Socket;

/**
 * Implements IFileReceiverTaskHolder so the receiver task can reach the Wi-Fi Direct client socket
 * through getClientSocket.
 */
public class TransferReceiveFragment extends TransferFragment implements FileReceiverTask.IFileReceiverTaskHolder {
    /**
     * Tags name the task fragment and each dialog, so the shared async-task and dialog callbacks
     * below can tell which one is reporting.
     */
    private static final String TAG_FILE_RECEIVER_TASK = "file_receiver_task";
    private static final String TAG_ACCEPT_TRANSFER = "accept_transfer";
    private static final String TAG_TRANSFER_PROGRESS_DIALOG_FRAGMENT = "transfer_progress_dialog_fragment";
    private static final String TAG_TRANSFER_RESTORE_DIALOG_FRAGMENT = "transfer_restore_dialog_fragment";
    private static final String TAG_TRANSFER_RESTORE_COMPLETED = "transfer_restore_completed";

    /**
     * Kept so the cancel paths can stop the task; stays null until the user answers the accept
     * dialog.
     */
    private FileReceiverTask mFileReceiverTask;
    /**
     * Set only from a completed receiver task; startRestore reads it, including when called again
     * from onActivityResult.
     */
    private BackupFileListResult mBackupFileListResult;
    private WifiDirectHelper mWifiDirectHelper;

    /**
     * Set when the peer connects, so onViewCreated can restore the connected heading on a
     * recreated view.
     */
    private boolean mConnectedToRemoteDevice;
    /**
     * Guards Wi-Fi Direct initialization so a recreated view does not start discovery again.
     */
    private boolean mInitialized;

    private TextView mHeadingTextView;
    private ProgressBar mReceiveProgressBar;

    @Override
    public Socket getClientSocket() {
        // Hands the helper's socket to the receiver task through the holder interface.
        return mWifiDirectHelper.getClientSocket();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the request to become the default SMS app
        if (requestCode == 5000) {
            // If allowed, the restore resumes with the file list still held in
            // mBackupFileListResult; otherwise the failure is posted to a Handler on the current
            // thread's looper instead of running inline.
            if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(getContext(), resultCode)) {
                startRestore();
            } else {
                new Handler().post(() -> markTransferFailed(null, null));
            }
        }
    }

    @Override
    public void onAsyncTaskCancelled(String tag, Object result) {
        // Cancelling the receiver task also closes the link and finishes the activity; the
        // superclass still receives every cancel, this one included.
        if (TAG_FILE_RECEIVER_TASK.equals(tag)) {
            if (mFileReceiverTask != null) {
                mFileReceiverTask.cancelTask();
            }
            mWifiDirectHelper.closeConnections(true);
            getActivity().finish();
        }

        super.onAsyncTaskCancelled(tag, result);
    }

    @Override
    public void onAsyncTaskPostExecute(String tag, Object result) {
        if (TAG_FILE_RECEIVER_TASK.equals(tag)) {
            // The progress dialog is dismissed first, whatever the status.
            dismissTransferProgressDialogFragment();

            FileReceiverTask.FileReceiverTaskResult fileTaskResult = (FileReceiverTask.FileReceiverTaskResult) result;
            if (fileTaskResult != null) {
                String status = fileTaskResult.getFileReceiverTaskStatus();
                // error and no_files both close the link and fail the transfer with different
                // messages, no_files also passing false; completed keeps the file list and starts
                // the restore with the link still open; cancelled only finishes the activity. A
                // null result does nothing beyond the dismissal.
                switch (status) {
                    case "error":
                        mWifiDirectHelper.closeConnections(true);
                        markTransferFailed(getString(R.string.transfer_connection_closed), null);
                        break;

                    case "no_files":
                        mWifiDirectHelper.closeConnections(true);
                        markTransferFailed(getString(R.string.could_not_find_records), false, null);
                        break;

                    case "completed":
                        mBackupFileListResult = fileTaskResult.getBackupFileListResult();
                        startRestore();
                        break;

                    case "cancelled":
                        getActivity().finish();
                        break;
                }
            }
        } else {
            super.onAsyncTaskPostExecute(tag, result);
        }
    }

    @Override
    public void onAsyncTaskPreExecute(String tag) {
        // Handled here only when the helper exists, since the message needs the remote device
        // name; otherwise the superclass takes it.
        if (TAG_FILE_RECEIVER_TASK.equals(tag) && (mWifiDirectHelper != null)) {
            // Indeterminate until a progress update arrives; its cancel button lands in
            // onDialogCancel under TAG_TRANSFER_PROGRESS_DIALOG_FRAGMENT.
            ProgressDialogFragment dialogFragment = new ProgressDialogFragment.Builder(getContext()).setMessage(Common
                            .fromHtml(getString(R.string.preparing_transfer_from, mWifiDirectHelper.getRemoteDeviceName())))
                    .setIndeterminate(true).setCanceledOnTouchOutside(false).setShowCancelButton(true).build();

            showTransferProgressDialogFragment(dialogFragment, TAG_TRANSFER_PROGRESS_DIALOG_FRAGMENT);
        } else {
            super.onAsyncTaskPreExecute(tag);
        }
    }

    @Override
    public void onAsyncTaskProgressUpdate(String tag, Integer... progress) {
        if (TAG_FILE_RECEIVER_TASK.equals(tag)) {
            ProgressDialogFragment transferProgressDialogFragment = getTransferProgressDialogFragment();
            if (transferProgressDialogFragment != null) {
                // progress[0] is the current value; a second element switches the dialog to the
                // transferring message with that total in KB as its maximum. Math.max keeps the
                // maximum at least 1, so a reported total of 0 becomes 1.
                transferProgressDialogFragment.setProgressValue(progress[0]);

                if (progress.length > 1) {
                    transferProgressDialogFragment
                            .resetProgress(Common.fromHtml(getString(R.string.transferring_from_device, mWifiDirectHelper
                                    .getRemoteDeviceName())), Math.max(progress[1], 1), "KB");
                }
            }
        } else {
            super.onAsyncTaskProgressUpdate(tag, progress);
        }
    }

    @Override
    public void onConnectedToRemoteDevice() {
        // The flag is set before the UI work is posted, so a view created later still shows the
        // connected state; the connection countdown is stopped at once.
        mConnectedToRemoteDevice = true;
        cancelConnectionAttemptCountdownTimer();

        LogHelper.logDebug("Ready to receive something from remote device, asking the user to confirm...");
        postRunnableToUiThread(() -> {
            // Views are null-checked because this may run before onCreateView; onViewCreated
            // repeats the same update in that case.
            if (mReceiveProgressBar != null) {
                mReceiveProgressBar.setVisibility(View.GONE);
            }

            if (mHeadingTextView != null) {
                mHeadingTextView
                        .setText(Common.fromHtml(getString(R.string.connected_to_phone, mWifiDirectHelper.getRemoteDeviceName())));
            }

            // Positive and negative buttons both reach the TAG_ACCEPT_TRANSFER handlers below,
            // which start the receiver task with true or false.
            AlertDialogFragment alertDialogFragment = AlertDialogFragment
                    .newInstance(getString(R.string.accept_transfer), Common
                                    .fromHtml(getString(R.string.accept_transfer_from_device,
                                            mWifiDirectHelper.getRemoteDeviceName())), getString(R.string.accept_restore),
                            getString(R.string.button_cancel));
            showDialogSafely(alertDialogFragment, TAG_ACCEPT_TRANSFER);
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks this fragment as the receiving side; the helper gets false here where the send
        // fragment passes true.
        setSendingFiles(false);
        mWifiDirectHelper = new WifiDirectHelper(getContext(), false, this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_receive_layout, container, false);
        mReceiveProgressBar = view.findViewById(R.id.transfer_receive_progressBar);
        mHeadingTextView = view.findViewById(R.id.transfer_receive_remote_phone_textView);

        // Unlike the send fragment, initialization runs from onCreateView, and only once per
        // fragment instance.
        if (!mInitialized) {
            initializeWifiDirect(mWifiDirectHelper);
            mInitialized = true;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Always closes the link on destroy, unlike the send fragment, which leaves a paired link
        // open.
        if (mWifiDirectHelper != null) {
            mWifiDirectHelper.closeConnections(true);
        }
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        // Cancelling the restore dialog only sends a cancel broadcast; the link is not closed
        // here.
        if (TAG_TRANSFER_RESTORE_DIALOG_FRAGMENT.equals(tag)) {
            sendCancelBroadcast();
        } else if (TAG_TRANSFER_PROGRESS_DIALOG_FRAGMENT.equals(tag)) {
            // Cancelling the transfer dialog stops the task with true and closes the link.
            if (mFileReceiverTask != null) {
                mFileReceiverTask.cancelTask(true);
            }

            mWifiDirectHelper.closeConnections(true);
        } else {
            super.onDialogCancel(tag, dialog);
        }
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        if (TAG_ACCEPT_TRANSFER.equals(tag)) {
            // Declining still starts the receiver task, passing false as its response value.
            startFileReceiverTask(false);
        } else {
            super.onDialogNegativeClick(tag, dialog, which);
        }
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        switch (tag) {
            case TAG_ACCEPT_TRANSFER:
                startFileReceiverTask(true);
                break;

            case TAG_TRANSFER_RESTORE_COMPLETED:
                getActivity().finish();
                break;

            case "change_sms_app":
                // The positive button of the change_sms_app dialog is forwarded to
                // DefaultSmsAppHelper with this fragment as host.
                DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(null, this);
                break;

            default:
                super.onDialogPositiveClick(tag, dialog, which);
                break;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The local device name is set on every view creation, and the connected heading is
        // restored if the peer connected while no view existed.
        setCurrentDevice(mWifiDirectHelper.getThisDevice());
        if (mConnectedToRemoteDevice) {
            if (mReceiveProgressBar != null) {
                mReceiveProgressBar.setVisibility(View.GONE);
            }

            if (mHeadingTextView != null) {
                mHeadingTextView
                        .setText(Common.fromHtml(getString(R.string.connected_to_phone, mWifiDirectHelper.getRemoteDeviceName())));
            }
        }
    }

    @Override
    public void setCurrentDevice(WifiP2pDevice thisDevice) {
        if (thisDevice != null) {
            // A null device leaves the label unchanged.
            setCurrentDeviceName(thisDevice.deviceName, R.id.transfer_receive_this_phone_textView);
        }
    }

    @Override
    public void setTransferSetId(String transferSetId) {
        getTransferFragmentHolder().setTransferSetId(transferSetId);
    }

    @Override
    protected void handleBackupRestoreComplete(OperationResult result, BackupFile smsBackupFile, BackupFile callBackupFile) {
        // Dismissal is posted separately before the result check, so it happens for a null result
        // too.
        postRunnableToUiThread(this::dismissTransferProgressDialogFragment);

        if (result != null) {
            postRunnableToUiThread(() -> {
                // A restore that still needs the default SMS app asks again; cancelled and
                // completed outcomes both show a dialog tagged TAG_TRANSFER_RESTORE_COMPLETED,
                // whose positive button finishes the activity.
                if (result.restoreNeedsDefaultSmsApp()) {
                    DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore));
                } else if (result.isCancelled()) {
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment
                            .newInstance(getString(R.string.operation_cancelled, getString(R.string.transfer)));
                    showDialogSafely(alertDialogFragment, TAG_TRANSFER_RESTORE_COMPLETED);
                } else {
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment
                            .newInstance(getString(R.string.operation_completed, getString(R.string.transfer)))
                            .setOperationResult(result);
                    showDialogSafely(alertDialogFragment, TAG_TRANSFER_RESTORE_COMPLETED);
                }
            });
        } else {
            // A null result is reported as a failure directly, without posting to the UI thread.
            markTransferFailed(getString(R.string.unexpected_error_try_again_later), null);
        }
    }

    @Override
    protected void initializeStep() {
        // Returns early when Wi-Fi is unavailable; otherwise the receiver is registered before
        // discovery and the connection-attempt countdown starts.
        if (!checkWifiAvailability(mWifiDirectHelper)) {
            return;
        }

        mWifiDirectHelper.registerReceiver();
        mWifiDirectHelper.startDiscovery();

        startConnectionAttemptCountdownTimer(mWifiDirectHelper);
    }

    private void startFileReceiverTask(boolean responseValue) {
        // Replaces any earlier task reference; the tag is what the onAsyncTask callbacks match on.
        mFileReceiverTask = FileReceiverTask.newInstance(responseValue);
        addFragmentSafely(mFileReceiverTask, TAG_FILE_RECEIVER_TASK);
    }

    private void startRestore() {
        // Returns quietly without files, for example when onActivityResult calls this before any
        // transfer completed.
        if ((mBackupFileListResult == null) || !mBackupFileListResult.HasFiles) {
            LogHelper.logWarn("No backup files to restore!");
            return;
        }

        BackupFile smsBackupFile = mBackupFileListResult.getMessagesBackupFile();
        BackupFile callBackupFile = mBackupFileListResult.getCallsBackupFile();

        // Restoring messages requires being the default SMS app; if not, the request is posted and
        // this returns, and onActivityResult calls startRestore again on approval.
        if ((smsBackupFile != null) && !DefaultSmsAppHelper.isDefaultSmsApp(getContext())) {
            postRunnableToUiThread(() -> DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore)));
            return;
        }

        RestoreOptions restoreOptions = new RestoreOptions();
        // Options follow what arrived: a calls file alone gives CallLogs true with Sms and Media
        // false; a messages file turns on both Sms and Media. Duplicates are always checked.
        restoreOptions.CheckDuplicates = true;
        restoreOptions.CallLogs = callBackupFile != null;
        restoreOptions.Sms = smsBackupFile != null;
        restoreOptions.Media = smsBackupFile != null;

        // Checked after the SMS app step; a busy service fails the transfer and closes the link.
        if (BackupRestoreService.isOperationInProgress()) {
            markTransferFailed(getString(R.string.backup_restore_in_progress_try_later), null);
            mWifiDirectHelper.closeConnections(true);
            return;
        }

        postRunnableToUiThread(() -> {
            // Registers for updates and shows the cancelable restore dialog before the service
            // starts; that dialog's cancel maps to sendCancelBroadcast in onDialogCancel.
            registerForBackupRestoreBroadcastUpdates();
            showTransferProgressDialogFragment(new ProgressDialogFragment.Builder(getContext()).setShowCancelButton(true)
                    .build(), TAG_TRANSFER_RESTORE_DIALOG_FRAGMENT);

            BackupRestoreService.startRestore(getContext(), callBackupFile, smsBackupFile, restoreOptions);
        });
    }
}
