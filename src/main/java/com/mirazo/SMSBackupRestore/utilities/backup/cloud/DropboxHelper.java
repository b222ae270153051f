/*
 * Connects the cloud-backup interface to the Dropbox API v2 client. It signs in through OAuth2,
 * stores the encrypted token in preferences, rebuilds the client from it, and then lists,
 * downloads, uploads and deletes backup files under a configured folder. One shared instance holds
 * the client, the current uploader and the cancel flag, and the file operations need initialize or
 * processAuthenticationResult to have built the client first. Uploads call getMetadata to choose
 * add or overwrite mode, then send one request, or use a resumable upload session for files over 4
 * MiB, retrying after fixed waits or the server's backoff. Token and permission failures in
 * listing, downloading, deleting and upload error mapping call logOut, which clears the client and
 * stored settings so the user must sign in again.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxUploader;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.ProtocolException;
import com.dropbox.core.RetryException;
import com.dropbox.core.ServerException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.CreateFolderError;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteError;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderError;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.MetadataV2;
import com.dropbox.core.v2.files.SearchMatchV2;
import com.dropbox.core.v2.files.SearchOptions;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadError;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishError;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.UploadSessionStartUploader;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.UploadWriteFailed;
import com.dropbox.core.v2.files.WriteError;
import com.dropbox.core.v2.files.WriteMode;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Folder strings from settings or callers never reach Dropbox raw: getTargetFilePath and
 * getTargetFolderPath clean them first, so an id of "Backups" and one of "/Backups/" both become
 * the path "/Backups".
 */
public class DropboxHelper implements ICloudHelper {

    /**
     * Has two uses: the prefix that getFolderForDisplay shows before the configured folder, and
     * the client identifier passed to DbxRequestConfig when the client is built.
     */
    private static final String APP_FOLDER_NAME = "Apps/SMSBackupRestore";

    /**
     * Passed to Auth.startOAuth2Authentication and also built into the connect URI that
     * validAuthActivityExists resolves, so both places use one value and the check looks for the
     * activity that receives this key's sign-in.
     */
    private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";

    // Use 4MB chunk size
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 1024L * 1024 * 4;

    /**
     * Fixed wait after network or generic Dropbox errors, multiplied by 1000 before sleeping, so
     * each such retry waits 10000 ms. A RetryException waits the server's backoff instead.
     */
    private static final int RETRY_INTERVAL_IN_SECONDS = 10;
    /**
     * Each retry handler throws once errorCount has already reached this value, before
     * incrementing it. An operation therefore makes at most four attempts: failures at counts 0, 1
     * and 2 are retried, and the failure at count 3 is thrown.
     */
    private static final int MAX_UPLOAD_RETRIES = 3;

    /**
     * Created on the first getInstance call. The constructor is private, so no other instance can
     * be made.
     */
    private static DropboxHelper sInstance;
    /**
     * Null until initializeDropboxClient builds it. logOut sets it back to null, and so does the
     * start of processAuthenticationResult. The file operations call it without a null check.
     */
    private DbxClientV2 mDropboxClient;
    /**
     * Set true only when a client is built. logOut clears the client but leaves this flag
     * unchanged.
     */
    private boolean mInitialized = false;

    /**
     * Holds the uploader of the single-request upload, of the session start or of the latest
     * append. The session-finish request is not stored here. The field is volatile because
     * cancelUpload reads it from another thread to abort the transfer.
     */
    private volatile DbxUploader mCurrentUploader;
    /**
     * Set by cancelUpload and reset to false at the start of each uploadFile call. The upload
     * loops read it to stop retrying and, in chunked uploads, to stop between chunks.
     */
    private volatile boolean mCancellingUpload;

