/*
 * Lists backup files stored on Dropbox and runs the Dropbox sign-in flow when the stored settings
 * are not valid. A shared DropboxHelper singleton is the file provider, and it is initialized with
 * the activity on first use. startProviderConfiguration launches authentication and raises
 * mAuthenticationStarted, so the next onResume processes the result instead of starting
 * configuration again. A missing cloud folder gets its own message dialog, which resets the
 * current folder; every other error goes to the base class.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.tasks.DropboxProcessAuthenticationResultTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;

/**
 * A fragment presenting a list of backup files stored on Dropbox.
 */
public class DropboxFileListFragment extends BackupFileListFragmentBase {

    /**
     * Set only after startAuthentication has been launched. onResume reads it to tell a return
     * from sign-in apart from an ordinary resume, then clears it.
     */
    private boolean mAuthenticationStarted;

    @Override
    public IFileListProvider getFileListProvider() {
        DropboxHelper helper = DropboxHelper.getInstance();

        // The helper is process-wide, so it is initialized only once and later callers reuse it as
        // it is.
        if (!helper.isInitialized()) {
            helper.initialize(getActivity());
        }

        return helper;
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.dropbox);
    }

    /**
     * Factory method to create an instance of DropboxFileListFragment
     *
     * @return a new instance of DropboxFileListFragment
     */
    public static DropboxFileListFragment newInstance(int type, BackupFolder folder, String path, BackupFileListResult result) {
        DropboxFileListFragment instance = new DropboxFileListFragment();

        instance.createArguments(type, folder, path, result);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_list_fragment, parent, false);
    }

    /**
     * Handles exceptions thrown during requests to the provider.
     * Supports custom exceptions needed to properly handle provider errors.
     *
     * @param exception exception thrown by the provider
     */
    @Override
    public void onErrorOccurred(Exception exception) {
        // Only a missing folder is handled here; every other exception falls through to the base
        // class handling.
        if (exception instanceof CloudFolderNotFoundException) {
            final Activity activity = getActivity();

            // A message dialog needs a live activity, so nothing is shown once the host is gone or
            // finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // The scan has ended with an error, so the progress dialog is removed before the
            // message appears.
            dismissProgressDialog();

            // The format string is filled with the missing folder name and the provider name, in
            // that order.
            AlertDialogHelper.DisplayMessage(
                    activity,
                    String.format(getString(R.string.cloud_folder_not_found),
                            ((CloudFolderNotFoundException) exception).getFolder(), getString(R.string.dropbox)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reset the current folder
                            setCurrentFolder("");
                        }
                    }
            );
        } else {
            super.onErrorOccurred(exception);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the flag and visibility must hold; a resume while hidden falls to the else branch,
        // which also checks visibility first.
        if (mAuthenticationStarted && this.isVisibleToUser()) {
            // The user just returned after authentication
            DropboxHelper helper = DropboxHelper.getInstance();

            // If the settings are still invalid after returning, the sign-in result has not been
            // stored yet. The task processes it, and its callback either rebuilds the view or
            // shows a failure toast.
            if (!helper.areSettingsValid(getActivity())) {
                DropboxProcessAuthenticationResultTask task =
                        new DropboxProcessAuthenticationResultTask(
                                new DropboxProcessAuthenticationResultTask.ITaskHolder() {
                                    // The task gets the fragment's activity as its context and the
                                    // child fragment manager for any fragments it shows.
                                    @Override
                                    public Context getContext() {
                                        return getActivity();
                                    }

                                    @Override
                                    public FragmentManager getFragmentManager() {
                                        return getChildFragmentManager();
                                    }

                                    @Override
                                    public void onAuthenticationResultProcessed(boolean success) {
                                        FragmentActivity activity = getActivity();

                                        // The callback can arrive after the activity was
                                        // destroyed, when getActivity returns null, so it only
                                        // logs and stops.
                                        if (activity == null) {
                                            LogHelper.logWarn("No available context. The activity must have been destroyed");
                                            return;
                                        }

                                        if (success) {
                                            setupView();
                                        } else {
                                            Toast.makeText(activity, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                task.execute();
            } else {
                setupView();
            }

            // The flag is cleared on both paths, so a later resume does not treat itself as a
            // return from sign-in.
            mAuthenticationStarted = false;
        } else {
            if (this.isVisibleToUser()) {
                // On an ordinary visible resume, configuration starts only when the base class
                // decides it should.
                if (shouldStartConfiguration()) {
                    startProviderConfiguration(getActivity());
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getWaitMessage() {
        return String.format(
                getString(R.string.scanning_files_on_cloud),
                getString(R.string.dropbox));
    }

    @Override
    protected boolean providerNeedsConfiguration(Context context) {
        // Configuration is needed exactly when the stored Dropbox settings fail validation.
        return !DropboxHelper.getInstance().areSettingsValid(context);
    }

    @Override
    protected void startProviderConfiguration(Activity activity) {
        DropboxHelper helper = DropboxHelper.getInstance();

        // Without a usable auth activity nothing starts and the flag stays false, so onResume will
        // not wait for a sign-in result.
        if (helper.validAuthActivityExists(activity)) {

            if (!helper.isInitialized()) {
                helper.initialize(activity);
            }

            helper.startAuthentication(activity, this);

            // Raised after the flow is launched, so the resume that follows the user's return
            // takes the authentication branch.
            mAuthenticationStarted = true;
        }
    }

    @Override
    protected boolean showSearchMenu() {
        // This provider offers no search menu.
        return false;
    }
}
