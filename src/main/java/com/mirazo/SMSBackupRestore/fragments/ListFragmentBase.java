/*
 * Base list fragment that loads data off the UI thread and reports the outcome on it. refreshView
 * clears the error, shows the wait text, and calls loadDataFromProvider on a new thread; a failure
 * is stored in mErrorMessage. mDataLoadResultProcessor then runs on the UI thread and either shows
 * that error or calls setupDataInAdapter and notifyDataSetChanged, dismissing the progress dialog
 * in both cases. The progress dialog is built lazily, found again by tag after recreation, and
 * shown or dismissed through a SafeFragmentTransactionManager. Pause and save-state calls mark
 * state as saved on that manager, and resume reports it resumed.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

/**
 * Base list fragment that loads its data on a background thread
 * and manages a progress dialog while loading.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ListFragmentBase extends ListFragment
        implements IRefreshView, DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * One tag is used to show the dialog, to find it again after recreation, and to recognize its
     * cancel callback.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;
    private ProgressDialogFragment mProgressDialog;
    private String mErrorMessage;
    /**
     * Only the first non-null listener passed to createProgressDialog is kept; it runs when the
     * progress dialog is cancelled.
     */
    DialogInterface.OnCancelListener mProgressDialogCancelListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the child fragment manager has restored the dialog, so the field is
        // pointed at it again. Without this, show and dismiss would act on a new dialog and miss
        // the one on screen.
        if (savedInstanceState != null) {
            Fragment dialog = getChildFragmentManager()
                    .findFragmentByTag(PROGRESS_DIALOG_TAG);

            if (dialog != null) {
                mProgressDialog = (ProgressDialogFragment) dialog;
            }
        }
    }

    /**
     * The button and dismiss callbacks do nothing here and are left for subclasses to override.
     */
    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int buttonId) {
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int buttonId) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int buttonId) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        // Only the progress dialog's cancel is acted on. The dialog is dismissed before the
        // listener runs, and with no listener nothing happens at all.
        if (PROGRESS_DIALOG_TAG.equals(tag)) {
            if (mProgressDialogCancelListener != null) {
                dismissDialogSafely(mProgressDialog);
                mProgressDialogCancelListener.onCancel(dialog);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // State is marked as saved here and again in onSaveInstanceState, whichever the system
        // calls first.
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The manager exists only if something has already used it; otherwise there is nothing to
        // resume.
        if (mSafeFragmentTransactionManager != null) {
            FragmentActivity activity = getActivity();

            if (activity != null) {
                mSafeFragmentTransactionManager.onStateResumed(activity);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    @Override
    public void refreshView() {
        // Cleared before each load so an earlier failure is not reported again. The worker thread
        // writes it and the UI-thread runnable reads it.
        mErrorMessage = "";

        setEmptyText(getWaitMessage());

        Runnable loader = new Runnable() {
            @Override
            public void run() {
                try {
                    loadDataFromProvider();
                } catch (Exception exception) {
                    LogHelper.logError(getContext(), "Error trying to load the data", exception);

                    // Falls back to toString, which includes the class name, so an exception with
                    // a null message still yields non-empty text and takes the error path.
                    mErrorMessage = exception.getMessage() != null ? exception.getMessage() : exception.toString();
                }

                Activity activity = getActivity();

                // The fragment may have been detached during the load, leaving no activity to post
                // to.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // Both the error dialog and the adapter update must run on the main thread.
                activity.runOnUiThread(mDataLoadResultProcessor);
            }
        };

        // A new thread is started for each refresh.
        Thread thread = new Thread(null, loader, "loaderBackground");
        thread.start();
    }

    protected abstract String getWaitMessage();

    protected abstract void loadDataFromProvider() throws CustomException;

    protected Runnable mDataLoadResultProcessor = new Runnable() {
        @Override
        public void run() {
            final Activity activity = getActivity();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            // For example, a load that threw with message "timeout" shows "timeout" in a dialog
            // and leaves the adapter untouched; an empty or null message takes the success path.
            if (!TextUtils.isEmpty(mErrorMessage)) {
                AlertDialogHelper.DisplayMessage(activity, mErrorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (closeActivityOnLoadError()) {
                            activity.finish();
                        }
                    }
                });

                // Set to null after showing, so another run of this runnable without a new failed
                // load shows nothing. TextUtils.isEmpty treats null as empty.
                mErrorMessage = null;

                dismissProgressDialog();
            } else {
                // The adapter is filled before the dialog is dismissed and before subclasses are
                // told the data changed.
                setupDataInAdapter();
                dismissProgressDialog();

                notifyDataSetChanged();
            }
        }
    };

    /**
     * True if the activity should be closed on error while loading the data, false otherwise
     */
    @SuppressWarnings("SameReturnValue")
    protected boolean closeActivityOnLoadError() {
        // By default a load error leaves the activity open once the message is dismissed.
        return false;
    }

    protected abstract void setupDataInAdapter();

    protected abstract void notifyDataSetChanged();

    protected void createProgressDialog(DialogInterface.OnCancelListener onCancelListener) {
        // Only the first non-null listener sticks; later calls cannot replace it.
        if (mProgressDialogCancelListener == null) {
            mProgressDialogCancelListener = onCancelListener;
        }

        // The dialog is built once, so its message comes from getWaitMessage at build time. It
        // cannot be dismissed by touch or back, and it has a cancel button only when a listener
        // was given.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogFragment.Builder(getContext())
                    .setMessage(getWaitMessage())
                    .setIndeterminate(true)
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .setShowCancelButton(onCancelListener != null)
                    .setConfirmCancel(false)
                    .build();
        }
    }

    protected void dismissDialogSafely(DialogFragment dialog) {
        getSafeFragmentTransactionManager().dismissDialogSafely(dialog);
    }

    protected void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                // Dismiss failures are logged and swallowed, so load handling continues.
                dismissDialogSafely(mProgressDialog);
            }
        } catch (Exception exception) {
            LogHelper.logError(getContext(), "Could not dismiss ProgressDialog", exception);
        }
    }

    protected void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    protected void showDialogSafely(DialogFragment dialogFragment, String tag) {
        getSafeFragmentTransactionManager().showDialogSafely(
                dialogFragment, tag, getChildFragmentManager());
    }

    protected void showProgressDialog() {
        // Shows only a dialog that was built, is not already added, and whose activity is not
        // finishing. getActivity is assumed non-null here.
        if (mProgressDialog != null && !mProgressDialog.isAdded()
            && !getActivity().isFinishing()) {
            showDialogSafely(mProgressDialog, PROGRESS_DIALOG_TAG);
        }
    }

    protected void showProgressDialog(CharSequence message) {
        if (mProgressDialog != null && !mProgressDialog.isAdded()
            && !getActivity().isFinishing()) {

            // The new message is applied only when the dialog is about to be shown; otherwise the
            // call does nothing.
            mProgressDialog.setMessage(message);
            showDialogSafely(mProgressDialog, PROGRESS_DIALOG_TAG);
        }
    }

    private SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        // Created on first use. onResume skips notifying it until then.
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager
                    = new SafeFragmentTransactionManager();
        }

        return mSafeFragmentTransactionManager;
    }
}
