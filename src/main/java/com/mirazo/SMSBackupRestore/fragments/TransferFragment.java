/*
 * Abstract base for screens that pair two phones over Wi-Fi Direct and then show a backup/restore
 * transfer. It checks and starts Wi-Fi and initializes Wi-Fi Direct. Failures become alert dialogs
 * whose button clicks are routed by tag to a Wi-Fi starter task, to re-running the subclass's
 * initializeStep, or to finishing the activity. Progress from the backup/restore service arrives
 * as local broadcasts that drive the transfer progress dialog until a result broadcast hands off
 * to handleBackupRestoreComplete. Callbacks that may run off the UI thread or while detached go
 * through postRunnableToUiThread, which queues them until onResume. A 30-second countdown turns a
 * stalled connection attempt into pairingFailed.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.tasks.WifiStarterTask;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the dialog-click, async-task and Wi-Fi Direct consumer callbacks, so one object both
 * drives the pairing flow and reacts to its outcomes; subclasses supply the actual steps through
 * the two abstract methods.
 */
public abstract class TransferFragment extends BaseFragment
        implements DialogFragmentCommon.IAlertDialogClickHandler, AsyncTaskFragment.IAsyncTaskCallBacks, WifiDirectHelper.IWifiDirectConsumer {
    /**
     * pairingFailed increments the counter before comparing. With 3, the first and second failures
     * (counter 1 and 2) offer "try again", and the third failure (counter 3) offers only OK.
     */
    public static final int WIFI_MAX_RETRY = 3;
    /**
     * Milliseconds; used as both the duration and the tick interval, so the timer acts only as a
     * single timeout.
     */
    private static final int CONNECTION_ATTEMPT_TIMEOUT = 30000;
    /**
     * The dialog tags below identify which dialog a button click came from and are matched in the
     * onDialog*Click switches.
     */
    private static final String TAG_WIFI_STARTER_TASK = "wifi_starter_task";
    private static final String TAG_WIFI_DISABLED = "wifi_disabled";
    private static final String TAG_WIFI_DIRECT_NOT_AVAILABLE = "wifi_direct_not_available";
    private static final String TAG_PAIRING_FAILED = "pairing_failed";
    private static final String TAG_PAIRING_FAILED_TRY_AGAIN = "pairing_failed_try_again";
    private static final String TAG_TRANSFER_FAILED = "transfer_failed";
    private static final String TAG_CONNECTION_FAILED = "connection_failed";
    private static final Uri HELP_URL = Uri.parse("https://support.example/sms-backup-restore/sms-faqs/single-faq/transfer-failure/");
    /**
     * Retry count handed to every WifiStarterTask this class creates.
     */
    private static final int MAX_RETRY = 5;
    private ITransferFragmentHolder mTransferFragmentHolder;
    /**
     * Created in onCreate and null before then, which is why addPeer and clearPeers check for
     * null.
     */
    private List<WifiP2pDevice> mPeers;
    private int mWifiRetryCounter = 0;
    private BroadcastReceiver mBackupRestoreBroadcastReceiver;
    private ProgressDialogFragment mWifiStarterProgressDialog;
    private boolean mSendingFiles;
    /**
     * Kept so the neutral "settings" button of the transfer-failed dialog can open it; cleared at
     * the start of each initializeWifiDirect.
     */
    private Intent mTransferFailureSettingsIntent;
    private ProgressDialogFragment mTransferProgressDialogFragment;
    private CountDownTimer mConnectionAttemptCountdownTimer;
    /**
     * Synchronized because runnables may be added from callback threads while onResume drains the
     * list on the UI thread.
     */
    private List<Runnable> mQueue = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void addPeer(WifiP2pDevice device) {
        if (mPeers != null) {
            mPeers.add(device);
        }
    }

    @Override
    public void cancelConnectionAttemptCountdownTimer() {
        if (mConnectionAttemptCountdownTimer != null) {
            LogHelper.logDebug("Cancelling countdown timer");
            mConnectionAttemptCountdownTimer.cancel();
            mConnectionAttemptCountdownTimer = null;
        }
    }

    @Override
    public void clearPeers() {
        if (mPeers != null) {
            mPeers.clear();
        }
    }

    @Override
    public void connectionFailed() {
        // Posted rather than shown directly because the helper may call this off the UI thread or
        // while the fragment is detached.
        postRunnableToUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogSafely(AlertDialogFragment.newInstance(null, getString(R.string.connection_failed),
                                getString(R.string.try_connection_again), getString(R.string.button_cancel)),
                        TAG_CONNECTION_FAILED);
            }
        });
    }

    @Override
    public String getDeviceName(WifiP2pDevice deviceToFind) {
        // Falls back to the "unknown" string only when no device is given; a non-null device with
        // an empty name may still return empty.
        String result = getString(R.string.unknown);

        if (deviceToFind != null) {
            result = deviceToFind.deviceName;

            // The remote device reported no name, so a name is borrowed from the discovered peers.
            if (TextUtils.isEmpty(result)) {
                LogHelper.logDebug("Other device doesn't have the name. Looking for a match in the list of peers");
                if (!mPeers.isEmpty()) {
                    // With exactly one peer its name is used without comparing addresses.
                    if (mPeers.size() == 1) {
                        WifiP2pDevice device = mPeers.get(0);

                        if (device != null) {
                            LogHelper.logDebug("Found one peer. Assuming this is the device");
                            result = device.deviceName;
                        }
                    } else {
                        LogHelper.logDebug("Found a bunch of peers. Looping through them to find a match");
                        // The loop does not stop at the first match, so if several peers share the
                        // address the last one's name wins; with no match, the device's own empty
                        // name is returned.
                        for (WifiP2pDevice p : mPeers) {
                            if (p != null) {
                                if (p.deviceAddress.equals(deviceToFind.deviceAddress)) {
                                    LogHelper.logDebug("Found a peer from the list of peers that matches the selected device's address");
                                    result = p.deviceName;
                                }
                            }
                        }
                    }
                } else {
                    LogHelper.logWarn("List of peers is empty. How did this device get picked??");
                }
            }
        }

        return result;
    }

    @Override
    public String getTransferSetId() {
        return mTransferFragmentHolder.getTransferSetId();
    }

    @Override
    public void markTransferFailed(String message, Intent settingsIntent) {
        markTransferFailed(message, true, settingsIntent);
    }

    /**
     * isOtherPhone picks a titled "transfer failed" dialog, adding a neutral "settings" button
     * when settingsIntent is non-null; otherwise only the message is shown. Every variant uses
     * TAG_TRANSFER_FAILED, whose OK button finishes the activity.
     */
    public void markTransferFailed(final String message, final boolean isOtherPhone, final Intent settingsIntent) {
        // Stored before posting so the neutral click handler can read it whenever the dialog is
        // shown.
        mTransferFailureSettingsIntent = settingsIntent;

        postRunnableToUiThread(() ->
                showDialogSafely(isOtherPhone ?
                                (settingsIntent != null ?
                                        AlertDialogFragment.newInstance(String.format(getString(R.string.operation_failed), getString(R.string.transfer)),
                                                message, getString(R.string.button_ok), null, getString(R.string.settings)) :
                                        AlertDialogFragment.newInstance(String.format(getString(R.string.operation_failed), getString(R.string.transfer)),
                                                message, getString(R.string.button_ok))) :
                                AlertDialogFragment.newInstance(message),
                        TAG_TRANSFER_FAILED));
    }

    @Override
    public void onAsyncTaskCancelled(String operation, Object result) {
    }

    @Override
    public void onAsyncTaskPostExecute(final String operation, final Object result) {
        // Only the Wi-Fi starter task is handled: once it ends, its progress dialog is dismissed
        // and the subclass resumes its flow at initializeStep.
        if (TAG_WIFI_STARTER_TASK.equals(operation)) {
            if (mWifiStarterProgressDialog != null) {
                dismissDialogSafely(mWifiStarterProgressDialog);
            }
            initializeStep();
        }
    }

    @Override
    public void onAsyncTaskPreExecute(final String operation) {
        if (TAG_WIFI_STARTER_TASK.equals(operation)) {
            // Kept in a field so onAsyncTaskPostExecute can dismiss the same dialog instance.
            mWifiStarterProgressDialog = new ProgressDialogFragment.Builder(getContext())
                    .setMessage(getString(R.string.please_wait_starting_wifi)).build();
            showDialogSafely(mWifiStarterProgressDialog, null);
        }
    }

    @Override
    public void onAsyncTaskProgressUpdate(final String operation, final Integer... values) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting activity must implement the holder, otherwise attach fails immediately;
        // getTransferSetId and the subclasses depend on it.
        if (!(context instanceof ITransferFragmentHolder)) {
            throw new RuntimeException("Context must implement ITransferFragmentHolder");
        }
        mTransferFragmentHolder = (ITransferFragmentHolder) context;
    }

    @Override
    public void onConnectedToRemoteDevice() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the peers, the retry counter, the timer and the receiver
        // across configuration changes instead of rebuilding them.
        setRetainInstance(true);
        mPeers = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the timer stops a later onFinish from calling pairingFailed on a destroyed
        // fragment; unregistering also tells the service the client is no longer visible.
        cancelConnectionAttemptCountdownTimer();
        unregisterBackupRestoreBroadcastReceiver();
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        // The negative button means No/Cancel for these dialogs, which ends the whole screen.
        switch (tag) {
            case TAG_WIFI_DISABLED: // No
            case TAG_CONNECTION_FAILED: // cancel
            case TAG_PAIRING_FAILED_TRY_AGAIN: // cancel
                getActivity().finish();
                break;
            // The negative button of the Wi-Fi Direct dialog is labelled help, so help is opened
            // before the activity finishes.
            case TAG_WIFI_DIRECT_NOT_AVAILABLE: // help
                Common.openHelp(getContext());
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
        // The neutral button opens the stored settings screen only for a transfer failure that
        // came with an intent.
        if (TAG_TRANSFER_FAILED.equals(tag) && mTransferFailureSettingsIntent != null) {
            try {
                Activity activity = getActivity();
                // finish runs only after startActivity succeeds; if no activity handles the
                // intent, the error is logged and the screen stays open.
                activity.startActivity(mTransferFailureSettingsIntent);
                activity.finish();
            } catch (ActivityNotFoundException e) {
                LogHelper.logError(getContext(), "Could not start settings screen after transfer failure.", e);

            }
        } else if (TAG_PAIRING_FAILED_TRY_AGAIN.equals(tag)) {
            // open help
            try {
                Activity activity = getActivity();
                // The help page is opened with ACTION_VIEW and the screen is closed; any failure
                // is only logged.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, HELP_URL));
                activity.finish();
            } catch (Exception e) {
                LogHelper.logError(getContext(), "Could not open help", e);
            }
        }
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        // Positive buttons either start a WifiStarterTask, whose tag is the operation compared in
        // the pre/post-execute callbacks, finish the activity, or re-run the current step.
        switch (tag) {
            case TAG_WIFI_DISABLED://Yes
                // The two starter tasks differ only in their boolean argument; both lead back to
                // initializeStep through onAsyncTaskPostExecute.
                addFragmentSafely(WifiStarterTask.newInstance(false, MAX_RETRY), TAG_WIFI_STARTER_TASK);
                break;
            case TAG_PAIRING_FAILED_TRY_AGAIN: // Try again
                addFragmentSafely(WifiStarterTask.newInstance(true, MAX_RETRY), TAG_WIFI_STARTER_TASK);
                break;
            case TAG_PAIRING_FAILED: // OK
            case TAG_WIFI_DIRECT_NOT_AVAILABLE: // ok
            case TAG_TRANSFER_FAILED:
                getActivity().finish();
                break;
            // "Try again" after a connection failure simply re-enters the subclass's current step.
            case TAG_CONNECTION_FAILED:
                initializeStep();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // There is a chance that some messages were queued up because the fragment was not attached to an activity
        // We process those messages now before the activity resumes
        if (!mQueue.isEmpty()) {
            Activity activity = getActivity();
            // Removing index 0 each time keeps first-in-first-out order even if new items arrive
            // during the drain.
            while (mQueue.size() > 0) {
                activity.runOnUiThread(mQueue.remove(0));
            }
        }
    }

    @Override
    public void pairingFailed(String reason) {
        postRunnableToUiThread(new Runnable() {
            @Override
            public void run() {
                // Counted on every failure, including timeouts, before deciding whether another
                // attempt is offered.
                mWifiRetryCounter++;
                // The sending side also gets a neutral help button, handled in
                // onDialogNeutralClick; the receiving side is told to retry on both phones.
                if (mSendingFiles) {
                    if (mWifiRetryCounter < WIFI_MAX_RETRY) {
                        showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.unable_to_find_a_phone),
                                        getString(R.string.try_transfer_again), getString(R.string.try_again),
                                        getString(R.string.button_cancel), getString(R.string.button_help)),
                                TAG_PAIRING_FAILED_TRY_AGAIN);
                    } else {
                        showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.unable_to_find_a_phone),
                                getString(R.string.try_transfer_again), getString(R.string.button_ok)), TAG_PAIRING_FAILED);
                    }
                } else {
                    if (mWifiRetryCounter < WIFI_MAX_RETRY) {
                        showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.unable_to_find_a_phone),
                                        getString(R.string.receive_try_again_both_phones), getString(R.string.try_again),
                                        getString(R.string.button_cancel)), TAG_PAIRING_FAILED_TRY_AGAIN);
                    } else {
                        showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.unable_to_find_a_phone),
                                getString(R.string.receive_try_again_both_phones), getString(R.string.button_ok)), TAG_PAIRING_FAILED);
                    }
                }
            }
        });
    }

    @Override
    public void setCurrentDevice(WifiP2pDevice device) {
    }

    protected abstract void handleBackupRestoreComplete(OperationResult result, BackupFile callLogsBackupFile, BackupFile smsMmsBackupFile);

    protected abstract void initializeStep();

    /**
     * Returns false after showing the Wi-Fi-disabled dialog, so callers should stop. On Yes, a
     * WifiStarterTask runs and initializeStep is called again afterwards.
     */
    protected boolean checkWifiAvailability(WifiDirectHelper wifiDirectHelper) {
        if (wifiDirectHelper.checkWifiEnabled()) {
            return true;
        } else {
            LogHelper.logDebug("Wifi is not enabled. Trying to start it");
            showDialogSafely(AlertDialogFragment.newInstance(null, getString(R.string.wifi_disabled),
                            getString(R.string.button_yes), getString(R.string.button_no)),
                    TAG_WIFI_DISABLED);
            return false;
        }
    }

    /**
     * Does nothing until showTransferProgressDialogFragment has stored a dialog.
     */
    protected void dismissTransferProgressDialogFragment() {
        if (mTransferProgressDialogFragment != null) {
            dismissDialogSafely(mTransferProgressDialogFragment);
        }
    }

    protected List<WifiP2pDevice> getPeers() {
        return mPeers;
    }

    protected ITransferFragmentHolder getTransferFragmentHolder() {
        return mTransferFragmentHolder;
    }

    protected ProgressDialogFragment getTransferProgressDialogFragment() {
        return mTransferProgressDialogFragment;
    }

    protected void initializeWifiDirect(WifiDirectHelper wifiDirectHelper) {
        // Cleared so a settings intent from an earlier failure is not offered on a new attempt.
        mTransferFailureSettingsIntent = null;

        // If initialization succeeds the flow proceeds to the first step; otherwise a dialog
        // explains that Wi-Fi Direct is unavailable.
        if (wifiDirectHelper.initialize()) {
            initializeStep();
        } else {
            handleWifiDirectNotAvailable();
        }
    }

    /**
     * Runs the task on the UI thread if attached; otherwise it waits in mQueue until onResume.
     */
    protected void postRunnableToUiThread(Runnable task) {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(task);
        } else {
            // Holding on to the runnable till the activity returns
            mQueue.add(task);
        }
    }

    /**
     * Registers a local receiver for the service's progress actions and then announces this
     * fragment as a visible client.
     */
    protected void registerForBackupRestoreBroadcastUpdates() {
        mBackupRestoreBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Events are dropped while no transfer progress dialog has been stored.
                if (mTransferProgressDialogFragment != null) {// Just double checking in case it got destroyed
                    switch (intent.getAction()) {
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress":
                            mTransferProgressDialogFragment.incrementProgress();
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress":
                            // The service sends the message, maximum and unit; a missing max_value
                            // defaults to 1.
                            mTransferProgressDialogFragment.resetProgress(intent.getCharSequenceExtra("message"), intent.getIntExtra("max_value", 1), intent.getStringExtra("unit"));
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate":
                            mTransferProgressDialogFragment.setIndeterminateProgress(intent.getCharSequenceExtra("message"));
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress":
                            mTransferProgressDialogFragment.setMaxProgressValue(intent.getIntExtra("max_value", 1));
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress":
                            mTransferProgressDialogFragment.setProgressValue(intent.getIntExtra("value", 1));
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result":
                            BackupFile callLogsBackupFile = (BackupFile) intent.getSerializableExtra("calls_file");
                            BackupFile smsMmsBackupFile = (BackupFile) intent.getSerializableExtra("messages_file");

                            // The result and both backup files go to the subclass; the receiver is
                            // then unregistered, so no further updates reach this fragment.
                            handleBackupRestoreComplete((OperationResult) intent.getSerializableExtra("result"), callLogsBackupFile, smsMmsBackupFile);

                            unregisterBackupRestoreBroadcastReceiver();
                        default:
                            break;
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress");
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress");
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate");
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress");
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress");
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Registration happens before the announcement below, so broadcasts sent in response to it
        // are not missed.
        broadcastManager.registerReceiver(mBackupRestoreBroadcastReceiver, intentFilter);

        // The synchronous broadcast carries client_visible true and the concrete subclass name, so
        // the announcement identifies the specific transfer screen.
        broadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client")
                .putExtra("client_visible", true)
                .putExtra("client_name", getClass().getName()));
    }

    protected void sendCancelBroadcast() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel"));
    }

    /**
     * An empty name leaves the text view unchanged; otherwise the formatted "this phone" string is
     * rendered as HTML.
     */
    protected void setCurrentDeviceName(String name, @IdRes int textViewId) {
        if (!TextUtils.isEmpty(name)) {
            final View view = getView();
            if (view != null) {
                TextView textView = view.findViewById(textViewId);
                String html = getString(R.string.this_phone, name);
                textView.setText(Common.fromHtml(html));
            }
        }
    }

    protected void setSendingFiles(boolean sendingFiles) {
        this.mSendingFiles = sendingFiles;
    }

    /**
     * A null fragment is ignored; the stored dialog is the one the broadcast receiver updates.
     */
    protected void showTransferProgressDialogFragment(ProgressDialogFragment fragment, String tag) {
        if (fragment != null) {
            mTransferProgressDialogFragment = fragment;
            showDialogSafely(fragment, tag);
        }
    }

    /**
     * Any previous timer is cancelled first, so only one timeout is pending at a time.
     */
    protected void startConnectionAttemptCountdownTimer(WifiDirectHelper wifiDirectHelper) {
        cancelConnectionAttemptCountdownTimer();

        mConnectionAttemptCountdownTimer = new CountDownTimer(CONNECTION_ATTEMPT_TIMEOUT, CONNECTION_ATTEMPT_TIMEOUT) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Dont care
            }

            @Override
            public void onFinish() {
                LogHelper.logDebug("Countdown timer finished and we couldn't connect to any remote device, closing connections.");
                // On timeout the connections are closed and the failure is reported like any
                // pairing failure, so it counts towards WIFI_MAX_RETRY.
                wifiDirectHelper.closeConnections(true);
                pairingFailed("Timeout");
            }
        }.start();
    }

    protected void unregisterBackupRestoreBroadcastReceiver() {
        // Unregisters, then announces client_visible false. If unregistering throws, the exception
        // is logged and the field stays set.
        if (mBackupRestoreBroadcastReceiver != null) {
            try {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
                broadcastManager.unregisterReceiver(mBackupRestoreBroadcastReceiver);
                broadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client")
                        .putExtra("client_visible", false));

                mBackupRestoreBroadcastReceiver = null;
            } catch (Exception e) {
                LogHelper.logDebug("Exception trying to unregister the backup broadcast receiver. It may have been already unregistered");
            }
        }
    }

    /**
     * Its OK button finishes the activity; its help button opens help and then finishes.
     */
    private void handleWifiDirectNotAvailable() {
        showDialogSafely(AlertDialogFragment.newInstance(null, getString(R.string.wifi_direct_not_available),
                getString(R.string.button_ok), getString(R.string.button_help)), TAG_WIFI_DIRECT_NOT_AVAILABLE);
    }

    //should be implemented by the fragment that extends this class
    @Override
    public void clearAdapter() {

    }

    @Override
    public int getMaxWifiRetries() {
        return 3;
    }

    /**
     * Implemented by the hosting activity: it supplies the shared WifiDirectHelper, is told when
     * pairing succeeds, and holds the transfer set id that getTransferSetId forwards.
     */
    public interface ITransferFragmentHolder {
        WifiDirectHelper getWifiDirectHelper();

        void onPairedWithDevice(WifiDirectHelper wifiDirectHelper);

        String getTransferSetId();

        void setTransferSetId(String transferSetId);
    }
}
