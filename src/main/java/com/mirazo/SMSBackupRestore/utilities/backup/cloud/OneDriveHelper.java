/*
 * Connects the app's cloud-backup interface to a OneDrive account, using MSAL for sign-in and the
 * Microsoft Graph SDK for listing, uploading, downloading, deleting and creating folders. A single
 * shared instance holds the MSAL client application, a lazily built Graph client, and an inner
 * authentication provider that adds a bearer token to each Graph request. initialize must run
 * first, because it starts the asynchronous creation of the client application. Every file
 * operation then goes through getGraphServiceClient, which silently acquires a token and throws if
 * that fails. Sign-in state, the chosen folder and the access scope live in shared preferences,
 * which logOut clears.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.models.extensions.Folder;
import com.microsoft.graph.models.extensions.IBaseGraphServiceClient;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.UploadSession;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.requests.extensions.ChunkedUploadResult;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemRequestBuilder;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.MultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.PublicClientApplicationConfiguration;
import com.microsoft.identity.client.SingleAccountPublicClientApplication;
import com.microsoft.identity.client.configuration.AccountMode;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.OneDriveUserMissingException;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class OneDriveHelper implements ICloudHelper {

    /**
     * Scopes requested when the user picks full drive access in the access-type dialog.
     */
    private static final String[] SCOPES_FULL_ACCESS = {"openid", "Files.ReadWrite"};
    /**
     * Scopes requested when the user limits access to the app's own folder; getRootRequestBuilder
     * then resolves the root to the special approot item.
     */
    private static final String[] SCOPES_APP_FOLDER_ACCESS = {"openid", "Files.ReadWrite.AppFolder"};
    private static final String APP_ID = "YOUR_ONEDRIVE_APP_ID";
    /**
     * Passed to the upload provider together with the chunk size as its retry limit.
     */
    private static final int MAX_UPLOAD_RETRIES = 3;
    // 6 x 320 KiB
    private static final int UPLOAD_CHUNK_SIZE = 320 * 1024 * 6;

    /**
     * Lazily created by getInstance; all callers share this one instance and its fields.
     */
    private static OneDriveHelper sInstance;
    /**
     * Set by initialize and again whenever initializeGraphServiceClient builds a new Graph client.
     */
    private boolean mInitialized = false;
    /**
     * Created on the first getGraphServiceClient call and given to the Graph client, so each token
     * stored here reaches every later request.
     */
    private SilentAuthenticationProvider mSilentAuthenticationProvider;
    /**
     * Holds only the failure of the latest silent token request, because callAcquireTokenSilent
     * clears it on entry; getGraphServiceClient throws it when set.
     */
    private MsalException mAuthenticationException;
    /**
     * Built once by initializeGraphServiceClient; logOut sets it to null so the next operation
     * builds a fresh client.
     */
    private IGraphServiceClient mGraphServiceClient;
    /**
     * Stays null until the asynchronous onCreated callback in createPublicApplication assigns it,
     * which is why getPublicClientApplication polls for it.
     */
    private IPublicClientApplication mPublicClientApplication;
    /**
     * Copied from the created application's configuration; decides whether account lookup and
     * sign-out use the multiple-account or the single-account API.
     */
    private AccountMode mAccountMode;

    /**
     * Screen that receives the sign-in outcome; the interactive callbacks set it back to null
     * after reporting.
     */
    private IOneDriveAuthenticationCallback mAuthenticationStarter;
    /**
     * Weak reference to the application context, used by callbacks and by the auth provider, which
     * have no context of their own.
     */
    private WeakReference<Context> mApplicationContext;
    /**
     * Volatile so that cancelUpload, called from another thread, sees the uploader set by
     * uploadFile; null whenever no upload is running.
     */
    private volatile OneDriveUploadProvider mCurrentUploader;
    /**
     * Failure recorded by the upload progress callback; uploadFile resets it before each upload
     * and throws it after cleanup.
     */
    private Exception mUploadException;

    private OneDriveHelper() {
    }

    /**
     * Creates the instance on first use and returns the same object on every later call.
     */
    public static OneDriveHelper getInstance() {
        if (sInstance == null) {
            sInstance = new OneDriveHelper();
        }

        return sInstance;
    }

    @Override
    public void initialize(Context context) {
        // Stored before createPublicApplication runs, because that method passes
        // mApplicationContext.get() to the MSAL create call.
        mApplicationContext = new WeakReference<>(context.getApplicationContext());
        createPublicApplication(context);
        mInitialized = true;
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public boolean areSettingsValid(Context context) {
        // Both values are written by a successful interactive sign-in and cleared by logOut, so
        // either one missing means the user must sign in again.
        return PreferenceHelper.getBooleanPreference(context, "one_drive_authenticated") &&
                !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "one_drive_account"));
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.one_drive);
    }

    @Override
    public boolean isFolderCreationSupported() {
        return true;
    }

    @WorkerThread
    @Override
    public void logOut(Context context) {
        // Local preferences are cleared before any MSAL call, so areSettingsValid reports false
        // even if the account removal below fails.
        PreferenceHelper.setBooleanPreference(context, "one_drive_authenticated", false);
        PreferenceHelper.removePreference(context, "one_drive_account");
        PreferenceHelper.removePreference(context, "one_drive_folder");
        PreferenceHelper.removePreference(context, "one_drive_folder_id");
        // Dropping the client forces initializeGraphServiceClient to build a new one on the next
        // operation.
        mGraphServiceClient = null;
        try {
            // If the client application has not been created yet, only the local state above is
            // cleared.
            if (mPublicClientApplication != null && mAccountMode != null) {
                if (mAccountMode == AccountMode.MULTIPLE) {
                    try {
                        IMultipleAccountPublicClientApplication multipleAccountPublicClientApplication = (IMultipleAccountPublicClientApplication)mPublicClientApplication;
                        List<IAccount> accounts = multipleAccountPublicClientApplication.getAccounts();
                        // Only the first cached account is removed, matching
                        // callAcquireTokenSilent, which always uses the first account in
                        // multiple-account mode.
                        if (accounts.size() >= 1) {
                            multipleAccountPublicClientApplication.removeAccount(accounts.get(0));
                        }
                    } catch (InterruptedException | MsalException e) {
                        LogHelper.logError(context, "Failed to remove account", e);
                    }
                } else {
                    try {
                        ISingleAccountPublicClientApplication singleAccountPublicClientApplication = (ISingleAccountPublicClientApplication)mPublicClientApplication;
                        singleAccountPublicClientApplication.signOut();
                    } catch (InterruptedException | MsalException e) {
                        LogHelper.logError(context, "Failed to remove account", e);
                    }
                }
            }
        } catch (Exception e) {
            // Catches any other exception from the account calls, so logOut itself never throws.
            LogHelper.logError(context, "Failed to remove account", e);
        }
    }

    @Override
    public void startAuthentication(Activity activity, Fragment fragment) {
        // The fragment is preferred over the activity as the result receiver. If neither
        // implements the callback, the error is logged, the dialog is still shown and
        // mAuthenticationStarter keeps its earlier value.
        if (fragment instanceof IOneDriveAuthenticationCallback) {
            mAuthenticationStarter = (IOneDriveAuthenticationCallback)fragment;
        } else if (activity instanceof IOneDriveAuthenticationCallback) {
            mAuthenticationStarter = (IOneDriveAuthenticationCallback)activity;
        } else {
            LogHelper.logError(activity, "Neither " + activity + " or " + fragment + " is an instance of IOneDriveAuthenticationCallback");
        }

        // Create ok/cancel dialog
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.cloud_access_type_dialog, null);

        RadioButton fullAccessRadio = dialogView.findViewById(R.id.cloud_access_type_full_radio);
        // Full drive access is the default choice when the dialog opens.
        fullAccessRadio.setChecked(true);

        RadioButton folderAccessRadio = dialogView.findViewById(R.id.cloud_access_type_folder_radio);
        CharSequence folderAccessMessage = activity.getString(R.string.access_to_app_folder_only, activity.getString(R.string.app_name));
        folderAccessRadio.setText(folderAccessMessage);
        TextView oneDriveWarningTextView = dialogView.findViewById(R.id.cloud_access_type_folder_textView);
        oneDriveWarningTextView.setText(R.string.one_drive_for_business_warning);

        dialog.setView(dialogView);
        dialog.setTitle(activity.getString(R.string.select_access_type, activity.getString(R.string.one_drive)));
        // Cancel reports a failed sign-in with no message and never starts MSAL.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.button_cancel), (dialogInterface, which) -> {
            // onAuthenticationCompleted
            if (mAuthenticationStarter != null) {
                mAuthenticationStarter.onOneDriveAuthenticationComplete(false, null);
            }
        });
        // OK starts the interactive sign-in, with app-folder-only scopes when that radio button is
        // checked.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.button_ok), (dialogInterface, which) -> startAuthentication(activity, folderAccessRadio.isChecked()));
        // With both flags off, the dialog can only be closed through its buttons, so the caller
        // always gets either the cancel report or a sign-in attempt.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void testFileUpload(Context context, BackupFolder remoteFolder) throws Exception {
        // Obtaining the client first fails fast with the authentication error before any upload is
        // attempted.
        IGraphServiceClient graphClient = getGraphServiceClient(context);
        final String testFileName = "BackupRestoreTest.txt";
        LogHelper.logDebug("Trying to upload: " + testFileName);

        try {
            String remoteFolderId = remoteFolder.getId();
            // An empty folder id stands for the root of the chosen scope, that is the drive root
            // or the app folder, whose id must be fetched first.
            if (TextUtils.isEmpty(remoteFolderId)) {
                DriveItem rootItem = getRootRequestBuilder(context, graphClient).buildRequest().get();
                remoteFolderId = rootItem.id;
            }

            byte[] testData = context.getString(R.string.test_file, context.getString(R.string.app_name)).getBytes(StandardCharsets.UTF_8);
            // Sends the whole test text in one request to the content of the named child of the
            // folder, instead of through an upload session.
            DriveItem driveItem = graphClient.me().drive().items(remoteFolderId).itemWithPath(testFileName).content().buildRequest().put(testData);

            // A null item is only logged; no exception is raised in that case.
            if (driveItem != null) {
                LogHelper.logDebug("Finished Uploading:" + driveItem.name);
            } else {
                LogHelper.logDebug("Could not upload file:" + testFileName);
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Could not upload file: " + testFileName, e);
            // The failure is rethrown after logging, so the caller still sees the original
            // exception.
            throw e;
        }
    }

    @Override
    public String uploadFile(
            Context context,
            String localFilePath,
            boolean includeFilePath,
            boolean useResumableUpload,
            ContentValues extraParameters,
            IProgressUpdater progressUpdater,
            BackupFile backupFile) throws Exception {

        // The byte count passed to the uploader as the total size of the stream.
        long totalFileSize = BackupFileHelper.Instance().getFileSizeBytes(context, localFilePath);

        LogHelper.logDebug("Trying to upload to OneDrive: " + localFilePath + ", size: " + StorageHelper.getSizeDisplay(totalFileSize));
        InputStream uploadStream = null;

        if (progressUpdater != null && backupFile != null) {
            // Progress is measured in KB with a floor of 1, so the maximum is never zero; for
            // example, a 500-byte backup gives 500 / 1024 = 0, which is raised to 1.
            progressUpdater.resetProgress(
                    context.getString(R.string.sending_backup_one_drive),
                    Math.max((int)(backupFile.getSizeBytes() / 1024), 1),
                    "KB");
        }

        // Acquires a token before any upload step; an authentication failure is thrown from here
        // before the file is opened.
        IGraphServiceClient graphClient = getGraphServiceClient(context);

        // Reset the upload exception
        mUploadException = null;

        String fileName = BackupFileHelper.Instance().getFileName(context, localFilePath);
        try {
            // If no folder id is stored, the root id is fetched once and saved to
            // one_drive_folder_id, so later uploads and getInitialFolder calls skip that lookup.
            BackupFolder initialBackupFolder = getInitialFolder(context);
            String folderId = initialBackupFolder.getId();
            if (TextUtils.isEmpty(folderId)) {
                DriveItem rootItem = getRootRequestBuilder(context, graphClient).buildRequest().get();
                folderId = rootItem.id;
                // Store the folderId for later use
                PreferenceHelper.setStringPreference(context, "one_drive_folder_id", folderId);
            }

            // Empty properties: the session is created with no extra item metadata.
            DriveItemUploadableProperties uploadProperties = new DriveItemUploadableProperties();
            final String remoteFilename = fileName;

            // The file name is percent-encoded with Uri.encode before it is used as a path under
            // the folder.
            IDriveItemRequestBuilder requestBuilder = graphClient.me().drive().items(folderId)
                    .itemWithPath(Uri.encode(remoteFilename, "UTF-8"));
            UploadSession currentUploadSession;

            try {
                // The session URL is saved so that a later 409 conflict can delete this session
                // through deleteUploadSession.
                currentUploadSession = requestBuilder.createUploadSession(uploadProperties).buildRequest().post();
                // Store the upload session URL in preferences in case we need to delete it later
                PreferenceHelper.setStringPreference(context, "one_drive_last_upload_session_url", currentUploadSession.uploadUrl);
            } catch (GraphServiceException ge) {
                String exceptionMessage = ge.getMessage();
                // A message containing 409 Conflict is handled by deleting the last stored session
                // and retrying creation once. If the retry also fails, the first exception, not
                // the retry's, is thrown.
                if (exceptionMessage != null && exceptionMessage.contains("409 : Conflict")) {
                    LogHelper.logDebug("Received conflict error trying to create upload session, attempting to delete session.");
                    try {
                        deleteUploadSession(context, graphClient);
                        currentUploadSession = requestBuilder.createUploadSession(uploadProperties).buildRequest().post();
                        PreferenceHelper.setStringPreference(context, "one_drive_last_upload_session_url", currentUploadSession.uploadUrl);
                    } catch (GraphServiceException e) {
                        LogHelper.logError(context, "Error creating upload session after delete - " + ge.getMessage(true));
                        // Throw the original exception
                        throw ge;
                    }
                } else {
                    LogHelper.logError(context, "Error creating upload session - " + ge.getMessage(true));
                    throw ge;
                }
            }

            // Create the input stream
            uploadStream = BackupFileHelper.createNormalInputStream(context, localFilePath);

            // Stored in the volatile field so that cancelUpload can reach the running uploader
            // from another thread.
            mCurrentUploader = new OneDriveUploadProvider(
                    currentUploadSession,
                    graphClient,
                    uploadStream,
                    totalFileSize,
                    mApplicationContext,
                    useResumableUpload);

            // mUploadException is read right after this call returns, so a failure must have been
            // reported through the callback by then for uploadFile to throw it.
            mCurrentUploader.upload(new ArrayList<>(), new IProgressCallback<DriveItem>() {

                @Override
                public void progress(final long current, final long max) {
                    if (progressUpdater != null) {
                        // Bytes are converted to KB to match the unit passed to resetProgress; for
                        // example, 3,145,728 bytes sent gives 3072.
                        progressUpdater.setProgressValue((int)(current / 1024));
                    }
                }

                @Override
                public void success(DriveItem result) {
                    if (backupFile != null && result != null) {
                        backupFile.setOneDriveId(result.id);
                    }

                    // Removed on success so that a later conflict does not delete the session of a
                    // finished upload.
                    PreferenceHelper.removePreference(context, "one_drive_last_upload_session_url");

                    if (result != null) {
                        LogHelper.logDebug("Finished Uploading to OneDrive:" + result.name);
                    }
                }

                @Override
                public void failure(ClientException ex) {
                    Throwable cause = ex.getCause();
                    // An abort is recorded without logging; a Graph service error is unwrapped
                    // from its ClientException; any other failure keeps the ClientException
                    // itself.
                    if (cause instanceof UploadAbortedException) {
                        mUploadException = (UploadAbortedException)cause;
                    } else if (cause instanceof GraphServiceException) {
                        LogHelper.logError(mApplicationContext.get(), "Failed to upload file to OneDrive", ex);
                        mUploadException = (GraphServiceException)cause;
                    } else {
                        LogHelper.logError(mApplicationContext.get(), "Failed to upload file to OneDrive", ex);
                        mUploadException = ex;
                    }
                }
            }, UPLOAD_CHUNK_SIZE, MAX_UPLOAD_RETRIES);
        } finally {
            // Close the input stream if we opened it ourselves
            if (uploadStream != null) {
                try {
                    uploadStream.close();
                } catch (IOException e) {
                    LogHelper.logError(context, "Could not close the file stream", e);
                }
            }

            // Cleared in every case, so a cancel request after this point only logs that nothing
            // is running.
            mCurrentUploader = null;
        }

        // The recorded failure is thrown only after the stream is closed and the uploader cleared.
        if (mUploadException != null) {
            throw mUploadException;
        }

        // Returns the local file name, not the remote item id; the id is stored on backupFile in
        // the success callback.
        return fileName;
    }

    @Override
    public void cancelUpload() {
        // Copying the volatile field to a local makes the null check and the cancel call use the
        // same uploader even if uploadFile clears the field in between.
        final OneDriveUploadProvider uploader = mCurrentUploader;
        if (uploader != null) {
            // Start the cancel in a separate thread.
            new Thread(() -> {
                // Runs on a new thread, so cancelUpload returns without waiting for the cancel to
                // finish.
                uploader.cancelUpload();
            }).start();
        } else {
            LogHelper.logDebug("Cancel upload requested for OneDrive but there are no uploads in progress.");
        }
    }

    @Override
    public void cancelSearch() {
        // Not implemented
    }

    /**
     * Returns null: this provider performs no search across the drive.
     */
    @Override
    public BackupFileListResult findBackupFiles(Context context) {
        // Not implemented
        return null;
    }

    @Override
    public BackupFolder createFolder(Context context, BackupFolder currentParent, String newFolderName) throws Exception {
        LogHelper.logDebug("Creating new Folder: " + newFolderName + " inside " + currentParent.getName());
        IGraphServiceClient graphClient = getGraphServiceClient(context);
        try {
            // The Folder facet makes the service create a folder instead of a file.
            DriveItem newFolder = new DriveItem();
            newFolder.folder = new Folder();
            newFolder.name = newFolderName;

            String folderId = currentParent.getId();
            // An empty parent id means the root of the chosen scope, resolved to a real id by an
            // extra request.
            if (TextUtils.isEmpty(folderId)) {
                DriveItem rootItem = getRootRequestBuilder(context, graphClient).buildRequest().get();
                folderId = rootItem.id;
            }

            // Posting to the parent's children creates the folder; the returned id and name, not
            // the requested name, build the result.
            DriveItem createdFolder = graphClient.me()
                    .drive()
                    .items(folderId)
                    .children()
                    .buildRequest()
                    .post(newFolder);

            return new BackupFolder(createdFolder.id, createdFolder.name);

        } catch (Exception e) {
            LogHelper.logError(context, "Could not create folder: " + newFolderName, e);
            throw e;
        }
    }

    @Override
    public OperationResult deleteFiles(Context context, List<BackupFile> filesToDelete) {
        // Counts of deleted and failed files are recorded on the result only if the loop finishes.
        OperationResult result = new OperationResult(FileOperation.DeleteBackups);
        int deletedFilesCount = 0;
        int invalidFilesCount = 0;
        IBaseGraphServiceClient graphClient;
        try {
            // If no authenticated client can be built, the whole operation is reported as failed
            // and nothing is deleted.
            graphClient = getGraphServiceClient(context);
        } catch (Exception e) {
            LogHelper.logError(context, "Couldn't delete files", e);
            result.setFailed(true);
            result.setMessage(e.getMessage());
            return result;
        }

        for (BackupFile fileToDelete : filesToDelete) {
            try {
                // The generic cloud id is used first; the OneDrive id, set by uploadFile on
                // success, is the fallback.
                String remoteId = fileToDelete.getCloudId();
                if (TextUtils.isEmpty(remoteId)) {
                    remoteId = fileToDelete.getOneDriveId();
                }
                LogHelper.logDebug(String.format(Locale.US, "Trying to delete %1$s from OneDrive", remoteId));
                // Deleted by item id, so the file's folder or path does not matter.
                graphClient.me().drive().items(remoteId).buildRequest().delete();

                LogHelper.logDebug(String.format(Locale.US, "Successfully deleted %1$s from OneDrive", fileToDelete.getFileName()));
                deletedFilesCount++;
            } catch (ClientException e) {
                // A Graph client error counts the file as invalid and moves on to the next file.
                LogHelper.logError(context, "Couldn't delete file: " + fileToDelete.getFullPath(), e);
                // Keep processing other files, but make a note that at least one file could not be deleted
                invalidFilesCount++;
            } catch (Exception e) {
                // Any other exception ends the loop at once and returns a failed result, before
                // the counts are recorded.
                LogHelper.logError(context, "Couldn't delete file: " + fileToDelete.getFullPath(), e);
                result.setFailed(true);
                result.setMessage(e.getMessage());
                return result;
            }
        }
        result.setInvalidCount(invalidFilesCount);
        result.setSuccessfulCount(deletedFilesCount);
        return result;
    }

    @Override
    public int deleteOldFiles(int retentionDays, boolean deleteInLocal, Context context) {
        // A retention of 0 or less turns cleanup off and reports no deletions.
        if (retentionDays < 1) {
            return 0;
        }

        int deletedCount = 0;
        IGraphServiceClient graphClient;
        try {
            graphClient = getGraphServiceClient(context);
        } catch (Exception e) {
            LogHelper.logError(context, "Couldn't delete old files", e);
            return deletedCount;
        }

        LogHelper.logDebug("Checking if there are old files to delete from OneDrive");

        GregorianCalendar calendar = new GregorianCalendar();
        // The cutoff is midnight at the start of the day retentionDays ago; for example, with 7
        // days on the 15th the cutoff is the 8th at 00:00 local time, and only files modified
        // before that are deleted.
        calendar.add(Calendar.DAY_OF_MONTH, -retentionDays);
        long deleteBeforeTime = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        try {
            BackupFolder initialFolder = getInitialFolder(context);
            // Uses the same stored folder as uploads, falling back to the scope root when no id is
            // saved.
            String folderId = initialFolder.getId();

            if (TextUtils.isEmpty(folderId)) {
                DriveItem rootItem = getRootRequestBuilder(context, graphClient).buildRequest().get();
                folderId = rootItem.id;
            }

            // Requests 100 children per page and only the fields the checks below need, including
            // parentReference for the direct-child test.
            IBaseCollectionPage driveItemCollectionPage = graphClient.me().drive().items(folderId).children().buildRequest()
                    .top(100)
                    .select("id,name,lastModifiedDateTime,file,folder,size,parentReference").get();
            if (driveItemCollectionPage != null) {
                boolean hasNext;
                do {
                    for (DriveItem item : (List<DriveItem>) driveItemCollectionPage.getCurrentPage()) {
                        // Validate that the item is a direct child of the folder before deleting it.
                        if (item.file != null && BackupFileHelper.hasSupportedFilenameSuffix(item.name.toLowerCase(Locale.US)) &&
                                item.parentReference.id.equals(folderId) && item.lastModifiedDateTime.getTimeInMillis() < deleteBeforeTime) {
                            LogHelper.logDebug("Deleting old file " + item.parentReference.path + "/" + item.name);
                            graphClient.me().drive().items(item.id).buildRequest().delete();
                            deletedCount++;
                        }
                    }
                    // The loop keeps following next-page links until the service returns none.
                    IDriveItemCollectionRequestBuilder nextPage = (IDriveItemCollectionRequestBuilder) driveItemCollectionPage.getNextPage();
                    hasNext = (nextPage != null);

                    if (hasNext) {
                        LogHelper.logDebug("Requesting next page from OneDrive");
                        driveItemCollectionPage = nextPage.buildRequest().get();
                    }
                } while (hasNext);
            }
        } catch (Exception e) {
            // Any error stops further deletions; the count of files already deleted is still
            // returned.
            LogHelper.logError(context, "Could not delete old files", e);
        }

        LogHelper.logDebug(String.format(Locale.US,"Deleted %1$d old files", deletedCount));
        return deletedCount;
    }

    @Override
    public BackupFile downloadFile(Context context, BackupFile fileToDownload, String localFolder, IProgressUpdater progressUpdater) throws CustomException {
        try {
            IBaseGraphServiceClient graphClient = getGraphServiceClient(context);

            String remoteId = fileToDownload.getCloudId();

            LogHelper.logDebug("Downloading " + fileToDownload.getFullPath() + " from OneDrive");
            // Picks the local file to write to; null means no writable location, and the method
            // returns null without contacting the drive.
            BackupFile localFileToCreate = BackupFileHelper.Instance().getBackupFileToRetrieveContent(context, fileToDownload.getFileName(), localFolder);

            if (localFileToCreate == null) {
                LogHelper.logWarn("Could not find a place to download the file " + fileToDownload.getFileName());
                return null;
            }

            // A pending cancel is consumed here by resetting the flag, so the next download is not
            // cancelled by the same request.
            if (BackupFileHelper.Instance().isCancelRequested()) {
                LogHelper.logDebug("Cancel requested. Not trying to get a stream for the file");
                BackupFileHelper.Instance().resetCancelFlag();
                return null;
            }

            // Fetches the file's content stream by the remote item id.
            InputStream downloadStream = graphClient.me().drive().items(remoteId).content().buildRequest().get();
            if (downloadStream != null) {
                LogHelper.logDebug(String.format("Downloading %s from OneDrive to %s", fileToDownload.getFullPath(), localFileToCreate.getFullPath()));
                // The helper writes the stream to the local file and reports progress through
                // progressUpdater.
                BackupFileHelper.Instance().downloadFile(context, downloadStream, localFileToCreate, progressUpdater);
                LogHelper.logDebug("Finished downloading " + fileToDownload.getFullPath() + " from OneDrive");

                // Store the location and remote ID in the local file instance
                localFileToCreate.setBackupLocation("OneDrive");
                // These values mark the local copy as fetched by download from this provider and
                // keep its remote id.
                localFileToCreate.setRestoreFetchMethod("download");
                localFileToCreate.setCloudId(fileToDownload.getCloudId());
                return localFileToCreate;
            } else {
                LogHelper.logDebug("Could not open input stream for OneDrive file " + fileToDownload.getFileName());
                return null;
            }
        } catch (IOException e) {
            // Network I/O failures become the generic network error message; any other exception
            // is wrapped with its own message.
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.network_error));
        } catch (Exception e) {
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.error_downloading, e.getMessage()));
        }
    }

    @Override
    public String getFolderForDisplay(Context context, String folderToDisplay, String parentFolderName) {
        // Builds the folder path shown to the user. For example, folderToDisplay "Backups" with no
        // parent and app-folder access gives the my_drive text followed by /Apps/SMS Backup and
        // Restore/Backups. A leading slash on the folder is not doubled, and an empty value or "/"
        // shows only the root.
        final String baseFolder = context.getString(R.string.my_drive);
        String rootFolder = baseFolder;
        if (PreferenceHelper.getBooleanPreference(context, "one_drive_folder_access_only")) {
            rootFolder = baseFolder + "/Apps/SMS Backup and Restore";
        }
        if (!TextUtils.isEmpty(folderToDisplay) && !folderToDisplay.equals("/")) {
            return (TextUtils.isEmpty(parentFolderName) ? rootFolder : parentFolderName) +
                    (folderToDisplay.startsWith("/") ? "" : "/") + folderToDisplay;
        } else {
            return rootFolder;
        }
    }

    @Override
    public BackupFileListResult getBackupFilesInFolder(Context context, BackupFolder folder, boolean includeFolders) throws Exception {

        // Missing sign-in preferences clear all OneDrive state and fail with the authentication
        // message before any network call.
        if (!areSettingsValid(context)) {
            LogHelper.logError(context, "The configured account is not valid, need re-authentication. Settings will be cleared.");
            logOut(context);
            throw new CustomException(context.getString(R.string.authentication_failed));
        }

        BackupFileListResult result = new BackupFileListResult();
        List<BackupFile> fileList = new ArrayList<>();
        String folderId;
        // A null folder becomes an empty id, which lists the root of the chosen scope.
        if (folder == null) {
            folderId = "";
        } else {
            folderId = folder.getId();
        }

        LogHelper.logDebug("Starting to load file list from OneDrive...");

        try {
            IGraphServiceClient graphClient = getGraphServiceClient(context);

            IDriveItemCollectionRequestBuilder driveItemRequestBuilder;
            if (TextUtils.isEmpty(folderId)) {
                driveItemRequestBuilder = getRootRequestBuilder(context, graphClient).children();
            } else {
                // The parent is looked up only when the folder has none yet. A folder that no
                // longer exists raises CloudFolderNotFoundException, which the catch below
                // rethrows unchanged.
                if (folder != null && folder.getParent() == null) {
                    BackupFolder parentFolder = retrieveParentFolder(graphClient, context, folderId, folder.getName());
                    folder.setParent(parentFolder);
                }

                driveItemRequestBuilder = graphClient.me().drive().items(folderId).children();
            }

            // Up to 500 children per page, with only the fields used to build the entries.
            IBaseCollectionPage driveItemCollectionPage = driveItemRequestBuilder.buildRequest()
                    .top(500)
                    .select("id,name,lastModifiedDateTime,file,folder,size")
                    .get();

            if (driveItemCollectionPage != null) {
                boolean hasNext;
                do {
                    for (DriveItem item : (List<DriveItem>) driveItemCollectionPage.getCurrentPage()) {
                        // Files without a supported backup suffix are skipped; folders are listed
                        // only when includeFolders is true.
                        if (item.file != null) {
                            // Don't include unsupported files
                            if (BackupFileHelper.hasSupportedFilenameSuffix(item.name)) {
                                BackupFile backupFile = new BackupFile(folderId, item.name, item.lastModifiedDateTime.getTimeInMillis(), false, item.size);
                                backupFile.setBackupLocation("OneDrive");
                                backupFile.setCloudId(item.id);
                                // calls is checked before sms, so a name containing both is marked
                                // as calls only.
                                if (item.name.contains("calls")) {
                                    backupFile.setHasCalls();
                                } else if (item.name.contains("sms")) {
                                    backupFile.setHasMessages();
                                }
                                fileList.add(backupFile);
                                // HasFiles turns true only for backup files; folder entries leave
                                // it false.
                                result.HasFiles = true;
                            }
                        } else if (item.folder != null && includeFolders) {
                            // Create entries for the items for which "folder" is not null
                            BackupFile backupFolder = new BackupFile(folderId, item.name, 0, true, 0);
                            // Folder entries carry the remote id so that a later listing can open
                            // them by id.
                            backupFolder.setBackupLocation("OneDrive");
                            backupFolder.setCloudId(item.id);
                            fileList.add(backupFolder);
                        }
                    }
                    IDriveItemCollectionRequestBuilder nextPage = (IDriveItemCollectionRequestBuilder) driveItemCollectionPage.getNextPage();
                    hasNext = (nextPage != null);

                    if (hasNext) {
                        LogHelper.logDebug("Loaded " + fileList.size() + " items, requesting next page from OneDrive");
                        driveItemCollectionPage = nextPage.buildRequest().get();
                    }
                } while (hasNext);
            }

            LogHelper.logDebug("Finished loading " + fileList.size() + " files");
            result.Files = fileList;
            return result;
        } catch (MsalUiRequiredException | OneDriveUserMissingException e) {
            // If we're not able to acquire a token silently, log out and force the user to re-authenticate.
            LogHelper.logDebug("Logging out of OneDrive since we need the user to log in again");
            // A silent token failure needing user interaction, or a missing account, clears the
            // saved sign-in before the exception is passed on.
            logOut(context);
            throw e;
        } catch (CloudFolderNotFoundException cnfe) {
            throw cnfe;
        } catch (ClientException ce) {
            LogHelper.logError(context, "Could not get file list", ce);
            // Check for additional information regarding the exception to provide more accurate error messages.
            Throwable cause = ce.getCause();
            // An IllegalArgumentException whose message names an unknown pattern character is
            // shown as the device-not-supported message; any other client error uses the generic
            // file-list message.
            if (cause instanceof IllegalArgumentException) {
                final String UNKNOWN_PATTERN_EXCEPTION = "Unknown pattern character";
                String exceptionMessage = cause.getMessage();
                if (exceptionMessage != null && exceptionMessage.contains(UNKNOWN_PATTERN_EXCEPTION)) {
                    throw new CustomException(context.getString(R.string.device_not_supported_one_drive));
                }
            }
            throw new CustomException(String.format(context.getString(R.string.error_fetching_file_list), ce.getMessage()));
        } catch (Exception e) {
            LogHelper.logError(context, "Could not get file list", e);
            throw new CustomException(String.format(context.getString(R.string.error_fetching_file_list), e.getMessage()));
        }
    }

    @Override
    public BackupFolder getInitialFolder(Context context) {
        // Either value may be absent; callers treat an empty id as the root of the chosen scope.
        String folderPath = PreferenceHelper.getStringPreference(context, "one_drive_folder");
        String folderId = PreferenceHelper.getStringPreference(context, "one_drive_folder_id");
        return new BackupFolder(folderId, folderPath);
    }

    private void callAcquireToken(final Activity activity, boolean folderAccessOnly, final AuthenticationCallback callback) {
        // The scopes follow the access type picked in the dialog, which startAuthentication has
        // already saved to preferences.
        final String[] SCOPE = folderAccessOnly ? SCOPES_APP_FOLDER_ACCESS : SCOPES_FULL_ACCESS;
        // Starts the interactive sign-in; the result arrives through the callback built in
        // startAuthentication.
        getPublicClientApplication().acquireToken(activity, SCOPE, callback);
    }

    private IPublicClientApplication getPublicClientApplication() {
        // Try up to 10 times to get the application, sleeping between attempts
        for (int i = 0; i < 10; i++) {
            if (mPublicClientApplication != null) {
                return mPublicClientApplication;
            }
            try {
                LogHelper.logDebug("mPublicClientApplication is null, sleeping " + (i + 1) + "...");
                Thread.sleep(200);
            } catch (InterruptedException e) {
                LogHelper.logDebug("Failed to sleep while awaiting PublicClientApplication");
            }
        }

        return mPublicClientApplication;
    }

    private void callAcquireTokenSilent(Context context, boolean forceRefresh) throws OneDriveUserMissingException {
        // Cleared first so that getGraphServiceClient sees only this call's failure.
        mAuthenticationException = null; // Assume no error initially
        IPublicClientApplication currentPublicClientApplication = getPublicClientApplication();

        // Get the current account
        IAccount account;
        if (mAccountMode == AccountMode.MULTIPLE) {
            List<IAccount> users;
            try {
                // A NullPointerException here clears the MSAL credential cache preferences, so the
                // next call starts from an empty cache, and the method reports a missing user.
                users = ((MultipleAccountPublicClientApplication) currentPublicClientApplication).getAccounts();
            } catch (NullPointerException e) {
                LogHelper.logError(context, "OneDrive getUsers threw exception, clearing credential cache.", e);
                // Clear the credential cache as another call will just crash.
                context.getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE)
                        .edit().clear().apply();
                throw new OneDriveUserMissingException();
            } catch (InterruptedException | MsalException e) {
                LogHelper.logError(context, "Failed to load current account", e);
                throw new OneDriveUserMissingException();
            }
            // No cached account means the user must sign in again.
            if (users.size() < 1) {
                LogHelper.logError(context, "OneDrive getUsers resulted in 0 users.");
                throw new OneDriveUserMissingException();
            }

            // Assume that we only have one.
            account = users.get(0);
        } else {
            try {
                // In single-account mode the signed-in account is read from the current-account
                // result; null means nobody is signed in.
                account = ((SingleAccountPublicClientApplication) currentPublicClientApplication)
                        .getCurrentAccount().getCurrentAccount();
            } catch (InterruptedException | MsalException e) {
                LogHelper.logError(context, "Failed to load current account", e);
                throw new OneDriveUserMissingException();
            }
            if (account == null) {
                LogHelper.logError(context, "No current OneDrive account is signed in.");
                throw new OneDriveUserMissingException();
            }
        }

        // The scopes must match those granted at sign-in, so they come from the same preference
        // that startAuthentication saved.
        boolean appFolderOnly = PreferenceHelper.getBooleanPreference(context, "one_drive_folder_access_only");
        AcquireTokenSilentParameters parameters = new AcquireTokenSilentParameters.Builder()
                .fromAuthority(account.getAuthority())
                .forAccount(account)
                .withScopes(appFolderOnly ? Arrays.asList(SCOPES_APP_FOLDER_ACCESS) : Arrays.asList(SCOPES_FULL_ACCESS))
                .forceRefresh(forceRefresh)
                .build();

        try {
            IAuthenticationResult authenticationResult = currentPublicClientApplication.acquireTokenSilent(parameters);
            LogHelper.logDebug("OneDrive token expires at " + LogHelper.getDateTimeForLogging(authenticationResult.getExpiresOn()));
            // The provider stores the new token and computes its refresh time from the token's
            // expiry.
            mSilentAuthenticationProvider.setAuthenticationResult(authenticationResult);
        } catch (InterruptedException e) {
            LogHelper.logError(context, "Failed to request access token silently", e);
            throw new OneDriveUserMissingException();
        } catch (MsalException e) {
            LogHelper.logError(mApplicationContext.get(), "OneDrive Authentication failed - " + e.getMessage(), e);

            // If the failure was caused by an IOException, try again later and don't log out completely
            Throwable cause = e.getCause();
            // An IOException as the direct cause or one level deeper is treated as a network
            // failure and keeps the sign-in; any other MSAL failure logs the user out.
            if (cause != null && (cause instanceof IOException || cause.getCause() instanceof IOException)) {
                LogHelper.logDebug("Failed to acquire token due to network errors, will need to try again later.");
            } else {
                LogHelper.logDebug("Logging out of OneDrive since we need the user to log in again");
                logOut(mApplicationContext.get());
            }

            // The failure is kept for getGraphServiceClient to throw, and given to the provider so
            // that a request sent without a token fails with it.
            mAuthenticationException = e;
            mSilentAuthenticationProvider.setClientException(new ClientException(e.getMessage(), e));
        }
    }

    /**
     * Deletes the last stored upload session.
     *
     * @param context the context used to retrieve the stored upload session url
     * @param graphServiceClient the graph service client
     */
    private void deleteUploadSession(Context context, IGraphServiceClient graphServiceClient) {
        // Uses the URL saved when the last session was created; without one there is nothing to
        // delete.
        String sessionUrl = PreferenceHelper.getStringPreference(context, "one_drive_last_upload_session_url");
        if (TextUtils.isEmpty(sessionUrl)) {
            LogHelper.logWarn("No upload session url to delete!");
            return;
        }
        // An empty anonymous subclass lets a request target the absolute session URL instead of a
        // Graph path.
        BaseRequest request = new BaseRequest(sessionUrl, graphServiceClient, new ArrayList<>(), OneDriveHelper.class) {
        };
        request.setHttpMethod(HttpMethod.DELETE);
        try {
            // A failed delete is only logged, because the caller retries session creation either
            // way.
            request.getClient().getHttpProvider().send(request, ChunkedUploadResult.class, null);
            LogHelper.logWarn("Successfully deleted upload session");
        } catch (GraphServiceException e) {
            // We can ignore this and simply try to upload again
            LogHelper.logError(context, "Error deleting old upload session - " + e.getMessage(true));
        }
    }
    private IGraphServiceClient getGraphServiceClient(Context context) throws Exception {
        // Created once and kept for the life of the instance, because the Graph client holds this
        // same provider.
        if (mSilentAuthenticationProvider == null) {
            mSilentAuthenticationProvider = new SilentAuthenticationProvider();
        }
        initializeGraphServiceClient();
        // Force the authentication to be run when the request is created to ensure we have a valid token
        callAcquireTokenSilent(context, false);
        // Thrown after the client is built, so the client stays cached for the next attempt.
        if (mAuthenticationException != null) {
            throw mAuthenticationException;
        }

        return mGraphServiceClient;
    }

    private IDriveItemRequestBuilder getRootRequestBuilder(Context context, IGraphServiceClient graphClient) {
        // App-folder access resolves the root to the special approot item; full access uses the
        // drive root.
        boolean appFolderOnly = PreferenceHelper.getBooleanPreference(context, "one_drive_folder_access_only");
        if (appFolderOnly) {
            return graphClient.me().drive().special("approot");
        } else {
            return graphClient.me().drive().root();
        }
    }

    /**
     * Creates a {@link PublicClientApplication}.  This MUST be called after the class has
     * been initialized.
     */
    private synchronized void createPublicApplication(Context context) {
        // Synchronized and guarded by the null check, so repeated initialize calls start creation
        // only until the application exists.
        if (mPublicClientApplication == null) {
            LogHelper.logDebug("Creating PublicClientApplication");
            // The mode stays null until creation completes, and logOut skips the MSAL calls while
            // it is null.
            mAccountMode = null;
            // Creation is asynchronous: the fields below are set later on the listener, and no
            // result is available when this method returns.
            PublicClientApplication.create(mApplicationContext.get(), APP_ID, null,
                    "msal" + APP_ID + "://auth", new IPublicClientApplication.ApplicationCreatedListener() {
                        @Override
                        public void onCreated(IPublicClientApplication publicClientApplication) {
                            LogHelper.logDebug("PublicClientApplication created");
                            PublicClientApplicationConfiguration config = publicClientApplication.getConfiguration();
                            config.setPowerOptCheckEnabled(false);
                            // The mode is set before the application field, so once
                            // getPublicClientApplication sees a non-null application the mode is
                            // already known.
                            mAccountMode = config.getAccountMode();
                            mPublicClientApplication = publicClientApplication;
                        }

                        @Override
                        public void onError(MsalException exception) {
                            // On error the application field stays null, so
                            // getPublicClientApplication waits its full time and returns null.
                            LogHelper.logError(context, "Failed to create PublicClientApplication", exception);
                        }
                    });
        }
    }

    private synchronized void initializeGraphServiceClient() {
        // Built once with the shared provider; logOut resets the field so a new client is built on
        // the next use.
        if (mGraphServiceClient == null) {
            mGraphServiceClient = GraphServiceClient
                    .builder()
                    .authenticationProvider(mSilentAuthenticationProvider)
                    .logger(new ILogger() {
                        @Override
                        public void setLoggingLevel(LoggerLevel loggerLevel) {}

                        @Override
                        public LoggerLevel getLoggingLevel() {
                            // Only error-level SDK messages are requested, and logDebug discards
                            // any debug messages.
                            return LoggerLevel.ERROR;
                        }

                        @Override
                        public void logDebug(String s) {}

                        @Override
                        public void logError(String s, Throwable throwable) {
                            // SDK errors are written to the app's debug log instead of being
                            // shown.
                            LogHelper.logDebug("GRAPH ERROR: " + s, throwable);
                        }
                    })
                    .buildClient();

            mInitialized = true;
        }
    }

    private void startAuthentication(final Activity activity, boolean folderAccessOnly) {
        // The access choice is saved before sign-in, so later silent token requests, the root
        // lookup and the display path use the same scope.
        PreferenceHelper.setBooleanPreference(activity, "one_drive_folder_access_only", folderAccessOnly);
        callAcquireToken(activity, folderAccessOnly, new AuthenticationCallback() {
            @Override
            public void onCancel() {
                LogHelper.logDebug("OneDrive login cancelled");
                // onAuthenticationCompleted (canceled)
                if (mAuthenticationStarter != null) {
                    mAuthenticationStarter.onOneDriveAuthenticationComplete(false, null);
                    // Cleared after reporting so that a later result does not reach a screen that
                    // has already been answered.
                    mAuthenticationStarter = null;
                }
            }

            /**
             * Successfully got a token, store the account details.
             */
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                LogHelper.logDebug("OneDrive Successfully authenticated");
                Context context = mApplicationContext.get();
                try {
                    // Sets the two values that areSettingsValid checks; the account's user name is
                    // stored for display.
                    PreferenceHelper.setBooleanPreference(context, "one_drive_authenticated", true);
                    PreferenceHelper.setStringPreference(context, "one_drive_account", authenticationResult.getAccount().getUsername());

                    // onAuthenticationCompleted
                    if (mAuthenticationStarter != null) {
                        mAuthenticationStarter.onOneDriveAuthenticationComplete(true, null);
                        mAuthenticationStarter = null;
                    }
                } catch (Exception e) {
                    LogHelper.logError(context, "Could not Encrypt SessionToken Data", e);
                }
            }

            /**
             * Failed to acquire token.
             */
            @Override
            public void onError(MsalException exception) {
                LogHelper.logError(mApplicationContext.get(), "OneDrive Authentication failed", exception);

                // Check for specific exceptions
                String customMessage = null;

                String exceptionMessage = exception.getMessage();
                // A message containing this marker gets a specific user message; otherwise
                // customMessage stays null.
                if (exceptionMessage != null && exceptionMessage.contains("chrome_not_installed")) {
                    customMessage = mApplicationContext.get().getString(R.string.chrome_needed_for_auth);
                }

                // onAuthenticationCompleted
                if (mAuthenticationStarter != null) {
                    mAuthenticationStarter.onOneDriveAuthenticationComplete(false, customMessage);
                    mAuthenticationStarter = null;
                }
            }
        });
    }

    private BackupFolder retrieveParentFolder(IGraphServiceClient graphClient, Context context, String folderId, String folderPath)
            throws CloudFolderNotFoundException {
        String parentFolderId;
        try {
        	LogHelper.logDebug("Trying to retrieve parent folder for: '" + folderPath + "'");
            // Fetches the folder item itself to read its parent reference; a null item is reported
            // as a missing folder.
            DriveItem currentDriveItem = graphClient.me().drive().items(folderId).buildRequest().get();
            if (currentDriveItem == null) {
                throw new CloudFolderNotFoundException(folderPath);
            }
            if (currentDriveItem.parentReference != null && currentDriveItem.parentReference.id != null) {
                parentFolderId = currentDriveItem.parentReference.id;
                String folderName = folderPath;
                // The parent path is the text before the last slash; for example, Backups/Phone
                // gives Backups, and a name without a slash is used whole.
                if (folderName.contains("/")) {
                    folderName = folderName.substring(0, folderName.lastIndexOf("/"));
                }
                // Returns null when the item has no parent reference.
                return new BackupFolder(parentFolderId, folderName);
            }

            // The folder has no parent reference.
            return null;
        } catch (GraphServiceException gse) {
        	String exceptionMessage = gse.getMessage();
			// This must be handled differently as it may be thrown if the stored folder has been deleted.
            if (exceptionMessage != null && exceptionMessage.contains("404 : Not Found")) {
				throw new CloudFolderNotFoundException(folderPath);
			} else {
            	LogHelper.logError(context, "Could not get folder", gse);
            	throw gse;
			}
        } catch (Exception ex) {
			LogHelper.logError(context, "Could not lookup parent folder for : " + folderPath, ex);
			throw ex;
        }
    }

    /**
     * Graph authentication hook. It refreshes the token through callAcquireTokenSilent when none
     * is stored or the stored one is near expiry, and then sets the Authorization header on each
     * request.
     */
    private class SilentAuthenticationProvider implements IAuthenticationProvider {

        /**
         * Last token obtained by callAcquireTokenSilent; null until the first success.
         */
        private IAuthenticationResult mAuthenticationResult;
        /**
         * Failure thrown from authenticateRequest when no token is available.
         */
        private ClientException mClientException;
        /**
         * Time in milliseconds after which the token is treated as expired: one minute before its
         * real expiry.
         */
        private long mTokenExpiry;

        /**
         * Get the authorization information for the silent request.
         */
        @Override
        public void authenticateRequest(IHttpRequest request) {
            // Get a new token if it doesn't exist OR if the token expires in the next 1 min.
            if (mAuthenticationResult == null || mTokenExpiry < System.currentTimeMillis()) {
                // A forced refresh is requested so that a new token replaces the stale one.
                LogHelper.logDebug("Forcing OneDrive token refresh");
                try {
                    callAcquireTokenSilent(mApplicationContext.get(), true);
                } catch (OneDriveUserMissingException e) {
                    // A missing account is only logged here; the null check below decides whether
                    // the request can proceed.
                    LogHelper.logError(mApplicationContext.get(), "Failed to acquire token", e);
                }
            }

            // Without any stored token, the request fails with the last recorded client exception.
            if (mAuthenticationResult == null) {
                throw mClientException;
            }

            // Set the Authorization header for the request, using the Bearer authentication scheme.
            // Any existing Authorization header is removed before adding the new one.
            List<HeaderOption> headers = request.getHeaders();
            // An existing Authorization header is replaced, so a retried request does not carry
            // two tokens.
            int foundIndex = -1;
            for (int i=0; i < headers.size(); i++) {
                String headerName = headers.get(i).getName();
                if ("Authorization".equals(headerName)) {
                    foundIndex = i;
                    break;
                }
            }
            if (foundIndex > -1) {
                headers.remove(foundIndex);
            }

            request.addHeader("Authorization", "BEARER " + mAuthenticationResult.getAccessToken());
        }

        public void setAuthenticationResult(IAuthenticationResult authenticationResult) {
            mAuthenticationResult = authenticationResult;
            // For example, a token expiring at 10:00:00 is refreshed on any request from 09:59:00
            // on.
            mTokenExpiry = authenticationResult.getExpiresOn().getTime() - TimeUnit.MINUTES.toMillis(1);
        }

        public void setClientException(ClientException clientExp) {
            mClientException = clientExp;
        }
    }

    /**
     * Implemented by the screen that starts sign-in; success is false on cancel or error, and
     * customMessage is null unless a specific error was recognized.
     */
    public interface IOneDriveAuthenticationCallback {
        // This is called when the authentication process has been completed.
        // Includes both successful and failed login attempts.
        void onOneDriveAuthenticationComplete(boolean success, String customMessage);
    }
}
