/*
 * Collects the per-cloud, per-data-type upload outcomes of a backup run and turns them into
 * summary checks and clickable display text. Each outcome is stored under a key built by
 * generateMapKey from cloud and data type, in parallel maps for status, message and queued flag. A
 * separate map tracks the backup file recorded for each data type. addCloudBackupResult fills the
 * maps, updateCloudStatus, clearQueuedFiles and mergeResults later revise them, and the query
 * methods and getCloudBackupResultForDisplay read them. The display path builds either one line or
 * a calls line plus an sms line, and addDetailsForCloudBackupResult attaches a ClickableSpan whose
 * action depends on status and queued flag.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.IntDef;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.DriveSetupActivity;
import com.mirazo.SMSBackupRestore.activities.DropboxSetupActivity;
import com.mirazo.SMSBackupRestore.activities.EmailSetupActivity;
import com.mirazo.SMSBackupRestore.activities.OneDriveSetupActivity;
import com.mirazo.SMSBackupRestore.activities.PendingUploadsActivity;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadBackupTaskResult implements Serializable {

    /**
     * Success and the other non-error outcomes are positive, FAILED is zero and the remaining
     * errors are negative, and isErrorState relies on this ordering.
     */
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_SKIPPED = 2;
    public static final int STATUS_NETWORK_LOST = 3;
    public static final int STATUS_CANCELLED = 4;
    public static final int STATUS_NEED_AUTH = -1;
    public static final int STATUS_STORAGE_FULL = -2;
    public static final int STATUS_ENTITY_TOO_LARGE = -3;
    /**
     * Lets lint restrict ints annotated with UploadStatus to the listed constants; with SOURCE
     * retention the annotation is not kept at runtime.
     */
    @IntDef({STATUS_SUCCESS, STATUS_FAILED, STATUS_NEED_AUTH, STATUS_SKIPPED, STATUS_STORAGE_FULL,
            STATUS_ENTITY_TOO_LARGE, STATUS_NETWORK_LOST, STATUS_CANCELLED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UploadStatus {
    }

    private static final String KEY_SEPARATOR = "_";
    private static final long serialVersionUID = -1389011387145000318L;
    /**
     * Status per cloud_dataType key; a missing key reads as SKIPPED in getCloudBackupStatus but as
     * success in wasCloudBackupSuccessful.
     */
    private HashMap<String, Integer> mCloudBackupStatus = new HashMap<>();
    /**
     * Message per key, shown in failure dialogs and joined by getErrors; a value may be null.
     */
    private HashMap<String, String> mCloudBackupMessages = new HashMap<>();
    /**
     * Whether the upload for a key was left in the upload queue; this decides which click
     * behaviour a non-success status line gets.
     */
    private HashMap<String, Boolean> mCloudBackupQueued = new HashMap<>();
    /**
     * Keyed by data type alone, not by cloud, so a later addCloudBackupResult for the same data
     * type replaces the file; updateCloudStatus only searches the values.
     */
    private HashMap<String, String> mCloudBackupFiles = new HashMap<>();
    private boolean mCancelled;

    public UploadBackupTaskResult() {
    }

    /**
     * Records one outcome for a data type on one cloud, replacing any earlier entry for the same
     * pair.
     */
    public void addCloudBackupResult(String dataType, String cloudType, int result, String resultMessage, boolean queued, String file) {
        String key = generateMapKey(dataType, cloudType);
        mCloudBackupStatus.put(key, Integer.valueOf(result));
        mCloudBackupMessages.put(key, resultMessage);
        mCloudBackupQueued.put(key, queued);
        // Stored under dataType only, so every cloud for that data type shares this slot.
        mCloudBackupFiles.put(dataType, file);
    }

    /**
     * Drops all queued flags and rewrites SKIPPED and NETWORK_LOST statuses to SUCCESS, so those
     * uploads display as successful and pass the success checks; error statuses are left as they
     * are.
     */
    public void clearQueuedFiles() {
        mCloudBackupQueued.clear();

        for (Map.Entry<String, Integer> status : mCloudBackupStatus.entrySet()) {
            if (status.getValue() == STATUS_SKIPPED || status.getValue() == STATUS_NETWORK_LOST) {
                // Entry.setValue writes through to the map without a structural change, so the
                // ongoing iteration stays valid.
                status.setValue(Integer.valueOf(STATUS_SUCCESS));
            }
        }
    }

    /**
     * Builds the status text for one cloud. When neither calls nor sms has a status, a
     * files-not-created message is returned. When only one exists or both match, one line is
     * built; otherwise each data type gets its own labelled line.
     */
    public SpannableStringBuilder getCloudBackupResultForDisplay(final Context context, String cloudType) {

        SpannableStringBuilder builder = new SpannableStringBuilder();

        Integer callsStatus = mCloudBackupStatus.get(generateMapKey("calls", cloudType));
        Integer smsStatus = mCloudBackupStatus.get(generateMapKey("sms", cloudType));

        if (callsStatus == null && smsStatus == null) {
            builder.append(context.getString(R.string.files_not_created));
        } else {

            final String successStatus = context.getString(R.string.successful);

            final String failedStatus = context.getString(R.string.failed);

            final String queuedStatus = context.getString(R.string.upload_queued);

            // A single line is shown when only one data type exists or both share the same status
            if (callsStatus == null || smsStatus == null
                    || callsStatus.equals(smsStatus)) {
                final int status;
                String data;
                // Both being null was handled above, so smsStatus is non-null whenever it is
                // chosen here and unboxes without error; calls wins when present.
                if (callsStatus == null) {
                    status = smsStatus;
                    data = "sms";
                } else {
                    status = callsStatus;
                    data = "calls";
                }

                final String statusMessage;
                final String menuText;

                // NEED_AUTH and CANCELLED fall to default and get the failed label with no
                // message; NEED_AUTH still receives its login span in
                // addDetailsForCloudBackupResult.
                switch (status) {
                    case STATUS_STORAGE_FULL:
                    case STATUS_ENTITY_TOO_LARGE:
                    case STATUS_NETWORK_LOST:
                    case STATUS_FAILED:
                        // Both messages are read because both data types share this status; a data
                        // type with no entry yields null. Example: an empty calls message and sms
                        // message "Quota" gives "Quota"; "A" and "B" give "A", a blank line, then
                        // "B"; equal messages appear once.
                        final String callsFailureMessage = getCloudBackupMessage("calls", cloudType);
                        final String smsFailureMessage = getCloudBackupMessage("sms", cloudType);
                        if (TextUtils.isEmpty(callsFailureMessage)) {
                            statusMessage = smsFailureMessage;
                        } else if (TextUtils.isEmpty(smsFailureMessage) || callsFailureMessage.equals(smsFailureMessage)) {
                            statusMessage = callsFailureMessage;
                        } else {
                            statusMessage = callsFailureMessage + "\n\n" + smsFailureMessage;
                        }
                        menuText = failedStatus;
                        break;
                    case STATUS_SKIPPED:
                        menuText = queuedStatus;
                        statusMessage = null;
                        break;
                    case STATUS_SUCCESS:
                        menuText = successStatus;
                        statusMessage = null;
                        break;
                    default:
                        menuText = failedStatus;
                        statusMessage = null;
                        break;
                }

                // The queued flag comes from the data type whose status was chosen above.
                addDetailsForCloudBackupResult(status, builder, context, menuText,
                        wasCloudBackupQueued(data, cloudType), cloudType, statusMessage);
            } else {
                // The statuses differ, so calls and then sms each get a labelled line;
                // addResultToDisplay inserts the newline between them.
                addResultToDisplay(context, builder, callsStatus, "calls",
                        cloudType, successStatus, failedStatus, queuedStatus);
                addResultToDisplay(context, builder, smsStatus, "sms",
                        cloudType, successStatus, failedStatus, queuedStatus);
            }
        }

        return builder;
    }

    /**
     * Returns SKIPPED when no outcome was recorded for the pair.
     */
    public int getCloudBackupStatus(String fileType, String cloud) {
        Integer status = mCloudBackupStatus.get(generateMapKey(fileType, cloud));

        if (status != null) {
            return status;
        }
        return STATUS_SKIPPED;
    }

    /**
     * Gathers the distinct messages of every error-state entry in HashMap iteration order, which
     * is not defined, and joins them with the platform line separator. Returns null when no entry
     * is in an error state. A null message is collected like any other value.
     */
    public String getErrors() {
        List<String> uniqueMessages = new ArrayList<>();

        for (Map.Entry<String, Integer> filePath : mCloudBackupStatus.entrySet()) {
            if (isErrorState(filePath.getValue())) {
                String message = mCloudBackupMessages.get(filePath.getKey());
                if (!uniqueMessages.contains(message)) {
                    uniqueMessages.add(message);
                }
            }
        }

        if (uniqueMessages.isEmpty()) {
            return null;
        }

        return TextUtils.join(System.lineSeparator(), uniqueMessages);
    }

    /**
     * Returns the cloud part of the first error-state key the HashMap yields; when several clouds
     * have errors, which one is returned depends on map iteration order. Returns null when there
     * are no errors.
     */
    public String getFirstCloudWithErrors() {
        for (Map.Entry<String, Integer> filePath : mCloudBackupStatus.entrySet()) {
            if (isErrorState(filePath.getValue())) {
                return extractCloudTypeFromMapKey(filePath);
            }
        }

        return null;
    }

    public boolean hasCloudStorageFullError() {
        return mCloudBackupStatus.containsValue(Integer.valueOf(STATUS_STORAGE_FULL));
    }

    public boolean hasEntityTooLargeError() {
        return mCloudBackupStatus.containsValue(Integer.valueOf(STATUS_ENTITY_TOO_LARGE));
    }

    /**
     * True when any key still has its queued flag set; after clearQueuedFiles this is false until
     * new flags are added.
     */
    public boolean hasQueuedFiles() {
        return mCloudBackupQueued.values().contains(Boolean.TRUE);
    }

    /**
     * True only when at least one error exists and every error-state key names the same cloud.
     * Example: GoogleDrive_sms FAILED and GoogleDrive_calls NEED_AUTH give true; adding
     * Dropbox_sms STORAGE_FULL gives false; no errors give false.
     */
    public boolean hasSingleCloudError() {
        String cloud = null;
        for (Map.Entry<String, Integer> filePath : mCloudBackupStatus.entrySet()) {
            if (isErrorState(filePath.getValue())) {
                String fileCloud = extractCloudTypeFromMapKey(filePath);
                if (cloud == null) {
                    cloud = fileCloud;
                } else {
                    if (!cloud.equals(fileCloud)) {
                        return false;
                    }
                }
            }
        }

        return cloud != null;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
    }

    /**
     * Applies a later upload outcome only when file matches a file recorded by
     * addCloudBackupResult, and reports whether it did. A non-success status marks the key queued,
     * and a success clears that flag.
     */
    public boolean updateCloudStatus(String file, String dataType, String cloud, int uploadStatus, String message) {
        if (mCloudBackupFiles.containsValue(file)) {
            String key = generateMapKey(dataType, cloud);
            mCloudBackupStatus.put(key, Integer.valueOf(uploadStatus));
            mCloudBackupMessages.put(key, message);
            mCloudBackupQueued.put(key, uploadStatus != STATUS_SUCCESS);
            return true;
        }

        return false;
    }

    public boolean wasAnyCloudBackupSuccessful() {
        return mCloudBackupStatus.containsValue(Integer.valueOf(STATUS_SUCCESS));
    }

    /**
     * Both data types must be successful or absent for this cloud, so a cloud with no entries
     * counts as successful.
     */
    public boolean wasCloudBackupSuccessful(String cloudType) {
        return wasCloudBackupSuccessful("sms", cloudType)
                && wasCloudBackupSuccessful("calls", cloudType);
    }

    /**
     * Checks the five cloud names handled by the login span; because absent entries count as
     * success, clouds not used in this run do not make this false.
     */
    public boolean wereAllCloudBackupsSuccessful() {
        return wasCloudBackupSuccessful("GoogleDrive")
                && wasCloudBackupSuccessful("Dropbox")
                && wasCloudBackupSuccessful("OneDrive")
                && wasCloudBackupSuccessful("WebDAV")
                && wasCloudBackupSuccessful("Email");
    }

    /**
     * Appends statusText and makes it clickable unless status is SUCCESS. NEED_AUTH gets a dialog
     * leading to the matching cloud setup screen. Other statuses get, when queued, a path to the
     * pending uploads screen (with a battery optimization prompt for NETWORK_LOST), and when not
     * queued, a plain dialog with detailedMessage.
     */
    private static void addDetailsForCloudBackupResult(final int status, SpannableStringBuilder builder, final Context context,
                                                       final CharSequence statusText, boolean queued,
                                                       final String cloudKey, final String detailedMessage) {
        // Captured before appending so the span covers exactly the text added here and not earlier
        // lines.
        final int startSpan = builder.length();

        builder.append(statusText);
        final ClickableSpan clickableSpan;
        if (status == STATUS_SUCCESS) {
            clickableSpan = null;
        } else if (status == STATUS_NEED_AUTH) {
            clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    final Intent arrayResult;
                    final String message;
                    // Stays as the WebDAV name for the WebDAV case, which does not set it.
                    int cloudName = R.string.web_dav;
                    switch (cloudKey) {
                        case "GoogleDrive":
                            arrayResult = new Intent(context, DriveSetupActivity.class);
                            message = context.getString(R.string.send_backup_drive_settings);
                            cloudName = R.string.google_drive;
                            break;
                        case "Dropbox":
                            arrayResult = new Intent(context, DropboxSetupActivity.class);
                            message = context.getString(R.string.send_backup_dropbox_settings);
                            cloudName = R.string.dropbox;
                            break;
                        case "OneDrive":
                            arrayResult = new Intent(context, OneDriveSetupActivity.class);
                            message = context.getString(R.string.send_backup_one_drive_settings);
                            cloudName = R.string.one_drive;
                            break;
                        case "Email":
                            arrayResult = new Intent(context, EmailSetupActivity.class);
                            message = context.getString(R.string.send_backup_email_settings);
                            cloudName = R.string.email;
                            break;
                        case "WebDAV":
                            arrayResult = ProductHelper.getWebDavActivityIntent(context);
                            message = context.getString(R.string.something_settings, context.getString(R.string.web_dav));
                            break;
                        // An unrecognised cloud key logs a warning, and the click does nothing.
                        default:
                            LogHelper.logWarn("Invalid cloud type");
                            return;
                    }

                    // Shows the log-in-again text naming the cloud together with the settings
                    // message; the dialog listener starts the intent picked above.
                    AlertDialogHelper.DisplayMessage(context, String.format(context.getString(R.string.log_in_to_cloud_again),
                            context.getString(cloudName)), context.getString(R.string.button_ok), null, message,
                            (dialog, which) -> context.startActivity(arrayResult));
                }
            };
        } else {
            clickableSpan = queued ? new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // With no detailed message, the click goes straight to the pending uploads
                    // screen.
                    if (TextUtils.isEmpty(detailedMessage)) {
                        context.startActivity(new Intent(context, PendingUploadsActivity.class));
                    } else {
                        final DialogInterface.OnClickListener openQueueListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(new Intent(context, PendingUploadsActivity.class));
                            }
                        };

                        // For lost network when SdkHelper.hasMarshmallow() is true, a suggestion
                        // to disable battery optimization is appended to the message.
                        if (status == STATUS_NETWORK_LOST && SdkHelper.hasMarshmallow()) {
                            String messageWithBatteryOptimization = detailedMessage + "\n\n"
                                    + context.getString(R.string.disable_battery_optimization_message);

                            final Intent batteryOptimizationIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            // Checks whether any activity handles the battery optimization
                            // settings action; without one, the dialog offers only a dismiss
                            // button instead of a button that could not start anything.
                            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(batteryOptimizationIntent, 0);
                            if (list == null || list.isEmpty()) {
                                AlertDialogHelper.DisplayMessage(context, messageWithBatteryOptimization,
                                        R.string.button_dismiss, null);
                            } else {
                                AlertDialogHelper.DisplayMessage(context, messageWithBatteryOptimization,
                                        R.string.disable_battery_optimization, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A failure to start the settings screen is logged
                                                // instead of propagating out of the dialog click.
                                                try {
                                                    context.startActivity(batteryOptimizationIntent);
                                                } catch (Exception ex) {
                                                    LogHelper.logError(context, "Exception opening battery optimization activity", ex);
                                                }
                                            }
                                        },
                                        R.string.button_dismiss, null);
                            }
                        } else {
                            // Other queued failures show the message with OK and a button that
                            // opens the upload queue.
                            AlertDialogHelper.DisplayMessage(context, detailedMessage,
                                    R.string.button_ok, null,
                                    R.string.view_upload_queue, openQueueListener);
                        }
                    }
                }
            } : new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Not queued: the click only shows the detailed message.
                    AlertDialogHelper.DisplayMessage(context, detailedMessage);
                }
            };
        }

        if (clickableSpan != null) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the next line, outside
            // this span.
            builder.setSpan(clickableSpan, startSpan, startSpan + statusText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Adds one labelled line for a data type, used when calls and sms statuses differ. Unlike the
     * single-line path, NEED_AUTH here also carries its stored message. The label is the localized
     * calls or messages name formatted with the status text through one_space_two.
     */
    private void addResultToDisplay(Context context, SpannableStringBuilder builder, int status, String data,
                                    String cloudType, String successStatus, String failedStatus, String queuedStatus) {
        final String statusText;
        final String detailedMessage;
        switch (status) {
            case STATUS_STORAGE_FULL:
            case STATUS_ENTITY_TOO_LARGE:
            case STATUS_NEED_AUTH:
            case STATUS_NETWORK_LOST:
            case STATUS_FAILED:
                statusText = failedStatus;
                detailedMessage = getCloudBackupMessage(data, cloudType);
                break;
            case STATUS_SKIPPED:
                statusText = queuedStatus;
                detailedMessage = null;
                break;
            case STATUS_SUCCESS:
                statusText = successStatus;
                detailedMessage = null;
                break;
            default:
                statusText = failedStatus;
                detailedMessage = null;
                break;
        }

        // Separates this line from a previous one, so the first line gets no leading newline.
        if (builder.length() != 0) {
            builder.append("\n");
        }

        final String dataType;
        // Any data value other than "calls" is labelled as messages.
        if ("calls".equals(data)) {
            dataType = context.getString(R.string.calls);
        } else {
            dataType = context.getString(R.string.messages);
        }

        addDetailsForCloudBackupResult(status, builder, context,
                String.format(context.getString(R.string.one_space_two), dataType, statusText),
                wasCloudBackupQueued(data, cloudType), cloudType, detailedMessage);
    }

    /**
     * Returns the text before the first separator, which is the cloud part because generateMapKey
     * puts the cloud first; for example, "Dropbox_sms" gives "Dropbox".
     */
    private String extractCloudTypeFromMapKey(Map.Entry<String, Integer> filePath) {
        String key = filePath.getKey();
        return key.substring(0, key.indexOf(KEY_SEPARATOR));
    }

    // Keys have the form <cloud>_<fileType>
    private static String generateMapKey(String fileType, String cloud) {
        return cloud + KEY_SEPARATOR + fileType;
    }

    private boolean wasCloudBackupQueued(String fileType, String cloud) {
        String key = generateMapKey(fileType, cloud);
        // The containsKey check comes first, so a missing key returns false instead of unboxing
        // null.
        return mCloudBackupQueued.containsKey(key) && mCloudBackupQueued.get(key);
    }

    String getCloudBackupMessage(String fileType, String cloud) {
        return mCloudBackupMessages.get(generateMapKey(fileType, cloud));
    }

    boolean hasErrors() {
        for (Map.Entry<String, Integer> backupResult : mCloudBackupStatus.entrySet()) {
            if (isErrorState(backupResult.getValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies messages and statuses from another result over this one, replacing entries with the
     * same keys. Queued flags, files and the cancelled flag are not merged. A null argument leaves
     * this result unchanged.
     */
    void mergeResults(UploadBackupTaskResult externalResult) {
        if (externalResult == null) {
            return;
        }

        mCloudBackupMessages.putAll(externalResult.mCloudBackupMessages);
        mCloudBackupStatus.putAll(externalResult.mCloudBackupStatus);
    }

    /**
     * No recorded status counts as success, so a data type that was not backed up does not fail
     * the cloud-level checks.
     */
    boolean wasCloudBackupSuccessful(String fileType, String cloud) {
        Integer status = mCloudBackupStatus.get(generateMapKey(fileType, cloud));
        return status == null || status == STATUS_SUCCESS;
    }

    /**
     * Anything below SUCCESS (1) is an error. Example: FAILED 0 and NEED_AUTH -1 give true, while
     * SKIPPED 2, NETWORK_LOST 3 and CANCELLED 4 give false.
     */
    private static boolean isErrorState(int status) {
        return status < STATUS_SUCCESS;
    }
}
