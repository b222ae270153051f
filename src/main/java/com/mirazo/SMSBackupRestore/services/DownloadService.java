/*
 * Downloads a list of cloud backup files to local storage on a worker thread, one intent at a
 * time. startDownload packs the file list and the caller's class name into an intent, and
 * onHandleIntent registers a local receiver for cancel and client-visibility broadcasts before
 * handleDownload runs. handleDownload picks a destination with room for the total size, downloads
 * each file through the helper for its location, and reports progress and the final outcome
 * through local broadcasts. A static list of downloaded paths is shared with callers through
 * static methods, so they can check or delete these files after the service has finished. An
 * ongoing notification appears only while no client screen is registered as visible, and at the
 * end it is replaced by a finished or failed notice.
 */
package com.mirazo.SMSBackupRestore.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends IntentService implements IProgressUpdater {
    public static final String ACTION_SET_PROGRESS = "com.mirazo.SMSBackupRestore.services.DownloadService.action.set_progress";
    public static final String ACTION_SET_RESULT = "com.mirazo.SMSBackupRestore.services.DownloadService.action.set_result";
    private static final String SERVICE_NAME = "com.mirazo.SMSBackupRestore.services.DownloadService";
    private static final String ACTION_DOWNLOAD = "com.mirazo.SMSBackupRestore.services.DownloadService.action.download";
    private static final String EXTRAS_CALLING_ACTIVITY = "calling_activity";
    private static final String EXTRA_FILES_TO_DOWNLOAD = "com.mirazo.SMSBackupRestore.services.extra.files_to_download";
    /**
     * Static so that it outlives this service instance, which is stopped once its intents are
     * done; it holds the full paths of downloaded files.
     */
    private static List<String> sDownloadedFilesToKeep = new ArrayList<>();
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Set from the receiver callback while handleDownload runs, and checked after each file
     * completes rather than in the middle of one.
     */
    private boolean mCancel = false;
    /**
     * Running offset for progress: the sum of getSizeBytes()/1024 over the files that have
     * completed, using integer division.
     */
    private int mDownloadedSize = 0;
    private boolean mOngoingNotificationVisible;
    private String mCallingActivity;
    /**
     * Starts at 1 so that the launching screen counts as visible and no ongoing notification is
     * shown at first.
     */
    private int mClientProgressUpdaterCount = 1;

    public DownloadService() {
        super(SERVICE_NAME);
    }

    public static void clearDownloadedFilesList() {
        sDownloadedFilesToKeep.clear();
    }

    /**
     * Removes the files on disk but leaves the path list as it is. The first IOException ends the
     * loop, so any later paths are not attempted.
     */
    public static void deleteDownloadedFiles(Context context) {
        LogHelper.logDebug("Deleting downloaded files");
        try {
            for (String fileName : sDownloadedFilesToKeep) {
                BackupFileHelper.Instance().deleteFile(context, fileName);
            }
        } catch (IOException e1) {
            LogHelper.logError(context, "Failed to delete downloaded file", e1);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Uses the same notification id 3 as showNotification, so the ongoing notice does not
        // outlive the task.
        NotificationHelper.cancel(this, 3);
        LogHelper.logDebug("DownloadService task removed");
        super.onTaskRemoved(rootIntent);
    }

    public static void removeFileFromDownloadedFilesList(String fileName) {
        sDownloadedFilesToKeep.remove(fileName);
    }

    @Override
    public void setProgressValue(int progress) {
        // Turns the per-file progress into a total across files. For example, after a finished
        // 2048-byte file the offset is 2, so a progress of 5 on the next file is broadcast as 7.
        mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_SET_PROGRESS)
                .putExtra("value", mDownloadedSize + progress));
    }

    /**
     * These progress callbacks are deliberately empty; only absolute values from setProgressValue
     * reach listeners.
     */
    @Override
    public void incrementProgress() {
    }

    @Override
    public void setIndeterminateProgress(CharSequence message) {
    }

    @Override
    public void resetProgress(CharSequence message, int maxValue, String units) {
    }

    /**
     * Matches on the exact full path string that was stored after each download.
     */
    public static boolean shouldKeepFile(String fullPath) {
        return sDownloadedFilesToKeep.contains(fullPath);
    }

    @Override
    public void setMaxProgressValue(int progressValue) {
    }

    public static void startDownload(Context context, BackupFileListResult filesToDownload) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_FILES_TO_DOWNLOAD, filesToDownload);
        // The caller's class name is saved so that notifications can reopen that same screen
        // through createPendingIntent.
        intent.putExtra(EXTRAS_CALLING_ACTIVITY, context.getClass().getName());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Read before the action check because createPendingIntent needs it whenever a
            // notification is shown.
            mCallingActivity = intent.getStringExtra(EXTRAS_CALLING_ACTIVITY);

            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                LogHelper.logWarn("Empty action passed to DownloadService");
                return;
            }

            BackupFileListResult filesToDownload = (BackupFileListResult) intent.getSerializableExtra(EXTRA_FILES_TO_DOWNLOAD);
            if (mLocalBroadcastManager == null) {
                mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
            }

            // Resetting here stops a cancel from an earlier intent carrying over. The receiver is
            // registered before the download starts so that a cancel can arrive while it runs.
            mCancel = false;
            registerBroadcastReceiver();

            if (ACTION_DOWNLOAD.equals(action)) {
                handleDownload(filesToDownload);
            }
        }
    }

    private void cancelCurrentOperation() {
        LogHelper.logDebug("Attempting to cancel the download...");
        mCancel = true;
        // Also tells BackupFileHelper to stop, so the file in progress may end early; the loop
        // still only checks mCancel after that file returns.
        BackupFileHelper.Instance().cancelDownload();
    }

    @NonNull
    private Intent createPendingIntent() {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, mCallingActivity));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Chooses the cloud helper from the file's location string. Any other value returns null, and
     * handleDownload then skips that file without reporting it.
     */
    private BackupFile downloadFile(BackupFile backupFile, String backupDestination) throws CustomException {
        switch (backupFile.getBackupLocation()) {
            case "Dropbox":
                return DropboxHelper.getInstance().downloadFile(this, backupFile, backupDestination, this);
            case "GoogleDrive":
                return GoogleDriveHelper.getInstance().downloadFile(this, backupFile, backupDestination, this);
            case "OneDrive":
                return OneDriveHelper.getInstance().downloadFile(this, backupFile, backupDestination, this);
            case "WebDAV":
                return WebDavHelper.INSTANCE.downloadFile(this, backupFile, backupDestination, this);
            default:
                return null;
        }
    }

    private void handleDownload(BackupFileListResult filesToDownload) {
        // Only a CustomException marks the download as failed in the final notification
        boolean failed = false;
        BackupFileListResult result = new BackupFileListResult();
        result.Files = new ArrayList<>();
        try {
            // The whole batch is sized up front, so a single destination must have room for every
            // file at once. If none has room, a CustomException is thrown before anything is
            // downloaded.
            long totalSize = 0;
            for (BackupFile file : filesToDownload.Files) {
                totalSize += file.getSizeBytes();
            }

            String backupDestination = StorageHelper.findLocationWithSpace(this, totalSize);
            if (TextUtils.isEmpty(backupDestination)) {
                LogHelper.logDebug("Aborting download as there is no available location with enough space");
                throw new CustomException(
                        String.format(getString(R.string.not_enough_space_to_download), StorageHelper.getSizeDisplay(totalSize)));
            }

            // Reset per batch so that progress from an earlier intent on this instance does not
            // inflate the offsets.
            mDownloadedSize = 0;
            for (BackupFile backupFile : filesToDownload.Files) {
                BackupFile downloadedFile = downloadFile(backupFile, backupDestination);
                if (downloadedFile != null) {
                    result.Files.add(downloadedFile);
                    result.HasFiles = true;

                    // A backup mode of "none" marks the file as unusable. Every file fetched so
                    // far in this batch, including this one, is deleted and the keep list is
                    // cleared, and the thrown CustomException names the offending file. This is
                    // skipped once a cancel has been requested, because the cancel branch below
                    // deletes them anyway.
                    if ("none".equals(downloadedFile.getBackupMode()) && !mCancel) {
                        for (BackupFile file : result.Files) {
                            try {
                                LogHelper.logDebug("Deleting " + file.getFullPath() + " due to invalid file");
                                BackupFileHelper.Instance().deleteFile(this, file.getFullPath());
                            } catch (IOException e) {
                                LogHelper.logError(this, "Failed to delete downloaded file while cancelling", e);
                            }
                        }

                        clearDownloadedFilesList();
                        throw new CustomException(String.format(getString(R.string.invalid_backup_file),
                                backupFile.getFileName(), getString(R.string.app_name)));
                    }

                    // The offset and keep list are updated before the cancel check, so the file
                    // that was finishing when cancel arrived is still recorded and then deleted by
                    // the cancel branch.
                    mDownloadedSize += backupFile.getSizeBytes() / 1024;
                    sDownloadedFilesToKeep.add(downloadedFile.getFullPath());
                    if (mCancel) {
                        break;
                    }
                }
            }

            // On cancel every fetched file is removed and the result broadcast carries no extras,
            // which lets listeners tell it apart from success ("result") and failure ("message").
            if (mCancel) {
                for (BackupFile file : result.Files) {
                    try {
                        LogHelper.logDebug("Deleting " + file.getFullPath() + " due to cancellation");
                        BackupFileHelper.Instance().deleteFile(this, file.getFullPath());
                    } catch (IOException e) {
                        LogHelper.logError(this, "Failed to delete downloaded file while cancelling", e);
                    }
                }

                clearDownloadedFilesList();
                mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_SET_RESULT));
            } else {
                mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_SET_RESULT).putExtra("result", result));
            }
        } catch (CustomException e) {
            LogHelper.logError(this, "Download failed", e);
            failed = true;
            clearDownloadedFilesList();
            mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_SET_RESULT).putExtra("message", (CharSequence) e.getMessage()));
        } finally {
            // The receiver is unregistered once per intent, so the next intent's
            // registerBroadcastReceiver call can register it again.
            if (mBroadcastReceiver != null) {
                mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
            }

            updateNotification(failed);
        }
    }

    private void hideNotification() {
        NotificationHelper.cancel(this, 3);
        mOngoingNotificationVisible = false;
    }

    private void registerBroadcastReceiver() {
        if (mBroadcastReceiver == null) {
            // Created once per service instance and reused for later intents.
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    switch (action) {
                        case "cancel_operation":
                            cancelCurrentOperation();
                            break;
                        case "action_client_registration":
                            // Each visible or hidden registration moves the count by one. For
                            // example, from the initial 1, a hidden message gives 0 and shows the
                            // ongoing notification, and a later visible message gives 1 and hides
                            // it.
                            if (intent.hasExtra("client_visible")) {
                                if (intent.getBooleanExtra("client_visible", false)) {
                                    mClientProgressUpdaterCount++;
                                } else {
                                    mClientProgressUpdaterCount--;
                                }

                                if (mClientProgressUpdaterCount > 0) {
                                    if (mOngoingNotificationVisible) {
                                        hideNotification();
                                    }
                                } else if (!mOngoingNotificationVisible) {
                                    showNotification();
                                }
                            }
                            break;
                        default:
                            LogHelper.logWarn("Broadcast with action " + action + " was received but not handled by DownloadService");
                            break;
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter("cancel_operation");
        filter.addAction("action_client_registration");
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    private void showNotification() {
        NotificationHelper.showNotification(this, createPendingIntent(), R.drawable.notification,
                getString(R.string.downloading_files), true, 3);
        mOngoingNotificationVisible = true;
    }

    private void updateNotification(boolean failed) {
        // Nothing is posted while a client screen is visible, since that screen already gets the
        // result broadcast. Otherwise the ongoing notice with id 3 is replaced by the final one.
        if (mOngoingNotificationVisible) {
            final Intent intent = createPendingIntent();
            if (failed) {
                NotificationHelper.showNotification(this, intent, android.R.drawable.stat_notify_error,
                        getString(R.string.download_failed), false, 3);
            } else {
                NotificationHelper.showNotification(this, intent,
                        getString(R.string.download_finished), 3);
            }
            mOngoingNotificationVisible = false;
        }
    }
}
