/*
 * Lets callers request fragment adds, removes, replaces and dialog shows or dismisses without
 * committing while the host's state is saved. Each public operation either runs its transaction at
 * once or wraps the identical transaction in a Runnable appended to one shared list, chosen by a
 * single defer flag. A null fragment, dialog or manager is ignored on both paths. The owner must
 * call onInstanceStateSaved from onSaveInstanceState and onStateResumed when it resumes, or queued
 * transactions never run.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/* Performs fragment transactions, deferring them after the instance state has
   been saved until the state is resumed.
 */
public final class SafeFragmentTransactionManager {
    /**
     * Transactions queued while deferring, in call order; each keeps references to its fragment
     * and manager until it is replayed.
     */
    private final List<Runnable> mDeferredFragmentTransactions = new ArrayList<>();
    /**
     * True from onInstanceStateSaved until the next onStateResumed.
     */
    private boolean mDeferFragmentTransaction;

    /**
     * Adds a fragment with no container view under the given tag.
     */
    public void addFragmentSafely(final Fragment fragment, final String tag, final FragmentManager fragmentManager) {
        if (fragment == null || fragmentManager == null) {
            return;
        }

        if (!mDeferFragmentTransaction) {
            fragmentManager.beginTransaction().add(fragment, tag).commit();
        } else {
            mDeferredFragmentTransactions.add(new Runnable() {
                @Override
                public void run() {
                    fragmentManager.beginTransaction().add(fragment, tag).commit();
                }
            });
        }
    }

    /**
     * The container id and back-stack choice are captured by the runnable, so a replay commits the
     * same transaction the direct path would.
     */
    public void addFragmentSafely(final Fragment fragment, @IdRes final int containerId, final String tag,
                                  final FragmentManager fragmentManager, final boolean addToBackStack) {
        if (fragment == null || fragmentManager == null) {
            return;
        }

        if (!mDeferFragmentTransaction) {
            FragmentTransaction transaction = fragmentManager.beginTransaction().add(containerId, fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            transaction.commit();
        } else {
            mDeferredFragmentTransactions.add(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction transaction = fragmentManager.beginTransaction().add(containerId, fragment, tag);
                    if (addToBackStack) {
                        transaction.addToBackStack(tag);
                    }

                    transaction.commit();
                }
            });
        }
    }

    /**
     * No fragment manager is needed, because the dialog dismisses itself through its own manager.
     */
    public void dismissDialogSafely(final DialogFragment dialogFragment) {
        if (dialogFragment == null) {
            return;
        }

        if (!mDeferFragmentTransaction) {
            dialogFragment.dismiss();
        } else {
            mDeferredFragmentTransactions.add(new Runnable() {
                @Override
                public void run() {
                    dialogFragment.dismiss();
                }
            });
        }
    }

    public void onInstanceStateSaved() {
        mDeferFragmentTransaction = true;
    }

    /**
     * Each queued runnable goes through runOnUiThread in list order, so on the UI thread it runs
     * at once and otherwise it is posted. Clearing the list afterwards is fine because every
     * runnable has already been handed over.
     */
    public void onStateResumed(@NonNull Activity activity) {
        if (!mDeferredFragmentTransactions.isEmpty()) {
            LogHelper.logDebug("Executing deferred fragment transactions");

            for (Runnable runnable : mDeferredFragmentTransactions) {
                activity.runOnUiThread(runnable);
            }

            mDeferredFragmentTransactions.clear();
        }

        // The flag is reset even when nothing was queued, so later transactions commit directly.
        mDeferFragmentTransaction = false;
    }

    public void removeFragmentSafely(final Fragment fragment, final FragmentManager fragmentManager) {
        if (fragment == null || fragmentManager == null) {
            return;
        }

        if (!mDeferFragmentTransaction) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        } else {
            mDeferredFragmentTransactions.add(new Runnable() {
                @Override
                public void run() {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            });
        }
    }

    /**
     * Works like the container add, but replace also removes the fragments already in that
     * container.
     */
    public void replaceFragmentSafely(final Fragment fragment, @IdRes final int containerId, final String tag,
                                      final FragmentManager fragmentManager, final boolean addToBackStack) {
        if (fragment == null || fragmentManager == null) {
            return;
        }

        if (!mDeferFragmentTransaction) {
            FragmentTransaction transaction = fragmentManager.beginTransaction().replace(containerId, fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            transaction.commit();
        } else {
            mDeferredFragmentTransactions.add(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction transaction = fragmentManager.beginTransaction().replace(containerId, fragment, tag);
                    if (addToBackStack) {
                        transaction.addToBackStack(tag);
                    }

                    transaction.commit();
                }
            });
        }
    }

    /**
     * DialogFragment.show commits its own transaction, so it is queued like the other transactions
     * while deferring.
     */
    public void showDialogSafely(final DialogFragment dialogFragment, final String tag, final FragmentManager fragmentManager) {
        if (dialogFragment == null || fragmentManager == null) {
            return;
        }

        if (!mDeferFragmentTransaction) {
            dialogFragment.show(fragmentManager, tag);
        } else {
            mDeferredFragmentTransactions.add(new Runnable() {
                @Override
                public void run() {
                    dialogFragment.show(fragmentManager, tag);
                }
            });
        }
    }
}