    private DropboxHelper() {
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static DropboxHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DropboxHelper();
        }
        return sInstance;
    }

    @Override
    public boolean areSettingsValid(Context context) {
        // Both the authenticated flag and a non-empty account name must be present.
        // processAuthenticationResult writes the flag before it looks up the account name, so a
        // failed lookup leaves the flag true but this check false.
        return PreferenceHelper.getBooleanPreference(
                context, "dropbox_authenticated") &&
                !TextUtils.isEmpty(
                        PreferenceHelper.getStringPreference(
                                context, "dropbox_account"));
    }

    @Override
    public void cancelSearch() {
    }

    @Override
    public void cancelUpload() {
        // The flag is set first so the upload loops see the request even when no uploader exists
        // yet or the abort below fails.
        mCancellingUpload = true;

        if (mCurrentUploader != null) {
            // abort runs on a new thread so the caller returns without waiting for it. The field
            // is read again inside run, after this null check.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCurrentUploader.abort();
                    } catch (IllegalStateException ex) {
                        LogHelper
                                .logDebug("Could not cancel upload - no action required", ex);
                    }
                }
            }).start();
        } else {
            LogHelper.logDebug("Cancel upload requested for Dropbox but there are no uploads " +
                    "in progress.");
        }
    }

    @Override
    public BackupFolder createFolder(Context context, BackupFolder currentFolder, String newFolderPath)
            throws Exception {
        LogHelper.logDebug("Creating new Folder: " + newFolderPath + " inside " + currentFolder.getName());

        // The new name is cleaned before joining. Example: current id "/Backups" and name "New /"
        // turns " /" into "/", then drops the trailing slash, giving "/Backups/New".
        String fullPath = currentFolder.getId() + "/" + removeInvalidCharactersFromFolder(newFolderPath);

        try {
            FolderMetadata metadata = mDropboxClient.files().createFolderV2(fullPath).getMetadata();
            // The returned folder uses Dropbox's display path as its id, so it can be passed
            // straight back as currentFolder or to getBackupFilesInFolder.
            return new BackupFolder(metadata.getPathDisplay(), metadata.getName());
        } catch (CreateFolderErrorException ex) {
            LogHelper.logError(context, "Couldn't create folder", ex);
            throw new CustomException(context.getString(R.string.could_not_create_folder));
        }
    }

    @Override
    public OperationResult deleteFiles(Context context, List<BackupFile> filesToDelete) {
        // Works on the caller's list in place: it always takes index 0 and removes each handled
        // file, so the list passed in is changed by this call.
        OperationResult result = new OperationResult(FileOperation.DeleteBackups);

        int deletedCount = 0;
        int failedCount = 0;
        while (!filesToDelete.isEmpty()) {
            BackupFile fileToDelete = filesToDelete.get(0);
            try {
                String fileToDeleteCloudId = fileToDelete.getCloudId();
                // A file with an empty cloud id falls back to the id that an upload stored through
                // setDropboxId.
                if (TextUtils.isEmpty(fileToDeleteCloudId)) {
                    fileToDeleteCloudId = fileToDelete.getDropboxId();
                }
                LogHelper.logDebug(String.format(Locale.US,
                        "Trying to delete %1$s from Dropbox", fileToDeleteCloudId));
                mDropboxClient.files().deleteV2(fileToDeleteCloudId);

                LogHelper.logDebug(String.format(
                        Locale.US,
                        "Successfully deleted %1$s from Dropbox",
                        fileToDelete.getFileName()));

                deletedCount++;

                // The last file has been deleted, finish here
                if (filesToDelete.size() == 1) {
                    // When the last file succeeds, the method returns here without removing it, so
                    // one element stays in the list. The counts are the same as at the normal loop
                    // exit. Example: three files where the second fails with a path lookup error
                    // end with successful 2 and invalid 1.
                    result.setInvalidCount(failedCount);
                    result.setSuccessfulCount(deletedCount);
                    return result;
                } else {
                    filesToDelete.remove(fileToDelete);
                }

            } catch (RetryException ex) {
                // The file stays at index 0, so after the server's backoff the loop tries the same
                // file again. This path puts no limit on how often that happens.
                long backoff = ex.getBackoffMillis();
                LogHelper.logWarn(String.format(
                        Locale.US,
                        "Couldn't delete file %1$s because of a RetryException. " +
                                "Waiting %2$d milliseconds to try again.",
                        fileToDelete.getFullPath(),
                        backoff));
                sleep(backoff, context);
            } catch (DeleteErrorException ex) {
                // Unless the user has lost write permission, mark this as a failed count
                boolean continueDelete = true;
                // Only a missing write permission stops the batch. A path lookup error, or any
                // other delete error, counts the file as failed and moves on to the next file.
                DeleteError errorValue = ex.errorValue;
                if (errorValue != null) {
                    if (errorValue.isPathLookup()) {
                        LogHelper.logWarn(String.format(
                                "Couldn't delete file %1$s because of a path lookup error." +
                                        " It's possible the file has been deleted. " +
                                        "Setting it as failed however",
                                fileToDelete.getFullPath()));

                    } else {
                        WriteError pathValue = errorValue.isPathWrite() ? errorValue.getPathWriteValue() : null;
                        if (pathValue != null && pathValue.isNoWritePermission()) {
                            LogHelper.logError(context, "Couldn't delete because of the" +
                                    " absence of write permissions. Forcing the user to sign" +
                                    " in again");
                            // Signing out clears the stored token so the user must authenticate
                            // again. Only the failed flag and the message are written to the
                            // result; the counts gathered so far are not.
                            logOut(context);
                            result.setFailed(true);
                            result.setMessage(String.format(
                                    context.getString(R.string.delete_failed),
                                    context.getString(R.string.authentication_failed)));
                            continueDelete = false;
                        }
                    }
                }

                if (continueDelete) {
                    failedCount++;
                    filesToDelete.remove(fileToDelete);
                } else {
                    return result;
                }
            } catch (InvalidAccessTokenException ex) {
                LogHelper.logError(context, String.format("Couldn't delete file %1$s because " +
                        "of an InvalidAccessTokenException. Forcing the user to sign " +
                        "in again", fileToDelete.getFullPath()), ex);
                // A token failure ends the whole batch at once. Later files are not attempted, and
                // the counts are not written to the result.
                logOut(context);
                result.setFailed(true);
                result.setMessage(String.format(
                        context.getString(R.string.delete_failed),
                        context.getString(R.string.authentication_failed)));
                return result;
            } catch (NetworkIOException ex) {
                LogHelper.logError(context, String.format("Couldn't delete file %1$s " +
                        "because of a network error", fileToDelete.getFullPath()), ex);
                // A network failure also ends the batch instead of skipping to the next file. This
                // file and the files after it stay in the list.
                result.setFailed(true);
                result.setMessage(String.format(
                        context.getString(R.string.delete_failed),
                        context.getString(R.string.network_error)));
                return result;
            } catch (ServerException ex) {
                LogHelper.logError(context, String.format("Couldn't delete file %1$s " +
                        "because of a server error", fileToDelete.getFullPath()), ex);
                result.setFailed(true);
                result.setMessage(context.getString(R.string.unexpected_error_try_again_later));
                return result;
            } catch (DbxException ex) {
                LogHelper.logError(context, "Couldn't delete file: " + fileToDelete.getFullPath(), ex);
                result.setFailed(true);
                result.setMessage(ex.getMessage());
                return result;
            }
        }

        result.setInvalidCount(failedCount);
        result.setSuccessfulCount(deletedCount);

        return result;
    }

    @Override
    public int deleteOldFiles(int deleteFilesOlderThanDays,
                              boolean deleteFilesFromAllFolders,
                              Context context) {
        // An age of zero or below returns 0 without contacting Dropbox.
        if (deleteFilesOlderThanDays < 1) {
            // Does not make sense
            return 0;
        }

        // Worked cutoff: with 7 days, the calendar moves back seven days from now and is then
        // rebuilt at midnight of that day. Files modified on that day are kept; only files from
        // earlier days are deleted.
        GregorianCalendar deleteBeforeDate = new GregorianCalendar();

        // Reduce the days by deleteFilesOlderThanDays,
        deleteBeforeDate.add(Calendar.DATE, -deleteFilesOlderThanDays);

        // Clean the time values so that fresh midnight numbers are used.
        // This ensures that we don't lose a file because of time differences.
        // E.g., if the backup ran a few hours back and deleteFilesOlderThanDays is set to 1, we
        // might lose the backup if we don't clean the time values here.
        deleteBeforeDate = new GregorianCalendar(
                deleteBeforeDate.get(Calendar.YEAR),
                deleteBeforeDate.get(Calendar.MONTH),
                deleteBeforeDate.get(Calendar.DATE));

        // The cutoff in milliseconds is compared with each file's server-modified time in the
        // private deleteOldFiles.
        long deleteBeforeDateBinary = deleteBeforeDate.getTimeInMillis();
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        LogHelper.logDebug("Checking if there are files older than " + deleteFilesOlderThanDays +
                " days - " + dateFormat.format(new Date(deleteBeforeDateBinary)) + " to delete from Dropbox");

        int deletedCount = 0;

        // A folder setting of "Backups" is read as "/Backups" and searched under "/Backups". An
        // empty setting becomes "", the root.
        BackupFolder backupFolder = getInitialFolder(context);
        String backupFolderId = backupFolder.getId();
        if (TextUtils.isEmpty(backupFolderId)) {
            backupFolderId = backupFolder.getName();
        }

        String folderNameForCloud = getTargetFolderPath(backupFolderId);
        try {
            // Search or delete failures are logged, and the method then returns 0, even if some
            // files were deleted before the exception.
            deletedCount = deleteOldFiles(deleteBeforeDateBinary, folderNameForCloud, dateFormat);
            LogHelper.logDebug(String.format(Locale.US, "Deleted %1$d old files", deletedCount));
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not delete old files", ex);
        }
        return deletedCount;
    }

    @Override
    public BackupFile downloadFile(Context context,
                                   BackupFile backupFile,
                                   String destinationPath,
                                   IProgressUpdater progressUpdater)
            throws CustomException {

        try {
            LogHelper.logDebug("Downloading " + backupFile.getCloudId() + " from Dropbox");

            // Create the storage file
            BackupFile storageFile = BackupFileHelper.Instance().getBackupFileToRetrieveContent(
                    context, backupFile.getFileName(), destinationPath);

            // Check if we have an output location to store files
            if (storageFile == null) {
                // Returns null rather than throwing when BackupFileHelper finds no local target,
                // so callers must check for null.
                LogHelper.logWarn("Could not find a place to download the file "
                        + backupFile.getFileName());
                return null;
            }

            // Before proceeding with the download request, make sure we want to continue
            if (BackupFileHelper.Instance().isCancelRequested()) {
                LogHelper.logDebug("Cancel requested. Not trying to get a stream for the file");
                // The cancel flag is reset once it has been honored, so the next download is not
                // stopped by this request.
                BackupFileHelper.Instance().resetCancelFlag();
                return null;
            }

            InputStream inputStream;
            try {
                // A RetryException gets one more attempt after the server's backoff. A second
                // RetryException is not caught here; it ends in the generic handler below as a
                // CustomException.
                inputStream = mDropboxClient.files()
                        .download(backupFile.getCloudId()).getInputStream();
            } catch (RetryException ex) {
                // Dropbox asked us to wait and try again
                long backoff = ex.getBackoffMillis();
                LogHelper.logWarn(String.format(Locale.US,
                        "RetryException thrown. Sleeping for %1$d.", backoff));
                sleep(backoff, context);
                inputStream = mDropboxClient.files().download(backupFile.getCloudId())
                        .getInputStream();
            }

            if (inputStream != null) {
                LogHelper.logDebug(String.format("Downloading %s from Dropbox to %s",
                        backupFile.getCloudId(), storageFile.getFullPath()));
                // BackupFileHelper copies the stream into the local file and reports progress. The
                // returned file is then tagged with its location, its fetch method and the source
                // cloud id.
                BackupFileHelper.Instance().downloadFile(context, inputStream,
                        storageFile, progressUpdater);
                LogHelper.logDebug("Finished downloading " + backupFile.getFullPath() + " from Dropbox");
                storageFile.setBackupLocation("Dropbox");
                storageFile.setRestoreFetchMethod("download");
                storageFile.setCloudId(backupFile.getCloudId());
                return storageFile;
            } else {
                LogHelper.logDebug("Could not open input stream for Dropbox file " +
                        backupFile.getFileName());
                return null;
            }
        } catch (InvalidAccessTokenException ex) {
            LogHelper.logError(context, "Could not download file because of an " +
                    "InvalidAccessTokenException. Forcing the user to sign in again", ex);
            // logOut removes the stored credentials, so areSettingsValid returns false until the
            // user signs in again.
            logOut(context);
            throw new CustomException(String.format(
                    context.getString(R.string.error_downloading),
                    context.getString(R.string.authentication_failed)));
        } catch (DownloadErrorException ex) {
            LogHelper.logError(context, "Could not download because of a DownloadErrorException", ex);
            // The generic message is the default. The checks below replace it only for a path
            // error.
            String displayMessage = String.format(
                    context.getString(R.string.error_downloading),
                    context.getString(R.string.unexpected_error_try_again_later));

            DownloadError errorValue = ex.errorValue;
            if (errorValue != null && errorValue.isPath()) {
                LookupError pathValue = errorValue.getPathValue();
                // Restricted content is treated like an authentication failure, and the user is
                // signed out. Not-found, not-a-file and malformed paths get a file-not-found
                // message naming the file. Other lookup errors keep the generic text.
                if (pathValue.isRestrictedContent()) {
                    LogHelper.logError(context, "Found file to be restricted content. Forcing " +
                            "user to sign in again");
                    logOut(context);
                    displayMessage = String.format(
                            context.getString(R.string.error_downloading),
                            context.getString(R.string.authentication_failed));
                } else {
                    if (pathValue.isNotFound() ||
                            pathValue.isNotFile() ||
                            pathValue.isMalformedPath()) {
                        displayMessage = String.format(
                                context.getString(R.string.error_downloading),
                                String.format(context.getString(R.string.file_not_found),
                                        backupFile.getFileName()));
                    }
                }
            }

            throw new CustomException(displayMessage);
        } catch (NetworkIOException | IOException ex) {
            LogHelper.logError(context, "Could not download file", ex);
            throw new CustomException(context.getString(R.string.network_error));
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not get download file", ex);
            throw new CustomException(String.format(
                    context.getString(R.string.error_downloading),
                    ex.getMessage()));
        }
    }

    @Override
    public BackupFileListResult findBackupFiles(Context context) {
        return null;
    }

    @Override
    public BackupFileListResult getBackupFilesInFolder(Context context,
                                                       BackupFolder folder,
                                                       boolean retrieveSubFolders)
            throws CustomException {

        // Checked before the client is used. An incomplete sign-in is cleared with logOut so the
        // user goes through authentication again.
        if (!areSettingsValid(context)) {
            // User has not set things up. Try logging out locally so they can
            // authenticate again.
            LogHelper.logError(context, "The configured account is not valid, need re-authentication. " +
                    "Settings will be cleared.");
            logOut(context);
            String displayMessage = context.getString(R.string.authentication_failed);
            throw new CustomException(displayMessage);
        }

        BackupFileListResult backupFileListResult = new BackupFileListResult();
        List<BackupFile> foundFiles = new ArrayList<>();

        // The folder id is cleaned and given one leading slash. An empty id yields "", which the
        // Dropbox API treats as the root folder.
        String folderNameForCloud = getTargetFolderPath(folder.getId());

        try {

            // The first request takes the path. Later pages come from listFolderContinue, using
            // the cursor of the previous result.
            String startCursor = folderNameForCloud;
            ListFolderResult result;
            try {
                // As with downloads, a RetryException gets exactly one more attempt after the
                // backoff. A second one reaches the generic handler.
                result = mDropboxClient.files().listFolder(startCursor);
            } catch (RetryException ex) {
                // Dropbox asked us to wait and try again
                long backoff = ex.getBackoffMillis();

                LogHelper.logWarn(String.format(Locale.US,
                        "RetryException thrown when listing folder. Sleeping for %1$d",
                        backoff));
                sleep(backoff, context);
                result = mDropboxClient.files().listFolder(startCursor);
            }

            if (result != null) {
                while (true) {
                    // Results arrive in pages: the entries of each page are added, then the loop
                    // requests the next page until getHasMore is false.
                    for (Metadata metadata : result.getEntries()) {

                        BackupFile backupFile;

                        if (metadata instanceof FolderMetadata) {
                            // Add only if the folder is allowed by the calling method
                            if (retrieveSubFolders) {
                                FolderMetadata dropboxFolder = (FolderMetadata) metadata;
                                String folderName = dropboxFolder.getName();
                                backupFile = new BackupFile(
                                        folderNameForCloud, folderName, 0, true, 0);
                                backupFile.setBackupLocation("Dropbox");
                                backupFile.setCloudId(dropboxFolder.getPathDisplay());
                                foundFiles.add(backupFile);
                            }
                        } else if (metadata instanceof FileMetadata) {
                            FileMetadata dropboxFile = (FileMetadata) metadata;
                            String fileName = dropboxFile.getName();
                            // A file is kept only if BackupFileHelper accepts its suffix. The date
                            // used is the client-modified time, which uploads here set from the
                            // local file's last-modified time.
                            if (BackupFileHelper.hasSupportedFilenameSuffix(fileName)) {
                                long lastModified = dropboxFile.getClientModified().getTime();
                                long fileSize = dropboxFile.getSize();
                                backupFile = new BackupFile(folderNameForCloud, fileName,
                                        lastModified, false, fileSize);
                                backupFile.setBackupLocation("Dropbox");
                                backupFile.setCloudId(dropboxFile.getPathDisplay());

                                // "calls" is checked first, so a name containing both words is
                                // marked as calls only. A name with neither word gets no type
                                // flag.
                                if (fileName.contains("calls")) {
                                    backupFile.setHasCalls();
                                } else if (fileName.contains("sms")) {
                                    backupFile.setHasMessages();
                                }

                                // HasFiles turns true only for a supported file. Folders alone
                                // leave it false even when Files is not empty.
                                foundFiles.add(backupFile);

                                // Mark the flag for having files as true
                                backupFileListResult.HasFiles = true;
                            }
                        }
                    }

                    if (!result.getHasMore()) {
                        break;
                    }

                    LogHelper.logDebug("Requesting next page from Dropbox");
                    try {
                        // On a retry, result still holds the last page, so the same cursor is sent
                        // again.
                        result = mDropboxClient.files().listFolderContinue(result.getCursor());
                    } catch (RetryException ex) {
                        // Dropbox asked us to wait and try again
                        long backoff = ex.getBackoffMillis();

                        LogHelper.logWarn(String.format(Locale.US,
                                "RetryException thrown when listing folder. Sleeping for %1$d",
                                backoff));
                        sleep(backoff, context);
                        result = mDropboxClient.files().listFolderContinue(result.getCursor());
                    }
                }
            }
            // Files is assigned only after every page has been read. Each handler below throws, so
            // a failed listing returns no partial result.
            backupFileListResult.Files = foundFiles;
        } catch (InvalidAccessTokenException ex) {
            LogHelper.logError(context, "Could not get file list due to InvalidAccessTokenException. " +
                    "Logging the user out so they can log in again", ex);
            logOut(context);
            String displayMessage = String.format(
                    context.getString(R.string.error_fetching_file_list),
                    context.getString(R.string.authentication_failed));
            throw new CustomException(displayMessage);
        } catch (ListFolderErrorException ex) {
            LogHelper.logError(context, "Could not get file list", ex);
            ListFolderError errorValue = ex.errorValue;
            if (errorValue != null) {
                LookupError pathValue = errorValue.isPath() ? errorValue.getPathValue() : null;
                if (pathValue != null && pathValue.isRestrictedContent()) {
                    LogHelper.logError(context, "Found folder to be restricted. Forcing user to sign out");
                    logOut(context);
                    String displayMessage = String.format(
                            context.getString(R.string.error_fetching_file_list),
                            context.getString(R.string.authentication_failed));
                    throw new CustomException(displayMessage);
                }
            }

            throw new CloudFolderNotFoundException(folder.getId());
        } catch (NetworkIOException ex) {
            LogHelper.logError(context, "Could not get file list", ex);
            String displayMessage = context.getString(R.string.network_error);
            throw new CustomException(displayMessage);
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not get file list", ex);
            String displayMessage = String.format(
                    context.getString(R.string.error_fetching_file_list),
                    ex.getMessage());
            throw new CustomException(displayMessage);
        }

        return backupFileListResult;
    }

    @Override
    public String getFolderForDisplay(Context context, String value, String defaultFolder) {
        // colonValue holds the separator between APP_FOLDER_NAME and the value; it is empty when
        // the value already starts with "/".
        String colonValue;
        String folderNameForConfiguration = value;
        if (!TextUtils.isEmpty(folderNameForConfiguration)
                && !folderNameForConfiguration.equals("/")) {
            if (folderNameForConfiguration.startsWith("/")) {
                colonValue = "";
            } else {
                colonValue = "/";
            }

            // Example: value "Backups" with an empty default shows APP_FOLDER_NAME followed by
            // "/Backups". With a non-empty default, the value is shown unchanged. An empty value,
            // or "/", shows APP_FOLDER_NAME alone.
            if (TextUtils.isEmpty(defaultFolder)) {
                return APP_FOLDER_NAME + colonValue + folderNameForConfiguration;
            }
            return folderNameForConfiguration;
        } else {
            return APP_FOLDER_NAME;
        }
    }

    @Override
    public BackupFolder getInitialFolder(Context context) {
        // A stored folder gets a leading slash if it lacks one, so "Backups" becomes "/Backups".
        // An empty setting is left as it is and means the root. The same string serves as both id
        // and name.
        String configuration =
                PreferenceHelper.getStringPreference(context, "dropbox_folder");
        if (!TextUtils.isEmpty(configuration)) {
            if (!configuration.startsWith("/")) {
                configuration = "/" + configuration;
            }
        }
        return new BackupFolder(configuration, configuration);
    }

    @Override
    public void initialize(Context context) {
        String dropboxAccountToken =
                PreferenceHelper.getStringPreference(
                        context, "dropbox_oauth2_secret");

        // Runs only when a token is stored and no client exists yet, so repeated calls keep the
        // current client. A token that cannot be decrypted is logged and leaves the client null.
        if (!TextUtils.isEmpty(dropboxAccountToken) && mDropboxClient == null) {
            try {
                initializeDropboxClient(CryptoHelper.decryptData(dropboxAccountToken));
            } catch (Exception e) {
                LogHelper.logError(context, "could not decrypt", e);
            }
        }
    }

    @Override
    public boolean isFolderCreationSupported() {
        return true;
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.dropbox);
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public void logOut(Context context) {
        //reset authResult
        AuthActivity.result = null;

        //clear client
        mDropboxClient = null;

        //Clear the preferences
        PreferenceHelper.setBooleanPreference(
                context, "dropbox_authenticated", false);
        // The folder setting is removed too, so after signing in again backups go to the root
        // until a folder is chosen.
        PreferenceHelper.removePreference(
                context, "dropbox_account");
        PreferenceHelper.removePreference(
                context, "dropbox_folder");

        //clear old token
        PreferenceHelper.removePreference(
                context, "dropbox_token_key");
        // The dropbox_token_key and dropbox_token_secret entries are removed along with the
        // encrypted OAuth2 token.
        PreferenceHelper.removePreference(
                context, "dropbox_token_secret");
        PreferenceHelper.removePreference(
                context, "dropbox_oauth2_secret");
    }

    /**
     * Called after the sign-in flow started by startAuthentication. It reads the token the Dropbox
     * SDK captured and returns false when there is none.
     */
    public boolean processAuthenticationResult(Context context) {

        try {
            String authResult = Auth.getOAuth2Token();

            if (TextUtils.isEmpty(authResult)) {
                LogHelper.logError(context, "Dropbox authentication failed - accessToken is null");
                return false;
            }

            // The client is cleared first because initializeDropboxClient builds a new one only
            // when none exists. Without this step, a client holding an earlier token would be
            // kept.
            mDropboxClient = null;

            // Initialize client with the fetched credentials
            initializeDropboxClient(authResult);

            if (mDropboxClient != null) {

                // Order matters: the encrypted token and the authenticated flag are saved before
                // getCurrentAccount, which is a network call. If that call throws, the method
                // returns false with the token saved but no account name, and areSettingsValid
                // rejects that state.
                PreferenceHelper.setStringPreference(
                        context,
                        "dropbox_oauth2_secret",
                        CryptoHelper.encryptData(authResult));

                PreferenceHelper.setBooleanPreference(
                        context,
                        "dropbox_authenticated",
                        true);

                PreferenceHelper.setStringPreference(
                        context,
                        "dropbox_account",
                        mDropboxClient.users().getCurrentAccount().getName().getDisplayName());

                // clean old token
                PreferenceHelper
                        .removePreference(context, "dropbox_token_key");
                PreferenceHelper
                        .removePreference(context, "dropbox_token_secret");
            } else {
                LogHelper.logError(context, "Dropbox authentication failed - mDropboxClient is null");
                return false;
            }

            return true;
        } catch (Exception ex) {
            // Any exception, whether from encryption or from the account lookup, ends here and
            // returns false. The log text names encryption in either case.
            LogHelper.logError(context, "Could not Encrypt SessionToken Data", ex);
        }

        return false;
    }

    @Override
    public void startAuthentication(Activity activity, Fragment fragment) {
        // Only the activity is used; the fragment argument is ignored.
        Auth.startOAuth2Authentication(activity, DROPBOX_APP_KEY);
    }

    @Override
    public void testFileUpload(Context context, BackupFolder remoteFolder) throws Exception {
        // Writes a short text file named Test.txt into the folder's id, or its name when the id is
        // empty, overwriting any earlier copy. For example, folder "/Backups" gives
        // "/Backups/Test.txt". Failures are logged and rethrown unchanged.
        String remoteFileId = getTargetFilePath("Test.txt", TextUtils.isEmpty(remoteFolder.getId()) ? remoteFolder.getName() : remoteFolder.getId());
        InputStream inputStream = null;
        try {
            String fileContent = context.getString(R.string.test_file, context.getString(R.string.app_name));
            inputStream = new ByteArrayInputStream(fileContent.getBytes(StandardCharsets.UTF_8));
            mDropboxClient.files().uploadBuilder(remoteFileId)
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        } catch (Exception e) {
            LogHelper.logError(context, "Could not upload file: " + remoteFileId, e);
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LogHelper.logError(context,
                            "Could not close the file stream",
                            ex);
                }
            }
        }
    }

    @Override
    public String uploadFile(Context context,
                             String localFilePath,
                             boolean overwrite,
                             boolean wifiUploadOnly,
                             ContentValues fileMetadata,
                             IProgressUpdater progressUpdater,
                             BackupFile backupFileInfo)
            throws Exception {

        InputStream inputStream = null;
        Exception lastException = null;

        // Returned on success. When the file already exists and overwrite is false, the local path
        // is returned instead.
        String dropboxPath = "";
        boolean isNewFile = true;

        try {
            long sizeInBytes = BackupFileHelper.Instance()
                    .getFileSizeBytes(context, localFilePath);

            LogHelper.logDebug("Trying to upload to Dropbox: " + localFilePath +
                    ", size: " + StorageHelper.getSizeDisplay(sizeInBytes));

            if (progressUpdater != null && backupFileInfo != null) {
                String initialProgressText = context.getString(R.string.sending_backup_dropbox);
                // The progress maximum is in kilobytes, taken from backupFileInfo's size and never
                // below 1. A 500-byte file gives 0, which is raised to 1; a 3000-byte file gives
                // 2.
                int maxProgressSize = Math.max((int) (backupFileInfo.getSizeBytes() / 1024), 1);
                progressUpdater.resetProgress(initialProgressText, maxProgressSize, "KB");
            }

            // Cleared before any check so a cancel left from an earlier upload does not stop this
            // one. Any cancel arriving after this point is seen by the retry loops.
            mCancellingUpload = false;

            // A WiFi-only upload refuses to start without WiFi. Elsewhere the abort argument
            // follows the cancel flag: false here, true when a cancel was requested.
            if (wifiUploadOnly && !UploadConditionHelper.isWiFiConnected(context)) {
                // We are not connected to wifi. abort upload
                throw new UploadAbortedException(false);
            }

            BackupFolder initialFolder = getInitialFolder(context);
            String backupFolderId = initialFolder.getId();
            if (TextUtils.isEmpty(backupFolderId)) {
                backupFolderId = initialFolder.getName();
            }

            // Example: folder "/Backups" and local file "sms.xml" give "/Backups/sms.xml". An
            // empty folder gives "/sms.xml".
            dropboxPath = getTargetFilePath(
                    BackupFileHelper.Instance().getFileName(context, localFilePath),
                    backupFolderId);

            // getMetadata returns null when the file is absent. An existing file either ends the
            // call or switches the write mode to overwrite.
            Metadata metadata = getMetadata(dropboxPath, context);
            if (metadata != null) {
                if (!overwrite) {
                    LogHelper.logDebug("File already exists, not overwriting");
                    return localFilePath;
                } else {
                    isNewFile = false;
                }
            }

            // Files larger than CHUNKED_UPLOAD_CHUNK_SIZE (4 MiB) go through an upload session. A
            // file of exactly that size still uses the single request below.
            if (sizeInBytes > CHUNKED_UPLOAD_CHUNK_SIZE) {
                // File size is larger than 4MB. Use chunked upload
                return chunkedUploadFile(context, localFilePath, dropboxPath, isNewFile, wifiUploadOnly, progressUpdater, backupFileInfo);
            }

            // We are past the state where the file doesn't exist or needs to be overwritten.
            inputStream = BackupFileHelper.createNormalInputStream(context, localFilePath);

            int errorCount = 0;
            while (true) {

                if (errorCount > MAX_UPLOAD_RETRIES) {
                    LogHelper.logError(context, "Maxed out upload attempts to Dropbox. Throwing the last exception");
                    throw lastException;
                }

                // WiFi is checked again before every attempt, so losing WiFi during a retry wait
                // also stops the upload.
                if (wifiUploadOnly && !UploadConditionHelper.isWiFiConnected(context)) {
                    // If we should be uploading using WiFi only and we are not connected to WiFi,
                    // we will abort the upload
                    LogHelper.logError(context, "WiFi only is enabled and WiFi connection lost " +
                            "after the upload process started. Aborting upload...");
                    try {
                        if (mCurrentUploader != null) {
                            mCurrentUploader.abort();
                        }
                    } catch (IllegalStateException ex) {
                        LogHelper.logDebug("Could not cancel upload - no action required", ex);
                    }

                    throw new UploadAbortedException(false);
                }

                try {
                    if (errorCount > 0) {
                        // Each retry reads the file again from the start
                        inputStream.close();
                        inputStream = BackupFileHelper.createNormalInputStream(context, localFilePath);
                    }
                    UploadBuilder uploadBuilder =
                            mDropboxClient.files().uploadBuilder(dropboxPath);

                    // ADD for a file that did not exist; OVERWRITE when overwriting an existing
                    // file was requested.
                    uploadBuilder = isNewFile ?
                            uploadBuilder.withMode(WriteMode.ADD) :
                            uploadBuilder.withMode(WriteMode.OVERWRITE);

                    long fileDateMillis = BackupFileHelper.Instance().getFileLastModified(context, localFilePath);

                    // The client-modified date comes from the local file's last-modified time
                    // rather than the upload time; listings here report that date.
                    mCurrentUploader = uploadBuilder
                            .withClientModified(new Date(fileDateMillis))
                            .start();

                    // The uploader is stored before the data is sent, so cancelUpload or the WiFi
                    // check can abort it in mid-transfer.
                    metadata = ((UploadUploader) mCurrentUploader).uploadAndFinish(inputStream);

                    if (backupFileInfo != null) {
                        backupFileInfo.setDropboxId(metadata.getPathDisplay());
                    }

                    // success. break the loop
                    break;
                } catch (NetworkIOException ex) {
                    // Network errors are retried after 10 s. When a cancel has been requested, the
                    // exception is thrown at once instead, so a cancelled upload is not sent
                    // again.
                    lastException = ex;

                    if (mCancellingUpload) {
                        LogHelper.logWarn("Dropbox upload interrupted due to cancel request");
                    } else {
                        LogHelper.logError(context, "Could not upload file to Dropbox", ex);
                    }

                    if ((errorCount >= MAX_UPLOAD_RETRIES) || mCancellingUpload) {
                        // Max number of tries reached. Bubbling up this error
                        throw ex;
                    }
                    errorCount++;

                    long sleepTime = RETRY_INTERVAL_IN_SECONDS * 1000;
                    LogHelper.logDebug("Retrying (" + errorCount + ") in "
                            + RETRY_INTERVAL_IN_SECONDS + " seconds...");
                    // Sleep here
                    sleep(sleepTime, context);
                } catch (RetryException ex) {
                    // Dropbox asked us to wait and try again
                    lastException = ex;
                    // Here the server's backoff, in milliseconds, replaces the fixed interval.
                    LogHelper.logError(context, "Could not upload file to Dropbox", ex);

                    if (errorCount >= MAX_UPLOAD_RETRIES) {
                        // Max number of tries reached. Bubbling up this error
                        throw ex;
                    }
                    errorCount++;
                    long sleepTime = ex.getBackoffMillis();
                    LogHelper.logDebug("Retrying (" +
                            errorCount + ") in " + sleepTime * 1000 + " seconds...");
                    // Sleep here
                    sleep(sleepTime, context);
                } catch (UploadErrorException ex) {
                    // Upload errors are never retried. Insufficient space only changes the log
                    // text; getErrorResultForUpload maps that case to STATUS_STORAGE_FULL.
                    if (ex.errorValue.isPath() && ex.errorValue.getPathValue().getReason().isInsufficientSpace()) {
                        LogHelper.logError(context, "The user doesn't have enough available space to write: ", ex);
                    } else {
                        LogHelper.logError(context, "UploadErrorException Error uploading to Dropbox: ", ex);
                    }
                    throw ex;
                } catch (DbxException ex) {
                    // Catches DbxException subclasses not handled above. Token errors, bad
                    // requests, a cancel request or the retry limit end the upload. Otherwise
                    // connectivity and charging state are logged and the attempt is repeated after
                    // 10 s.
                    lastException = ex;
                    LogHelper.logError(context, "Error uploading to Dropbox: ", ex);
                    if (errorCount >= MAX_UPLOAD_RETRIES
                            || mCancellingUpload
                            || (ex instanceof InvalidAccessTokenException) // don't retry authentication errors
                            || (ex instanceof BadRequestException)) { // don't retry bad requests
                        // Max number of tries reached. Bubbling up this error
                        throw ex;
                    }
                    boolean connected = UploadConditionHelper.isNetworkConnected(context);
                    boolean wifiConnected = UploadConditionHelper.isWiFiConnected(context);
                    boolean isCharging = UploadConditionHelper.isCharging(context);
                    LogHelper.logInfo("Network connected: " + connected + " Wifi Connected: " + wifiConnected + ", Is charging: " + isCharging);
                    errorCount++;

                    long sleepTime = RETRY_INTERVAL_IN_SECONDS * 1000;
                    LogHelper.logDebug("Retrying (" + errorCount + ") in "
                            + RETRY_INTERVAL_IN_SECONDS + " seconds...");
                    // Sleep here
                    sleep(sleepTime, context);
                } catch (IOException ex) {
                    // File read errors are rethrown without a retry.
                    LogHelper.logError(context, "Error reading from file \\" + localFilePath + "\\: ", ex);
                    // rethrow
                    throw ex;
                } catch (Exception ex) {
                    // Anything else, such as a runtime exception, becomes a CustomException with
                    // the upload-failed text.
                    LogHelper.logError(context, "Error uploading to Dropbox: ", ex);
                    String displayMessage = String.format(
                            context.getString(R.string.sending_backup_dropbox_failed),
                            ex.getMessage());
                    throw new CustomException(displayMessage);
                }
            }

            // Finished successfully.
            return dropboxPath;
        } finally {
            // Closes whichever stream is current, including one reopened by a retry.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LogHelper.logError(context,
                            "Could not close the file stream",
                            ex);
                }
            }
        }
    }

    /**
     * Resolves the connect URI built from the app key to see which activities would receive the
     * sign-in callback. Sign-in is allowed only when exactly one handler exists and it belongs to
     * this app's package.
     */
    public boolean validAuthActivityExists(final Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("db-" + DROPBOX_APP_KEY + "://" + 1 + "/connect"));
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> authActivities = packageManager.queryIntentActivities(intent, 0);
        if (authActivities == null || authActivities.isEmpty()) {
            LogHelper.logWarn("No Dropbox auth activity found on system. Trying to enable it");
            // When no handler is found, AddOnHelper.enableDropboxAuthActivity is called and the
            // query is repeated once.
            AddOnHelper.enableDropboxAuthActivity(activity);
            authActivities = packageManager.queryIntentActivities(intent, 0);
            if (authActivities == null || authActivities.isEmpty()) {
                LogHelper.logError(activity, "Still no Dropbox activity found. Something's wrong");
                showInvalidDropboxAuthActivityMessage(activity);
                return false;
            }
        }

        // More than one handler means another installed package also resolves this URI. If the
        // add-on is installed, the user is offered its info screen; otherwise the error dialog
        // with log sending is shown. Both cases return false.
        if (authActivities.size() > 1) {
            LogHelper.logError(activity, "Found " + authActivities.size() + " AuthActivities");
            if (AddOnHelper.isSmsNetworkAddonInstalled(activity)) {
                LogHelper.logDebug("Should not be using add-on. Asking user to uninstall");
                AlertDialogHelper.DisplayMessage(activity,
                        activity.getString(R.string.uninstall_add_on),
                        R.string.uninstall,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AddOnHelper.openAddOnInfoScreen(activity);
                            }
                        });
            } else {
                LogHelper.logError(activity, "Should be using add-on at this stage but there " +
                        "are multiple auth activities!");
                showInvalidDropboxAuthActivityMessage(activity);
            }
            return false;
        }

        ActivityInfo activityInfo = authActivities.get(0).activityInfo;
        LogHelper.logDebug("Found single activity: " + activityInfo.toString() +
                ", packageName: " + activityInfo.packageName);
        // A single handler that belongs to another package is rejected as well.
        if (activityInfo.packageName.equals(activity.getPackageName())) {
            return true;
        }

        showInvalidDropboxAuthActivityMessage(activity);
        return false;
    }

    private String chunkedUploadFile(Context context, String localFilePath, String dropboxPath, boolean isNewFile, boolean wifiUploadOnly, IProgressUpdater progressUpdater, BackupFile backupFileInfo) throws Exception {
        long sizeInBytes = BackupFileHelper.Instance().getFileSizeBytes(context, localFilePath);

        // Files below one chunk return the path without uploading anything. uploadFile calls this
        // method only for files larger than one chunk.
        if (sizeInBytes < CHUNKED_UPLOAD_CHUNK_SIZE) {
            // not for me
            return dropboxPath;
        }

        // Retries continue the session from the last uploaded position instead of
        // starting over from the beginning
        DbxException lastException = null;
        InputStream inputStream = null;

        try {
            // These values live across loop passes, so a retry continues the same session from
            // uploadedBytes instead of opening a new one. sessionId stays null until the first
            // chunk is accepted, so a failure before that point restarts from zero.
            int errorCount = 0;
            boolean resumeFromOffset = false;
            String sessionId = null;
            long uploadedBytes = 0;

            inputStream = BackupFileHelper.createNormalInputStream(context, localFilePath);

            while (true) {

                if (errorCount > MAX_UPLOAD_RETRIES) {
                    LogHelper.logError(context, "Maxed out upload attempts to Dropbox. Throwing the last exception");
                    throw lastException;
                }

                if (wifiUploadOnly && !UploadConditionHelper.isWiFiConnected(context)) {
                    // If we should be uploading using WiFi only and we are not connected to WiFi,
                    // we will abort the upload
                    LogHelper.logError(context, "WiFi only is enabled and WiFi connection lost " +
                            "after the upload process started. Aborting upload...");
                    try {
                        if (mCurrentUploader != null) {
                            mCurrentUploader.abort();
                        }
                    } catch (IllegalStateException ex) {
                        LogHelper.logDebug("Could not cancel upload - no action required", ex);
                    }

                    // Thrown outside the inner try, so it reaches the caller directly. The
                    // argument carries the current cancel flag.
                    throw new UploadAbortedException(mCancellingUpload);
                }

                if (errorCount > 0) {
                    LogHelper.logDebug(String.format(Locale.US,
                            "Retrying chunked upload (%d / %d attempts)",
                            errorCount, MAX_UPLOAD_RETRIES));
                }
                try {
                    // After an error, reopen the stream and skip to the offset before continuing
                    if (resumeFromOffset) {
                        // Reopening the stream and skipping places it at uploadedBytes, the offset
                        // the next request sends in its cursor. For example, a retry after two
                        // accepted chunks skips 8 MiB.
                        inputStream.close();
                        inputStream = BackupFileHelper.createNormalInputStream(context, localFilePath);
                        inputStream.skip(uploadedBytes);
                        resumeFromOffset = false;
                    }
                    //1. start with first bytes
                    if (sessionId == null) {
                        // start the session if there is no any
                        mCurrentUploader = mDropboxClient.files().uploadSessionStart();

                        // If the user has cancelled the upload, stop here
                        if (mCancellingUpload) {
                            // The session uploader exists but no bytes have been sent yet, so a
                            // cancel here stops before any data goes out.
                            throw new UploadAbortedException(true);
                        }

                        // The first 4 MiB are sent with the session start, after which
                        // uploadedBytes advances by the full chunk size.
                        sessionId = ((UploadSessionStartUploader) mCurrentUploader).uploadAndFinish(inputStream, CHUNKED_UPLOAD_CHUNK_SIZE).getSessionId();
                        uploadedBytes += CHUNKED_UPLOAD_CHUNK_SIZE;

                        if (progressUpdater != null) {
                            progressUpdater.setProgressValue((int) (uploadedBytes / 1024));
                        }
                    }

                    LogHelper.logDebug(String.format(
                            Locale.getDefault(),
                            "Uploaded %1$d - %2$.2f%%",
                            uploadedBytes, ((double) uploadedBytes / sizeInBytes) * 100));

                    //2.upload another bytes... bytes(2..n-1)
                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploadedBytes);
                    // Worked sizes: a 10 MiB file sends 4 MiB at the start, appends 4 MiB (6 MiB
                    // remaining is over 4), then finishes with 2 MiB. An 8 MiB file skips the loop
                    // (4 MiB remaining is not over 4) and finishes with 4 MiB. For any file over
                    // one chunk, the last request carries between 1 byte and 4 MiB.
                    while ((sizeInBytes - uploadedBytes) > CHUNKED_UPLOAD_CHUNK_SIZE) {

                        //upload the next 4MB(until the bytes left is under 4MB)
                        //use append to upload the rest bytes
                        mCurrentUploader = mDropboxClient.files().uploadSessionAppendV2(cursor);
                        // If this append fails, uploadedBytes and the cursor stay unchanged, so
                        // the retry sends this chunk again from the same offset.
                        mCurrentUploader.uploadAndFinish(inputStream, CHUNKED_UPLOAD_CHUNK_SIZE);

                        // WiFi and cancel are checked after each appended chunk. When either check
                        // throws, the chunk just sent is not yet counted in uploadedBytes.
                        if (wifiUploadOnly && !UploadConditionHelper.isWiFiConnected(context)) {
                            LogHelper.logError(context, "WiFi only is enabled and WiFi connection lost " +
                                    "after the upload process started. Aborting upload...");
                            try {
                                if (mCurrentUploader != null) {
                                    mCurrentUploader.abort();
                                }
                            } catch (IllegalStateException ex) {
                                LogHelper.logDebug("Could not cancel upload - no action required", ex);
                            }

                            throw new UploadAbortedException(mCancellingUpload);
                        }

                        // If the user has cancelled the upload, stop here
                        if (mCancellingUpload) {
                            throw new UploadAbortedException(true);
                        }

                        uploadedBytes += CHUNKED_UPLOAD_CHUNK_SIZE;
                        if (progressUpdater != null) {
                            progressUpdater.setProgressValue((int) (uploadedBytes / 1024));
                        }

                        // Each append needs a cursor holding the session id and the exact offset
                        // the server has received, so the cursor is rebuilt after every chunk.
                        cursor = new UploadSessionCursor(sessionId, uploadedBytes);

                        LogHelper.logDebug(String.format(
                                Locale.getDefault(),
                                "Uploaded %1$d - %2$.2f%%",
                                uploadedBytes, ((double) uploadedBytes / sizeInBytes) * 100));
                    }

                    //3.finish rest bytes
                    CommitInfo.Builder builder = CommitInfo.newBuilder(dropboxPath);

                    // Specify whether existing files should be overwritten
                    WriteMode mode = isNewFile ? WriteMode.ADD : WriteMode.OVERWRITE;

                    // The same write-mode rule as single-request uploads: ADD when the file did
                    // not exist, OVERWRITE otherwise.
                    builder = builder.withMode(mode);

                    long lastModifiedDate = BackupFileHelper.Instance().getFileLastModified(context, localFilePath);
                    Date finalDate = new Date(lastModifiedDate);

                    // The commit carries the local file's last-modified time as its
                    // client-modified date, as in single-request uploads.
                    CommitInfo commitInfo = builder.withClientModified(finalDate).build();

                    // finish (commit) upload
                    FileMetadata metadata = mDropboxClient.files().uploadSessionFinish(cursor, commitInfo).uploadAndFinish(inputStream, sizeInBytes - uploadedBytes);
                    // set back fileInfo
                    if (backupFileInfo != null) {
                        backupFileInfo.setDropboxId(metadata.getPathDisplay());
                    }
                    // Returns Dropbox's display path. Single-request uploads return the path
                    // computed before the upload instead.
                    return metadata.getPathDisplay();
                } catch (RetryException ex) {
                    // Dropbox asked us to wait and try again
                    LogHelper.logError(context, "Dropbox servers want us to retry", ex);
                    if (errorCount >= MAX_UPLOAD_RETRIES) {
                        throw ex;
                    }
                    errorCount++;
                    LogHelper.logDebug("Retrying (" + errorCount + ") in "
                            + ex.getBackoffMillis() * 1000 + " seconds...");
                    sleep(ex.getBackoffMillis(), context);
                    // After the server's backoff, the stream is reopened at uploadedBytes and the
                    // same session continues.
                    resumeFromOffset = true;
                    lastException = ex;
                } catch (NetworkIOException ex) {
                    if (mCancellingUpload) {
                        LogHelper.logWarn("Dropbox upload interrupted due to cancel request");
                    } else {
                        LogHelper.logError(context, "Could not upload file to Dropbox", ex);
                    }
                    // As in single-request uploads, a cancel request makes the network error final
                    // instead of retrying it.
                    if (errorCount >= MAX_UPLOAD_RETRIES || mCancellingUpload) {
                        throw ex;
                    }
                    errorCount++;
                    LogHelper.logDebug("Retrying (" + errorCount + ") in "
                            + RETRY_INTERVAL_IN_SECONDS + " seconds...");
                    sleep(RETRY_INTERVAL_IN_SECONDS * 1000, context);
                    resumeFromOffset = true;
                    lastException = ex;
                } catch (UploadErrorException ex) {
                    if (ex.errorValue.isPath() && ex.errorValue.getPathValue().getReason().isInsufficientSpace()) {
                        LogHelper.logError(context, "The user doesn't have enough available space to write: ", ex);
                    } else {
                        LogHelper.logError(context, "UploadErrorException Error uploading to Dropbox: ", ex);
                    }
                    throw ex;
                } catch (UploadSessionLookupErrorException ex) {
                    // Only an incorrect-offset error is recovered; any other session lookup error
                    // is thrown. Example: if the client counted 8 MiB but the server holds 4 MiB,
                    // uploadedBytes becomes 4 MiB, and the next pass skips the stream to that
                    // point and appends from there.
                    if (!ex.errorValue.isIncorrectOffset()) {
                        LogHelper.logError(context, "UploadSessionLookupErrorException trying to upload to Dropbox", ex);
                        throw ex;
                    }
                    LogHelper.logError(context, "IncorrectOffset trying to upload to Dropbox", ex);
                    // Continue from the offset the server has confirmed
                    uploadedBytes = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                    LogHelper.logDebug("uploaded :" + uploadedBytes);
                    if (errorCount >= MAX_UPLOAD_RETRIES) {
                        throw ex;
                    }
                    errorCount++;
                    // The server's offset is taken before the limit check, and the stream is moved
                    // to it at the start of the next pass.
                    resumeFromOffset = true;
                    lastException = ex;
                } catch (UploadSessionFinishErrorException ex) {
                    // Finishing can fail with a lookup failure caused by an incorrect offset. That
                    // case is recovered like the append case above; every other finish error is
                    // thrown.
                    if (!ex.errorValue.isLookupFailed()
                            || !ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                        LogHelper.logError(context, "UploadSessionFinishErrorException trying to upload to Dropbox", ex);
                        throw ex;
                    }
                    LogHelper.logError(context, "LookupFailed trying to upload to Dropbox", ex);
                    // Continue from the offset the server has confirmed
                    uploadedBytes = ex.errorValue.getLookupFailedValue()
                            .getIncorrectOffsetValue().getCorrectOffset();
                    LogHelper.logDebug("uploaded :" + uploadedBytes);
                    if (errorCount >= MAX_UPLOAD_RETRIES) {
                        throw ex;
                    }
                    errorCount++;
                    resumeFromOffset = true;
                    lastException = ex;
                } catch (ServerException ex) {
                    // Server errors are thrown at once here. The single-request upload instead
                    // retries them through its DbxException handler.
                    LogHelper.logError(context, "Could not upload file to Dropbox", ex);
                    throw ex;
                } catch (DbxException ex) {
                    lastException = ex;
                    LogHelper.logError(context, "Could not upload file to Dropbox", ex);

                    // Unlike uploadFile, BadRequestException is not excluded here, so it is
                    // retried.
                    if (errorCount >= MAX_UPLOAD_RETRIES
                            || mCancellingUpload
                            || (ex instanceof InvalidAccessTokenException)) { // don't retry authentication errors
                        throw ex;
                    }
                    resumeFromOffset = true;

                    boolean connected = UploadConditionHelper.isNetworkConnected(context);
                    boolean wifiConnected = UploadConditionHelper.isWiFiConnected(context);
                    boolean isCharging = UploadConditionHelper.isCharging(context);
                    LogHelper.logInfo("Network connected: " + connected + " Wifi Connected: " + wifiConnected + ", Is charging: " + isCharging);
                    errorCount++;

                    long sleepTime = RETRY_INTERVAL_IN_SECONDS * 1000;
                    LogHelper.logDebug("Retrying (" + errorCount + ") in "
                            + RETRY_INTERVAL_IN_SECONDS + " seconds...");
                    // Sleep here
                    sleep(sleepTime, context);
                } catch (IOException ex) {
                    // File read exception
                    LogHelper.logError(context, "Error reading from file \"" + localFilePath + "\": ", ex);
                    throw ex;
                } catch (Exception ex) {
                    // Other exceptions become a CustomException with the upload-failed text, as in
                    // uploadFile.
                    LogHelper.logError(context, "Error uploading to Dropbox: ", ex);
                    String displayMessage = String.format(
                            context.getString(R.string.sending_backup_dropbox_failed),
                            ex.getMessage());
                    throw new CustomException(displayMessage);
                }
            }
        } finally {
            // Closes whichever stream is current, including one reopened and skipped by a retry.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LogHelper.logError(context,
                            "Could not close the file stream",
                            ex);
                }
            }
        }
    }

    private int deleteOldFiles(long deleteBeforeDate,
                               String dropboxPath,
                               SimpleDateFormat dateFormat)
            throws Exception {

        // Search in Dropbox for the backup files under the current folder
        List<SearchMatchV2> files = mDropboxClient.files()
                .searchV2Builder(".xml")
                .withOptions(
                        SearchOptions.newBuilder()
                                .withFileExtensions(Collections.singletonList("xml"))
                                .withPath(dropboxPath)
                                .withFilenameOnly(Boolean.TRUE)
                                .withMaxResults(1000L)
                                .build())
                .start()
                .getMatches();

        // The trailing "/" matches the parent part that isInFolder cuts from each path. For
        // example, "/Backups" becomes "/Backups/"; the root stays "".
        String dropboxPathTerminated = TextUtils.isEmpty(dropboxPath) ? "" : dropboxPath + "/";

        // Only the matches from this single search call are examined, at most 1000; no further
        // page is requested.
        int fileCount = files.size();
        LogHelper.logDebug("Loaded " + fileCount + " files");
        int deleteCount = 0;

        for (int i = 0; i < fileCount; i++) {
            SearchMatchV2 current = files.get(i);
            MetadataV2 currentMetadata = current.getMetadata();
            if (currentMetadata.isMetadata()) {
                Metadata currentMetadataValue = currentMetadata.getMetadataValue();
                if (currentMetadataValue instanceof FileMetadata) {
                    //filter further since Dropbox filter will match partial names
                    FileMetadata fileMetadata = (FileMetadata) currentMetadataValue;
                    // The name is lowercased before the suffix check. The folder test then rejects
                    // files the search returns from subfolders of the path.
                    String currentFileName = currentMetadataValue.getName().toLowerCase(Locale.US);
                    if (BackupFileHelper.hasSupportedFilenameSuffix(currentFileName) && isInFolder(currentMetadataValue.getPathLower(), dropboxPathTerminated)) {
                        // Age is judged by the server-modified time, when Dropbox stored the file,
                        // not by the client-modified date set from the local file.
                        Date fileModifiedServer = fileMetadata.getServerModified();

                        //Delete old file
                        if (fileModifiedServer.getTime() < deleteBeforeDate) {
                            LogHelper.logDebug("Deleting old file " + currentMetadataValue.getPathLower());

                            // Deletes by the lowercase path. A failed delete propagates and stops
                            // the loop, and the public overload then reports 0.
                            mDropboxClient.files().deleteV2(currentMetadataValue.getPathLower());
                            deleteCount++;
                        } else {
                            LogHelper.logDebug("Not deleting file " + currentMetadataValue.getPathLower() +
                                    " with date " + dateFormat.format(fileModifiedServer));
                        }
                    } else {
                        // Not in folder
                        LogHelper.logDebug("Not deleting file " + currentMetadataValue.getPathLower() + " as it does not match folder");
                    }
                }
            }
        }

        return deleteCount;
    }

    private Metadata getMetadata(String fileNameWithPath, Context context) throws Exception {
        int errorCount = 0;

        while (true) {
            try {
                // Any GetMetadataErrorException, not only not-found, and any
                // IllegalArgumentException are treated as absent and return null, so uploadFile
                // treats the file as new.
                return mDropboxClient.files().getMetadata(fileNameWithPath);
            } catch (InvalidAccessTokenException ex) {
                // User needs to authenticate again. Pass the exception back.
                LogHelper.logError(context, "User needs to authentication again with Dropbox", ex);
                // A token failure is not retried; it propagates so the caller can sign the user
                // out.
                throw ex;
            } catch (Exception ex) {
                if (ex instanceof IllegalArgumentException
                        || ex instanceof GetMetadataErrorException) {
                    // The file could not be located.
                    return null;
                }

                LogHelper.logError(context, "Could not look for file: " + fileNameWithPath, ex);
                // Other failures are retried after 10 s, four attempts in all, before the last
                // exception is thrown.
                if (errorCount >= MAX_UPLOAD_RETRIES) {
                    // Max number of tries reached. Bubbling up this error
                    throw ex;
                }
                errorCount++;
                long sleepTime = RETRY_INTERVAL_IN_SECONDS * 1000;
                LogHelper.logDebug("Retrying (" + errorCount + ") in "
                        + RETRY_INTERVAL_IN_SECONDS + " seconds...");
                // Sleep here
                sleep(sleepTime, context);
            }
        }
    }

    /**
     * Maps a write error to a status and a message. No write permission sets STATUS_NEED_AUTH and
     * signs the user out, and insufficient space sets STATUS_STORAGE_FULL. A malformed path, a
     * disallowed name or a conflict changes only the message. Other kinds return both inputs
     * unchanged.
     */
    private DropboxErrorResult getResultFromWriteError(Context context,
                                                       WriteError writeError,
                                                       int currentStatus,
                                                       String currentMessage) {
        int uploadStatus = currentStatus;
        String errorMessage = currentMessage;

        if (writeError.isNoWritePermission()) {
            LogHelper.logError(context, "No write permission to upload file. Try logging in again");
            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
            // getInstance returns this same shared object, so this call signs out the client the
            // upload used.
            ICloudHelper cloudHelper = DropboxHelper.getInstance();
            cloudHelper.logOut(context);
            errorMessage = context.getString(R.string.dropbox_authenticate_again);
        } else if (writeError.isInsufficientSpace()) {
            uploadStatus = UploadBackupTaskResult.STATUS_STORAGE_FULL;
            errorMessage = context.getString(R.string.cloud_over_quota, context.getString(R.string.dropbox));
        } else if (writeError.isMalformedPath()) {
            // Might be a glitch
            LogHelper.logError(context, String.format("Malformed path %1$s. Could be a transient issue. Try again", writeError.getMalformedPathValue()));
            errorMessage = context.getString(R.string.unexpected_error_try_again_later);
        } else if (writeError.isDisallowedName()) {
            // The name of the folder is invalid. Notify the user
            errorMessage = context.getString(R.string.file_name_not_allowed);
        } else if (writeError.isConflict()) {
            LogHelper.logError(context, String.format("Conflict with something else: %1$s. " +
                    "Try again later", writeError.getConflictValue().name()));
            errorMessage = context.getString(R.string.unexpected_error_try_again_later);
        }

        return new DropboxErrorResult(uploadStatus, errorMessage);
    }

    private static String getTargetFilePath(String fileName, String folderName) {
        StringBuilder targetPath = new StringBuilder();

        // Cleaning removes leading and trailing slashes, so exactly one "/" joins the parts. For
        // example, "/Backups/" with "a.xml" gives "/Backups/a.xml".
        String folderNamePrefixed = removeInvalidCharactersFromFolder(folderName);
        if (!TextUtils.isEmpty(folderNamePrefixed)) {
            targetPath.append("/").append(folderNamePrefixed);
        }
        targetPath.append("/").append(fileName);
        return targetPath.toString();
    }

    private static String getTargetFolderPath(String folderName) {
        // For example, "Backups/" gives "/Backups", while "" or "/" gives "", the root.
        String folderNamePrefixed = removeInvalidCharactersFromFolder(folderName);
        if (!TextUtils.isEmpty(folderNamePrefixed)) {
            folderNamePrefixed = "/" + folderNamePrefixed;
        }

        return folderNamePrefixed;
    }

    private void initializeDropboxClient(String accessToken) {
        // The token is used as given; callers pass the decrypted value.
        if (TextUtils.isEmpty(accessToken)) {
            // do nothing
            return;
        }

        // Initialize only if there is no client yet
        if (mDropboxClient == null) {
            // Built only when no client exists, so replacing the token requires clearing
            // mDropboxClient first, as processAuthenticationResult does.
            DbxRequestConfig config =
                    DbxRequestConfig.newBuilder(APP_FOLDER_NAME)
                            .withHttpRequestor(StandardHttpRequestor.INSTANCE)
                            .build();
            mDropboxClient = new DbxClientV2(config, accessToken);
            mInitialized = true;
        }
    }

    private boolean isInFolder(String currentFilePath, String currentFolderPath) {
        // The parent part of the path is everything up to and including its last slash.
        int textEndLocation = currentFilePath.lastIndexOf(File.separator);

        // At the root, "/sms.xml" has its last slash at index 0 and qualifies. "/backups/sms.xml"
        // has a later slash and is rejected as being in a subfolder.
        if (TextUtils.isEmpty(currentFolderPath)) {
            // The root folder. Only files under 'root' qualify and not subfolders
            return textEndLocation <= 0;
        }

        // Ignore case while comparing so that we don't miss out on files potentially added
        // externally to the folder and the file name hence not matching the expected case.
        String end = currentFilePath.substring(0, textEndLocation + 1);
        // Example: "/backups/sms.xml" gives "/backups/", which matches "/Backups/" ignoring case.
        // "/backups/old/sms.xml" gives "/backups/old/" and does not match.
        return end.equalsIgnoreCase(currentFolderPath);
    }

    @NonNull
    private static String removeInvalidCharactersFromFolder(String folderName) {
        // Worked example: "\\Backups//Daily /" loses the backslash, turns "//" into "/", then " /"
        // into "/", giving "Backups/Daily/", and the trailing slash is dropped to give
        // "Backups/Daily".
        String outputFolderName = folderName;
        if (!TextUtils.isEmpty(outputFolderName)) {
            outputFolderName = outputFolderName.replace("\\", "");
            // A single pass of non-overlapping replacement, so "///" becomes "//" rather than "/".
            outputFolderName = outputFolderName.replace("//", "/");

            // Repeats until no space precedes a slash, so "a  /b" loses both spaces and becomes
            // "a/b".
            while (outputFolderName.contains(" /")) {
                outputFolderName = outputFolderName.replace(" /", "/");
            }

            if (outputFolderName.indexOf("/") == 0) {
                outputFolderName = outputFolderName.substring(1);
            }

            // Remove any trailing spaces or slashes
            int trailingSpaceIndex = outputFolderName.length() - 1;
            // Alternately strips a trailing slash or space; "Daily/ " ends as "Daily". The loop
            // stops at index 0, so a one-character result is kept.
            while (trailingSpaceIndex > 0 && (outputFolderName.lastIndexOf("/") == trailingSpaceIndex ||
                    outputFolderName.lastIndexOf(" ") == trailingSpaceIndex)) {
                outputFolderName = outputFolderName.substring(0, trailingSpaceIndex);
                trailingSpaceIndex = outputFolderName.length() - 1;
            }

            // Has leading slash character. Remove those
            if (outputFolderName.indexOf("/") == 0) {
                // The second leading-slash check is needed when the space rule creates a double
                // slash: "/ /x" becomes "//x", the first check leaves "/x", and this check gives
                // "x".
                outputFolderName = outputFolderName.substring(1);
            }
        }

        LogHelper.logDebug(String.format(Locale.US,
                "Went through folder name to remove invalid characters. Original: %1$s, new: %2$s",
                folderName, outputFolderName));
        return outputFolderName;
    }

    private void showInvalidDropboxAuthActivityMessage(final Activity activity) {
        // The OK button has no action. The send-log button sends logs tagged with this method's
        // name.
        AlertDialogHelper.DisplayMessage(activity,
                activity.getString(R.string.something_went_wrong_send_logs),
                R.string.button_ok,
                null,
                R.string.send_log,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogHelper.sendLogs(activity, "showInvalidDropboxAuthActivityMessage");
                    }
                }
        );
    }

    private void sleep(long sleepTime, Context context) {
        try {
            // The wait can end early: an interruption is only logged, and the caller then carries
            // on with its retry at once.
            Thread.sleep(sleepTime);
        } catch (InterruptedException ex) {
            LogHelper.logError(context, "InterruptedException when trying to sleep the backoff time", ex);
        }
    }

    /**
     * Pairs an UploadBackupTaskResult status with the message for the user.
     * getErrorResultForUpload and getResultFromWriteError produce it.
     */
    class DropboxErrorResult {
        private int mUploadStatus;
        private String mUserFriendlyErrorMessage;

        private DropboxErrorResult(int uploadStatus, String userFriendlyMessage) {
            this.mUploadStatus = uploadStatus;
            this.mUserFriendlyErrorMessage = userFriendlyMessage;
        }

        int getUploadStatus() {
            return mUploadStatus;
        }

        String getUserFriendlyErrorMessage() {
            return mUserFriendlyErrorMessage;
        }
    }

    /**
     * Turns an upload exception into a status and a user message. The status starts at
     * STATUS_NEED_AUTH and the message at the exception's own text, and the branches below adjust
     * either. Returns null for a null exception.
     */
    DropboxErrorResult getErrorResultForUpload(DbxException errorMessage, Context context) {
        if (errorMessage == null) {
            return null;
        }
        String errorText = errorMessage.getMessage();

        // Set defaults
        int uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;

        // Token errors sign the user out and keep the default STATUS_NEED_AUTH.
        if (errorMessage instanceof InvalidAccessTokenException) {
            LogHelper.logDebug("Logging out of Dropbox because of an " +
                    "InvalidAccessTokenException. Need to ask the user to log in again");
            logOut(context);
            errorText = context.getString(R.string.dropbox_authenticate_again);
        } else if (errorMessage instanceof NetworkIOException) {
            // Avoid showing this as an error if it's a cancellation issue.
            if (!TextUtils.isEmpty(errorText) && errorText.contains("Canceled")) {
                // A network error whose text contains "Canceled" keeps its raw message with status
                // STATUS_CANCELLED, so a cancelled upload is not shown as a network failure.
                uploadStatus = UploadBackupTaskResult.STATUS_CANCELLED;
            } else {
                errorText = context.getString(R.string.network_error);
                uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
            }
        } else if (errorMessage instanceof ProtocolException) {
            uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
            // BadRequestException is a ProtocolException. Only its "path: invalid path" text is
            // turned into the folder-name message; other protocol errors show the generic retry
            // text with STATUS_FAILED.
            if ((errorMessage instanceof BadRequestException) && !TextUtils.isEmpty(errorText)
                    && errorText.contains("path: invalid path")) {
                // this can happen if the folder name has one of the disallowed characters
                errorText = context.getString(R.string.folder_name_not_allowed);
            } else {
                LogHelper.logError(context, "Protocol exception thrown. This means there's a " +
                        "bug with the SDK or Dropbox servers. Ask user to try again");
                errorText = context.getString(R.string.unexpected_error_try_again_later);
            }
        } else if (errorMessage instanceof ServerException) {
            uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
            // The request id from the server is logged with the error; the user sees only the
            // generic retry text.
            LogHelper.logError(context, String.format(
                    "Server error with Dropbox for request id %1$s",
                    ((ServerException) errorMessage).getRequestId()), errorMessage);
            errorText = context.getString(R.string.unexpected_error_try_again_later);
        } else if (errorMessage instanceof DbxApiException) {
            uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
            DbxApiException exception = (DbxApiException) errorMessage;

            // Create-folder errors default to the generic message with STATUS_FAILED; only the
            // cases below change that.
            if (exception instanceof CreateFolderErrorException) {
                errorText = context.getString(R.string.unexpected_error_try_again_later);

                CreateFolderError errorValue = ((CreateFolderErrorException) exception).errorValue;
                if (errorValue != null) {
                    WriteError writeError = errorValue.getPathValue();

                    if (writeError != null) {
                        // A malformed path is shown to the user the same way as a disallowed name,
                        // after a warning is logged.
                        if (writeError.isDisallowedName() || writeError.isMalformedPath()) {
                            if (writeError.isMalformedPath()) {
                                LogHelper.logWarn(String.format(
                                        "Found malformed path %1$s",
                                        writeError.getMalformedPathValue()));

                            }
                            // The name of the folder is invalid. Notify the user
                            errorText = context.getString(R.string.folder_name_not_allowed);
                        } else if (writeError.isInsufficientSpace()) {
                            uploadStatus = UploadBackupTaskResult.STATUS_STORAGE_FULL;
                            errorText = context.getString(R.string.cloud_over_quota, context.getString(R.string.dropbox));
                        } else if (writeError.isNoWritePermission()) {
                            LogHelper.logError(context, "No write permission to create folder. This " +
                                    "shouldn't happen generally if properly authenticated. Logging " +
                                    "user out");
                            logOut(context);
                            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                            errorText = context.getString(R.string.dropbox_authenticate_again);
                        } else if (writeError.isConflict()) {
                            LogHelper.logError(context, String.format("Write conflict error: %1$s", writeError.getConflictValue().name()));
                            errorText = context.getString(R.string.unexpected_error_try_again_later);
                        }
                    }
                }
            } else if (exception instanceof UploadErrorException) {
                // An upload error with no value, or one that is not a path write failure, keeps
                // STATUS_FAILED and the raw message.
                UploadError errorValue = ((UploadErrorException) exception).errorValue;
                if (errorValue != null) {
                    UploadWriteFailed pathValue = errorValue.isPath() ? errorValue.getPathValue() : null;
                    if (pathValue != null) {
                        WriteError reason = pathValue.getReason();
                        // Example: an upload path failure caused by insufficient space returns
                        // STATUS_STORAGE_FULL with the over-quota message. A write error of a kind
                        // getResultFromWriteError does not handle returns STATUS_FAILED with the
                        // raw text.
                        return getResultFromWriteError(context, reason, uploadStatus, errorText);
                    }
                }
            } else if (exception instanceof UploadSessionFinishErrorException) {
                UploadSessionFinishError errorValue = ((UploadSessionFinishErrorException) exception).errorValue;
                // Session-finish path errors go through the same write-error mapping. A finish
                // error of another kind keeps STATUS_FAILED and the raw text.
                if (errorValue != null && errorValue.isPath()) {
                    WriteError reason = errorValue.getPathValue();
                    return getResultFromWriteError(context, reason, uploadStatus, errorText);
                }
            }
        } else {
            // Any other DbxException keeps its own message, with STATUS_FAILED.
            uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
        }

        return new DropboxErrorResult(uploadStatus, errorText);
    }
}
