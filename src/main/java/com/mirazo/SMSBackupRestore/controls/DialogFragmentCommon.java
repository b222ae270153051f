/*
 * Base dialog fragment that drives subclasses through fixed hooks: setupParentHandler on attach,
 * initializeDialogComponents with the arguments in onCreate, createAlertDialog in onCreateDialog
 * and removeParentHandler on detach. It also keeps dismisses and child fragment transactions from
 * running after state is saved. A dismiss is remembered and replayed in onResume, and other
 * transactions go through a lazily created SafeFragmentTransactionManager that is told when state
 * is saved and resumed.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

public abstract class DialogFragmentCommon extends DialogFragment {

    /**
     * True from onSaveInstanceState until the next onResume, the window in which dismiss is
     * deferred.
     */
    private boolean mDeferTransactionCommits;
    private boolean mDismissOnStateResumed;
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;

    @Override
    public void dismiss() {
        // Dismissing here would commit a fragment transaction after state is saved, which the
        // fragment manager rejects, so the request is recorded and carried out in onResume.
        if (mDeferTransactionCommits) {
            mDismissOnStateResumed = true;
        } else {
            super.dismiss();
        }

    }

    protected abstract void removeParentHandler();

    protected abstract void setupParentHandler(Context context);

    protected abstract void initializeDialogComponents(Bundle savedInstanceState);

    protected abstract AlertDialog createAlertDialog(Context context, Bundle savedInstanceState);

    public void dismissDialogSafely(DialogFragment dialogFragment) {
        getSafeFragmentTransactionManager().dismissDialogSafely(dialogFragment);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        setupParentHandler(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields and handlers across configuration changes; a
        // retained fragment runs onCreate once, so initialization from the arguments also runs
        // once.
        setRetainInstance(true);

        initializeDialogComponents(getArguments());
    }

    @Override
    @NonNull
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        return createAlertDialog(getActivity(), savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Clears the dismiss message so that tearing down a retained dialog's view does not
            // dismiss it.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        removeParentHandler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared before replaying the dismiss so the call below reaches super.dismiss instead of
        // deferring again.
        mDeferTransactionCommits = false;

        if (mDismissOnStateResumed) {
            mDismissOnStateResumed = false;
            dismiss();
        }

        // Pending transactions are replayed only if a manager was ever created, which happens on
        // first use.
        if (mSafeFragmentTransactionManager != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                mSafeFragmentTransactionManager.onStateResumed(activity);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        mDeferTransactionCommits = true;

        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    public void showDialogSafely(DialogFragment dialogFragment, String tag) {
        getSafeFragmentTransactionManager().showDialogSafely(dialogFragment, tag, getChildFragmentManager());
    }

    protected void addFragmentSafely(Fragment fragment, String tag) {
        getSafeFragmentTransactionManager().addFragmentSafely(fragment, tag, getChildFragmentManager());
    }

    private SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
        }

        return mSafeFragmentTransactionManager;
    }

    public interface IAlertDialogClickHandler {
        void onDialogPositiveClick(String tag, DialogInterface dialog, int which);

        void onDialogNegativeClick(String tag, DialogInterface dialog, int which);

        void onDialogNeutralClick(String tag, DialogInterface dialog, int which);

        void onDialogCancel(String tag, DialogInterface dialog);

        void onDialogDismiss(String tag, DialogInterface dialog);
    }

    public interface IEditTextDialogOnClickHandler extends IAlertDialogClickHandler {
        void onDialogPositiveClick(String tag, DialogInterface dialog, String editTextValue);
    }

    public interface ICheckBoxDialogOnClickHandler {
        void onCheckBoxDialogButtonClick(String tag, DialogInterface dialog, int which, boolean checkBoxValue);
    }
}
