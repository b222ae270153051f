/*
 * Base for activity-side helpers that talk to a background service through the app's
 * LocalBroadcastManager. It holds the parent activity, a single progress receiver supplied by the
 * subclass, and an awaiting-results flag. While that flag is set, onPause and onResume send the
 * registration action with a visibility extra. The subclass's notification is cancelled only on a
 * resume that follows a pause during an operation, once results are no longer awaited. onDestroy
 * unregisters the receiver and drops the activity.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class ServiceClientHelperBase {
    public static final String ACTION_CANCEL_OPERATION = "cancel_operation";

    public static final String ACTION_CLIENT_REGISTRATION = "action_client_registration";
    public static final String EXTRAS_CLIENT_VISIBLE = "client_visible";
    private boolean mAwaitingResults;
    private BroadcastReceiver mProgressReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;
    private boolean mShouldClearNotification = false;
    private FragmentActivity mParentActivity;

    /**
     * The broadcast manager is obtained once from the activity and stays usable after onDestroy
     * clears the activity.
     */
    ServiceClientHelperBase(FragmentActivity parentActivity) {
        this.mParentActivity = parentActivity;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(parentActivity);
    }

    public abstract int getNotificationId();

    public void onDestroy() {
        unregisterProgressReceiver();
        mParentActivity = null;
    }

    public void onPause() {
        if (mAwaitingResults) {
            // sendBroadcastSync delivers to the registered receivers before it returns, so the
            // service learns that the client is hidden before the pause completes.
            mLocalBroadcastManager.sendBroadcastSync(new Intent(getClientRegistrationAction()).
                    putExtra(EXTRAS_CLIENT_VISIBLE, false));

            // Set only while awaiting, so a later resume that comes after the results can cancel
            // the notification.
            mShouldClearNotification = true;
        }
    }

    public void onResume() {
        if (mAwaitingResults) {
            mLocalBroadcastManager.sendBroadcastSync(new Intent(getClientRegistrationAction()).
                    putExtra(EXTRAS_CLIENT_VISIBLE, true));
            mShouldClearNotification = false;
        }

        // Example: the activity is paused during a restore, which sets the flag; the result then
        // arrives and the activity resumes. Awaiting is false, so the flag survives and the
        // getNotificationId notification is cancelled.
        if (mShouldClearNotification) {
            NotificationHelper.cancel(getParentActivity(), getNotificationId());
        }
    }

    FragmentActivity getParentActivity() {
        return mParentActivity;
    }

    BroadcastReceiver getProgressReceiver() {
        return mProgressReceiver;
    }

    /**
     * Registers whichever receiver is currently set, so subclasses call setProgressReceiver first.
     */
    void registerProgressReceiver(IntentFilter filter) {
        mLocalBroadcastManager.registerReceiver(mProgressReceiver, filter);
    }

    void sendBroadcastSync(Intent intent) {
        mLocalBroadcastManager.sendBroadcastSync(intent);
    }

    void setAwaitingResults(boolean awaitingResults) {
        this.mAwaitingResults = awaitingResults;
    }

    void setProgressReceiver(BroadcastReceiver receiver) {
        this.mProgressReceiver = receiver;
    }

    void unregisterProgressReceiver() {
        // The field stays set after unregistering, so the same receiver can be registered again.
        if (mProgressReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mProgressReceiver);
        }
    }

    /**
     * Created lazily and kept for the helper's lifetime, so the defer state carries over between
     * pause and resume.
     */
    protected SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
        }

        return mSafeFragmentTransactionManager;
    }

    /**
     * Returns the intent action to use for registering the client to the backup/restore service.
     *
     * By default, this method returns {@link #ACTION_CLIENT_REGISTRATION}. Subclasses can override
     * it to use a different action.
     *
     * @return Action to use for client registration.
     */
    protected String getClientRegistrationAction() {
        return ACTION_CLIENT_REGISTRATION;
    }
}
