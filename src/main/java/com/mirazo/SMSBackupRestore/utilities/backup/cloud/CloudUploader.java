/*
 * Sends one backup file to Dropbox, Google Drive, OneDrive, WebDAV or email, chosen by the
 * "SendType" value, and reduces every outcome to a CloudUploadResult holding a status code, an
 * optional exception, a user-facing message and a retry-queue flag. upload records the destination
 * and the start and cancel flags, then hands off to one per-destination method. The cloud methods
 * check the stored login flag, run isNetworkOperationAllowed (charging, Wi-Fi and connectivity
 * with a short wait), call uploadToCloud to drive an ICloudHelper, and map each exception type to
 * a status. Outcomes are written to per-destination history strings in preferences through
 * addHistory. cancelUpload relies on the destination and flags that upload sets.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.OneDriveUserMissingException;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.exceptions.WebDavException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.net.ssl.SSLException;

/**
 * Singleton that sends one backup file to the destination named by "SendType" and records the
 * outcome. It remembers the current destination so cancelUpload can reach the right helper. Status
 * codes used (UploadBackupTaskResult): STATUS_SUCCESS completed, STATUS_SKIPPED skipped because
 * conditions were not met, STATUS_CANCELLED cancelled. STATUS_NEED_AUTH means re-authentication
 * is needed, STATUS_STORAGE_FULL over quota, STATUS_FAILED general failure, STATUS_NETWORK_LOST
 * network or connectivity loss, and STATUS_ENTITY_TOO_LARGE a failure the email path does not
 * queue.
 */
