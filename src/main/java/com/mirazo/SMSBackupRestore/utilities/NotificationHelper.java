/*
 * Builds and posts the app's notifications through NotificationManager on two channels: "default"
 * at low importance and "reminders" at default importance. On Oreo and later,
 * createNotificationChannels must register them before notifications posted to them can be shown.
 * Status and progress notifications go through buildNotification or the simple overloads, while
 * text notifications, reminders included, share one private builder that differs only by channel.
 * Backup, restore and upload results get an inbox-style summary with one line per enabled part and
 * service. Posting under an id replaces any earlier notification with that id, and a failed backup
 * result also saves details to preferences and registers a dismissal broadcast.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.receivers.NotificationDismissedReceiver;

public class NotificationHelper {
    /**
     * One fixed id per kind of notification, so a new notification replaces the previous one of
     * its kind without touching the others.
     */
    public static final int BACKUP_REMINDER_NOTIFICATION_ID = 6;
    public static final int BACKUP_RESTORE_NOTIFICATION_ID = 5;
    /**
     * Must match the id registered in createNotificationChannels; on Oreo and later a notification
     * on an unregistered channel is not displayed.
     */
    private static final String DEFAULT_CHANNEL_ID = "default";
    public static final int DOWNLOAD_NOTIFICATION_ID = 3;
    /**
     * Extra key under which the dismissal broadcast carries the id of the dismissed notification.
     */
    public static final String ORIGINAL_NOTIFICATION_ID_EXTRA = "original_notification_id";
    private static final String REMINDER_CHANNEL_ID = "reminders";
    public static final int SCHEDULE_REMINDER_NOTIFICATION_ID = 2;
    public static final int UPLOAD_NOTIFICATION_ID = 4;

    /**
     * Returns the Notification without posting it. When isCancellable is true the notification is
     * ongoing, a tap does not auto-cancel it and its category is service. When false, a tap
     * dismisses it.
     */
    public static Notification buildNotification(final Context context,
                                                 final Intent clickIntent,
                                                 final int icon,
                                                 final CharSequence title,
                                                 boolean isCancellable) {
        // Build the notification here.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setOngoing(isCancellable)
                .setAutoCancel(!isCancellable)
                .setShowWhen(false);

        // Only when SdkHelper.hasNougat() is false does the app name become the content text, so
        // older layouts still show which app posted it.
        if (!SdkHelper.hasNougat())
            notificationBuilder.setContentText(context.getString(R.string.app_name));

        if (clickIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes click intents that match by
            // Intent.filterEquals share one PendingIntent. The latest extras then replace earlier
            // ones, even for notifications already shown. Example: two notifications opening the
            // same activity with different extras both deliver the second one's extras.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    context,
                    0, // int requestCode
                    clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            ));
        }

        if (isCancellable) {
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        }

        return notificationBuilder.build();
    }

    /**
     * Removes the notification posted under notificationId; nothing happens if none is showing.
     */
    public static void cancel(final Context context, final int notificationId) {
        final NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.cancel(notificationId);
    }

    public static void createNotificationChannels(final Context context) {
        // Does nothing below Oreo. Creating a channel that already exists only updates its name
        // and description, so this can run on every start.
        if (SdkHelper.hasOreo()) {
            CharSequence defaultName = context.getString(R.string.default_notification_category_name);
            String defaultDescription = context.getString(R.string.default_notification_category_description);

            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, defaultName, NotificationManager.IMPORTANCE_LOW);
            defaultChannel.setDescription(defaultDescription);
            getNotificationManager(context).createNotificationChannel(defaultChannel);

            CharSequence remindersName = context.getString(R.string.reminder_notification_category_name);
            String remindersDescription = context.getString(R.string.reminder_notification_category_description);

            // Reminders use IMPORTANCE_DEFAULT, which may play a sound, while the default
            // channel's IMPORTANCE_LOW is silent.
            NotificationChannel remindersChannel = new NotificationChannel(REMINDER_CHANNEL_ID, remindersName, NotificationManager.IMPORTANCE_DEFAULT);
            remindersChannel.setDescription(remindersDescription);
            getNotificationManager(context).createNotificationChannel(remindersChannel);
        }
    }

    public static void showNotification(final Context context,
                                        final Intent clickIntent,
                                        final CharSequence title,
                                        final int notificationId) {
        // A tap-to-dismiss notification that has no body text on Nougat and later. clickIntent
        // must be non-null because it goes straight into the PendingIntent.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setOngoing(false)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        0, // int requestCode
                        clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ));

        if (!SdkHelper.hasNougat())
            builder.setContentText(context.getString(R.string.app_name));

        final NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(notificationId, builder.build());
    }

    public static void showNotification(final Context context,
                                        final Intent clickIntent,
                                        final CharSequence contentTitle,
                                        final CharSequence contentText,
                                        final int notificationId,
                                        final boolean isErrorNotification) {
        // Text notification on the default channel. The private overload shows the text in
        // expandable big-text form.
        showNotification(context, clickIntent, contentTitle, contentText, notificationId, isErrorNotification, DEFAULT_CHANNEL_ID);
    }

    public static void showNotification(final Context context,
                                        final CharSequence subject,
                                        final Intent clickIntent,
                                        final int backupDirection,
                                        final OperationResult operationResult,
                                        final int notificationId) {
        // Summary posted after a backup, restore or upload finishes. Unlike the other builders it
        // uses notificationId as the request code, so each id gets its own PendingIntent and one
        // result's click extras cannot overwrite another's. setShowWhen is not turned off, so the
        // time is shown.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setAutoCancel(true)
                .setContentTitle(subject)
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        notificationId, // int requestCode
                        clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ));

        // A failed operation of direction FileOperation.Backup reports its dismissal to
        // NotificationDismissedReceiver and saves the result and the click target's class name.
        // clickIntent must name an explicit component, or getComponent() is null here.
        if (backupDirection == FileOperation.Backup && operationResult.hasFailed()) {
            // The dismissal PendingIntent uses notificationId as its request code, and
            // createOnDismissedIntent puts the same id in the extra.
            builder.setDeleteIntent(createOnDismissedIntent(context, notificationId));

            // Both preferences are overwritten on each failed backup, so only the latest failure
            // is kept.
            PreferenceHelper.setJsonPreference(context, "last_failed_operation_result", operationResult);
            PreferenceHelper.setStringPreference(context, "last_failed_operation_activity", clickIntent.getComponent().getClassName());
        }

        Notification notification;
        // A restore that needs the default SMS app role gets a fixed message and the error icon,
        // and skips every inbox line. A failed backup has already been recorded above in either
        // branch.
        if (operationResult.restoreNeedsDefaultSmsApp()) {
            builder.setContentText(context.getString(R.string.restore_paused_default_sms_app_notification));
            builder.setSmallIcon(android.R.drawable.stat_notify_error);
            builder.setCategory(NotificationCompat.CATEGORY_ERROR);

            notification = builder.build();
        } else {
            // Constructing the style with the builder attaches it, so notificationStyle.build()
            // later returns the builder's notification with the added lines.
            final NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle(builder);

            final boolean isCancelled = operationResult.isCancelled();
            // A cancelled run also gets the error icon and category, even when it did not fail.
            if (operationResult.hasFailed() || isCancelled) {
                builder.setSmallIcon(android.R.drawable.stat_notify_error);
                builder.setCategory(NotificationCompat.CATEGORY_ERROR);
            } else {
                builder.setSmallIcon(R.drawable.notification);
                builder.setCategory(NotificationCompat.CATEGORY_STATUS);
            }

            if (!SdkHelper.hasNougat()) {
                builder.setContentText(context.getString(R.string.app_name));
                notificationStyle.setSummaryText(context.getString(R.string.app_name));
            }

            // A cancelled run shows only the title and icon, with no per-part lines.
            if (isCancelled == false) {
                final BackupRestoreOperationResult callsResult = operationResult.getCallsResult();
                final BackupRestoreOperationResult messagesResults = operationResult.getMessagesResult();

                final boolean isCallsEnabled = callsResult.isEnabled();
                final boolean isMessagesEnabled = messagesResults.isEnabled();

                // lineFormat takes a label and a value, and each formatted line passes through
                // Common.fromHtml before being added. The calls and messages lines appear only for
                // parts whose result isEnabled.
                final String lineFormat = context.getString(R.string.notification_line);
                if (isCallsEnabled)
                    notificationStyle.addLine(Common.fromHtml(
                            String.format(
                                    lineFormat,
                                    context.getText(R.string.calls),
                                    callsResult.getResultForDisplay(context))
                    ));

                if (isMessagesEnabled)
                    notificationStyle.addLine(Common.fromHtml(
                            String.format(
                                    lineFormat,
                                    context.getText(R.string.messages),
                                    messagesResults.getResultForDisplay(context))
                    ));

                if (backupDirection == FileOperation.Backup) {
                    // The files-deleted line appears only when at least one file was deleted; zero
                    // adds nothing.
                    if (operationResult.getFilesDeleted() > 0)
                        notificationStyle.addLine(Common.fromHtml(
                                String.format(
                                        lineFormat,
                                        context.getText(R.string.files_deleted),
                                        operationResult.getFilesDeleted())
                        ));

                    final UploadBackupTaskResult uploadResult = operationResult.getUploadBackupTaskResult();
                    // With no upload result, no service lines are added. Otherwise each service
                    // adds a line in the fixed order below, only if its send_backup_* preference
                    // is on, and passes its own fixed key to getCloudBackupResultForDisplay.
                    // Example: with only email and WebDAV enabled, two lines are added.
                    if (uploadResult != null) {
                        if (PreferenceHelper.getBooleanPreference(context, "send_backup_email")) {
                            notificationStyle.addLine(Common.fromHtml(
                                    String.format(
                                            lineFormat,
                                            context.getText(R.string.email),
                                            uploadResult.getCloudBackupResultForDisplay(context, "Email"))
                            ));
                        }

                        if (PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox")) {
                            notificationStyle.addLine(Common.fromHtml(
                                    String.format(
                                            lineFormat,
                                            context.getText(R.string.dropbox),
                                            uploadResult.getCloudBackupResultForDisplay(context, "Dropbox"))
                            ));
                        }

                        if (PreferenceHelper.getBooleanPreference(context, "send_backup_drive")) {
                            notificationStyle.addLine(Common.fromHtml(
                                    String.format(
                                            lineFormat,
                                            context.getText(R.string.google_drive),
                                            uploadResult.getCloudBackupResultForDisplay(context, "GoogleDrive"))
                            ));
                        }

                        if (PreferenceHelper.getBooleanPreference(context, "send_backup_one_drive")) {
                            notificationStyle.addLine(Common.fromHtml(
                                    String.format(
                                            lineFormat,
                                            context.getText(R.string.one_drive),
                                            uploadResult.getCloudBackupResultForDisplay(context, "OneDrive"))
                            ));
                        }

                        if (PreferenceHelper.getBooleanPreference(context, "send_backup_web_dav")) {
                            notificationStyle.addLine(Common.fromHtml(
                                    String.format(
                                            lineFormat,
                                            context.getText(R.string.web_dav),
                                            uploadResult.getCloudBackupResultForDisplay(context, "WebDAV"))
                            ));
                        }
                    }
                } else if (backupDirection == FileOperation.Upload) {
                    // For FileOperation.Upload the uploaded count is always shown, and the pending
                    // count only when it is above zero.
                    notificationStyle.addLine(Common.fromHtml(
                            String.format(
                                    lineFormat,
                                    context.getText(R.string.uploaded),
                                    operationResult.getSuccessfulCount())
                    ));

                    final int pendingCount = operationResult.getFilesPending();
                    if (pendingCount > 0)
                        notificationStyle.addLine(Common.fromHtml(
                                String.format(lineFormat, context.getText(R.string.pending), pendingCount)
                        ));
                }
            }

            notification = notificationStyle.build();
        }

        // Posting under notificationId replaces any earlier notification shown with that id.
        final NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(notificationId, notification);
    }

    public static void showNotification(final Context context,
                                        final Intent clickIntent,
                                        final int icon,
                                        final CharSequence title,
                                        final boolean isCancellable,
                                        final int notificationId) {
        final NotificationManager notificationManager = getNotificationManager(context);
        // Posts what buildNotification returns, so a later call with the same id updates that
        // notification in place.
        notificationManager.notify(notificationId, buildNotification(context, clickIntent, icon, title, isCancellable));
    }

    public static void showReminderNotification(final Context context,
                                                final Intent clickIntent,
                                                final CharSequence contentTitle,
                                                final CharSequence contentText,
                                                final int notificationId) {
        // Same as the six-argument text overload, but on the reminders channel and never styled as
        // an error.
        showNotification(context, clickIntent, contentTitle, contentText, notificationId, false, REMINDER_CHANNEL_ID);
    }

    private static PendingIntent createOnDismissedIntent(final Context context, final int originalNotificationId) {
        // Broadcast to NotificationDismissedReceiver. It is created on the application context
        // with the original id as request code, so dismissals of different ids get separate
        // PendingIntents. Flags are 0, so an existing matching PendingIntent is reused without
        // changes.
        final Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra(ORIGINAL_NOTIFICATION_ID_EXTRA, originalNotificationId);

        return PendingIntent.getBroadcast(context.getApplicationContext(), originalNotificationId, intent, 0);
    }

    private static NotificationManager getNotificationManager(final Context context) {
        // Looked up anew on each call rather than cached.
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void showNotification(final Context context,
                                         final Intent clickIntent,
                                         final CharSequence title,
                                         final CharSequence text,
                                         final int notificationId,
                                         final boolean isErrorNotification,
                                         final String channelId) {
        // Shared body for text notifications. The content text and BigTextStyle carry the same
        // text, so collapsed it shows one line and expanded it shows all of it.
        // isErrorNotification only picks the icon and category. Request code 0 gives the same
        // PendingIntent sharing as in buildNotification.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setOngoing(false)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        0, // int requestCode
                        clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ));
        if (isErrorNotification) {
            builder.setSmallIcon(android.R.drawable.stat_notify_error);
            builder.setCategory(NotificationCompat.CATEGORY_ERROR);
        } else {
            builder.setSmallIcon(R.drawable.notification);
            builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        }

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(text);

        final NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(notificationId, bigTextStyle.build());
    }
}
