/*
 * Same postponement scheme as BaseFragment, applied to PreferenceFragmentCompat screens. The
 * lazily created SafeFragmentTransactionManager is told when instance state is saved and when the
 * fragment resumes, so dialog shows and dismissals requested in between wait until resume. Unlike
 * BaseFragment there is no helper for adding child fragments.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;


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
        // Dialogs shown this way attach to the child fragment manager of this preference fragment.
        getSafeFragmentTransactionManager().showDialogSafely(dialog, tag, getChildFragmentManager());
    }

    /**
     * Created on first use; onResume only notifies it when a helper call or state save has already
     * created it.
     */
    private SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
        }

        return mSafeFragmentTransactionManager;
    }
}