public class CloudUploader {
    /**
     * One shared formatter for the current date and time in the default locale's medium style;
     * addHistory puts its output at the front of every history entry.
     */
    private static final DateFormat sDateFormat = SimpleDateFormat.getDateTimeInstance(
            SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static CloudUploader sInstance;
    /**
     * Holds the last "SendType" given to upload. It is never cleared when an upload ends, so
     * cancelUpload depends on mStartedUpload, not on this value, to know whether anything is
     * running. Being volatile, a write on one thread is visible to reads on another.
     */
    private volatile String mCurrentUploadLocation;
    /**
     * True only while upload is running the per-destination method. While it is false,
     * cancelUpload does nothing.
     */
    private volatile boolean mStartedUpload;
    /**
     * Raised by cancelUpload and cleared at the start of every upload and by resetCancel.
     * uploadToDropbox reads it to label a DbxException as a user cancel, and isCancelRequested
     * exposes it to other code.
     */
    private volatile boolean mCancelUpload;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private CloudUploader() {
    }

    /**
     * Does nothing unless an upload is in progress with a known destination. For email, only the
     * Gmail service (SERVICE_TYPE_GMAIL_NEW) can be stopped. Other mail services run to completion.
     */
    public void cancelUpload(Context c) {
        if (mStartedUpload && !TextUtils.isEmpty(mCurrentUploadLocation)) {
            LogHelper.logWarn("Cancelling current upload");
            // The flag is raised before the helper is told to stop. By the time the helper's
            // cancel surfaces as an exception, the flag is already visible to the Dropbox catch
            // and to anything polling isCancelRequested.
            mCancelUpload = true;
            // The case names match those in upload. A destination with no case here gets only the
            // flag set, and no helper is told to stop.
            switch (mCurrentUploadLocation) {
                case "WebDAV":
                    WebDavHelper.INSTANCE.cancelUpload();
                    break;
                case "Dropbox":
                    DropboxHelper.getInstance().cancelUpload();
                    break;
                case "Email":
                    // The service type is read from the same preference that sendEmail uses to
                    // choose between GmailHelper and MailSender, so the cancel goes to the same
                    // sender that is running.
                    if (PreferenceHelper.getIntPreference(c, "email_service_type") == MailHelper.SERVICE_TYPE_GMAIL_NEW) {
                        GmailHelper.getInstance().cancelUpload();
                    } else {
                        LogHelper.logWarn("Cancel requested for non-gmail email but it isn't supported. We just have to let it run its course");
                    }
                    break;
                case "GoogleDrive":
                    GoogleDriveHelper.getInstance().cancelUpload();
                    break;
                case "OneDrive":
                    OneDriveHelper.getInstance().cancelUpload();
                    break;
            }
        }
    }

    /**
     * A retention of zero days or less means nothing is deleted and 0 is returned. Any exception
     * from the helper is logged and swallowed, and 0 is returned. On success a history entry is
     * written even when no files were deleted.
     */
    public int deleteOldFiles(ICloudHelper helper, int retentionDays, boolean deletePermanently, Context c, String preferenceKey) {
        int filesDeleted = 0;
        if (retentionDays > 0) {
            try {
                // filesDeleted is assigned before the history entry is written. If addHistory then
                // throws, the catch below only logs, and the count the helper reported is still
                // returned.
                filesDeleted = helper.deleteOldFiles(retentionDays, deletePermanently, c);
                addHistory(c, String.format(c.getString(R.string.old_files_deleted), filesDeleted), preferenceKey);
            } catch (Exception ex) {
                LogHelper.logError(c, "Exception deleting old files", ex);
            }
        }
        return filesDeleted;
    }

    /**
     * Creates the instance on the first call and returns the same object after that.
     */
    public static CloudUploader getInstance() {
        if (sInstance == null) {
            sInstance = new CloudUploader();
        }
        return sInstance;
    }

    /**
     * Stays true after the upload finishes until the next upload starts or resetCancel runs, so a
     * late poll still reports the cancel.
     */
    public boolean isCancelRequested() {
        return mCancelUpload;
    }

    /**
     * Clears a pending cancel. After this, isCancelRequested returns false until cancelUpload runs
     * again. upload also clears the flag when it starts.
     */
    public void resetCancel() {
        mCancelUpload = false;
    }

    public CloudUploadResult upload(Context context, ContentValues contentValues, IProgressUpdater progressUpdater,
                                    BackupFile fileToCopy) {
        // Precondition: contentValues must hold "SendType". ContentValues.get returns null for a
        // missing key, so toString would throw a NullPointerException here, before any flag
        // changes.
        mCurrentUploadLocation = contentValues.get("SendType").toString();
        LogHelper.logDebug("Starting new upload to " + mCurrentUploadLocation);
        CloudUploadResult result = null;
        // A stale cancel from an earlier run is cleared before this upload is marked as started,
        // so only a cancelUpload call made after this point affects it.
        mCancelUpload = false;
        mStartedUpload = true;
        // A "SendType" with no case leaves result null. In that case upload returns null and
        // writes no end-of-upload log line.
        switch (mCurrentUploadLocation) {
            case "Dropbox":
                result = uploadToDropbox(context, contentValues, progressUpdater, fileToCopy);
                break;
            case "GoogleDrive":
                result = uploadToGoogleDrive(context, contentValues, progressUpdater, fileToCopy);
                break;
            case "OneDrive":
                result = uploadToOneDrive(context, contentValues, progressUpdater, fileToCopy);
                break;
            case "WebDAV":
                result = uploadToWebDav(context, contentValues, progressUpdater, fileToCopy);
                break;
            case "Email":
                result = sendEmail(context, contentValues, progressUpdater, fileToCopy);
                break;
        }
        // Cleared once the destination method returns. From then on, cancelUpload ignores calls
        // until the next upload.
        mStartedUpload = false;
        if (result != null) {
            String resultStatus;
            // The status is turned into a word only for the debug log, and the result is returned
            // unchanged. A status not listed gives an empty word, so the log reads, for example, "
            // upload to Dropbox".
            switch (result.getUploadStatus()) {
                case UploadBackupTaskResult.STATUS_SUCCESS:
                    resultStatus = "Completed";
                    break;
                case UploadBackupTaskResult.STATUS_SKIPPED:
                    resultStatus = "Skipped";
                    break;
                case UploadBackupTaskResult.STATUS_CANCELLED:
                    resultStatus = "Cancelled";
                    break;
                case UploadBackupTaskResult.STATUS_ENTITY_TOO_LARGE:
                case UploadBackupTaskResult.STATUS_STORAGE_FULL:
                case UploadBackupTaskResult.STATUS_NEED_AUTH:
                case UploadBackupTaskResult.STATUS_FAILED:
                case UploadBackupTaskResult.STATUS_NETWORK_LOST:
                    resultStatus = "Failed";
                    break;
                default:
                    resultStatus = "";
            }
            LogHelper.logDebug(resultStatus + " upload to " + mCurrentUploadLocation);
        }
        return result;
    }

    /**
     * Immutable outcome of one upload: a status code from UploadBackupTaskResult, the exception
     * kept for the caller (null on success and in some handled cases), the message for the user
     * (null on success or a plain skip), and whether the file should be retried later.
     */
    public static class CloudUploadResult {
        private final Exception mException;
        private final String mMessage;

        private final int mUploadStatus;

        /**
         * The cloud methods set this for every status except STATUS_SUCCESS. sendEmail also turns
         * it off for attachments that are too large.
         */
        private final boolean mShouldQueue;

        /**
         * Stores the four values as given, with no checks. The per-destination methods decide
         * which combinations occur.
         */
        public CloudUploadResult(int uploadStatus, Exception e, String message, boolean shouldQueue) {
            mUploadStatus = uploadStatus;
            mException = e;
            mMessage = message;
            mShouldQueue = shouldQueue;
        }

        public Exception getException() {
            return mException;
        }

        public String getMessage() {
            return mMessage;
        }

        public int getUploadStatus() {
            return mUploadStatus;
        }

        public boolean shouldQueue() {
            return mShouldQueue;
        }
    }

    /**
     * Each wrapper fixes one destination's preference key. The same literal is passed to
     * isNetworkOperationAllowed and uploadToCloud, so every history line for that destination ends
     * up in one string.
     */
    private void addDropboxHistory(Context context, String history) {
        addHistory(context, history, "dropbox_history");
    }

    private void addGoogleDriveHistory(Context context, String history) {
        addHistory(context, history, "drive_history");
    }

    private void addHistory(Context context, String history, String preferenceKey) {
        final int MAX_HISTORY_LENGTH = 5000;
        // Loads the existing history for this destination so the new line can be put in front of
        // it.
        StringBuilder newHistory = new StringBuilder(PreferenceHelper.getStringPreference(context, preferenceKey));
        // The newest entry goes first, as "<date>: <text>" plus a newline, so the history reads
        // newest to oldest.
        newHistory.insert(0, sDateFormat.format(new Date()) + ": " + history + "\n");
        // The string is cut at 5000 characters, dropping the oldest text at the end, possibly in
        // the middle of a line. For example, 4990 existing characters plus a 30-character entry
        // make 5020, and the last 20 characters of the oldest entry are removed.
        if (newHistory.length() > MAX_HISTORY_LENGTH) {
            newHistory.setLength(MAX_HISTORY_LENGTH);
        }
        PreferenceHelper.setStringPreference(context, preferenceKey, newHistory.toString());
    }

    private void addOneDriveHistory(Context context, String history) {
        addHistory(context, history, "one_drive_history");
    }

    private void addWebDavHistory(Context context, String history) {
        addHistory(context, history, "web_dav_history");
    }

    /**
     * Checks, in this order: charging, then Wi-Fi enabled, then network available, then connected.
     * If the network is available but not connected, it polls up to ten times, one second apart.
     * Returns true only once a connected network is found. Every refusal writes a history line
     * under preferenceKey unless the key is null, as it is for email.
     */
    private boolean isNetworkOperationAllowed(Context context, boolean isWifiOnly, ContentValues contentValues, String preferenceKey) {
        // The charging rule applies only when the user enabled "upload_charging_only" and the
        // caller did not add "ignore_charging_restrictions". Only the presence of that key is
        // checked, not its value.
        boolean useChargingPreference = !contentValues.containsKey("ignore_charging_restrictions") && PreferenceHelper.getBooleanPreference(context,
                "upload_charging_only");
        if (useChargingPreference && !UploadConditionHelper.isCharging(context)) {
            if (preferenceKey != null) {
                addHistory(context, context.getString(R.string.history_file_not_uploaded_charging, contentValues.getAsString("FileName")),
                        preferenceKey);
            }
            LogHelper.logDebug("Device is not charging, aborting...");
            return false;
        }

        if (isWifiOnly) {
            LogHelper.logDebug("Set to use Wifi Only, starting network check...");
        } else {
            LogHelper.logDebug("Starting network check...");
        }
        NetworkInfo networkInfo;
        // In Wi-Fi-only mode the Wi-Fi radio must be switched on, and no other network is looked
        // at, neither here nor in the wait loop below.
        if (isWifiOnly) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                if (preferenceKey != null) {
                    addHistory(context, context.getString(R.string.history_file_not_uploaded_wifi, contentValues.getAsString("FileName")),
                            preferenceKey);
                }
                LogHelper.logDebug("Wifi is not enabled, aborting...");
                return false;
            }
            networkInfo = UploadConditionHelper.getWifiNetworkInfo(context, true);
        } else {
            // Otherwise the active network is used. Only when there is none does it fall back to
            // Wi-Fi, and only if the Wi-Fi radio is on. With no active network and Wi-Fi off, it
            // gives up at once.
            networkInfo = UploadConditionHelper.getActiveNetworkInfo(context);
            if (networkInfo == null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                    if (preferenceKey != null) {
                        addHistory(context, context.getString(R.string.history_file_not_uploaded_error,
                                contentValues.getAsString("FileName"), context.getString(R.string.network_error)), preferenceKey);
                    }
                    LogHelper.logDebug("Wifi is not enabled and no other network available, aborting...");
                    return false;
                }
                networkInfo = UploadConditionHelper.getWifiNetworkInfo(context, false);
            }
        }

        // A network that is missing or reports not available fails right away. One that is
        // available but not yet connected goes on to the wait loop.
        if (networkInfo == null || !networkInfo.isAvailable()) {
            if (preferenceKey != null) {
                addHistory(context, context.getString(R.string.history_file_not_uploaded_error,
                        contentValues.getAsString("FileName"), context.getString(R.string.network_error)), preferenceKey);
            }
            LogHelper.logDebug("Network is not available, aborting...");
            return false;
        }

        if (networkInfo.isConnected()) {
            LogHelper.logDebug("Network is connected, continuing with network operation...");
            return true;
        }

        // Worst case is about ten seconds of sleeping plus the lookups before giving up. Each
        // round looks up the network the same way as above. An interrupted sleep is only logged,
        // and the loop continues.
        for (int i = 1; i <= 10; i++) {
            LogHelper.logDebug("Waiting for Network to become available... " + i);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogHelper.logError(context, "Could not sleep", e);
            }
            if (isWifiOnly) {
                networkInfo = UploadConditionHelper.getWifiNetworkInfo(context, true);
            } else {
                networkInfo = UploadConditionHelper.getActiveNetworkInfo(context);
                if (networkInfo == null) {
                    networkInfo = UploadConditionHelper.getWifiNetworkInfo(context, false);
                }
            }
            if (networkInfo != null && networkInfo.isConnected()) {
                LogHelper.logDebug("Network is connected, continuing with network operation...");

                // One more second of pause after a connection is seen in the loop. A connection
                // found in the first round therefore costs about two seconds in total.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogHelper.logError(context, "Could not sleep", e);
                }
                return true;
            }
        }

        // After all ten rounds fail, the same network-error history line is written as in the
        // not-available case.
        if (preferenceKey != null) {
            addHistory(context, context.getString(R.string.history_file_not_uploaded_error,
                    contentValues.getAsString("FileName"), context.getString(R.string.network_error)), preferenceKey);
        }
        LogHelper.logDebug("Could not connect to Network, aborting...");
        return false;
    }

    /**
     * Email keeps no history, since it passes a null preferenceKey. The result is queued for retry
     * only when the status is not STATUS_SUCCESS and the branch taken asked for queueing.
     */
    private CloudUploadResult sendEmail(Context c, ContentValues contentValues, IProgressUpdater progressUpdater,
                                        BackupFile fileToCopy) {
        Exception lastException = null;
        String friendlyException = null;
        // Every branch below and every catch assigns uploadStatus, so this starting value is only
        // a default.
        int uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
        boolean shouldQueue = false;
        try {
            // The Wi-Fi rule is the same as for the cloud destinations: the user preference
            // applies unless the caller added "ignore_wifi_restrictions". The value is also passed
            // on to the Gmail sender.
            boolean isWifiOnly = !contentValues.containsKey("ignore_wifi_restrictions")
                    && PreferenceHelper.getBooleanPreference(c, "upload_wifi_only");
            if (!isNetworkOperationAllowed(c, isWifiOnly, contentValues, null)) {
                // A skip is marked for queueing, and since the status is not STATUS_SUCCESS, the
                // returned result asks for a retry.
                uploadStatus = UploadBackupTaskResult.STATUS_SKIPPED;
                shouldQueue = true;
            } else {
                // Mail settings are rebuilt from preferences on every send. The password is
                // decrypted only when authentication is on; otherwise UserName and Password keep
                // the defaults of MailSettings.
                MailSettings settings = new MailSettings();
                settings.Subject = PreferenceHelper.getStringPreference(c, "email_subject");
                settings.Body = PreferenceHelper.getStringPreference(c, "email_body");
                settings.RecipientEmail = PreferenceHelper.getStringPreference(c, "email_recipient");
                settings.SenderEmail = PreferenceHelper.getStringPreference(c, "email_sender");
                settings.Port = PreferenceHelper.getStringPreference(c, "email_port");
                settings.Server = PreferenceHelper.getStringPreference(c, "email_server");
                settings.SecurityType = PreferenceHelper.getIntPreference(c, "email_security_type");
                settings.UseAuthentication = PreferenceHelper.getBooleanPreference(c, "email_use_authentication");
                if (settings.UseAuthentication) {
                    settings.UserName = PreferenceHelper.getStringPreference(c, "email_username");
                    settings.Password = CryptoHelper.decryptData(PreferenceHelper.getStringPreference(c, "email_password"));
                }
                // A one-element list, since both GmailHelper.sendMessage and MailSender.send take
                // a list of files.
                ArrayList<BackupFile> filesToSend = new ArrayList<>();
                filesToSend.add(fileToCopy);
                int mailSenderServiceType = PreferenceHelper.getIntPreference(c, "email_service_type");
                if (mailSenderServiceType == MailHelper.SERVICE_TYPE_GMAIL_NEW) {
                    // Progress is counted in KB with a floor of 1. For example, a 500-byte file
                    // gives 0 KB, which is raised to 1, and 3,000,000 bytes gives 2929 KB after
                    // integer division by 1024.
                    if (progressUpdater != null && fileToCopy != null) {
                        progressUpdater.resetProgress(c.getString(R.string.sending_backup_email),
                                Math.max((int) (fileToCopy.getSizeBytes() / 1024L), 1),
                                "KB");
                    }
                    // Without a Gmail login no send is attempted. The result is STATUS_NEED_AUTH
                    // and the upload stays queued.
                    boolean isAuthenticated = PreferenceHelper.getBooleanPreference(c, "gmail_authenticated");
                    if (!isAuthenticated) {
                        shouldQueue = true;
                        LogHelper.logError(c, "User needs to log in to Gmail again");
                        friendlyException = c.getString(R.string.gmail_authenticate_again);
                        uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                    } else {
                        GmailHelper gmailInstance = GmailHelper.getInstance();
                        // The Gmail helper is initialized only on first use; later sends reuse its
                        // state.
                        if (!gmailInstance.isInitialized()) {
                            gmailInstance.initialize(c);
                        }
                        if (!GmailHelper.isAccountValid(c)) {
                            LogHelper.logError(c, "The configured account is not valid, need re-authentication. Settings will be cleared.");
                            // An invalid account is logged out and queued as STATUS_NEED_AUTH
                            // without any send attempt.
                            gmailInstance.logOut(c);
                            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                            shouldQueue = true;
                            friendlyException = c.getString(R.string.something_went_wrong_log_in_cloud, c.getString(R.string.gmail));
                        } else {
                            // Status is set to STATUS_SUCCESS before sendMessage runs. If
                            // sendMessage throws, the matching catch overwrites it, so
                            // STATUS_SUCCESS survives only a send that returns normally.
                            uploadStatus = UploadBackupTaskResult.STATUS_SUCCESS;
                            shouldQueue = true;
                            gmailInstance.sendMessage(settings, filesToSend, isWifiOnly, progressUpdater, c);
                            friendlyException = null;
                            lastException = null;
                        }
                    }
                } else {
                    // On the MailSender path, queueing is switched on before the send. Any status
                    // other than STATUS_SUCCESS, including the false-return STATUS_FAILED, is then
                    // queued.
                    shouldQueue = true;
                    if (progressUpdater != null && fileToCopy != null) {
                        progressUpdater.setIndeterminateProgress(c.getString(R.string.sending_backup_email));
                    }
                    MailSender sender = new MailSender(settings);
                    // A false return from MailSender means the settings were incomplete, and the
                    // status becomes STATUS_FAILED.
                    uploadStatus = sender.send(filesToSend, c) ? UploadBackupTaskResult.STATUS_SUCCESS : UploadBackupTaskResult.STATUS_FAILED;
                    friendlyException = uploadStatus == UploadBackupTaskResult.STATUS_FAILED ? c.getString(R.string.email_settings_incomplete) : null;
                    lastException = null;
                }
            }
        } catch (AddressException e) {
            // Gives STATUS_NEED_AUTH with the settings-incomplete text, but keeps no exception, so
            // the caller gets only the message.
            shouldQueue = true;
            lastException = null;
            LogHelper.logError(c, "Failed to send email", e);
            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
            friendlyException = c.getString(R.string.email_settings_incomplete);
        } catch (AuthenticationFailedException e) {
            // AddressException and AuthenticationFailedException extend MessagingException, so
            // they have to be caught before the general MessagingException handler below to get
            // their own status.
            shouldQueue = true;
            lastException = e;
            LogHelper.logError(c, "Failed to send email", e);
            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
            friendlyException = c.getString(R.string.email_authentication_failed);
        } catch (SSLException | SocketTimeoutException socketTimeoutException) {
            // SSLException and SocketTimeoutException are IOExceptions, so this handler comes
            // before the IOException one. The log adds a snapshot of network, Wi-Fi and charging
            // state at the moment of failure.
            shouldQueue = true;
            lastException = socketTimeoutException;
            LogHelper.logError(c, "Failed to send email", lastException);
            LogHelper.logInfo("Network connected: " + UploadConditionHelper.isNetworkConnected(c) +
                    " Wifi Connected: " + UploadConditionHelper.isWiFiConnected(c) + ", Is charging: " +
                    UploadConditionHelper.isCharging(c));
            uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
            friendlyException = c.getString(R.string.network_error);
        } catch (GoogleJsonResponseException e) {
            shouldQueue = true;
            LogHelper.logError(c, "Failed to send email", e);
            // The parser may change the status to STATUS_ENTITY_TOO_LARGE, which turns queueing
            // off. Otherwise the status stays STATUS_FAILED.
            GoogleJsonErrorParser.GoogleApiJsonErrorResponse errorResponse = GoogleJsonErrorParser.getJsonErrorResponseForBackup(e.getDetails(),
                    c, contentValues.getAsString("FileName"));
            // The status is set to STATUS_FAILED after the parser runs. Only the
            // STATUS_ENTITY_TOO_LARGE case below changes it; any other status the parser reports
            // is ignored here.
            lastException = e;
            uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
            if (errorResponse != null) {
                friendlyException = errorResponse.getUserFriendlyMessage();
                if (errorResponse.getUploadStatus() == UploadBackupTaskResult.STATUS_ENTITY_TOO_LARGE) {
                    // A STATUS_ENTITY_TOO_LARGE failure is not queued for another attempt
                    uploadStatus = UploadBackupTaskResult.STATUS_ENTITY_TOO_LARGE;
                    shouldQueue = false;
                }
            } else {
                friendlyException = e.getMessage();
            }
        } catch (UserRecoverableAuthIOException e) {
            // After a Gmail token that needs user action, the account is logged out and the send
            // is queued as STATUS_NEED_AUTH with the re-login text.
            shouldQueue = true;
            lastException = e;
            LogHelper.logError(c, "Failed to send email", lastException);
            LogHelper.logDebug("Logging out of Gmail since we need the user to log in again");
            GmailHelper.getInstance().logOut(c);
            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
            friendlyException = c.getString(R.string.gmail_authenticate_again);
        } catch (UploadAbortedException e) {
            shouldQueue = true;
            // A user cancel keeps neither exception nor message but is still queued, since
            // STATUS_CANCELLED is not STATUS_SUCCESS. A non-user abort is treated as lost Wi-Fi.
            if (e.isCancelled()) {
                lastException = null;
                friendlyException = null;
                uploadStatus = UploadBackupTaskResult.STATUS_CANCELLED;
            } else {
                lastException = e;
                uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                friendlyException = c.getString(R.string.wifi_connectivity_lost);
            }
        } catch (MessagingException e) {
            shouldQueue = true;
            lastException = e;
            LogHelper.logError(c, "Failed to send email", lastException);
            LogHelper.logInfo("Network connected: " + UploadConditionHelper.isNetworkConnected(c) +
                    " Wifi Connected: " + UploadConditionHelper.isWiFiConnected(c) + ", Is charging: " +
                    UploadConditionHelper.isCharging(c));
            Throwable cause = e.getCause();
            // An SSL cause or a "Write error" message is treated as a network failure
            // (STATUS_NETWORK_LOST). Other messaging errors are general failures (STATUS_FAILED).
            if (cause instanceof SSLException || e.getMessage().contains("Write error")) {
                uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                friendlyException = c.getString(R.string.network_error);
            } else {
                uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                friendlyException = e.getMessage();
            }
        } catch (OutOfMemoryError e) {
            // The attachment is too big to be sent, so it is not queued again
            shouldQueue = false;
            LogHelper.logError(c, "Failed to send email", e);
            uploadStatus = UploadBackupTaskResult.STATUS_ENTITY_TOO_LARGE;
            friendlyException = c.getString(R.string.email_too_big_use_drive_or_dropbox);
            // The Error is wrapped because CloudUploadResult only holds an Exception.
            // OutOfMemoryError is not an Exception, so the final catch would never see it.
            lastException = new Exception(e);
        } catch (IOException e) {
            // Any other IOException from either sender is reported as a lost network and queued.
            shouldQueue = true;
            lastException = e;
            LogHelper.logError(c, "Failed to send email", e);
            uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
            friendlyException = c.getString(R.string.network_error);
        } catch (Exception e) {
            // The fallback for everything else. The user message is the exception's own text,
            // which may be null.
            shouldQueue = true;
            lastException = e;
            LogHelper.logError(c, "Failed to send email", e);
            LogHelper.logInfo("Network connected: " + UploadConditionHelper.isNetworkConnected(c) +
                    " Wifi Connected: " + UploadConditionHelper.isWiFiConnected(c) + ", Is charging: " +
                    UploadConditionHelper.isCharging(c));
            uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
            friendlyException = e.getMessage();
        }
        // The queue flag is true only for a non-success status from a branch that asked for
        // queueing. For example, a skip gives true, a send that returns normally gives false, and
        // STATUS_ENTITY_TOO_LARGE gives false.
        return new CloudUploadResult(uploadStatus, lastException, friendlyException,
                uploadStatus != UploadBackupTaskResult.STATUS_SUCCESS && shouldQueue);
    }

    /**
     * Initializes the helper if needed. Invalid settings write an auth-failed history entry, log
     * out and return STATUS_NEED_AUTH without throwing. Success returns STATUS_SUCCESS and writes
     * history with the string returned by uploadFile. Any exception reaches the caller, which
     * decides the status and history.
     */
    private int uploadToCloud(Context c, ICloudHelper cloudHelper, boolean isWifiOnly, String preferenceKey,
                              ContentValues contentValues, IProgressUpdater progressUpdater,
                              BackupFile fileToCopy) throws Exception {
        int uploadStatus;
        // The helper is initialized only if it reports that it is not initialized yet, so repeated
        // uploads reuse its state.
        if (!cloudHelper.isInitialized()) {
            cloudHelper.initialize(c);
        }
        // Settings are validated before every upload. This is the only path where uploadToCloud
        // itself returns STATUS_NEED_AUTH, and the callers turn that status into their re-login
        // text.
        if (!cloudHelper.areSettingsValid(c)) {
            LogHelper.logError(c, "The configured account is not valid, need re-authentication. Settings will be cleared.");
            addHistory(c, c.getString(R.string.authentication_failed), preferenceKey);
            cloudHelper.logOut(c);
            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
        } else {
            // Only a normal return from uploadFile reaches the success status. Any exception skips
            // the two lines below and goes to the caller's catch blocks.
            String email = cloudHelper.uploadFile(c, contentValues.getAsString("FileName"), true, isWifiOnly,
                    contentValues, progressUpdater, fileToCopy);
            uploadStatus = UploadBackupTaskResult.STATUS_SUCCESS;
            // The string returned by uploadFile is placed into the uploaded-file history text.
            addHistory(c, String.format(c.getString(R.string.history_file_uploaded), email), preferenceKey);
        }
        return uploadStatus;
    }

    /**
     * Without a Dropbox login this returns STATUS_NEED_AUTH before any network check and writes
     * no history. Every status except STATUS_SUCCESS is queued, including skips and auth failures.
     */
    private CloudUploadResult uploadToDropbox(Context c, ContentValues contentValues, IProgressUpdater progressUpdater,
                                              BackupFile fileToCopy) {
        int uploadStatus;
        String friendlyException;
        Exception lastException = null;
        // Reads the stored Dropbox login flag. When it is false, no network check, helper call or
        // history write happens.
        boolean isAuthenticated = PreferenceHelper.getBooleanPreference(c, "dropbox_authenticated");
        if (!isAuthenticated) {
            friendlyException = c.getString(R.string.dropbox_authenticate_again);
            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
            LogHelper.logError(c, "User needs to log in to Dropbox again");
        } else {
            boolean isWifiOnly = !contentValues.containsKey("ignore_wifi_restrictions")
                    && PreferenceHelper.getBooleanPreference(c, "upload_wifi_only");
            // A refusal has already written its own history line inside isNetworkOperationAllowed,
            // so the skip branch adds none.
            if (!isNetworkOperationAllowed(c, isWifiOnly, contentValues, "dropbox_history")) {
                uploadStatus = UploadBackupTaskResult.STATUS_SKIPPED;
                friendlyException = null;
            } else {
                try {
                    uploadStatus = uploadToCloud(c, DropboxHelper.getInstance(), isWifiOnly, "dropbox_history", contentValues, progressUpdater,
                            fileToCopy);
                    // A STATUS_NEED_AUTH from uploadToCloud already has its auth-failed history
                    // line, so only the user message is set here.
                    friendlyException = uploadStatus == UploadBackupTaskResult.STATUS_NEED_AUTH ? c.getString(R.string.dropbox_authenticate_again)
                            : null;
                    lastException = null;
                } catch (DbxException ex) {
                    lastException = ex;
                    // A cancelled Dropbox transfer surfaces as a DbxException, so the cancel flag
                    // decides whether this is reported as a user cancel (STATUS_CANCELLED) or
                    // handed to the Dropbox error parser.
                    if (mCancelUpload) {
                        uploadStatus = UploadBackupTaskResult.STATUS_CANCELLED;
                        friendlyException = c.getString(R.string.upload_cancelled);
                        addDropboxHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error), contentValues.getAsString("FileName"),
                                friendlyException));
                    } else {
                        // The Dropbox error parser can choose any status. When it cannot classify
                        // the error (null result), the status falls back to STATUS_FAILED with the
                        // raw exception message.
                        DropboxHelper.DropboxErrorResult errorResult = DropboxHelper.getInstance().getErrorResultForUpload(ex, c);
                        if (errorResult != null) {
                            uploadStatus = errorResult.getUploadStatus();
                            friendlyException = errorResult.getUserFriendlyErrorMessage();
                            addDropboxHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error), contentValues.getAsString("FileName"),
                                    friendlyException));
                        } else {
                            uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                            friendlyException = ex.getMessage();
                            addDropboxHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error), contentValues.getAsString("FileName"),
                                    friendlyException));
                        }
                    }
                } catch (UploadAbortedException ex) {
                    lastException = ex;
                    if (ex.isCancelled()) {
                        uploadStatus = UploadBackupTaskResult.STATUS_CANCELLED;
                        friendlyException = c.getString(R.string.upload_cancelled);
                        addDropboxHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                    } else {
                        uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                        friendlyException = c.getString(R.string.wifi_connectivity_lost);
                        addDropboxHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                    }
                } catch (IOException ex) {
                    // Any other IOException during the Dropbox transfer is reported as a lost
                    // network and written to history.
                    lastException = ex;
                    uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                    friendlyException = c.getString(R.string.network_error);
                    addDropboxHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                            contentValues.getAsString("FileName"), friendlyException));
                } catch (Exception ex) {
                    // The catch-all logs the error but writes no Dropbox history line, so these
                    // failures appear only in the log.
                    lastException = ex;
                    friendlyException = ex.getMessage();
                    LogHelper.logError(c, "Upload failed", lastException);
                    uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                }
            }
        }
        // Every status except STATUS_SUCCESS is queued, including cancels, skips and auth
        // failures.
        return new CloudUploadResult(uploadStatus, lastException, friendlyException, uploadStatus != UploadBackupTaskResult.STATUS_SUCCESS);
    }

    private CloudUploadResult uploadToGoogleDrive(Context c, ContentValues contentValues, IProgressUpdater progressUpdater,
                                                  BackupFile fileToCopy) {
        int uploadStatus;
        boolean isWifiOnly;
        String friendlyException;
        Exception lastException = null;
        // Reads the stored Drive login flag. When it is false, Drive returns STATUS_NEED_AUTH
        // before any network check and writes no history.
        boolean isAuthenticated = PreferenceHelper.getBooleanPreference(c, "drive_authenticated");
        if (!isAuthenticated) {
            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
            friendlyException = c.getString(R.string.drive_authenticate_again);
            LogHelper.logError(c, "User needs to log in to Google Drive again");
        } else {
            isWifiOnly = !contentValues.containsKey("ignore_wifi_restrictions")
                    && PreferenceHelper.getBooleanPreference(c, "upload_wifi_only");
            if (!isNetworkOperationAllowed(c, isWifiOnly, contentValues, "drive_history")) {
                uploadStatus = UploadBackupTaskResult.STATUS_SKIPPED;
                friendlyException = null;
            } else {
                try {
                    uploadStatus = uploadToCloud(c, GoogleDriveHelper.getInstance(), isWifiOnly, "drive_history", contentValues, progressUpdater,
                            fileToCopy);
                    friendlyException = uploadStatus == UploadBackupTaskResult.STATUS_NEED_AUTH ? c.getString(R.string.drive_authenticate_again)
                            : null;
                    lastException = null;
                } catch (UserRecoverableAuthIOException ex) {
                    // UserRecoverableAuthIOException and GoogleJsonResponseException are both
                    // IOExceptions, so their handlers come before the IOException catch. Here the
                    // failure is recorded and the Drive account is logged out.
                    lastException = ex;
                    uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                    friendlyException = c.getString(R.string.drive_authenticate_again);
                    addGoogleDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                            contentValues.getAsString("FileName"), friendlyException));
                    LogHelper.logDebug("Logging out of Drive since we need the user to log in again");
                    GoogleDriveHelper.getInstance().logOut(c);
                } catch (GoogleJsonResponseException ex) {
                    lastException = ex;
                    GoogleJsonErrorParser.GoogleApiJsonErrorResponse errorResponse = GoogleJsonErrorParser.getJsonErrorResponseForBackup(ex.getDetails(),
                            c, contentValues.getAsString("FileName"));
                    if (errorResponse != null) {
                        // Unlike the email path, Drive uses whatever status the JSON error parser
                        // reports, such as STATUS_STORAGE_FULL or STATUS_NEED_AUTH, not only
                        // STATUS_ENTITY_TOO_LARGE.
                        uploadStatus = errorResponse.getUploadStatus();
                        friendlyException = errorResponse.getUserFriendlyMessage();
                        addGoogleDriveHistory(c,
                                String.format(c.getString(R.string.history_file_not_uploaded_error), contentValues.getAsString("FileName"),
                                        friendlyException));
                    } else {
                        uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                        friendlyException = ex.getMessage();
                        addGoogleDriveHistory(c,
                                String.format(c.getString(R.string.history_file_not_uploaded_error), contentValues.getAsString("FileName"),
                                        friendlyException));
                    }
                } catch (UploadAbortedException ex) {
                    lastException = ex;
                    if (ex.isCancelled()) {
                        uploadStatus = UploadBackupTaskResult.STATUS_CANCELLED;
                        friendlyException = c.getString(R.string.upload_cancelled);
                        addGoogleDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                    } else {
                        uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                        friendlyException = c.getString(R.string.wifi_connectivity_lost);
                        addGoogleDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                    }
                } catch (IOException ex) {
                    // Other IO problems during the Drive transfer are reported as a lost network.
                    lastException = ex;
                    uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                    friendlyException = c.getString(R.string.network_error);
                    addGoogleDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                            contentValues.getAsString("FileName"), friendlyException));
                } catch (Exception ex) {
                    // As with Dropbox, the catch-all only logs and writes no Drive history line.
                    lastException = ex;
                    friendlyException = ex.getMessage();
                    LogHelper.logError(c, "Upload failed", lastException);
                    uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                }
            }
        }
        return new CloudUploadResult(uploadStatus, lastException, friendlyException, uploadStatus != UploadBackupTaskResult.STATUS_SUCCESS);
    }

    /**
     * Same flow as Dropbox, with extra Graph and MSAL error mapping. Every status except
     * STATUS_SUCCESS is queued.
     */
    private CloudUploadResult uploadToOneDrive(Context c, ContentValues contentValues, IProgressUpdater progressUpdater,
                                               BackupFile fileToCopy) {
        int uploadStatus;
        boolean isWifiOnly;
        String friendlyException;
        Exception lastException = null;
        // Reads the stored OneDrive login flag. When it is false, the method returns
        // STATUS_NEED_AUTH with no network check and no history line.
        boolean isAuthenticated = PreferenceHelper.getBooleanPreference(c, "one_drive_authenticated");
        if (!isAuthenticated) {
            uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
            friendlyException = c.getString(R.string.authenticate_again, c.getString(R.string.one_drive));
            LogHelper.logError(c, "User needs to log in to OneDrive again");
        } else {
            isWifiOnly = !contentValues.containsKey("ignore_wifi_restrictions")
                    && PreferenceHelper.getBooleanPreference(c, "upload_wifi_only");
            if (!isNetworkOperationAllowed(c, isWifiOnly, contentValues, "one_drive_history")) {
                uploadStatus = UploadBackupTaskResult.STATUS_SKIPPED;
                friendlyException = null;
            } else {
                try {
                    uploadStatus = uploadToCloud(c, OneDriveHelper.getInstance(), isWifiOnly, "one_drive_history", contentValues, progressUpdater,
                            fileToCopy);
                    if (uploadStatus == UploadBackupTaskResult.STATUS_NEED_AUTH) {
                        friendlyException = c.getString(R.string.authenticate_again, c.getString(R.string.one_drive));
                    } else {
                        friendlyException = null;
                    }
                } catch (MsalUiRequiredException | OneDriveUserMissingException ex) {
                    // MSAL's UI-required error and a missing OneDrive user both lead to
                    // STATUS_NEED_AUTH, a history line and a logout, so the next run needs a fresh
                    // login.
                    uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                    lastException = ex;
                    friendlyException = c.getString(R.string.authenticate_again, c.getString(R.string.one_drive));
                    addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error), contentValues.getAsString("FileName"),
                            friendlyException));
                    LogHelper.logDebug("Logging out of OneDrive since we need the user to log in again");
                    OneDriveHelper.getInstance().logOut(c);
                } catch (GraphServiceException ex) {
                    lastException = ex;
                    // The service error's code and message are used when they are present;
                    // otherwise the exception message is used with no code. With no code, only the
                    // "403 : Forbidden" message check can choose STATUS_NEED_AUTH.
                    GraphError serviceError = ex.getServiceError();
                    String friendlyMessage;
                    String errorCode;
                    if (serviceError != null) {
                        friendlyMessage = serviceError.message;
                        errorCode = serviceError.code;
                    } else {
                        friendlyMessage = ex.getMessage();
                        errorCode = null;
                    }

                    // A quota code gives STATUS_STORAGE_FULL with no history line and no logout.
                    if (!TextUtils.isEmpty(errorCode) && errorCode.contains("quotaLimitReached")) {
                        uploadStatus = UploadBackupTaskResult.STATUS_STORAGE_FULL;
                        friendlyException = c.getString(R.string.cloud_over_quota, c.getString(R.string.one_drive));
                    } else if ("InvalidAuthenticationToken".equals(errorCode) || (!TextUtils.isEmpty(friendlyMessage) && friendlyMessage.contains("403 : Forbidden"))) {
                        uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                        friendlyException = c.getString(R.string.authenticate_again, c.getString(R.string.one_drive));
                        addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                        LogHelper.logDebug("Logging out of OneDrive since we need the user to log in again");
                        OneDriveHelper.getInstance().logOut(c);
                    } else {
                        uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                        friendlyException = c.getString(R.string.sending_backup_one_drive_failed, c.getString(R.string.unknown_error));
                        LogHelper.logError(c, "Upload failed", ex);
                    }
                } catch (UploadAbortedException ex) {
                    lastException = ex;
                    // Same cancel and Wi-Fi-loss mapping as the other cloud paths. Both cases
                    // write a history line.
                    if (ex.isCancelled()) {
                        uploadStatus = UploadBackupTaskResult.STATUS_CANCELLED;
                        friendlyException = c.getString(R.string.upload_cancelled);
                        addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                    } else {
                        uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                        friendlyException = c.getString(R.string.wifi_connectivity_lost);
                        addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                    }
                } catch (MsalException ex) {
                    lastException = ex;
                    // The raw MSAL message goes into history before the code is checked, even when
                    // the user is shown the network-error text.
                    addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                            contentValues.getAsString("FileName"), ex.getMessage()));
                    // The MSAL "io_error" code is treated as a network failure
                    // (STATUS_NETWORK_LOST). Other MSAL errors are general failures
                    // (STATUS_FAILED). History always gets the raw MSAL message.
                    String errorCode = ex.getErrorCode();
                    if (!TextUtils.isEmpty(errorCode) && errorCode.equals("io_error")) {
                        uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                        friendlyException = c.getString(R.string.network_error);
                    } else {
                        uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                        friendlyException = ex.getMessage();
                    }
                } catch (ClientException ex) {
                    lastException = ex;
                    LogHelper.logError(c, "Upload to OneDrive failed", lastException);
                    friendlyException = ex.getMessage();
                    // The Graph client can wrap the real cause in a second ClientException.
                    // Exactly one extra level is peeled before checking for MsalException or
                    // IOException. For example, ClientException -> ClientException -> IOException
                    // ends as a network error with status STATUS_NETWORK_LOST.
                    Throwable innerException = ex.getCause();
                    String errorCode = null;
                    if (innerException instanceof ClientException) {
                        innerException = innerException.getCause();
                    }
                    if (innerException instanceof MsalException) {
                        friendlyException = innerException.getMessage();
                        errorCode = ((MsalException) innerException).getErrorCode();
                    }
                    if (innerException instanceof IOException) {
                        // When the inner cause is an IOException, it is logged a second time, with
                        // a network-specific message, on top of the outer log above.
                        LogHelper.logError(c, "Upload to OneDrive failed due to network errors", innerException);
                        friendlyException = c.getString(R.string.network_error);
                        uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                        addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                    } else if (!TextUtils.isEmpty(errorCode) && errorCode.contains("invalid_grant")) {
                        // "invalid_grant" gives STATUS_NEED_AUTH with a history line. Unlike the
                        // other OneDrive auth failures, this branch does not log the user out.
                        uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                        friendlyException = c.getString(R.string.authenticate_again, c.getString(R.string.one_drive));
                        addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                    } else if (innerException instanceof IllegalArgumentException) {
                        String exMessage = innerException.getMessage();
                        uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                        // An IllegalArgumentException whose message contains "Unknown pattern
                        // character" is shown to the user as device-not-supported, and no history
                        // line is written. Any other IllegalArgumentException writes history with
                        // the outer message.
                        if (exMessage != null && exMessage.contains("Unknown pattern character")) {
                            friendlyException = c.getString(R.string.device_not_supported_one_drive);
                        } else {
                            addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                    contentValues.getAsString("FileName"), friendlyException));
                        }
                    } else {
                        uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                        // History is written with the raw message before the quota check. In a
                        // quota case, history therefore holds the raw text while the user sees the
                        // over-quota message with STATUS_STORAGE_FULL.
                        addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                                contentValues.getAsString("FileName"), friendlyException));
                        if (!TextUtils.isEmpty(friendlyException) && friendlyException.contains("quotaLimitReached")) {
                            uploadStatus = UploadBackupTaskResult.STATUS_STORAGE_FULL;
                            friendlyException = c.getString(R.string.cloud_over_quota, c.getString(R.string.one_drive));
                        }
                    }
                } catch (IOException ex) {
                    // Any other IOException outside the Graph client's wrapping is reported as a
                    // lost network.
                    uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                    lastException = ex;
                    friendlyException = c.getString(R.string.network_error);
                    addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error), contentValues.getAsString("FileName"),
                            friendlyException));
                } catch (Exception ex) {
                    // Unlike Dropbox and Drive, the OneDrive catch-all writes a history line as
                    // well as logging the error.
                    uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                    lastException = ex;
                    addOneDriveHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error), contentValues.getAsString("FileName"),
                            ex.getMessage()));
                    friendlyException = ex.getMessage();
                    LogHelper.logError(c, "Upload failed", lastException);
                }
            }
        }
        return new CloudUploadResult(uploadStatus, lastException, friendlyException, uploadStatus != UploadBackupTaskResult.STATUS_SUCCESS);
    }

    private CloudUploadResult uploadToWebDav(Context c, ContentValues contentValues, IProgressUpdater progressUpdater,
                                             BackupFile fileToCopy) {
        int uploadStatus;
        String friendlyException;
        Exception lastException = null;
        // WebDAV has no stored login flag to check. Authentication problems show up only through
        // areSettingsValid in uploadToCloud or through the HTTP status codes below.
        boolean isWifiOnly = !contentValues.containsKey("ignore_wifi_restrictions")
                && PreferenceHelper.getBooleanPreference(c, "upload_wifi_only");
        if (!isNetworkOperationAllowed(c, isWifiOnly, contentValues, "web_dav_history")) {
            uploadStatus = UploadBackupTaskResult.STATUS_SKIPPED;
            friendlyException = null;
        } else {
            try {
                uploadStatus = uploadToCloud(c, WebDavHelper.INSTANCE, isWifiOnly, "web_dav_history", contentValues, progressUpdater,
                        fileToCopy);
                // A STATUS_NEED_AUTH from uploadToCloud becomes the WebDAV re-login text.
                friendlyException = uploadStatus == UploadBackupTaskResult.STATUS_NEED_AUTH ? c.getString(R.string.authenticate_again, c.getString(R.string.web_dav))
                        : null;
                lastException = null;
            } catch (UploadAbortedException ex) {
                lastException = ex;
                if (ex.isCancelled()) {
                    uploadStatus = UploadBackupTaskResult.STATUS_CANCELLED;
                    friendlyException = c.getString(R.string.upload_cancelled);
                } else {
                    uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                    friendlyException = c.getString(R.string.wifi_connectivity_lost);
                }
            } catch (WebDavException ex) {
                // For WebDAV HTTP errors no exception is kept. The caller gets only the status and
                // the message mapped from the status code.
                lastException = null;
                // HTTP status to upload status: 401 means bad credentials (STATUS_NEED_AUTH); 403,
                // 404 and 405 mean no folder access (STATUS_NEED_AUTH); 507, Insufficient Storage,
                // means over quota (STATUS_STORAGE_FULL); anything else is a general failure
                // (STATUS_FAILED).
                switch (ex.getStatusCode()) {
                    case 401:
                        uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                        friendlyException = c.getString(R.string.one_dash_two, c.getString(R.string.web_dav),
                                c.getString(R.string.invalid_username_or_password));
                        break;
                    case 403:
                    case 404:
                    case 405:
                        uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
                        friendlyException = c.getString(R.string.one_dash_two, c.getString(R.string.web_dav),
                                c.getString(R.string.no_access_to_folder));
                        break;
                    case 507:
                        uploadStatus = UploadBackupTaskResult.STATUS_STORAGE_FULL;
                        friendlyException = c.getString(R.string.cloud_over_quota, c.getString(R.string.web_dav));
                        break;
                    default:
                        uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                        friendlyException = c.getString(R.string.one_dash_two, c.getString(R.string.web_dav),
                                ex.getMessage());
                }
            } catch (SSLException ex) {
                // SSLException is an IOException, so it must be caught first. It is reported with
                // the network error text but status STATUS_FAILED, not STATUS_NETWORK_LOST.
                lastException = ex;
                uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
                friendlyException = c.getString(R.string.network_error);
            } catch (IOException ex) {
                // Other IO failures are reported as a lost network, with the same text as the SSL
                // case above but a different status.
                lastException = ex;
                uploadStatus = UploadBackupTaskResult.STATUS_NETWORK_LOST;
                friendlyException = c.getString(R.string.network_error);
            } catch (Exception ex) {
                // The catch-all logs the error. The shared history block below still records it,
                // using the exception message.
                lastException = ex;
                friendlyException = ex.getMessage();
                LogHelper.logError(c, "Upload failed", lastException);
                uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
            }
        }
        // Successful and skipped uploads already have their own history entries
        if (uploadStatus != UploadBackupTaskResult.STATUS_SUCCESS && uploadStatus != UploadBackupTaskResult.STATUS_SKIPPED) {
            addWebDavHistory(c, String.format(c.getString(R.string.history_file_not_uploaded_error),
                    contentValues.getAsString("FileName"), friendlyException));
        }
        // Every status except STATUS_SUCCESS is queued, including WebDAV auth and quota failures.
        return new CloudUploadResult(uploadStatus, lastException, friendlyException, uploadStatus != UploadBackupTaskResult.STATUS_SUCCESS);
    }
}
