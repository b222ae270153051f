/*
 * Lists backup files kept on Google Drive, using the GoogleDriveHelper singleton as the file
 * provider and initializing it on first use. When the tab becomes visible and configuration is
 * pending, it checks Play Services, then the accounts permission, then starts authentication.
 * Token, authorization and activity results come back through onTokenFetched, onRequestAuthResult
 * and onActivityResult and lead to setupView or a refresh. Drive errors are turned into alert
 * dialogs, and each dialog's tag selects what its positive button does in onDialogPositiveClick.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleAuthTokenFetcher;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleJsonErrorParser;

@SuppressWarnings("ConstantConditions")
public class DriveFileListFragment extends BackupFileListFragmentBase implements GoogleAuthTokenFetcher.IGoogleTokenConsumer {
    /**
     * Request code checked in onRequestPermissionsResult to pick out the reply to the accounts
     * permission request.
     */
    private static final int PERMISSION_REQUEST_GOOGLE_ACCOUNTS = 28;

    private static final String TAG_CLOUD_FOLDER_NOT_FOUND = "cloud_folder_not_found";
    private static final String TAG_REQUEST_GOOGLE_ACCOUNT_PERMISSIONS = "request_google_account_permission";
    private static final String TAG_GO_TO_SETTINGS = "go_to_settings";

    private GoogleDriveHelper mGoogleDriveHelper;
    private PermissionManager mPermissionManager;

    @Override
    public CustomActionBarActivity getConsumerActivity() {
        return (CustomActionBarActivity) getActivity();
    }

    @Override
    public IFileListProvider getFileListProvider() {
        // The singleton may be uninitialized when the base class asks for the provider, so it is
        // initialized with the host activity on demand.
        GoogleDriveHelper driveHelper = GoogleDriveHelper.getInstance();
        if (!driveHelper.isInitialized()) {
            driveHelper.initialize(getActivity());
        }
        return driveHelper;
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.google_drive);
    }

    public static DriveFileListFragment newInstance(int operationPosition, BackupFolder folder, String fileName, BackupFileListResult fileListResult) {
        DriveFileListFragment fragment = new DriveFileListFragment();

        fragment.createArguments(operationPosition, folder, fileName, fileListResult);

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, including the REQUEST_AUTHORIZATION consent screen, is forwarded
        // to the helper, which decides what to do with it.
        GoogleDriveHelper.getInstance().processAuthenticatedIntent(this, requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_list_fragment, container, false);
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        switch (tag) {
            case TAG_CLOUD_FOLDER_NOT_FOUND:
                setCurrentFolder("");
                break;
            case TAG_REQUEST_GOOGLE_ACCOUNT_PERMISSIONS:
                // Created lazily here or in startProviderConfiguration, whichever path runs first.
                if (mPermissionManager == null) {
                    mPermissionManager = new PermissionManager(this);
                }
                mPermissionManager.requestGoogleAccountsPermissions(PERMISSION_REQUEST_GOOGLE_ACCOUNTS);
                break;
            case TAG_GO_TO_SETTINGS:
                startActivity(Common.createSettingsIntent(getContext()));
                break;
            default:
                // Tags not handled here, including the null tag used for Drive JSON error dialogs,
                // fall through to the base class.
                super.onDialogPositiveClick(tag, dialog, which);
                break;
        }
    }

    @Override
    public void onErrorOccurred(Exception error) {
        if (error instanceof UserRecoverableAuthIOException) {
            UserRecoverableAuthIOException recoverableAuthException = (UserRecoverableAuthIOException) error;
            // Launches the consent screen carried by the exception; its result returns through
            // onActivityResult to the helper.
            startActivityForResult(recoverableAuthException.getIntent(), GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION);
        } else if (error instanceof CloudFolderNotFoundException) {
            String selectedFolder = ((CloudFolderNotFoundException) error).getFolder();
            dismissProgressDialog();
            showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.cloud_folder_not_found, selectedFolder, getString(R.string.google_drive))),
                TAG_CLOUD_FOLDER_NOT_FOUND);
        } else if (error instanceof GoogleJsonResponseException) {
            GoogleJsonError jsonError = ((GoogleJsonResponseException) error).getDetails();
            // The message falls back in steps: parser message if details and parser result exist
            // and the message is non-empty, otherwise the generic try-again string.
            String errorMessageTitle = null;
            if (jsonError != null) {
                GoogleJsonErrorParser.GoogleApiJsonErrorResponse googleApiJsonErrorResponse = GoogleJsonErrorParser.getJsonErrorResponseForBackup(jsonError, getContext(), null);
                if (googleApiJsonErrorResponse != null) {
                    errorMessageTitle = googleApiJsonErrorResponse.getUserFriendlyMessage();
                }
            }
            if (TextUtils.isEmpty(errorMessageTitle)) {
                errorMessageTitle = getString(R.string.unexpected_error_try_again_later);
            }
            dismissProgressDialog();
            showDialogSafely(AlertDialogFragment.newInstance(errorMessageTitle), null);
        } else {
            super.onErrorOccurred(error);
        }
    }

    @Override
    public void onRequestAuthResult(boolean wasAuthorized) {
        // Authorized: refresh in place if the view exists, or build it with setupView. Denied:
        // drop the progress dialog and show the configuration layout instead.
        if (wasAuthorized) {
            if (isViewLoaded()) {
                showFileListLayout();
                refreshView();
            } else {
                setupView();
            }
        } else {
            dismissProgressDialog();
            showConfigurationLayout();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The manager exists only after a permission request path has created it; a result
        // arriving without it is logged and ignored.
        if (mPermissionManager == null) {
            LogHelper.logWarn("Permission result received but permission manager instance not initialized!");
            return;
        }

        if (requestCode == PERMISSION_REQUEST_GOOGLE_ACCOUNTS) {
            PermissionManager.PermissionRequestResult result = mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);
            if (result.wereAllPermissionsGranted()) {
                if (!mGoogleDriveHelper.isInitialized()) {
                    mGoogleDriveHelper.initialize(getActivity());
                }
                // Permission granted, so authentication resumes where startProviderConfiguration
                // would have started it.
                mGoogleDriveHelper.startAuthentication(getActivity(), this);
            } else {
                String rationale = result.getRequestDenialRationale();
                // A non-empty rationale offers a retry whose tag loops back to a new permission
                // request; an empty one sends the user to system settings instead.
                if (!TextUtils.isEmpty(rationale)) {
                    showDialogSafely(AlertDialogFragment.newInstance(null, rationale, getString(R.string.retry), getString(R.string.button_cancel)),
                        TAG_REQUEST_GOOGLE_ACCOUNT_PERMISSIONS);
                } else {
                    showDialogSafely(AlertDialogFragment.newInstance(null, getString(R.string.permission_denied_google_accounts), getString(R.string.go_to_settings), getString(R.string.go_back)),
                        TAG_GO_TO_SETTINGS);
                }
            }
        }
    }

    @Override
    protected boolean showSearchMenu() {
        return false;
    }

    @Override
    public void onTokenFetched(GoogleAuthTokenFetcher.TokenResult result) {
        // A null result and any code other than these two are ignored.
        if (result != null) {
            if (result.getResultCode().equals("result_need_auth")) {
                startActivityForResult(result.getUserRecoverableAuthException().getIntent(), GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION);
            } else if (result.getResultCode().equals("result_ok")) {
                setupView();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Configuration starts only when the tab becomes visible and the pending flag is still
            // set.
            if (shouldStartConfiguration()) {
                startProviderConfiguration(getActivity());
            }
        }
    }

    @Override
    protected String getWaitMessage() {
        // The scanning message is filled with the provider name from resources.
        return String.format(getString(R.string.scanning_files_on_cloud), getString(R.string.google_drive));
    }

    @Override
    protected boolean providerNeedsConfiguration(Context context) {
        // Configuration is needed whenever the helper reports its stored settings as invalid.
        return !GoogleDriveHelper.getInstance().areSettingsValid(context);
    }

    @Override
    protected void startProviderConfiguration(Activity activity) {
        mGoogleDriveHelper = GoogleDriveHelper.getInstance();

        // If the Play Services check fails, nothing further happens here, but the pending flag is
        // still cleared below.
        if (mGoogleDriveHelper.checkGooglePlayServices(activity)) {
            if (!mGoogleDriveHelper.isInitialized()) {
                mGoogleDriveHelper.initialize(activity);
            }

            // With the permission already granted, authentication starts at once; otherwise an
            // explanation dialog is shown first and its positive button makes the request.
            if (PermissionManager.checkPermissionsForGoogleAccounts(activity)) {
                mGoogleDriveHelper.startAuthentication(activity, this);
            } else {
                LogHelper.logDebug("Permissions for Google accounts not granted");
                if (mPermissionManager == null) {
                    mPermissionManager = new PermissionManager(this);
                }
                showDialogSafely(AlertDialogFragment.newInstance(null, getString(R.string.permission_info_google_accounts), getString(R.string.button_ok)),
                    TAG_REQUEST_GOOGLE_ACCOUNT_PERMISSIONS);
            }
        }

        // Cleared on every path so becoming visible again does not restart configuration until the
        // flag is set again.
        setShouldStartConfiguration(false);
    }
}
