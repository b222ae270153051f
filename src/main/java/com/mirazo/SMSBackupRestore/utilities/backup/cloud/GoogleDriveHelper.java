/*
 * Stores and lists backup files in a Google Drive account through the Drive v3 client. It
 * authenticates a chosen account, resolves slash-separated folder paths to Drive folder ids
 * (creating missing folders when asked), and lists, downloads, uploads, trashes and prunes backup
 * XML files. A single shared instance holds the credential and the Drive service, so initialize,
 * or the account-picker flow started by startAuthentication and finished in
 * processAuthenticatedIntent, must set them before any remote call. The account name,
 * authenticated flag, folder name and cached folder id live in preferences, which getInitialFolder
 * reads and logOut clears. Lookups, listings, folder creation and uploads retry rate-limited
 * responses through delayForExponentialBackOff, and uploads run as chunked resumable requests
 * whose progress listener is kept so cancelUpload can reach it.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.Comment;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.LocalBackupFolderException;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class GoogleDriveHelper implements ICloudHelper {
    /**
     * Drive represents folders as files carrying this MIME type. "root" is the alias the Drive
     * query language accepts for the top of My Drive, and getFolderId returns it for empty or "/"
     * paths.
     */
    private static final String
            FOLDER_MIME_TYPE = "application/vnd.google-apps.folder",
            ROOT_FOLDER_ALIAS = "root";
    /**
     * Back-off loops compare their attempt counter with this value. Delays grow as 2^attempt
     * seconds, so attempt 5 waits 32–33 s.
     */
    private static final int EXPONENTIAL_BACK_OFF_MAX_RETRY = 6;
    /**
     * Counts total upload attempts, the first one included: the counter is incremented before each
     * try, and a retry is allowed only while it is below 3.
     */
    private static final int MAX_UPLOAD_RETRIES = 3;
    /**
     * Fixed pause before an upload retry when the error is neither a missing folder nor a rate
     * limit.
     */
    private static final int RETRY_INTERVAL_IN_SECONDS = 10;
    /**
     * Size of each resumable upload chunk in bytes, 2 MiB. MediaHttpUploader needs chunk sizes
     * that are multiples of 256 KiB, and this is 8 × 262144.
     */
    private static final int UPLOAD_CHUNK_SIZE = 2097152;

    /**
     * Created lazily by getInstance; every caller shares the credential, the service and the
     * cancel flags below.
     */
    private static GoogleDriveHelper sInstance;

    /**
     * Drive client built from mCredential. It stays null until an initialize overload or the
     * account-picker result sets it, so remote methods need initialization first.
     */
    private Drive mService;
    private boolean mInitialized = false;
    /**
     * Set by cancelSearch. getBackupFilesInFolder reads it only when a listing fails with
     * InterruptedIOException: a set flag turns the failure into an empty result instead of a
     * network error, and the flag is then cleared.
     */
    private boolean mCancelFileLoadRequested;
    /**
     * Listener of the upload request in progress, or null between requests. It is volatile because
     * cancelUpload may read it on a different thread from the one running uploadFile.
     */
    private volatile GoogleCloudUploadProgressListener mCurrentProgressListener;
    /**
     * Marks the current upload as cancelled, so the failure it causes is rethrown rather than
     * retried. uploadFile clears it at the start of each call.
     */
    private volatile boolean mCancellingUpload;

    /**
     * When true, areSettingsValid trusts the stored preferences and skips initialization and the
     * device account lookup.
     */
    private boolean mSkipAccountChecks = false;

    /**
     * Typed as the generic initializer so a caller can inject any credential. Google-account steps
     * run only after an instanceof check, except in processAuthenticatedIntent, which casts
     * directly.
     */
    private HttpRequestInitializer mCredential;

    /**
     * Private so that instances come only from getInstance.
     */
    private GoogleDriveHelper() {
    }

    /**
     * Settings are valid only if the authenticated flag is set and an account name is stored;
     * unless checks are skipped, the account must also still exist on the device. The checks run
     * cheapest first, and initialization happens here lazily so that mCredential exists for the
     * final step.
     */
    @Override
    public boolean areSettingsValid(Context context) {
        String account;
        String authenticationKey = "drive_authenticated";
        String accountKey = "drive_account";

        if (!PreferenceHelper.getBooleanPreference(context, authenticationKey)) {
            return false;
        }

        account = PreferenceHelper.getStringPreference(context, accountKey);
        if (TextUtils.isEmpty(account)) {
            return false;
        }

        if (mSkipAccountChecks) {
            return true;
        }

        if (!mInitialized) {
            initialize(context);
        }

        // A name still stored in preferences but no longer among the device's Google accounts
        // makes the settings invalid.
        Account googleAccount = new GoogleAccountManager(context).getAccountByName(account);
        if (googleAccount == null) {
            return false;
        }

        if (mCredential == null) {
            return false;
        }

        // If the credential has lost its account, the device account is set again so that later
        // requests are authorized for it.
        if (mCredential instanceof GoogleAccountCredential) {
            GoogleAccountCredential googleCredential = (GoogleAccountCredential) mCredential;
            if (googleCredential.getSelectedAccount() == null) {
                LogHelper.logWarn("Updating the account set in the Drive credential object. User might have revoked permissions after logging in.");
                googleCredential.setSelectedAccount(googleAccount);
            }
        }
        return true;
    }

    /**
     * Only raises a flag and does not interrupt a running request itself.
     */
    @Override
    public void cancelSearch() {
        LogHelper.logDebug("Cancelling Drive file load");
        mCancelFileLoadRequested = true;
    }

    /**
     * Forwards the cancel to the active listener. The flag is set before the call so that, when
     * the interrupted request throws, uploadFile sees it and does not retry.
     */
    @Override
    public void cancelUpload() {
        GoogleCloudUploadProgressListener listener = mCurrentProgressListener;
        if (listener != null) {
            mCancellingUpload = true;
            listener.cancelUpload();
        } else {
            LogHelper.logDebug("Cancel upload requested for Google Drive but there are no uploads in progress.");
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the library's
     * resolution dialog, or a generic message when the library offers no dialog for that code.
     */
    public boolean checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            Dialog errorDialog = googleAPI.getErrorDialog(activity,
                    result, 37);
            if (errorDialog != null) {
                errorDialog.show();
            } else {
                AlertDialogHelper.DisplayMessage(
                        activity,
                        activity.getString(R.string.common_google_play_services_unknown_issue));
            }
        }
        return (result == ConnectionResult.SUCCESS);
    }

    /**
     * Creates one folder under parentFolder, or at the top level when the parent has no id.
     * Rate-limited responses are retried with back-off for six attempts in total (retry 0 to 5)
     * before a CustomException is thrown. Any other error is logged and rethrown unchanged.
     */
    @Override
    public BackupFolder createFolder(Context context, BackupFolder parentFolder, String newFolderName) throws Exception {
        LogHelper.logDebug("Creating new Folder: " + newFolderName + " inside " + parentFolder.getName());
        File file = new File();
        file.setName(newFolderName);
        file.setMimeType(FOLDER_MIME_TYPE);
        file.setKind("drive#fileLink");
        if (!TextUtils.isEmpty(parentFolder.getId())) {
            file.setParents(Collections.singletonList(parentFolder.getId()));
        }

        for (int retry = 0; retry < EXPONENTIAL_BACK_OFF_MAX_RETRY; retry++) {
            try {
                File result = mService.files().create(file).execute();
                return new BackupFolder(result.getId(), result.getName());
            } catch (GoogleJsonResponseException gje) {
                if (GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context)) {
                    LogHelper.logDebug("Server is rate-limiting requests", gje);
                    delayForExponentialBackOff(retry);
                } else {
                    LogHelper.logError(context, "Could not create folder: " + newFolderName, gje);
                    throw gje;
                }
            } catch (IOException ioe) {
                LogHelper.logError(context, "Could not create folder: " + newFolderName, ioe);
                throw ioe;
            }
        }

        LogHelper.logError(context, "Could not create folder, giving up.");
        throw new CustomException(context.getString(R.string.could_not_create_folder));
    }

    /**
     * Moves each listed file to the trash by setting trashed=true instead of deleting it. A 404
     * counts as invalid and the loop goes on; any other failure stops at that file and returns a
     * failed result with the error message and no counts. For three files where the second returns
     * 404, the result holds 2 successful and 1 invalid.
     */
    @Override
    public OperationResult deleteFiles(Context context, List<BackupFile> filesToDelete) {
        OperationResult result = new OperationResult(FileOperation.DeleteBackups);
        int successfulCount = 0, invalidCount = 0;

        for (BackupFile fileToDelete : filesToDelete) {
            try {
                File data = new File();
                data.setTrashed(true);
                // Files listed from Drive carry a cloud id, while uploadFile records the new id as
                // the drive id, so either one may be the one that is set.
                String driveId = fileToDelete.getCloudId();
                if (TextUtils.isEmpty(driveId)) {
                    driveId = fileToDelete.getDriveId(); // fall back to the Drive id
                }
                LogHelper.logDebug(String.format(Locale.US,
                        "Trying to delete %1$s from Drive", driveId));
                mService.files().update(driveId, data).execute();
                LogHelper.logDebug(String.format(Locale.US, "Successfully deleted %1$s from Drive",
                        fileToDelete.getFileName()));
                successfulCount++;
            } catch (GoogleJsonResponseException gje) {
                // getDetails is null when the error body was not parsed as a Drive error, and then
                // the exception's own message is reported.
                GoogleJsonError error = gje.getDetails();
                if (error != null) {
                    if (error.getCode() == 404) {
                        LogHelper.logDebug("Couldn't delete file: " + fileToDelete.getFullPath(), gje);
                        invalidCount++;
                    } else {
                        LogHelper.logError(context, "Couldn't delete file: " + fileToDelete.getFullPath(), gje);
                        result.setFailed(true);
                        result.setMessage(error.getMessage());
                        return result;
                    }
                } else {
                    LogHelper.logError(context, "Couldn't delete file: " + fileToDelete.getFullPath(), gje);
                    result.setFailed(true);
                    result.setMessage(gje.getMessage());
                    return result;
                }
            } catch (IOException ioe) {
                LogHelper.logError(context, "Couldn't delete file: " + fileToDelete.getFullPath(), ioe);
                result.setFailed(true);
                result.setMessage(ioe.getMessage());
                return result;
            }
        }

        result.setInvalidCount(invalidCount);
        result.setSuccessfulCount(successfulCount);
        return result;
    }

    /**
     * Trashes (or deletes, when deletePermanently is set) backup files in the configured folder
     * last modified before midnight retainPeriod days ago, and returns how many were removed. A
     * period below 1 turns pruning off. Errors are logged and end the run, which returns the count
     * reached so far instead of throwing.
     */
    @Override
    public int deleteOldFiles(int retainPeriod, boolean deletePermanently, Context context) {
        if (retainPeriod < 1) {
            return 0;
        }

        BackupFolder folder = getInitialFolder(context);
        String backupRootId = folder.getId();

        // With no cached folder id, the path is resolved and created if missing; a failure here
        // skips pruning.
        if (TextUtils.isEmpty(backupRootId)) {
            try {
                backupRootId = getFolderId(folder.getName(), true, context);
            } catch (Exception ex) {
                LogHelper.logError(context, "Could not find folder Id to delete old files", ex);
                return 0;
            }
        }

        LogHelper.logDebug("Checking if there are old files to delete from Drive");

        // For retainPeriod 30, the date 30 days back is formatted with the time fixed at 00:00:00,
        // so files modified later on that day are kept.
        Calendar thresholdDate = Calendar.getInstance();
        thresholdDate.add(Calendar.DAY_OF_MONTH, -retainPeriod);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.US);
        String retainBeforeFilter = fmt.format(thresholdDate.getTime());
        int filesDeleted = 0;

        // Only rate-limited list responses loop again. Each back-off uses retry as its exponent,
        // and the seventh rate-limited response (retry 6) ends the run.
        for (int retry = 0; ; retry++) {
            try {
                Drive.Files.List request = mService.files().list();
                // "name contains '.xml'" is a coarse server-side filter, and the exact suffix
                // check follows for each file. An empty backupRootId falls back to the root alias.
                String query = "name contains '.xml'" +
                        " AND modifiedTime < '" + retainBeforeFilter + "' " +
                        " AND '" + (TextUtils.isEmpty(backupRootId) ? ROOT_FOLDER_ALIAS : backupRootId) + "' in parents" +
                        " AND trashed = false";
                request.setQ(query);

                FileList result = request.execute();
                // No match means nothing to prune, and the loop ends with a count of zero.
                if (result == null || result.isEmpty()) {
                    break;
                }

                // Only the files in this one response are processed; the break after the loop ends
                // the run without asking for further pages.
                for (File oldFileToDelete : result.getFiles()) {
                    // The name is lower-cased with the US locale before the suffix test, so
                    // upper-case extensions still qualify.
                    if (BackupFileHelper.hasSupportedFilenameSuffix(oldFileToDelete.getName().toLowerCase(Locale.US))) {
                        // Each file has its own back-off counter, allowing up to seven attempts as
                        // in the outer loop.
                        for (int deleteRetry = 0; ; deleteRetry++) {
                            try {
                                LogHelper.logDebug(String.format(Locale.US,
                                        "Deleting old file %1$s", oldFileToDelete.getName()));
                                if (deletePermanently) {
                                    mService.files().delete(oldFileToDelete.getId()).execute();
                                } else {
                                    File data = new File();
                                    data.setTrashed(true);
                                    mService.files().update(oldFileToDelete.getId(), data).execute();
                                }
                                filesDeleted++;
                                break;
                            } catch (GoogleJsonResponseException gje) {
                                if (GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context)) {
                                    LogHelper.logDebug("Server is rate-limiting requests", gje);
                                    if (deleteRetry < EXPONENTIAL_BACK_OFF_MAX_RETRY) {
                                        delayForExponentialBackOff(deleteRetry);
                                    } else {
                                        LogHelper.logError(context, "Could not get a valid response in " + deleteRetry
                                                + " tries", gje);
                                        return filesDeleted;
                                    }
                                } else {
                                    LogHelper.logError(context, "Could not delete old files", gje);
                                    return filesDeleted;
                                }
                            } catch (Exception ex) {
                                LogHelper.logError(context, "Could not delete old files", ex);
                                return filesDeleted;
                            }
                        }
                    }
                }
                break;
            } catch (GoogleJsonResponseException gje) {
                if (GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context)) {
                    LogHelper.logDebug("Server is rate-limiting requests", gje);
                    if (retry < EXPONENTIAL_BACK_OFF_MAX_RETRY) {
                        delayForExponentialBackOff(retry);
                    } else {
                        LogHelper.logError(context, "Could not get a valid response in " + retry + " tries", gje);
                        return filesDeleted;
                    }
                } else {
                    LogHelper.logError(context, "Could not delete old files", gje);
                    return filesDeleted;
                }
            } catch (Exception ex) {
                LogHelper.logError(context, "Could not delete old files", ex);
                return filesDeleted;
            }
        }

        LogHelper.logDebug(String.format(Locale.US, "Deleted %1$d old files", filesDeleted));
        return filesDeleted;
    }

    /**
     * Copies one Drive file into the local file that BackupFileHelper picks for the restore type,
     * and returns it tagged with this provider and the cloud id. It returns null when no local
     * place is found, when a pending cancel is consumed, or when Drive returns no stream. Failures
     * become CustomException with a user message. The catch order matters because the auth, JSON
     * and not-found exceptions are all IOExceptions and would otherwise fall into the generic
     * network-error branch.
     */
    @Override
    public BackupFile downloadFile(Context context, BackupFile fileToDownload,
                                   String restoreType, IProgressUpdater progressUpdater) throws CustomException {
        try {
            LogHelper.logDebug("Downloading " + fileToDownload.getFullPath() + " from Google Drive");
            BackupFile localFile = BackupFileHelper.Instance().getBackupFileToRetrieveContent(context,
                    fileToDownload.getFileName(), restoreType);

            if (localFile == null) {
                LogHelper.logWarn("Could not find a place to download the file " + fileToDownload.getFileName());
            } else if (BackupFileHelper.Instance().isCancelRequested()) {
                LogHelper.logDebug("Cancel requested. Not trying to get a stream for the file");
                BackupFileHelper.Instance().resetCancelFlag();
                localFile = null;
            } else {
                InputStream inputStream = mService.files().get(fileToDownload.getCloudId()).executeMediaAsInputStream();
                if (inputStream != null) {
                    LogHelper.logDebug(String.format("Downloading %s from Google Drive to %s",
                            fileToDownload.getFullPath(), localFile.getFullPath()));
                    BackupFileHelper.Instance().downloadFile(context, inputStream, localFile, progressUpdater);
                    LogHelper.logDebug("Finished downloading " + fileToDownload.getFullPath() + " from Google Drive");
                    localFile.setBackupLocation("GoogleDrive");
                    localFile.setRestoreFetchMethod("download");
                    localFile.setCloudId(fileToDownload.getCloudId());
                } else {
                    LogHelper.logDebug("Could not open input stream for Drive file " + fileToDownload.getFileName());
                    localFile = null;
                }
            }
            return localFile;
        } catch (UserRecoverableAuthIOException authEx) {
            LogHelper.logError(context, "Could not download file", authEx);
            throw new CustomException(context.getString(R.string.error_downloading,
                    context.getString(R.string.drive_authenticate_again)));
        } catch (GoogleJsonResponseException gje) {
            LogHelper.logError(context, "Could not download file", gje);
            throw new CustomException(context.getString(R.string.error_downloading,
                    GoogleJsonErrorParser.getJsonErrorResponseForBackup(gje.getDetails(), context, fileToDownload.getFileName()).getUserFriendlyMessage()));
        } catch (FileNotFoundException ex) {
            LogHelper.logError(context, "Could not download file", ex);
            String exMsg = ex.getMessage();
            // File-system messages such as EACCES, EROFS or "permission denied" mean the local
            // backup folder cannot be written, and they get their own exception type.
            if (!TextUtils.isEmpty(exMsg) && (exMsg.contains("EACCES") || exMsg.contains("EROFS") ||
                    exMsg.toLowerCase(Locale.US).contains("permission denied"))) {
                throw new LocalBackupFolderException(context.getString(R.string.could_not_write_backup_file_lollipop));
            } else {
                throw new CustomException(String.format(context.getString(R.string.file_not_found), ex.getMessage()));
            }
        } catch (IOException ex) {
            LogHelper.logError(context, "Could not download file", ex);
            throw new CustomException(context.getString(R.string.network_error));
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not download file", ex);
            throw new CustomException(context.getString(R.string.error_downloading, ex.getMessage()));
        }
    }

    /**
     * Lists backup files in currentFolder, plus folders when includeOtherFolders is set, after
     * checking the account; invalid settings log the user out and ask for re-authentication. A
     * missing folder id is resolved (creating the path), and for non-root folders the parent is
     * fetched so the caller can navigate up. Pages of 200 are read until no next-page token
     * remains. Rate-limited pages restart the listing after back-off, and a cancelled search
     * returns an empty list.
     */
    @Override
    public BackupFileListResult getBackupFilesInFolder(Context context, BackupFolder currentFolder,
                                                       boolean includeOtherFolders) throws Exception {
        if (!areSettingsValid(context)) {
            LogHelper.logError(context, "The configured account is not valid, need re-authentication. Settings will be cleared.");
            logOut(context);
            throw new CustomException(context.getString(R.string.drive_authenticate_again));
        }

        String folderId = currentFolder.getId();
        if (TextUtils.isEmpty(folderId)) {
            folderId = getFolderId(currentFolder.getName(), true, context);
        }

        // retrieveParentFolder derives the parent's name from currentFolder's path, so
        // "Backups/SMS" gives "Backups".
        if (!ROOT_FOLDER_ALIAS.equals(folderId) && currentFolder.getParent() == null) {
            // Retrieve parent folder from Drive
            BackupFolder parentFolder = retrieveParentFolder(context, folderId, currentFolder.getName());
            currentFolder.setParent(parentFolder);
        }

        BackupFileListResult localResult = new BackupFileListResult();
        boolean finishedProcessing = false;
        int retry = 0;

        while (true) {
            try {
                List<BackupFile> fileList = new ArrayList<>();

                Drive.Files.List request = mService.files().list();
                // With folders included the query reads "((name contains '.xml') OR mimeType =
                // '<folder type>') AND '<id>' in parents AND trashed = false". The ordering puts
                // the most recently modified first.
                String query = "((name contains '.xml')" + (includeOtherFolders ? (" OR mimeType = '" + FOLDER_MIME_TYPE + "'") : "") + ") AND '" + folderId + "' in parents AND trashed = false";
                request.setQ(query);
                request.setOrderBy("modifiedTime desc,name");
                request.setPageSize(200);
                // Only these fields are fetched. properties carries the metadata that
                // extractProperties wrote at upload time.
                request.setFields("nextPageToken, files(id, name, trashed, fileExtension, size, modifiedTime, mimeType, properties)");

                // retryForTrashed records that a trashed entry came back despite the filter, and
                // canRepeatPage allows the same page to be fetched once more.
                boolean retryForTrashed = false;
                boolean canRepeatPage = true;

                do {
                    // Search for files based on query
                    FileList result = request.execute();
                    if (result != null && !result.isEmpty()) {
                        List<File> retrievedFileList = result.getFiles();
                        if (retrievedFileList != null) {
                            List<BackupFile> driveFileList = new ArrayList<>();

                            for (File driveFile : retrievedFileList) {
                                // validate if file has really-not been trashed.
                                if (driveFile.getTrashed()) {
                                    if (retryForTrashed) {
                                        LogHelper.logDebug("We got trashed files a second time, returning empty list");
                                        localResult.Files = new ArrayList<>();
                                        return localResult;
                                    } else {
                                        LogHelper.logDebug("We got trashed files although we're not supposed to, trying again");
                                        retryForTrashed = true;
                                        break;
                                    }
                                }

                                BackupFile newFile;
                                String fileName = driveFile.getName();
                                Long fileSize = driveFile.getSize();

                                // Folder entries are always kept. The BackupFile gets the listed
                                // folder's id and the entry name, and the entry's own id is stored
                                // as the cloud id.
                                if (FOLDER_MIME_TYPE.equals(driveFile.getMimeType())) {
                                    newFile = new BackupFile(
                                            folderId,
                                            fileName,
                                            0,
                                            true,
                                            0);

                                    newFile.setBackupLocation("GoogleDrive");
                                    newFile.setCloudId(driveFile.getId());
                                    driveFileList.add(newFile);
                                } else {
                                    // A backup file needs a supported suffix and a known size
                                    // above zero, so empty or unsized files are skipped. Only
                                    // these files set HasFiles, so a folder holding only
                                    // subfolders reports no files.
                                    if (BackupFileHelper.hasSupportedFilenameSuffix(fileName) && fileSize != null && fileSize > 0) {
                                        newFile = new BackupFile(
                                                folderId,
                                                fileName,
                                                driveFile.getModifiedTime().getValue(),
                                                false,
                                                fileSize);

                                        newFile.setBackupLocation("GoogleDrive");
                                        newFile.setCloudId(driveFile.getId());

                                        // When the properties give no backup type, the type is
                                        // guessed from the name, testing "calls" before "sms".
                                        if (!setDetailsFromProperties(context, driveFile, newFile)) {
                                            if (fileName.contains("calls")) {
                                                newFile.setHasCalls();
                                            } else if (fileName.contains("sms")) {
                                                newFile.setHasMessages();
                                            }
                                        }

                                        driveFileList.add(newFile);
                                        localResult.HasFiles = true;
                                    }
                                }
                            }

                            // request the same page once more after getting trashed files
                            if (canRepeatPage && retryForTrashed) {
                                canRepeatPage = false;
                                continue;
                            }

                            fileList.addAll(driveFileList);
                        }

                        // setPageToken changes the same request object, so the next execute
                        // fetches the following page with the same query.
                        String nextPageToken = result.getNextPageToken();
                        if (!TextUtils.isEmpty(nextPageToken)) {
                            request.setPageToken(nextPageToken);
                            LogHelper.logDebug("Requesting next page from drive");
                        } else {
                            finishedProcessing = true;
                            break;
                        }
                    } else {
                        // An empty response leaves finishedProcessing false, so the outer loop
                        // builds a new request and lists again from the first page.
                        break;
                    }
                } while (true);

                // Reached only after the last page. The cancel flag is cleared here too, so a
                // cancel that came too late does not affect the next listing.
                if (finishedProcessing) {
                    mCancelFileLoadRequested = false;
                    localResult.Files = fileList;
                    break;
                }
            } catch (InterruptedIOException ioEx) {
                if (!mCancelFileLoadRequested) {
                    LogHelper.logError(context, "Could not get file list", ioEx);
                    throw new CustomException(context.getString(R.string.network_error));
                } else {
                    LogHelper.logDebug("File load was interrupted because a cancel was requested");
                    mCancelFileLoadRequested = false;
                    localResult.Files = new ArrayList<>();
                    break;
                }
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                LogHelper.logDebug("Recoverable exception. Need to request auth again");
                throw userRecoverableException;
            } catch (GoogleJsonResponseException gje) {
                if (GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context)) {
                    LogHelper.logDebug("Server is rate-limiting requests", gje);
                    // retry advances only here, so up to six back-offs (about 1 s up to 32 s plus
                    // jitter) come before giving up on the seventh rate-limited response.
                    if (retry < EXPONENTIAL_BACK_OFF_MAX_RETRY) {
                        delayForExponentialBackOff(retry);
                        retry++;
                    } else {
                        LogHelper.logError(context, "Could not get a valid response in " + retry + " tries", gje);
                        throw gje;
                    }
                } else {
                    LogHelper.logError(context, "Could not get file list", gje);
                    throw gje;
                }
            } catch (IOException ioEx) {
                LogHelper.logError(context, "Could not get file list", ioEx);
                throw new CustomException(context.getString(R.string.network_error));
            } catch (Exception ex) {
                LogHelper.logError(context, "Could not get file list", ex);
                throw new CustomException(context.getString(R.string.error_fetching_file_list, ex.getMessage()));
            }
        }

        return localResult;
    }

    /**
     * Joins the Drive root label with path, and an empty or "/" path shows only the "My Drive"
     * label. For path "Backups" with no root name the result is the label followed by "/Backups";
     * a leading slash in path is not doubled.
     */
    @Override
    public String getFolderForDisplay(Context context, String path, String driveRootName) {
        String myDriveString = context.getString(R.string.my_drive);
        if (TextUtils.isEmpty(path) || path.equals("/")) {
            return myDriveString;
        }

        String prefix = path.startsWith("/") ? "" : "/";
        return (TextUtils.isEmpty(driveRootName) ? context.getString(R.string.my_drive) : driveRootName) + prefix + path;
    }

    /**
     * The cached id may be empty, and callers then resolve the folder name through getFolderId.
     */
    @Override
    public BackupFolder getInitialFolder(Context context) {
        String tempFolder = PreferenceHelper.getStringPreference(context, "drive_folder");
        String tempFolderId = PreferenceHelper.getStringPreference(context, "drive_folder_id");

        return new BackupFolder(tempFolderId, tempFolder);
    }

    /**
     * Creates the shared instance lazily, and the state it holds carries over between callers.
     */
    public static GoogleDriveHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleDriveHelper();
        }
        return sInstance;
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.google_drive);
    }

    /**
     * Builds a credential only when none exists, which keeps the one the account-picker flow set.
     * The scope is DRIVE_FILE when the own-files-only preference is set and full DRIVE otherwise.
     * The stored account name is then applied and the service rebuilt.
     */
    @Override
    public void initialize(Context context) {
        if (mCredential == null) {
            boolean onlyOwnFilesAccess = PreferenceHelper.getBooleanPreference(context,
                    "drive_own_files_access_only");

            // usingOAuth2 takes a collection of scopes, and exactly one is requested.
            mCredential = GoogleAccountCredential.usingOAuth2(
                    context.getApplicationContext(),
                    Collections.singleton(onlyOwnFilesAccess ? DriveScopes.DRIVE_FILE : DriveScopes.DRIVE));
        }

        if (mCredential instanceof GoogleAccountCredential) {
            ((GoogleAccountCredential) mCredential).setSelectedAccountName(PreferenceHelper.getStringPreference(
                    context,
                    "drive_account"));
        }

        mService = getDriveService();

        mInitialized = true;
    }

    /**
     * Lets a caller supply both the request initializer and the Drive service instead of having
     * them built. Only a Google account credential receives the stored account name.
     */
    public void initialize(Context context, HttpRequestInitializer credential, Drive driveService) {
        mCredential = credential;

        if (mCredential instanceof GoogleAccountCredential) {
            ((GoogleAccountCredential) mCredential).setSelectedAccountName(PreferenceHelper.getStringPreference(
                    context,
                    "drive_account"));
        }

        mService = driveService;

        mInitialized = true;
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Removing the folder name and id makes getInitialFolder return an empty folder until one is
     * configured again.
     */
    @Override
    public void logOut(Context context) {
        PreferenceHelper.setBooleanPreference(context, "drive_authenticated", false);
        PreferenceHelper.removePreference(context, "drive_account");
        PreferenceHelper.removePreference(context, "drive_folder_id");
        PreferenceHelper.removePreference(context, "drive_folder");
    }

    /**
     * Handles the two activity results of the sign-in flow. After the account picker, the chosen
     * name is saved and set on the credential (which startAuthentication created as a Google
     * account credential), and the service is rebuilt before a token fetch starts. After the
     * authorization prompt, success sets the authenticated flag and refusal logs out, and the
     * callback is told either way. Other request codes are ignored.
     */
    public void processAuthenticatedIntent(GoogleAuthTokenFetcher.IGoogleTokenConsumer callback,
                                           int requestCode, int resultCode, Intent data) {
        boolean successfulResult;

        switch (requestCode) {
            case GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER: // account chooser result
                // The result must be OK and carry extras, and a result without an account name
                // saves nothing and starts no token fetch.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    LogHelper.logDebug("Got Drive account");
                    if (accountName != null) {
                        PreferenceHelper.setStringPreference(callback.getConsumerActivity(), "drive_account",
                                accountName);
                        ((GoogleAccountCredential) mCredential).setSelectedAccountName(accountName);
                        mService = getDriveService();

                        new GoogleAuthTokenFetcher(callback,
                                "drive_authenticated",
                                (GoogleAccountCredential) mCredential).execute();
                    }
                } else {
                    LogHelper.logDebug("User declined Account picker request");
                }
                break;
            case GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION: // authorization request result
                successfulResult = (resultCode == Activity.RESULT_OK);

                CustomActionBarActivity activity = callback.getConsumerActivity();
                if (successfulResult) {
                    PreferenceHelper.setBooleanPreference(activity, "drive_authenticated", true);
                } else {
                    LogHelper.logDebug("User declined Drive authorization request, clearing authentication info.");
                    logOut(activity); // can't grant access
                }
                callback.onRequestAuthResult(successfulResult);
                break;
        }
    }

    public void setSkipAccountChecks(boolean value) {
        mSkipAccountChecks = value;
    }

    /**
     * Shows a dialog offering full Drive access (preselected) or access limited to the app's own
     * files and folders. OK passes the choice to the private overload, and Cancel closes the
     * dialog without changes.
     */
    @Override
    public void startAuthentication(final Activity callingActivity, final Fragment callingFragment) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(callingActivity).create();
        LayoutInflater inflater = LayoutInflater.from(callingActivity);
        View content = inflater.inflate(R.layout.cloud_access_type_dialog, null);

        RadioButton fullAccessRadio = content.findViewById(R.id.cloud_access_type_full_radio);
        fullAccessRadio.setChecked(true);

        final RadioButton folderAccessRadio = content.findViewById(R.id.cloud_access_type_folder_radio);
        folderAccessRadio.setText(callingActivity.getString(R.string.access_to_app_files_and_folders_only,
                callingActivity.getString(R.string.app_name)));

        dialog.setView(content);
        dialog.setTitle(callingActivity.getString(R.string.select_access_type, callingActivity.getString(R.string.google_drive)));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, callingActivity.getString(R.string.button_cancel), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, callingActivity.getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAuthentication(callingActivity, callingFragment, folderAccessRadio.isChecked());
                    }
                });
        // Neither an outside touch nor the back button closes the dialog, so a scope is only
        // chosen by a button press.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Creates a small UTF-8 text file in backupFolder to prove write access, resolving or creating
     * the folder path first. Each call creates another file instead of replacing an earlier one.
     * Errors are logged and rethrown.
     */
    @Override
    public void testFileUpload(Context context, BackupFolder backupFolder) throws Exception {
        LogHelper.logDebug("Trying to upload: " + "BackupRestoreTest.txt");
        try {
            File file = new File();
            file.setName("BackupRestoreTest.txt");
            file.setMimeType("text/plain");
            file.setKind("drive#fileLink");
            String folderId = backupFolder.getId();
            if (TextUtils.isEmpty(folderId)) {
                folderId = getFolderId(backupFolder.getName(), true, context);
            }
            // folderId is not empty here, since getFolderId returns the root alias for an empty
            // name and throws when it cannot resolve one.
            file.setParents(Collections.singletonList(folderId));

            ByteArrayContent content = new ByteArrayContent("text/plain",
                    context.getString(R.string.test_file, context.getString(R.string.app_name)).getBytes("UTF-8"));

            File result = mService.files().create(file, content).execute();
            if (result != null) {
                LogHelper.logDebug("Finished Uploading:" + result.getName());
            } else {
                LogHelper.logDebug("Could not upload file:" + "BackupRestoreTest.txt");
            }
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not upload file: " + "BackupRestoreTest.txt", ex);
            throw ex;
        }
    }

    /**
     * Uploads sourceFilePath into the configured folder and returns the Drive file name, storing
     * the new id in fileToUpload. A file with the same name is updated when overwrite is set;
     * otherwise the call returns null without uploading. Up to three attempts are made: a missing
     * folder is recreated and retried at once, rate limits back off, and other errors wait ten
     * seconds. Quota errors, auth errors, a failed existing-file lookup, a cancel, or the third
     * failure are rethrown.
     */
    @Override
    public String uploadFile(Context context, String sourceFilePath, boolean overwrite, boolean uploadOnlyWhenWiFiConnected, ContentValues backupProperties, IProgressUpdater progressUpdater, BackupFile fileToUpload) throws Exception {
        FileNotFoundException fileNotFoundException;
        String existingFileId;
        Exception localException;
        File result = null;
        boolean retry;
        boolean existingFileLookupFailed = false;
        int uploadTries = 0;
        BackupFolder backupFolder = getInitialFolder(context);

        LogHelper.logDebug("Trying to upload to Google Drive: " + sourceFilePath + ", size: "
                + StorageHelper.getSizeDisplay(BackupFileHelper.Instance().getFileSizeBytes(context, sourceFilePath)));

        // Progress is counted in KB with a floor of 1, so the total is never zero: 500 bytes gives
        // 1, and 3,145,728 bytes gives 3072.
        if (progressUpdater != null && fileToUpload != null) {
            progressUpdater.resetProgress(context.getString(R.string.sending_backup_drive),
                    Math.max((int) (fileToUpload.getSizeBytes() / 1024L), 1), "KB");
        }

        mCancellingUpload = false;

        while (true) {
            uploadTries++;
            // Checked again before every attempt, so losing Wi-Fi between retries aborts the
            // upload.
            if (uploadOnlyWhenWiFiConnected && !UploadConditionHelper.isWiFiConnected(context)) {
                throw new UploadAbortedException(false);
            }

            retry = false;
            try {
                existingFileId = null;
                String targetFolderId = backupFolder.getId();
                if (TextUtils.isEmpty(targetFolderId)) {
                    // The resolved id is cached in preferences, but the local backupFolder keeps
                    // its empty id, so a retry resolves the path again.
                    targetFolderId = getFolderId(backupFolder.getName(), true, context);
                    PreferenceHelper.setStringPreference(context, "drive_folder_id", targetFolderId);
                }

                String targetFileName = BackupFileHelper.Instance().getFileName(context, sourceFilePath);

                try {
                    existingFileId = getFileId(targetFileName, targetFolderId, context);
                } catch (GoogleJsonResponseException gje) {
                    // The flag survives to the outer catch and blocks every further retry in this
                    // call.
                    existingFileLookupFailed = true;
                    throw gje;
                }

                InputStreamContent mediaContent = new InputStreamContent(
                        BackupFileHelper.getMimeTypeFromFileName(targetFileName),
                        BackupFileHelper.createNormalInputStream(context, sourceFilePath));

                File targetFile = new File();
                targetFile.setName(targetFileName);
                targetFile.setMimeType(BackupFileHelper.getMimeTypeFromFileName(targetFileName));
                targetFile.setProperties(extractProperties(backupProperties));

                // Set parent folder for new files only
                if (!TextUtils.isEmpty(targetFolderId) && TextUtils.isEmpty(existingFileId)) {
                    targetFile.setParents(Collections.singletonList(targetFolderId));
                }

                targetFile.setKind("drive#fileLink");

                // Kept in the field so that cancelUpload can reach it; the finally block clears it
                // after each attempt.
                mCurrentProgressListener = new GoogleCloudUploadProgressListener(
                        uploadOnlyWhenWiFiConnected, mediaContent, progressUpdater, context);

                if (!TextUtils.isEmpty(existingFileId)) {
                    if (!overwrite) {
                        LogHelper.logDebug("File: " + targetFileName + " exists and overwriting not allowed");
                        // The stream opened above is closed here because no request will read it.
                        mediaContent.getInputStream().close();
                        return null;
                    }
                    Drive.Files.Update request = mService.files().update(existingFileId, targetFile, mediaContent);
                    setProgressListener(request, mCurrentProgressListener);
                    result = request.execute();
                } else {
                    Drive.Files.Create request = mService.files().create(targetFile, mediaContent);
                    setProgressListener(request, mCurrentProgressListener);
                    result = request.execute();

                    // Only newly created files get a fixed explanatory Drive comment, and updated
                    // files keep the comments they had. Only the new comment's id is requested
                    // back.
                    Comment viewerComment = new Comment();
                    viewerComment.setContent("To view this file in a more readable format, visit https://backup-viewer.example/view-backup/");
                    viewerComment.setKind("drive#comment");
                    mService.comments()
                            .create(result.getId(), viewerComment)
                            .set("fields", "id")
                            .execute();
                }
                LogHelper.logDebug("Finished Uploading to Google Drive:" + result.getName());
                if (fileToUpload != null) {
                    fileToUpload.setDriveId(result.getId());
                }
                return result.getName();
            } catch (FileNotFoundException ex) {
                fileNotFoundException = ex;
                break;
            } catch (Exception localEx) {
                localException = localEx;
                LogHelper.logError(context, "Could not upload file: " + sourceFilePath, localException);
                LogHelper.logWarn("Network connected: " + UploadConditionHelper.isNetworkConnected(context) +
                        " Wifi Connected: " + UploadConditionHelper.isWiFiConnected(context) +
                        ", Is charging: " + UploadConditionHelper.isCharging(context));

                // A retry needs all four conditions: fewer than three tries so far, no cancel, a
                // successful existing-file lookup, and an error that does not need the user to
                // authorize again.
                if (uploadTries < MAX_UPLOAD_RETRIES && !mCancellingUpload && !existingFileLookupFailed && !(localException instanceof UserRecoverableAuthIOException)) {
                    if (localException instanceof GoogleJsonResponseException) {
                        GoogleJsonResponseException gje = (GoogleJsonResponseException) localException;
                        // Folder-not-found means the cached folder is gone. The path is resolved
                        // again with creation on, both the preference and backupFolder get the new
                        // id, and the loop retries without the fixed pause.
                        if (GoogleJsonErrorParser.isFolderNotFound(gje, context)) {
                            LogHelper.logDebug("Configured Google Drive Folder not found, attempting to create again");
                            // folder has been deleted, create it again
                            String newFolderId = getFolderId(backupFolder.getName(), true, context);
                            PreferenceHelper.setStringPreference(context, "drive_folder_id", newFolderId);
                            backupFolder.setId(newFolderId);
                            LogHelper.logDebug("Successfully created new folder");
                            retry = true;
                        } else if (GoogleJsonErrorParser.isStorageOverQuota(gje, context)) {
                            LogHelper.logDebug("Over Drive storage quota. Not retrying");
                            throw localException;
                        } else if (GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context)) {
                            // The back-off uses the try count as its exponent, so after try 1 the
                            // wait is 2–3 s and after try 2 it is 4–5 s.
                            delayForExponentialBackOff(uploadTries);
                            retry = true;
                        }
                    }
                    if (!retry) {
                        LogHelper.logDebug("Retrying (" + uploadTries + ") in " + RETRY_INTERVAL_IN_SECONDS + " seconds...");
                        Thread.sleep(RETRY_INTERVAL_IN_SECONDS * 1000);
                    }
                } else {
                    throw localException;
                }
            } finally {
                // Runs on return and on every failure, so cancelUpload finds a listener only while
                // a request may be running.
                mCurrentProgressListener = null;
            }
        }
        LogHelper.logError(context, "Error in looking up existing file, not uploading: " + sourceFilePath, fileNotFoundException);
        throw fileNotFoundException;
    }

    /**
     * Waits 2^attemptNumber seconds plus 0–1000 ms of random jitter, so attempt 0 waits 1.0–2.0 s
     * and attempt 3 waits 8.0–9.0 s. An interrupt only ends the wait early and is logged.
     */
    private void delayForExponentialBackOff(int attemptNumber) {
        long delay = (1 << attemptNumber) * 1000 + new Random().nextInt(1001);
        try {
            LogHelper.logInfo("Will retry after a delay of " + delay + " ms");
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            LogHelper.logWarn("Could not sleep for delay");
        }
    }

    /**
     * Copies only the four backup metadata keys into a Drive properties map and drops every other
     * key. Null input yields null, so no properties map is attached to the file.
     */
    private Map<String, String> extractProperties(ContentValues sourceValues) {
        if (sourceValues == null) {
            return null;
        }

        Map<String, String> driveProperties = new HashMap<>();
        for (String key : sourceValues.keySet()) {
            switch (key) {
                case "SMBR_RECORD_COUNT":
                case "SMBR_BACKUP_SET_ID":
                case "SMBR_BACKUP_TYPE":
                case "SMBR_BACKUP_DATE":
                    driveProperties.put(key, sourceValues.getAsString(key));
                    break;
            }
        }
        return driveProperties;
    }

    /**
     * Builds the Drive client on the Android HTTP transport with Gson JSON parsing, and
     * mCredential authorizes each request.
     */
    private Drive getDriveService() {
        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), mCredential);

        builder.setApplicationName("com.mirazo.SMSBackupRestoreNetworkAddon");
        return builder.build();
    }

    /**
     * Returns the id of one non-trashed file named exactly filename in folderId, searching
     * everywhere when folderId is empty, or null when nothing matches. Single quotes in the name
     * are escaped for the query, so "it's.xml" becomes "it\'s.xml". Rate limits back off for up to
     * seven attempts, and other errors are rethrown, with I/O failures logged first.
     */
    private String getFileId(String filename, String folderId, Context context) throws IOException {
        LogHelper.logDebug("Trying to look on Google Drive for: " + filename);
        for (int retry = 0; ; retry++) {
            try {
                Drive.Files.List request = mService.files().list();
                // One result is enough; when several files share the name, the one Drive returns
                // first is used.
                request.setPageSize(1);

                String query = "name = '" + filename.replace("'", "\\'") + "'" +
                        (!TextUtils.isEmpty(folderId) ? (" AND '" + folderId + "' in parents") : "") +
                        " AND trashed = false";
                request.setQ(query);
                request.setFields("nextPageToken, files(id, name, size)");

                FileList result = request.execute();
                if (result != null && !result.isEmpty() && result.getFiles().size() > 0) {
                    return result.getFiles().get(0).getId();
                }
                return null;
            } catch (GoogleJsonResponseException gje) {
                if (!GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context)) throw gje;
                LogHelper.logDebug("Server is rate-limiting requests", gje);
                if (retry < EXPONENTIAL_BACK_OFF_MAX_RETRY) {
                    delayForExponentialBackOff(retry);
                } else {
                    LogHelper.logError(context, "Could not get a valid response in " + retry + " tries", gje);
                    throw gje;
                }
            } catch (IOException ioEx) {
                LogHelper.logError(context, "Could not look for file on Google Drive: " + filename, ioEx);
                throw ioEx;
            }
        }
    }

    /**
     * Turns a slash-separated path into the id of its last folder, walking down from the root one
     * name at a time. With create set, the first missing name and every name after it are created
     * without further lookups; without it, a missing name throws CloudFolderNotFoundException. An
     * empty path, "root" or "/" maps to the root alias.
     */
    private String getFolderId(String path, boolean create, Context context) throws CloudFolderNotFoundException, IOException {
        if (TextUtils.isEmpty(path) || ROOT_FOLDER_ALIAS.equals(path) || "/".equals(path)) {
            return ROOT_FOLDER_ALIAS;
        }

        // Backslashes become slashes and one pass turns "//" into "/", and the loop skips any
        // empty segments that remain. Java's split drops trailing empty strings, so "Backups/SMS/"
        // yields two segments.
        path = path.replace("\\", "/");
        path = path.replace("//", "/");
        String[] folders = path.split("/");
        String parentFolderId = "";

        Boolean foldersDontExist = false;
        String pathSoFar = "";

        // Example "Backups/SMS" with create set: Backups is found in root as id A, SMS is missing
        // under A, so SMS is created there and its id returned.
        for (int index = 0; index < folders.length; index++) {
            String folder = folders[index];
            if (TextUtils.isEmpty(folder)) {
                continue;
            }
            pathSoFar += folder + "/";

            String currentFolderId;
            if (!foldersDontExist) {
                try {
                    currentFolderId = retrieveFolderId(context, folder, parentFolderId);
                    if (!TextUtils.isEmpty(currentFolderId)) {
                        // folder exists, check if it isn't last one
                        if (index == folders.length - 1) {
                            return currentFolderId;
                        } else {
                            parentFolderId = currentFolderId;
                            continue;
                        }
                    }
                } catch (CloudFolderNotFoundException cFNFEx) {
                    if (!create) {
                        throw cFNFEx; // just throw right away
                    }

                    //didn't find, need to create
                }
            }

            // will come here either when folder's id can't be found or foldersDontExist flag is set
            if (!create) {
                throw new CloudFolderNotFoundException(path);
            }

            // Once one level is missing its children cannot exist either, so later segments skip
            // the lookup.
            foldersDontExist = true;

            LogHelper.logDebug("Creating new Folder: " + pathSoFar);
            File folderToCreate = new File();
            folderToCreate.setName(folder);
            folderToCreate.setMimeType(FOLDER_MIME_TYPE);
            folderToCreate.setKind("drive#fileLink");
            if (!TextUtils.isEmpty(parentFolderId)) {
                folderToCreate.setParents(Collections.singletonList(parentFolderId));
            }

            // Each creation retries rate-limited responses with back-off, so this loop exits only
            // by return, break or exception.
            for (int retry = 0; retry < EXPONENTIAL_BACK_OFF_MAX_RETRY; retry++) {
                try {
                    File result = mService.files().create(folderToCreate).execute();
                    currentFolderId = result.getId();
                    if (index == folders.length - 1) {
                        return currentFolderId;
                    } else {
                        parentFolderId = currentFolderId;
                        break;  // from retry to next folder
                    }
                } catch (GoogleJsonResponseException gje) {
                    // The retry < 5 guard makes the sixth rate-limited failure throw instead of
                    // sleeping once more.
                    if (GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context) && retry < EXPONENTIAL_BACK_OFF_MAX_RETRY - 1) {
                        LogHelper.logDebug("Server is rate-limiting requests", gje);
                        delayForExponentialBackOff(retry);
                    } else {
                        LogHelper.logError(context, "Could not create folder: " + pathSoFar, gje);
                        throw gje;
                    }
                } catch (IOException ioe) {
                    LogHelper.logError(context, "Could not create folder: " + pathSoFar, ioe);
                    throw ioe;
                }
            }
        }
        // Reached only when the path has no non-empty segment, for example a single backslash,
        // which becomes "/" after normalization and splits into nothing.
        throw new CloudFolderNotFoundException(path);
    }

    /**
     * Looks up a non-trashed folder by exact name under parentFolderId, or under root when that is
     * empty, and returns the first match's id. No match throws CloudFolderNotFoundException, which
     * getFolderId uses to switch to creation. Rate limits back off for up to seven attempts.
     */
    private String retrieveFolderId(Context context, String folderName, String parentFolderId) throws CloudFolderNotFoundException, IOException {
        for (int retry = 0; ; retry++) {
            try {
                LogHelper.logDebug("Trying to retrieve folderId for: '" + folderName + "' in " + (TextUtils.isEmpty(parentFolderId) ? ROOT_FOLDER_ALIAS : parentFolderId));
                Drive.Files.List request = mService.files().list();
                request.setPageSize(1);

                String query = "name = '" + folderName.replace("'", "\\'") + "'" +
                        " AND mimeType = '" + FOLDER_MIME_TYPE + "' AND '" +
                        (TextUtils.isEmpty(parentFolderId) ? ROOT_FOLDER_ALIAS : parentFolderId) +
                        "' in parents AND trashed = false";
                request.setQ(query);
                request.setFields("nextPageToken, files(id, name, size)");

                FileList result = request.execute();
                // An empty result is turned into an exception rather than a null return, so
                // callers handle a missing folder in one place.
                if (result == null || result.isEmpty() || result.getFiles().size() <= 0) {
                    throw new CloudFolderNotFoundException(folderName);
                }
                return result.getFiles().get(0).getId();
            } catch (GoogleJsonResponseException gje) {
                if (GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context)) {
                    LogHelper.logDebug("Server is rate-limiting requests", gje);
                    if (retry < EXPONENTIAL_BACK_OFF_MAX_RETRY) {
                        delayForExponentialBackOff(retry);
                    } else {
                        LogHelper.logError(context, "Could not get a valid response in " + retry + " tries", gje);
                        throw gje;
                    }
                } else {
                    LogHelper.logError(context, "Could not lookup folderId for : " + folderName, gje);
                    throw gje;
                }
            } catch (IOException ioe) {
                LogHelper.logError(context, "Could not lookup folderId for : " + folderName, ioe);
                throw ioe;
            }
        }
    }

    /**
     * Fetches only the parents field of folderId and pairs the first parent's id with a name cut
     * from realPath at its last slash: "Backups/SMS" gives "Backups", and a path without a slash
     * is used unchanged. A folder-not-found response becomes CloudFolderNotFoundException, and an
     * empty response returns null.
     */
    private BackupFolder retrieveParentFolder(Context context, String folderId, String realPath) throws CloudFolderNotFoundException, IOException {
        for (int retry = 0; ; retry++) {
            try {
                LogHelper.logDebug("Trying to retrieve parent folder for: '" + realPath + "'");
                Drive.Files.Get request = mService.files().get(folderId);
                request.setFields("parents");

                File result = request.execute();
                if (result == null || result.isEmpty()) {
                    return null;
                }

                // Only the first parent is used when a folder has several.
                String parentFolderId = result.getParents().get(0);
                String parentFolderName = realPath;
                if (parentFolderName.contains("/")) {
                    parentFolderName = parentFolderName.substring(0, parentFolderName.lastIndexOf("/"));
                }
                return new BackupFolder(parentFolderId, parentFolderName);
            } catch (GoogleJsonResponseException gje) {
                if (GoogleJsonErrorParser.shouldBackOffAndRetry(gje, context)) {
                    LogHelper.logDebug("Server is rate-limiting requests", gje);
                    if (retry < EXPONENTIAL_BACK_OFF_MAX_RETRY) {
                        delayForExponentialBackOff(retry);
                    } else {
                        LogHelper.logError(context, "Could not get a valid response in " + retry + " tries", gje);
                        throw gje;
                    }
                } else {
                    if (GoogleJsonErrorParser.isFolderNotFound(gje, context)) {
                        throw new CloudFolderNotFoundException(realPath);
                    }
                    LogHelper.logError(context, "Could not lookup parent folder for : " + realPath, gje);
                    throw gje;
                }
            } catch (IOException ioe) {
                LogHelper.logError(context, "Could not lookup parent folder for : " + realPath, ioe);
                throw ioe;
            }
        }
    }

    /**
     * Copies uploaded metadata from the Drive file's properties into localFile: record count,
     * backup set id, backup type and backup date. Numbers that fail to parse are logged and
     * skipped. Returns true only when the type property is "calls" or "sms", which tells the
     * caller whether to fall back to guessing from the name. The record count display is refreshed
     * only when both type and count were read.
     */
    private boolean setDetailsFromProperties(Context context, File driveFile, BackupFile localFile) {
        boolean hasBackupMode = false, hasRecordCount = false;
        Map<String, String> properties = driveFile.getProperties();

        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String key = entry.getKey(), value = entry.getValue();
                switch (key) {
                    case "SMBR_RECORD_COUNT":
                        try {
                            localFile.setRecordCount(Integer.parseInt(value));
                            hasRecordCount = true;
                        } catch (NumberFormatException numEx) {
                            LogHelper.logError(context, "Could not parse backup record count from Google Drive file property",
                                    numEx);
                        }
                        break;
                    case "SMBR_BACKUP_SET_ID":
                        localFile.setBackupSetId(value);
                        break;
                    case "SMBR_BACKUP_TYPE":
                        try {
                            if ("calls".equals(value)) {
                                localFile.setHasCalls();
                            } else if ("sms".equals(value)) {
                                localFile.setHasMessages();
                            } else {
                                // This continue advances the entry loop, so an unknown type value
                                // leaves hasBackupMode unset.
                                continue;
                            }
                            hasBackupMode = true;
                        } catch (NumberFormatException numEx) {
                            LogHelper.logError(context, "Could not parse backup mode from Google Drive file property",
                                    numEx);
                        }
                        break;
                    case "SMBR_BACKUP_DATE":
                        try {
                            localFile.setBackupDate(Long.parseLong(value));
                        } catch (NumberFormatException numEx) {
                            LogHelper.logError(context, "Could not parse backup date from Google Drive file property",
                                    numEx);
                        }
                        break;
                }
            }
        }

        if (hasBackupMode && hasRecordCount) {
            localFile.updateRecordCountDisplay(context);
        }

        return hasBackupMode;
    }

    /**
     * With direct upload disabled, the uploader sends a resumable upload in 2 MiB chunks, and the
     * listener receives progress as each chunk completes.
     */
    private void setProgressListener(DriveRequest<File> driveRequest, MediaHttpUploaderProgressListener listener) {
        MediaHttpUploader uploader = driveRequest.getMediaHttpUploader();
        uploader.setDirectUploadEnabled(false);
        uploader.setChunkSize(UPLOAD_CHUNK_SIZE);
        uploader.setProgressListener(listener);
    }

    /**
     * Saves the chosen scope so that a later initialize builds the same kind of credential, then
     * replaces the current credential and opens the account picker. When a fragment is given, the
     * picker is launched from it so the fragment receives the result.
     */
    private void startAuthentication(Activity callingActivity, Fragment callingFragment, boolean onlyFilesAccess) {
        PreferenceHelper.setBooleanPreference(callingActivity, "drive_own_files_access_only",
                onlyFilesAccess);

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                callingActivity.getApplicationContext(),
                Collections.singleton(onlyFilesAccess ? DriveScopes.DRIVE_FILE : DriveScopes.DRIVE));

        mCredential = credential;

        // The account chooser's result is handled in processAuthenticatedIntent
        if (callingFragment != null) {
            callingFragment.startActivityForResult(credential.newChooseAccountIntent(),
                    GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER);
        } else {
            callingActivity.startActivityForResult(credential.newChooseAccountIntent(),
                    GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER);
        }
    }

    @Override
    public BackupFileListResult findBackupFiles(Context context) {
        return null;
    }

    @Override
    public boolean isFolderCreationSupported() {
        return true;
    }
}
