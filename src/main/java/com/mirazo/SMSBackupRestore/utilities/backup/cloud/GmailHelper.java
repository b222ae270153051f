package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;
import com.mirazo.SMSBackupRestore.activities.EmailSetupActivity;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.ByteArrayOutputStream;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Helper to perform specific tasks
 * related to Gmail
 */
public class GmailHelper {

    /**
     * One shared instance keeps the credential, the service and the current upload listener
     * between callers.
     */
    private static GmailHelper sInstance;
    private boolean mInitialized = false;
    /**
     * 256 * 1024 * 8 = 2,097,152 bytes (2 MiB). MediaHttpUploader requires chunk sizes in
     * multiples of 256 KiB. Cancel and Wi-Fi checks run in the progress listener, so they take
     * effect only between chunks.
     */
    private static final int UPLOAD_CHUNK_SIZE = 256 * 1024 * 8;
    private com.google.api.services.gmail.Gmail mService;
    private GoogleCloudUploadProgressListener mCurrentProgressListener;
    private GoogleAccountCredential mCredential;

    private GmailHelper() {
    }

    /**
     * Singleton get instance
     *
     * @return instance
     */
    public static GmailHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GmailHelper();
        }
        return sInstance;
    }

    /**
     * Checks if account saved in preferences is still valid and exists on the device
     *
     * @param activity Activity
     * @return true, if account is valid
     */
    static boolean isAccountValid(Context activity) {
        boolean accountValid = false;
        String accountName = PreferenceHelper.getStringPreference(activity, "gmail_account");
        GoogleAccountManager accountManager = new GoogleAccountManager(activity);
        // Returns false when the stored name no longer matches an account on the device, for
        // example after the account was removed.
        Account account = accountManager.getAccountByName(accountName);
        if (account != null) {
            accountValid = true;
        }

        return accountValid;
    }

    /**
     * Request cancellation of the current upload.
     * Does nothing if there is no active upload task
     */
    public void cancelUpload() {
        if (mCurrentProgressListener != null) {
            mCurrentProgressListener.cancelUpload();
        } else {
            LogHelper.logDebug("Cancel upload requested for Gmail but there are no uploads in progress.");
        }
    }

    /**
     * Initializes the GMail service.
     * Must be called before call to sendMessage
     *
     * @param context Context to initialize with
     */
    public void initialize(Context context) {
        // The credential is created once and reused. Only the selected account is refreshed from
        // preferences on each call.
        if (mCredential == null) {
            mCredential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(GmailScopes.GMAIL_SEND));
        }
        LogHelper.logDebug("Initialize - GmailAccount");
        mCredential.setSelectedAccountName(
                PreferenceHelper.getStringPreference(context, "gmail_account"));

        // sendMessage uses mService, so initialize must have run before sending.
        mService = getGmailService();
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Log out of the Gmail account.
     */
    public void logOut(Context context) {
        // Only the preferences are cleared. mCredential and mService keep the old account until
        // initialize or the account picker sets a new one.
        PreferenceHelper.setBooleanPreference(context, "gmail_authenticated", false);
        PreferenceHelper.setStringPreference(context, "gmail_account", "");
    }

    /**
     * Processes intent that results due to sub-activity execution.
     * For example, due to permissions request or account picker request.
     *
     */
    public void processAuthenticatedIntent(EmailSetupActivity activity, int requestCode, int result, Intent data) {
        LogHelper.logDebug("processAuthenticatedIntent Called");

        switch (requestCode) {
            // On a picked account: store the name, point the credential at it, rebuild the
            // service, then fetch a token. The fetcher sets "gmail_authenticated" only when a
            // token is returned.
            case GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER:
                if (result == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    LogHelper.logDebug("Got Gmail account");
                    if (accountName != null) {
                        PreferenceHelper.setStringPreference(activity, "gmail_account",
                                accountName);
                        // mCredential must already exist, which startAuthentication or initialize
                        // ensures.
                        mCredential.setSelectedAccountName(accountName);
                        mService = getGmailService();
                        GoogleAuthTokenFetcher googleAuthTokenFetcher = new GoogleAuthTokenFetcher(activity,
                                "gmail_authenticated", mCredential);
                        googleAuthTokenFetcher.execute();
                    }
                } else {
                    LogHelper.logDebug("User declined Account picker request");
                }
                break;
            case GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION:
                if (result == Activity.RESULT_OK) {
                    // Authorization success only sets the flag here; a declined request leaves the
                    // stored flag unchanged.
                    PreferenceHelper.setBooleanPreference(activity, "gmail_authenticated", true);
                } else {
                    LogHelper.logDebug("User declined authorization request");
                }
                break;
        }
    }

    /**
     * Sends a message over Gmail
     *
     * @param settings   Email settings
     * @param backupFile File to send
     * @param wifiOnly   If true, upload would be done only if Wi-Fi is enabled
     * @param progress   Updater to update the statusbar progress
     * @param context    Context
     * @throws Exception If there is an error, throws exception
     */
    public void sendMessage(
            MailSettings settings,
            List<BackupFile> backupFile,
            boolean wifiOnly,
            IProgressUpdater progress, Context context)
            throws Exception {

        // A null list, or null entries in it, are skipped, so the email can go out with fewer or
        // no attachments.
        MimeMessage email = MailHelper.createEmail(settings, Session.getDefaultInstance(new Properties()));
        if (backupFile != null) {
            for (BackupFile backup : backupFile) {
                if (backup != null) {
                    MailHelper.addAttachment(context, email, backup);
                }
            }
        }

        // The whole MIME message, attachments included, is held in memory before upload, so memory
        // use grows with the backup size.
        ByteArrayOutputStream emailContent = new ByteArrayOutputStream();
        email.writeTo(emailContent);

        AbstractInputStreamContent content = new ByteArrayContent("message/rfc822", emailContent.toByteArray());

        Message message;

        // "me" refers to the authenticated user in the Gmail API. The message body is sent as raw
        // rfc822 media content.
        Gmail.Users.Messages.Send send = mService.users().messages().send("me", null, content);
        // The listener is kept in a field so cancelUpload can reach it during execute(). The
        // finally block clears it, and later cancel requests then only log.
        mCurrentProgressListener = new GoogleCloudUploadProgressListener(wifiOnly,
                content, progress, context);
        MediaHttpUploader uploader = send.getMediaHttpUploader();
        uploader.setChunkSize(UPLOAD_CHUNK_SIZE).setProgressListener(
                mCurrentProgressListener);
        try {
            message = send.execute();
        } catch (ProtocolException protocolException) {
            // The method signature of the progress listener does
            // not allow for a custom exception
            // Unfortunately, it requires an IO Exception which gets
            // wrapped in this exception
            // So if this is the exception in scenario when
            // Wi-FI was enabled when upload started but gets disabled in
            // between, throw our custom exception
            LogHelper.logError(context, "There was a problem sending the email. Could be due to WiFi being lost while",
                    protocolException);
            // Wi-Fi is checked again here. The abort becomes UploadAbortedException only when
            // Wi-Fi-only is set and Wi-Fi is now off; otherwise the original exception is
            // rethrown.
            if (wifiOnly && !UploadConditionHelper.isWiFiConnected(context)) {
                throw new UploadAbortedException(false);
            } else {
                throw protocolException;
            }
        } finally {
            mCurrentProgressListener = null;
        }

        // message is set here, because every failure path above throws.
        LogHelper.logDebug("Sent email Message id: " + message.getId());
    }

    /**
     * Start authentication by showing the account picker
     */
    public void startAuthentication(Activity activity) {
        if (mCredential == null) {
            // Created here too so processAuthenticatedIntent has a credential even if initialize
            // has not run.
            mCredential = GoogleAccountCredential.usingOAuth2(activity.getApplicationContext(), Collections.singleton(GmailScopes.GMAIL_SEND));
        }
        Intent selectedAccountIntent = mCredential.newChooseAccountIntent();
        activity.startActivityForResult(selectedAccountIntent, GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Gets a Gmail service initialized using the credentials
     *
     * @return Gmail service
     * @see #mCredential
     */
    private com.google.api.services.gmail.Gmail getGmailService() {

        com.google.api.services.gmail.Gmail.Builder builder = new com.google.api.services.gmail.Gmail.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                mCredential);
        // The name given is the same string as the add-on package name in AddOnHelper.
        builder.setApplicationName("com.mirazo.SMSBackupRestoreNetworkAddon");

        return builder.build();
    }
}
