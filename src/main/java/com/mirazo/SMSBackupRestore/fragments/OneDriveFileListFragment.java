/*
 * Shows the list of backup files stored on OneDrive, with the shared OneDriveHelper singleton
 * acting as the file list provider. The helper is initialized lazily with the current activity
 * both when files are listed and when sign-in starts. Errors are split three ways: sign-in
 * problems bring back the configuration layout, a missing cloud folder shows a dialog, and
 * anything else goes to the base class. When authentication finishes, the helper calls back into
 * this fragment, which either refreshes the existing view or builds it.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.exceptions.OneDriveUserMissingException;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;

public class OneDriveFileListFragment extends BackupFileListFragmentBase implements OneDriveHelper.IOneDriveAuthenticationCallback {
    public static OneDriveFileListFragment newInstance(int restoreFeatures, BackupFolder backupFolder, String currentFolder, BackupFileListResult previousResult) {
        OneDriveFileListFragment fragment = new OneDriveFileListFragment();
        // All four values go to the base class's createArguments.
        fragment.createArguments(restoreFeatures, backupFolder, currentFolder, previousResult);
        return fragment;
    }

    @Override
    public IFileListProvider getFileListProvider() {
        OneDriveHelper helper = OneDriveHelper.getInstance();
        // Initialization happens at most once per helper instance, so a helper first set up by
        // startProviderConfiguration is reused here.
        if (!helper.isInitialized()) {
            helper.initialize(getActivity());
        }
        return helper;
    }

    @Override
    protected boolean showSearchMenu() {
        // The search menu is turned off for this provider.
        return false;
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.one_drive);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.file_list_fragment, container, false);
    }

    @Override
    public void onErrorOccurred(Exception exception) {
        // An MSAL UI-required error and a missing OneDrive user both mean the user must sign in
        // again, so the configuration layout is shown instead of an error.
        if (exception instanceof MsalUiRequiredException || exception instanceof OneDriveUserMissingException) {
            Activity activity = this.getActivity();
            // UI work is skipped when the fragment is detached or its activity is finishing,
            // because the dialog and layout changes need a live activity.
            if (activity != null && !activity.isFinishing()) {
                this.dismissProgressDialog();
                this.showConfigurationLayout();
            }
        } else if(exception instanceof CloudFolderNotFoundException) {
            Activity activity = this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                this.dismissProgressDialog();
                // The message is filled in with the missing folder's name and the provider name.
                // Pressing the dialog button sets the current folder to an empty string.
                AlertDialogHelper.DisplayMessage(activity,
                        String.format(this.getString(R.string.cloud_folder_not_found), ((CloudFolderNotFoundException) exception).getFolder(), this.getString(R.string.one_drive)),
                        (dialog,which) -> this.setCurrentFolder(""));
            }
        } else {
            super.onErrorOccurred(exception);
        }
    }

    @Override
    protected boolean providerNeedsConfiguration(Context context) {
        OneDriveHelper helper = OneDriveHelper.getInstance();
        // Configuration is needed whenever the helper reports that its stored settings are not
        // valid for this context.
        return !helper.areSettingsValid(context);
    }

    @Override
    protected void startProviderConfiguration(Activity activity) {
        OneDriveHelper helper = OneDriveHelper.getInstance();
        if (!helper.isInitialized()) {
            helper.initialize(activity);
        }
        // The fragment passes itself as the callback, so the outcome arrives in
        // onOneDriveAuthenticationComplete.
        helper.startAuthentication(activity, this);
    }

    @Override
    public void onOneDriveAuthenticationComplete(boolean success, String errorMessage) {
        FragmentActivity activity = this.getActivity();

        // Sign-in can finish after the activity has been destroyed. In that case the result is
        // only logged, since there is no context for UI.
        if (activity == null) {
            LogHelper.logWarn("No available context. The activity must have been destroyed");
            return;
        }

        if (success) {
            // If the view already exists, the file list layout replaces the configuration layout
            // and is reloaded. Otherwise setupView builds the screen from scratch.
            if (isViewLoaded()) {
                showFileListLayout();
                refreshView();
            } else {
                setupView();
            }
        } else {
            // If no error text is supplied, a generic authentication-failed message is shown
            // instead.
            if (TextUtils.isEmpty(errorMessage)){
                Toast.makeText(activity, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected String getWaitMessage() {
        return String.format(this.getString(R.string.scanning_files_on_cloud), this.getString(R.string.one_drive));
    }
}
