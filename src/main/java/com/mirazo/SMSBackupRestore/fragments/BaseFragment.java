/*
 * Gives fragments a SafeFragmentTransactionManager, created on first use, that handles showing and
 * dismissing dialogs and adding child fragments. onSaveInstanceState tells the manager the state
 * is saved, so transactions requested from then on are postponed. onResume hands it the activity
 * to end that postponed state. Subclasses should call the show, dismiss and add helpers instead of
 * committing transactions directly.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

public abstract class BaseFragment extends Fragment {
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;


    public void addFragmentSafely(Fragment fragment, String tag) {
        // Child fragments are added through this fragment's child manager, not the activity's.
        getSafeFragmentTransactionManager().addFragmentSafely(fragment, tag, getChildFragmentManager());
    }

    public void dismissDialogSafely(DialogFragment dialog) {
        getSafeFragmentTransactionManager().dismissDialogSafely(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Check and run any pending fragment transactions.
        if (mSafeFragmentTransactionManager != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // This ends the postponed state of any transaction committed after onSaveInstanceState
                mSafeFragmentTransactionManager.onStateResumed(activity);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        //This ensures that any add/remove transactions are postponed until onResume.
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    public void showDialogSafely(DialogFragment dialog, String tag) {
        getSafeFragmentTransactionManager().showDialogSafely(dialog, tag, getChildFragmentManager());
    }

    /**
     * Lazy creation means the first helper call or state save creates the manager that onResume
     * later checks.
     */
    private SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
        }

        return mSafeFragmentTransactionManager;
    }
}
