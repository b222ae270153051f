/*
 * Runs one backup, transfer backup or restore at a time on the IntentService worker thread and
 * reports progress and outcome to the rest of the app through LocalBroadcastManager. The static
 * start methods pack BackupFile, BackupFileListResult and RestoreOptions extras into an Intent.
 * onHandleIntent dispatches on the Intent's action to performBackup or performRestore, which hand
 * this service to BackupProcessor or the restore processors as the IProgressUpdater. Progress
 * values live in fields, so a client that registers mid-operation can be sent the current state,
 * and a local receiver accepts cancel and client-registration broadcasts while an operation runs.
 * Each result is broadcast, partly stored in preferences, and shown as a notification that
 * replaces the ongoing foreground notification under the same id 5.
 */
package com.mirazo.SMSBackupRestore.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ArchiveBackupActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.exceptions.LocalBackupFolderException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupOptions;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.BaseOperationResult;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.receivers.DozeModeReceiver;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudUploader;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.CallsRestoreProcessor;
import com.mirazo.SMSBackupRestore.utilities.restore.MessagesRestoreProcessor;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Each IProgressUpdater method first updates the progress fields and then broadcasts them with
 * sendBroadcastSync. Local receivers therefore run before the processor that called in continues.
 */
public final class BackupRestoreService extends IntentService implements IProgressUpdater
{
	/**
	 * Outgoing broadcast carrying the final OperationResult under "result". For transfers it also
	 * carries the non-empty calls and messages files under the single-file extras.
	 */
	public static final String ACTION_SET_RESULT = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result";
	public static final String ACTION_RESET_PROGRESS = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress";
	public static final String ACTION_SET_PROGRESS = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress";
	public static final String ACTION_INCREMENT_PROGRESS = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress";
	public static final String ACTION_SET_INDETERMINATE = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate";
	public static final String ACTION_SET_MAX_PROGRESS = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress";
	public static final String ACTION_BACKUP_STARTED = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started";
	public static final String ACTION_BACKUP = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup";
	public static final String ACTION_RESTORE = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore";
	/**
	 * Incoming local broadcast; the receiver built in registerBroadcastReceiver passes it to
	 * cancelCurrentOperation, and it is only handled while onHandleIntent has the receiver
	 * registered.
	 */
	public static final String ACTION_CANCEL_OPERATION = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel";
	public static final String ACTION_CURRENT_STATUS = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.current_status";
	/**
	 * Incoming local broadcast with a boolean "client_visible" extra: true counts a new progress
	 * client and replies with broadcastCurrentStatus, false removes one.
	 */
	public static final String ACTION_CLIENT_REGISTRATION = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client";

	/**
	 * These private actions are set only by startBackupForTransfer and the list form of
	 * startRestore, so outside code reaches them only through those methods.
	 */
	private static final String ACTION_BACKUP_FOR_TRANSFER = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_transfer";
	private static final String ACTION_RESTORE_CALLS_CONVERSATION = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_calls_conversation";
	private static final String ACTION_RESTORE_MESSAGES_CONVERSATION = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_messages_conversation";
	private static final String EXTRAS_CALLING_ACTIVITY = "calling_activity";
	private static final String EXTRAS_RESTORE_OPTIONS = "restore_options";
	private static final String EXTRAS_SHOULD_SHOW_NOTIFICATION = "should_show_notification";
	public static final String EXTRAS_CALLS_FILE = "calls_file";
	public static final String EXTRAS_MESSAGES_FILE = "messages_file";
	public static final String EXTRAS_CALLS_FILES = "calls_files";
	public static final String EXTRAS_MESSAGES_FILES = "messages_files";
	private static final String EXTRAS_TRANSFER_SET_UID = "transfer_set_uid";
	private static final String EXTRAS_TRANSFER_REMOTE_DEVICE_NAME = "remote_device_name";
	private static final String EXTRAS_SCHEDULED_BACKUP = "scheduled_backup";
	private static final String EXTRAS_BACKUP_TYPE = "backup_type";
	private static final String EXTRAS_TRACK_ANALYTICS = "track_analytics";
	private static final String SERVICE_NAME = "com.mirazo.SMSBackupRestore.services.BackupRestoreService";
	/**
	 * Static so any component can poll it through isOperationInProgress. onHandleIntent sets it on
	 * entry and clears it in its outer finally, and broadcastResult also clears it just before the
	 * result broadcast goes out.
	 */
	private static boolean sOperationInProgress = false;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Progress value, maximum and message are copied into every progress broadcast and replayed as
	 * one snapshot by broadcastCurrentStatus.
	 */
	private int mCurrentProgressValue;
	/**
	 * Holds -1 while progress is indeterminate (see setIndeterminateProgress), so a late client
	 * learns the bar has no maximum.
	 */
	private int mCurrentProgressMaxValue;
	private CharSequence mCurrentProgressMessage;
	private String mCallingActivity;
	/**
	 * Action of the Intent being handled. It drives getFileOperation, getOperationForDisplay, the
	 * notification tap intent and cancelCurrentOperation, and it keeps its value after the handler
	 * returns.
	 */
	private String mCurrentAction;
	private LocalBroadcastManager mLocalBroadcastManager;
	private DozeModeReceiver mDozeModeBroadcastReceiver;
	/**
	 * Assigned only in the ACTION_BACKUP branch. It decides whether the doze receiver is
	 * unregistered in onHandleIntent's finally, whether processBackupResult prunes old files by
	 * age, and whether the result notification may be suppressed.
	 */
	private boolean mIsScheduledBackup;
	// Keeps a count for how many activity / widget is currently registered as a client
	private int mClientProgressUpdaterCount = 0;
	/**
	 * True from showNotification until updateNotification. updateNotification shows a result
	 * notification only when this is set, and client registration uses it to avoid starting a
	 * second ongoing notification.
	 */
	private boolean mOngoingNotificationVisible;

	// region Public Methods

	/**
	 * Constructor to initialize super class to the default name.
	 */
	public BackupRestoreService()
	{
		// IntentService uses this name for its worker thread, on which every onHandleIntent call
		// runs one after another.
		super("com.mirazo.SMSBackupRestore.services.BackupRestoreService");

		// Starting from an empty message and zero maximum means a status broadcast sent before any
		// progress call carries defined values.
		mCurrentProgressMessage = "";
		mCurrentProgressMaxValue = 0;
	}

	@Override
	public void incrementProgress()
	{
		// Counts one processed item on top of the last reset or set value. For example, after
		// resetProgress(message, 200, unit) and 50 calls here, receivers see value 50 of max_value
		// 200.
		mCurrentProgressValue++;

		Intent intent = new Intent(ACTION_INCREMENT_PROGRESS)
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("max_value", mCurrentProgressMaxValue)
				.putExtra("value", mCurrentProgressValue);

		// sendBroadcastSync dispatches to matching local receivers before returning.
		// mLocalBroadcastManager is only assigned in onHandleIntent, so progress calls must come
		// from work started there.
		mLocalBroadcastManager.sendBroadcastSync(intent);
	}

	/**
	 * Gets a value indicating whether an operation is currently in progress.
	 *
	 * @return {@code true} if an operation is in progress; otherwise {@code false}.
	 */
	public static boolean isOperationInProgress()
	{
		return sOperationInProgress;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		LogHelper.logDebug("Service destroyed");
	}

	/**
	 * Notification id 5 is shared by the foreground notification, the result notification and the
	 * archive error notification, so this cancels whichever of them is showing.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// We cancel notification in case of foreground service
		NotificationHelper.cancel(this, 5);

		LogHelper.logDebug("Service task removed");

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void resetProgress(CharSequence message, int maxValue, String unit)
	{
		// Begins a new determinate phase at value 0. Only this broadcast carries the unit, the
		// display name of the operation and its FileOperation, so clients can relabel their
		// progress view for each phase.
		mCurrentProgressValue = 0;
		mCurrentProgressMaxValue = maxValue;
		mCurrentProgressMessage = message;

		Intent intent = new Intent(ACTION_RESET_PROGRESS)
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("max_value", mCurrentProgressMaxValue)
				.putExtra("operation_name", getOperationForDisplay(this, mCurrentAction))
				.putExtra("unit", unit)
				.putExtra("FileOperation", getFileOperation(mCurrentAction));

		mLocalBroadcastManager.sendBroadcastSync(intent);
	}

	@Override
	public void setIndeterminateProgress(CharSequence message)
	{
		// The value is left unchanged and only the maximum becomes -1, so a later
		// setMaxProgressValue makes the bar determinate again at the old value.
		mCurrentProgressMessage = message;
		mCurrentProgressMaxValue = -1;

		Intent intent = new Intent(ACTION_SET_INDETERMINATE)
				.putExtra("message", mCurrentProgressMessage);

		mLocalBroadcastManager.sendBroadcastSync(intent);
	}

	@Override
	public void setMaxProgressValue(int maxValue)
	{
		// Changes only the maximum and keeps the current value, so a phase can learn or grow its
		// total after counting has started.
		mCurrentProgressMaxValue = maxValue;

		Intent intent = new Intent(ACTION_SET_MAX_PROGRESS)
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("max_value", mCurrentProgressMaxValue);

		mLocalBroadcastManager.sendBroadcastSync(intent);
	}

	@Override
	public void setProgressValue(int progress)
	{
		// Overwrites the running count that incrementProgress would otherwise add to.
		mCurrentProgressValue = progress;

		Intent intent = new Intent(ACTION_SET_PROGRESS)
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("value", progress)
				.putExtra("max_value", mCurrentProgressMaxValue);

		mLocalBroadcastManager.sendBroadcastSync(intent);
	}

	/**
	 * Displays a notification with the result of an operation.
	 *
	 * @param context         Context
	 * @param callingActivity Activity to open from the notification.
	 * @param callingAction   Action of the current operation.
	 * @param result          Operation result.
	 */
	public static void showResultNotification(Context context, String callingActivity, String callingAction, OperationResult result)
	{
		// createPendingIntent returns null for a missing or empty calling activity, so operations
		// started without one (such as transfers) get no result notification. A null result is
		// skipped the same way.
		Intent pendingIntent = createPendingIntent(context, callingActivity, callingAction);
		if (pendingIntent == null || result == null)
		{
			// Don't do anything if there isn't a valid pending Intent
			return;
		}

		// Cancelled wins over failed: a result that is both failed and cancelled gets the
		// cancelled title, and only a result with neither flag counts as completed.
		boolean failed = result.hasFailed();
		boolean cancelled = result.isCancelled();
		boolean operationSuccessful = !failed && !cancelled;

		String message = result.getMessage();
		String operation = getOperationForDisplay(context, callingAction);

		String title;

		if (operationSuccessful)
		{
			title = context.getString(R.string.operation_completed, operation);
		}
		else if (cancelled)
		{
			title = context.getString(R.string.operation_cancelled, operation);
		}
		else
		{
			// For failures the exception text, when present, replaces the result's own message in
			// the notification.
			String exceptionMessage = result.getExceptionMessage();
			if (exceptionMessage != null)
			{
				message = exceptionMessage;
			}
			title = context.getString(R.string.operation_failed, operation);
		}

		// The title, message and whole result travel in the tap intent, so the opened activity can
		// show the outcome without asking the service. An empty or null message is left out.
		pendingIntent.putExtra("NotificationTitle", title);
		if (!TextUtils.isEmpty(message))
		{
			pendingIntent.putExtra("NotificationMessage", message);
		}
		pendingIntent.putExtra("NotificationIntentOperationResult", result);

		// Uses id 5, the same id as the ongoing foreground notification, so the result takes its
		// place in the shade.
		NotificationHelper.showNotification(context, title, pendingIntent,
				getFileOperation(callingAction), result, 5);
	}

	/**
	 * Starts an immediate backup.
	 *
	 * @param context   Context
	 * @param callsFile Call log backup file.
	 * @param smsFile   SMS / MMS backup file.
	 */
	public static void startBackup(Context context, BackupFile callsFile, BackupFile smsFile)
	{
		// No backup type extra is set, so onHandleIntent falls back to the "backup_type"
		// preference. The scheduled flag is absent, so the run counts as manual and registers the
		// doze receiver.
		Intent intent = new Intent(context, BackupRestoreService.class);
		intent.setAction(ACTION_BACKUP);
		intent.putExtra(EXTRAS_CALLS_FILE, callsFile);
		intent.putExtra(EXTRAS_MESSAGES_FILE, smsFile);
		// MainActivity is named as the target for the notification tap. The service is started
		// with startService, and it becomes foreground once onHandleIntent calls showNotification.
		intent.putExtra(EXTRAS_CALLING_ACTIVITY, MainActivity.class.getName());

		context.startService(intent);
	}

	/**
	 * Starts an immediate backup to transfer messages to another phone
	 *
	 * @param context         Context
	 * @param callsFile       Call log backup file.
	 * @param smsFile         SMS / MMS backup file.
	 * @param transferSetUid  transfer set UID
	 * @param remoteDeviceName name of device that will be restored
	 */
	public static void startBackupForTransfer(Context context, BackupFile callsFile, BackupFile smsFile, String transferSetUid, String remoteDeviceName)
	{
		// No calling activity extra is set, so mCallingActivity becomes null and the transfer gets
		// no result notification; the outcome reaches callers only through the ACTION_SET_RESULT
		// broadcast with the backed-up files attached.
		Intent intent = new Intent(context, BackupRestoreService.class);
		intent.setAction(ACTION_BACKUP_FOR_TRANSFER);
		intent.putExtra(EXTRAS_CALLS_FILE, callsFile);
		intent.putExtra(EXTRAS_MESSAGES_FILE, smsFile);
		intent.putExtra(EXTRAS_TRANSFER_SET_UID, transferSetUid);
		intent.putExtra(EXTRAS_TRANSFER_REMOTE_DEVICE_NAME, remoteDeviceName);

		context.startService(intent);
	}

	/**
	 * Starts an immediate restore from a single file.
	 *
	 * @param context        Context
	 * @param callsFile      Call log file to restore.
	 * @param messagesFile   Messages / MMS file to restore.
	 * @param restoreOptions Restore options.
	 */
	public static void startRestore(Context context, BackupFile callsFile, BackupFile messagesFile, RestoreOptions restoreOptions)
	{
		// Wraps each non-null file in a one-element list and leaves the other list null. The
		// ongoing notification is not requested.
		List<BackupFile> callsFileToRestore = null;
		List<BackupFile> messagesFileToRestore = null;

		if (callsFile != null)
		{
			callsFileToRestore = new ArrayList<>();
			callsFileToRestore.add(callsFile);
		}

		if (messagesFile != null)
		{
			messagesFileToRestore = new ArrayList<>();
			messagesFileToRestore.add(messagesFile);
		}

		startRestore(context, callsFileToRestore, messagesFileToRestore, restoreOptions, false);
	}

	/**
	 * Starts an immediate restore.
	 *
	 * @param context                Context
	 * @param callsFiles             Calls files to restore.
	 * @param messagesFiles          Messages files to restore.
	 * @param restoreOptions         Restore options
	 * @param shouldShowNotification Whether to show the ongoing notification.
	 */
	public static void startRestore(Context context, List<BackupFile> callsFiles, List<BackupFile> messagesFiles, RestoreOptions restoreOptions, boolean shouldShowNotification)
	{
		// We should start a regular restore, unless a conversation has been selected, in which case we start
		// the appropriate conversation restore

		Intent intent = new Intent(context, BackupRestoreService.class);
		// With no conversation selected this is a full restore. With a conversation, a non-empty
		// calls list picks the calls conversation action even when message files are also given.
		// restoreOptions is dereferenced here, so it must not be null.
		String action;

		if (restoreOptions.ConversationToRestore == null)
		{
			action = ACTION_RESTORE;
		}
		else
		{
			if (callsFiles != null && callsFiles.size() > 0)
			{
				action = ACTION_RESTORE_CALLS_CONVERSATION;
			}
			else
			{
				action = ACTION_RESTORE_MESSAGES_CONVERSATION;
			}
		}
		intent.setAction(action);
		intent.putExtra(EXTRAS_SHOULD_SHOW_NOTIFICATION, shouldShowNotification);
		// Each list is wrapped even when null, so the extra itself is always present.
		// performRestore still checks for a null wrapper and an empty list before restoring.
		intent.putExtra(EXTRAS_CALLS_FILES, new BackupFileListResult(callsFiles));
		intent.putExtra(EXTRAS_MESSAGES_FILES, new BackupFileListResult(messagesFiles));
		intent.putExtra(EXTRAS_RESTORE_OPTIONS, restoreOptions);
		// The concrete class of the passed context becomes the notification tap target, so callers
		// should pass the activity that the result should reopen.
		intent.putExtra(EXTRAS_CALLING_ACTIVITY, context.getClass().getName());

		context.startService(intent);
	}

	/**
	 * Starts a scheduled backup.
	 *
	 * @param backupType The type of backup to be created.
	 */
	public static void startScheduledBackup(Context context, int backupType, boolean trackAnalytics)
	{
		BackupFile callsFile = null;
		BackupFile smsFile = null;

		// A backup type of 0 means "use the scheduled default" stored under the "backup_type"
		// preference.
		if (backupType == 0)
		{
			// Get the default scheduled backup type from preferences
			backupType = PreferenceHelper.getIntPreference(context, "backup_type");
		}

		// If archive mode, check if previous archive file exists
		if (backupType == 2)
		{
			// Archive backups (type 2, labelled "Archive" in sendBackupAnalyticsData) reuse a
			// fixed archive file name in the folder that already holds one. If that file exists
			// but BackupProcessor says no archive backup was made before, the method shows the
			// archive error notification and returns without starting the service.
			if (PreferenceHelper.getBooleanPreference(context, "backup_call_logs"))
			{
				callsFile = new BackupFile(
					BackupFileHelper.Instance().findFolderWithExistingArchiveBackup(context, "calls"), BackupFileHelper.getBackupArchiveFileName(context, "calls"));

				// We check for a previous archive backup only if we are backing up call logs
				if (BackupFileHelper.Instance().backupExists(context, callsFile) &&
					!BackupProcessor.haveBackedUpInArchiveModeBefore(context, "calls"))
				{
					showArchiveModeErrorNotification(context);
					return;
				}
			}

			if (PreferenceHelper.getBooleanPreference(context, "backup_text_messages"))
			{
				smsFile = new BackupFile(
					BackupFileHelper.Instance().findFolderWithExistingArchiveBackup(context, "sms"), BackupFileHelper.getBackupArchiveFileName(context, "sms"));

				// We check for a previous archive backup only if we are backing up text messages
				if (BackupFileHelper.Instance().backupExists(context, smsFile) &&
					!BackupProcessor.haveBackedUpInArchiveModeBefore(context, "sms"))
				{
					showArchiveModeErrorNotification(context);
					return;
				}
			}
		} else if (backupType == 1 || backupType == 3)
		{
			// For full backup or incremental backup, generate a file name

			String folder = BackupFileHelper.Instance().getFolderForCreatingBackup(context);

			// Full and incremental backups get fresh file names in one shared folder. Any other
			// type leaves both files null, and the service is still started with that type.
			if (PreferenceHelper.getBooleanPreference(context, "backup_call_logs"))
			{
				callsFile = new BackupFile(
					folder, BackupFileHelper.getNewBackupFileName(context,"calls", false));
			}

			if (PreferenceHelper.getBooleanPreference(context, "backup_text_messages"))
			{
				smsFile = new BackupFile(
				folder, BackupFileHelper.getNewBackupFileName(context,"sms", false));
			}
		}


		// Marks the run as scheduled, which makes onHandleIntent set the "Scheduled Backup
		// Started" preference around the backup and skip the doze receiver.
		Intent intent = new Intent(context, BackupRestoreService.class);
		intent.setAction(ACTION_BACKUP);
		intent.putExtra(EXTRAS_BACKUP_TYPE, backupType);
		intent.putExtra(EXTRAS_CALLS_FILE, callsFile);
		intent.putExtra(EXTRAS_MESSAGES_FILE, smsFile);
		intent.putExtra(EXTRAS_SCHEDULED_BACKUP, true);
		intent.putExtra(EXTRAS_CALLING_ACTIVITY, MainActivity.class.getName());
		intent.putExtra(EXTRAS_TRACK_ANALYTICS, trackAnalytics);

		// startForegroundService requires the service to call startForeground soon after. The
		// ACTION_BACKUP branch does this first thing through showNotification.
		if (SdkHelper.hasOreo())
		{
			context.startForegroundService(intent);
		}
		else
		{
			context.startService(intent);
		}
	}
	// endregion

	// region Internal Methods

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// Set before the early returns. The outer finally clears it on every exit path,
			// including a null Intent or an empty action.
			sOperationInProgress = true;

			if (intent == null)
			{
				// Don't attempt to do anything if there's no intent
				return;
			}

			String action = intent.getAction();

			if (TextUtils.isEmpty(action))
			{
				// Don't attempt to do anything if there's no action
				LogHelper.logWarn("Empty action passed to BackupRestore service");
				return;
			}

			// The manager is obtained lazily here, and every progress and result method uses it.
			// That is why they only work inside an Intent being handled.
			if (mLocalBroadcastManager == null)
			{
				mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
			}

			// The receiver is registered for each Intent and unregistered in the outer finally, so
			// cancel and registration broadcasts are only acted on while an operation runs.
			registerBroadcastReceiver();

			mCurrentAction = action;

			mCallingActivity = intent.getStringExtra(EXTRAS_CALLING_ACTIVITY);

			try
			{
				// The wake lock covers the whole dispatch and is released by the inner finally
				// even when a branch throws.
				WakeLocker.acquireLock(this);

				switch (action)
				{
					case ACTION_BACKUP:
						// Must come before any other work: it calls startForeground, which a
						// service launched through startForegroundService needs in time.
						showNotification();

						// Send the started Broadcast synchronously
						Intent backupStartedBroadcast = new Intent(ACTION_BACKUP_STARTED);
						// Sent synchronously, so listeners see the start before any progress
						// broadcast from the backup.
						mLocalBroadcastManager.sendBroadcastSync(backupStartedBroadcast);
						mIsScheduledBackup = intent.getBooleanExtra(EXTRAS_SCHEDULED_BACKUP, false);

						// An explicit type extra (as sent by startScheduledBackup) wins.
						// startBackup sends none, so the preference is used.
						int backupType = intent.getIntExtra(EXTRAS_BACKUP_TYPE, PreferenceHelper.getIntPreference(this, "backup_type"));

						if (mIsScheduledBackup)
						{
							// A scheduled backup is running. Mark that in preferences.
							PreferenceHelper.setBooleanPreference(this, "Scheduled Backup Started", true);
						}
						else
						{
							// Only manual backups register the doze receiver. The outer finally
							// unregisters it only when mIsScheduledBackup is false, matching this
							// choice.
							registerDozeModeReceiver();
						}

						BackupFile callsFile = (BackupFile) intent.getSerializableExtra(EXTRAS_CALLS_FILE);
						BackupFile smsFile = (BackupFile) intent.getSerializableExtra(EXTRAS_MESSAGES_FILE);

						// A normal backup: not a transfer, no set id or remote device name, and no
						// retry yet in the default folder.
						OperationResult operationResult = performBackup(
								callsFile, smsFile, backupType, false, null, null,false,
								intent.getBooleanExtra(EXTRAS_TRACK_ANALYTICS, true));

						if (mIsScheduledBackup)
						{
							PreferenceHelper.setBooleanPreference(this, "Scheduled Backup Started", false);
						}

						processBackupResult(operationResult, callsFile, smsFile);
						break;
					case ACTION_BACKUP_FOR_TRANSFER:
						// Reuses the variables declared in the ACTION_BACKUP case, because a
						// switch forms one scope. The type is forced to 1, the run is marked as a
						// transfer and analytics are tracked. No ongoing notification is started.
						callsFile = (BackupFile) intent.getSerializableExtra(EXTRAS_CALLS_FILE);
						smsFile = (BackupFile) intent.getSerializableExtra(EXTRAS_MESSAGES_FILE);

						OperationResult transferBackupOperationResult = performBackup(
							callsFile, smsFile, 1, true,
							intent.getStringExtra(EXTRAS_TRANSFER_SET_UID),
							intent.getStringExtra(EXTRAS_TRANSFER_REMOTE_DEVICE_NAME),
							false,
							true);

						processBackupResult(transferBackupOperationResult, callsFile, smsFile);
						break;
					case ACTION_RESTORE:
					case ACTION_RESTORE_CALLS_CONVERSATION:
					case ACTION_RESTORE_MESSAGES_CONVERSATION:

						// Restores show the ongoing notification only on request. The single-file
						// startRestore never asks for it, although a registering client can still
						// start it.
						if (intent.getBooleanExtra(EXTRAS_SHOULD_SHOW_NOTIFICATION, false))
						{
							showNotification();
						}

						performRestore(
								(BackupFileListResult) intent.getSerializableExtra(EXTRAS_CALLS_FILES),
								(BackupFileListResult) intent.getSerializableExtra(EXTRAS_MESSAGES_FILES),
								(RestoreOptions) intent.getSerializableExtra(EXTRAS_RESTORE_OPTIONS));
						break;
				}
			}
			finally
			{
				WakeLocker.releaseLock();
			}
		}
		finally
		{
			unregisterBroadcastReceiver();

			if (!mIsScheduledBackup)
			{
				unregisterDozeModeReceiver();
			}

			// Runs after the receivers are released, so the flag stays set until cleanup is done.
			sOperationInProgress = false;
		}
	}
	// endregion
	private void broadcastCurrentStatus()
	{
		// Sent in reply to a client registration: a full snapshot of the current phase, including
		// operation name and FileOperation, so a client opened mid-operation can draw the current
		// state at once.
		Intent intent = new Intent(ACTION_CURRENT_STATUS)
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("max_value", mCurrentProgressMaxValue)
				.putExtra("operation_name", getOperationForDisplay(this, mCurrentAction))
				.putExtra("FileOperation", getFileOperation(mCurrentAction))
				.putExtra("value", mCurrentProgressValue);

		mLocalBroadcastManager.sendBroadcastSync(intent);
	}

	private void broadcastResult(OperationResult result, BackupFile callsFile, BackupFile smsFile)
	{
		// The JSON is taken before any message is added below. A failed result of any operation,
		// restores included, is kept under "last_failed_operation_result".
		String resultJson = new Gson().toJson(result);

		if (result.hasFailed())
		{
			PreferenceHelper.setStringPreference(this, "last_failed_operation_result", resultJson);
		}

		// Only plain backups (FileOperation.Backup) take this branch. Restores
		// (FileOperation.Restore), transfers (FileOperation.Transfer) and cancelled backups skip it.
		if (result.getFileOperation() == FileOperation.Backup && !result.isCancelled())
		{
			// Backup has been attempted. Store the backup result in preferences.

			int totalRecordsProcessed = result.getTotalSuccessfulCount();
			// Example: an incremental run (type 3) with zero successes and no failure reports the
			// "no new records" text; any other type reports "no records".
			if (totalRecordsProcessed == 0 && !result.hasFailed())
			{
				// No error, but no messages were backed up

				String message;
				if (result.getBackupType() == 3)
				{
					message = getString(R.string.no_new_records_to_backup);
				}
				else
				{
					message = getString(R.string.no_records_to_backup);
				}

				result.setMessage(message);
			}

			// An empty but successful run does not overwrite "last_backup_result", so the previous
			// meaningful result stays stored.
			if (totalRecordsProcessed > 0 || result.hasFailed())
			{
				PreferenceHelper.setStringPreference(this, "last_backup_result", resultJson);
			}

			// These two flags are rewritten for every non-cancelled plain backup, so they describe
			// only the most recent one.
			PreferenceHelper.setBooleanPreference(this, "last_backup_had_errors", result.hasErrors());

			UploadBackupTaskResult uploadResult = result.getUploadBackupTaskResult();

			boolean lastBackupHadQueuedFiles = (uploadResult != null) && uploadResult.hasQueuedFiles();

			PreferenceHelper.setBooleanPreference(this, "last_backup_had_files_queued", lastBackupHadQueuedFiles);
		}

		// Cleared before the result broadcast, so receivers that call isOperationInProgress see
		// false.
		sOperationInProgress = false;

		Intent intent = new Intent(ACTION_SET_RESULT)
				.putExtra("result", result);


		// Only files with at least one record are attached. A receiver of a transfer result can
		// treat a missing extra as nothing to send.
		if (result.getFileOperation() == FileOperation.Transfer)
		{
			// Add the call logs and messages backup results to intent

			if (callsFile != null && callsFile.getRecordCount() > 0)
			{
				intent.putExtra(EXTRAS_CALLS_FILE, callsFile);
			}

			if (smsFile != null && smsFile.getRecordCount() > 0)
			{
				intent.putExtra(EXTRAS_MESSAGES_FILE, smsFile);
			}
		}

		mLocalBroadcastManager.sendBroadcastSync(intent);
	}

	private void cancelCurrentOperation()
	{
		// Only signals the running processor. The processor itself stops and records cancellation
		// in the OperationResult, which performBackup and performRestore then inspect.
		switch (mCurrentAction)
		{
			case ACTION_BACKUP_FOR_TRANSFER:
			case ACTION_BACKUP:
				LogHelper.logDebug("Cancelling backup");
				// BackupProcessor takes a context to cancel, while RestoreProcessor cancels
				// through a static call without one.
				BackupProcessor.cancelOperation(this);
				break;
			case ACTION_RESTORE_CALLS_CONVERSATION:
			case ACTION_RESTORE_MESSAGES_CONVERSATION:
			case ACTION_RESTORE:
				LogHelper.logDebug("Cancelling restore...");
				RestoreProcessor.cancelOperation();
				break;
			default:
				LogHelper.logWarn("Current operation " + mCurrentAction +
						" does not support cancellation");
				break;
		}
	}

	private void cleanUpAfterCancel(BackupFile callsBackupFile, BackupFile messagesBackupFile)
	{
		// Removes what a cancelled backup left behind for each file: the local copy if it exists,
		// the Drive and Dropbox copies when that provider is enabled and the file has an id there,
		// and the pending upload queue entry. Every deletion catches and logs its own exception,
		// so one failure does not stop the rest.
		setIndeterminateProgress(getString(R.string.cleaning_up));

		boolean sendBackupDrive = PreferenceHelper.getBooleanPreference(this, "send_backup_drive");
		boolean sendBackupDropbox = PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox");

		boolean isCloudUploadEnabled = Common.isCloudUploadEnabled(this);

		LogHelper.logWarn("Deleting backup files created since we cancelled");

		// The calls and messages blocks are the same steps run for each file, with only the log
		// text differing.
		if (callsBackupFile != null)
		{
			String fullPath = callsBackupFile.getFullPath();
			if (!TextUtils.isEmpty(fullPath) && BackupFileHelper.Instance().backupExists(this, callsBackupFile))
			{
				try
				{
					LogHelper.logDebug("Attempting to delete calls backup file from local storage");

					if (BackupFileHelper.Instance().deleteFile(this, fullPath))
					{
						LogHelper.logDebug(String.format(Locale.US, "Successfully deleted %1$s from local storage", fullPath));
					}
					else
					{
						LogHelper.logWarn(String.format(Locale.US, "Could not delete %1$s from local storage", fullPath));
					}
				}
				catch (Exception e)
				{
					LogHelper.logError(this, "Exception deleting calls backup file from local storage", e);
				}
			}

			if (sendBackupDrive && !TextUtils.isEmpty(callsBackupFile.getDriveId()))
			{
				// Call log backup has been uploaded to Google Drive. Delete from drive as well.
				LogHelper.logDebug("Attempting to delete calls backup file from Drive");

				try
				{
					GoogleDriveHelper.getInstance().deleteFiles(this, Collections.singletonList(callsBackupFile));
				}
				catch (Exception e)
				{
					LogHelper.logError(this, "Exception deleting calls backup file from Drive", e);
				}
			}

			if (sendBackupDropbox && !TextUtils.isEmpty(callsBackupFile.getDropboxId()))
			{
				// Call log backup has been uploaded to Dropbox. Delete from Dropbox as well.
				LogHelper.logDebug("Attempting to delete calls backup file from Dropbox");

				try
				{
					DropboxHelper.getInstance().deleteFiles(this, Collections.singletonList(callsBackupFile));
				}
				catch (Exception e)
				{
					LogHelper.logError(this, "Exception deleting calls backup file from Dropbox", e);
				}
			}

			// Queue entries are removed by full path, so a cancelled file that was queued but not
			// yet uploaded is not uploaded later.
			if (isCloudUploadEnabled)
			{
				PendingUploadService.removeFromQueue(this, fullPath);
			}
		}

		if (messagesBackupFile != null)
		{
			String fullPath = messagesBackupFile.getFullPath();
			if (!TextUtils.isEmpty(fullPath) && BackupFileHelper.Instance().backupExists(this, messagesBackupFile))
			{
				LogHelper.logDebug("Attempting to delete messages backup file from local storage");

				try
				{
					if (BackupFileHelper.Instance().deleteFile(this, fullPath))
					{
						LogHelper.logDebug(String.format(Locale.US, "Successfully deleted %1$s from local storage", fullPath));
					}
					else
					{
						LogHelper.logWarn(String.format(Locale.US, "Could not delete %1$s from local storage", fullPath));
					}
				}
				catch (Exception e)
				{
					LogHelper.logError(this, "Exception deleting messages backup file from local storage", e);
				}
			}

			if (sendBackupDrive && !TextUtils.isEmpty(messagesBackupFile.getDriveId()))
			{
				// Messages backup has been uploaded to Google Drive. Delete from drive as well.
				LogHelper.logDebug("Attempting to delete messages backup file from Drive");

				try
				{
					GoogleDriveHelper.getInstance().deleteFiles(this, Collections.singletonList(messagesBackupFile));
				}
				catch (Exception e)
				{
					LogHelper.logError(this, "Exception deleting messages backup file from Drive", e);
				}
			}

			if (sendBackupDropbox && !TextUtils.isEmpty(messagesBackupFile.getDropboxId()))
			{
				// Messages backup has been uploaded to Dropbox. Delete from Dropbox as well.
				LogHelper.logDebug("Attempting to delete messages backup file from Dropbox");

				try
				{
					DropboxHelper.getInstance().deleteFiles(this, Collections.singletonList(messagesBackupFile));
				}
				catch (Exception e)
				{
					LogHelper.logError(this, "Exception deleting messages backup file from Dropbox", e);
				}
			}

			if (isCloudUploadEnabled)
			{
				PendingUploadService.removeFromQueue(this, fullPath);
			}
		}
	}

	@Nullable
	private static Intent createPendingIntent(Context context, String callingActivity, String currentAction)
	{
		// A null return means "no notification target". showResultNotification then shows nothing,
		// and showNotification builds its notification with a null intent.
		Intent pendingIntent = null;
		if (!TextUtils.isEmpty(callingActivity))
		{
			pendingIntent = new Intent();
			pendingIntent.setComponent(new ComponentName(context, callingActivity));

			// Bring an existing instance of the calling activity to the front
			pendingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// SINGLE_TOP with CLEAR_TOP reuses the existing instance of the target activity, and
			// the FileOperation extra tells it which kind of operation finished.
			pendingIntent.putExtra("NotificationIntentFileOperation", getFileOperation(currentAction));
		}
		return pendingIntent;
	}

	private void deleteOrphanedFiles()
	{
		// Paths come from updateOrphanedFiles after a local backup failed. Example: set {a, b}, a
		// deletes and b throws, so {b} is stored back and retried on the next backup run.
		Set<String> orphanedFiles = PreferenceHelper.getStringSet(this, "orphaned_files");
		List<String> deletedFiles = new ArrayList<>();
		if (orphanedFiles == null || orphanedFiles.isEmpty())
		{
			// Nothing to see here. Just leave.
			return;
		}

		LogHelper.logDebug("Trying to delete orphaned files");

		setIndeterminateProgress(getString(R.string.deleting_old_files));

		for (String fileName : orphanedFiles)
		{
			try
			{
				if (BackupFileHelper.Instance().deleteFile(this, fileName))
				{
					// Delete succeeded
					deletedFiles.add(fileName);
				}
				else
				{
					LogHelper.logDebug(String.format(Locale.US, "Could not delete %s. The file either doesn't exist or the SD card isn't accessible", fileName));
				}
			}
			catch (IOException e)
			{
				LogHelper.logDebug(String.format(Locale.US, "Could not delete %s. The file either doesn't exist or the SD card isn't accessible", fileName));
			}
		}

		// If file deletion succeeded, update the orphaned files set.

		if (!deletedFiles.isEmpty())
		{
			// The preference is rewritten only when something was deleted, so a pass where every
			// deletion fails leaves it as it was.
			orphanedFiles.removeAll(deletedFiles);
			PreferenceHelper.setStringSet(this, "orphaned_files", orphanedFiles);
		}
	}

	private static int getFileOperation(String currentAction)
	{
		// FileOperation.Backup is the default, so ACTION_BACKUP and any unlisted action report as
		// a backup.
		// A null action throws NullPointerException from the switch.
		int fileOperation = FileOperation.Backup;

		switch (currentAction)
		{
			case ACTION_BACKUP_FOR_TRANSFER:
				fileOperation = FileOperation.Transfer;
				break;
			case ACTION_RESTORE_MESSAGES_CONVERSATION:
			case ACTION_RESTORE_CALLS_CONVERSATION:
			case ACTION_RESTORE:
				fileOperation = FileOperation.Restore;
				break;
		}
		return fileOperation;
	}

	@NonNull
	private static String getOperationForDisplay(Context context, String currentAction)
	{
		String operation;

		// Unlike getFileOperation, a null action is accepted here and shows as a backup. Both
		// conversation restore actions share one label.
		if (currentAction == null)
		{
			operation = context.getString(R.string.backup);
		} else
		{
			switch (currentAction)
			{
				case ACTION_BACKUP_FOR_TRANSFER:
					operation = context.getString(R.string.transfer);
					break;
				case ACTION_RESTORE_MESSAGES_CONVERSATION:
				case ACTION_RESTORE_CALLS_CONVERSATION:
					operation = context.getString(R.string.restore_conversation);
					break;
				case ACTION_RESTORE:
					operation = context.getString(R.string.restore);
					break;
				default:
					operation = context.getString(R.string.backup);
					break;
			}
		}

		return operation;
	}

	private OperationResult performBackup(BackupFile callsFile, BackupFile smsFile, int backupType, boolean isTransfer, String setId, String remoteDeviceName, boolean retryWithDefaultFolder, boolean trackAnalytics)
	{
		// The calls and messages parts run as two createBackup calls that share one options
		// builder and one OperationResult. The builder gets the calls file with mode "calls", then
		// the messages file with mode "sms", before each create().
		OperationResult operationResult = new OperationResult(FileOperation.Backup);
		operationResult.setBackupType(backupType);

		// One random id is stamped on both files so the calls and messages outputs of this run
		// share a backup set id.
		String backupSetId = UUID.randomUUID().toString();

		BackupOptions.BackupOptionsBuilder backupOptionsBuilder = new BackupOptions.BackupOptionsBuilder();

		boolean hasDateFilter = PreferenceHelper.getBooleanPreference(this, "backup_date_filter_enabled");

		// Transfers always include media and ignore the selected-conversations-only preference, so
		// the receiving phone gets everything.
		boolean backUpMedia = isTransfer || PreferenceHelper.getBooleanPreference(this, "enable_media_backup");

		boolean backUpSelectedConversationsOnly = !isTransfer && PreferenceHelper.getBooleanPreference(this, "Selected Conversations Only");

		// Transfers are not uploaded to the cloud. The processor's own wake lock is off because
		// onHandleIntent already holds WakeLocker around this call.
		backupOptionsBuilder.setBackupType(backupType)
				.setBackupDate(operationResult.getDate())
				.setBackupSetId(backupSetId)
				.setUploadToCloud(!isTransfer)
				.setBackUpMedia(backUpMedia)
				.setBackUpSelectedConversationsOnly(
						backUpSelectedConversationsOnly)
				.setUseWakeLock(false)
				.setRemoteDeviceName(remoteDeviceName)
				.setTrackAnalytics(trackAnalytics)
				.setBackUpMedia(backUpMedia)
				.setUseDateFilter(hasDateFilter)
				.setStartDate(PreferenceHelper.getLongPreference(this, "backup_date_filter_start"))
				.setEndDate(PreferenceHelper.getLongPreference(this, "backup_date_filter_end"));

		operationResult.setHasDateFilter(hasDateFilter);

		BackupOptions backupOptions = null;
		String backupFolder = null;

		try
		{
			// An empty upload result is attached up front, so later code reading
			// getUploadBackupTaskResult finds a value unless the processor replaces it.
			operationResult.setUploadBackupTaskResult(new UploadBackupTaskResult());

			if (isTransfer)
			{
				backupOptionsBuilder.setTransferSetId(setId);
			}

			// In archive mode new files go to getFolderForCreatingBackup, or to a null folder on
			// the retry pass, and backupFolder follows that choice.
			if (backupType == 2)
			{
				// If archive mode, set the folder for new files appropriately (unless we have been asked
				// to use the default folder)

				String folderForNewFiles = null;
				if (!retryWithDefaultFolder)
				{
					folderForNewFiles = BackupFileHelper.Instance().getFolderForCreatingBackup(this);
				}

				backupOptionsBuilder.setFolderForNewFiles(folderForNewFiles);
				LogHelper.logDebug("Archive mode using folder " + folderForNewFiles + " for next backup");

				backupFolder = folderForNewFiles;
			}

			// On the retry pass the default folder overrides everything, so the permission checks
			// below look at the folder the files were moved to.
			if (retryWithDefaultFolder)
			{
				backupFolder = BackupFileHelper.Instance().getDefaultBackupFolder(this);
			}

			boolean callLogBackupWasRedirected = false;
			if (callsFile != null)
			{
				try
				{
					callsFile.setBackupSetId(backupSetId);

					backupOptionsBuilder.setCallsBackupFile(callsFile)
							.setBackupMode("calls");

					// Otherwise the calls file's folder is used. The messages block fills
					// backupFolder only if it is still null, so with both files the calls folder
					// is the one checked for both.
					if (backupFolder == null)
					{
						backupFolder = callsFile.getFolder();
					}

					backupOptions = backupOptionsBuilder.create();

					// A missing storage or calls permission marks the calls part enabled so it is
					// reported, sets failure type 4, and throws from
					// throwExceptionForPermissionFailure, which skips createBackup.
					if (!PermissionManager.checkPermissionsForLocalStorage(this, backupFolder) ||
							!PermissionManager.checkPermissionsForBackup(this, isTransfer, "calls"))
					{
						BackupRestoreOperationResult callsResult = operationResult.getCallsResult();
						if (callsResult != null)
						{
							callsResult.setEnabled(true);
						}

						LogHelper.logError(this, "App does not have all permissions for Backup.");

						operationResult.setFailureType(4);
						throwExceptionForPermissionFailure(callsResult);
					}


					BackupProcessor.createBackup(this, backupOptions, this, operationResult);

					// Example: the calls archive sits in folder A, new files now go to folder B,
					// and this run backs up 0 calls. The flag is set, and the A archive is moved
					// to B further down.
					if (!operationResult.isCancelled() && backupType == 2 &&
							// If we had a call file backed up in archive mode, but we now have no records
							// backed up, we move that file to the new folder (except if it's already in
							// that folder)

							operationResult.getCallsResult().getTotalCount() == 0 &&
							!backupFolder.equals(callsFile.getFolder()))
					{
						callLogBackupWasRedirected = true;
					}
				}
				catch (CustomException e)
				{
					// A CustomException in the calls part marks that part failed with a settings
					// button. It is rethrown only when the messages backup is turned off;
					// otherwise the messages part still runs.
					BackupRestoreOperationResult callsResult = operationResult.getCallsResult();
					callsResult.setFailed(true);
					callsResult.setMessage(e.getLocalizedMessage());
					setSettingsIntentInResult(operationResult);

					// Carry on with the messages backup if it is enabled
					if (!PreferenceHelper.getBooleanPreference(this, "backup_text_messages"))
					{
						throw e;
					}
				}
			}

			// Perform SMS backup

			boolean messagesBackupWasRedirected = false;
			// A cancellation during the calls part skips the messages part entirely.
			if (!operationResult.isCancelled() && smsFile != null)
			{
				smsFile.setBackupSetId(backupSetId);

				backupOptionsBuilder.setMessagesBackupFile(smsFile)
						.setBackupMode("sms");

				if (backupFolder == null)
				{
					backupFolder = smsFile.getFolder();
				}

				backupOptions = backupOptionsBuilder.create();
				// Unlike the calls part, a missing messages permission does not throw: the
				// messages part is marked failed with a settings button, and the run continues to
				// the later steps.
				if (!PermissionManager.checkPermissionsForLocalStorage(this, backupFolder) ||
						!PermissionManager.checkPermissionsForBackup(this, isTransfer,"sms"))
				{
					BackupRestoreOperationResult smsResult = operationResult.getMessagesResult();
					if (smsResult != null)
					{
						smsResult.setEnabled(true);
						smsResult.setFailed(true);


						setSettingsIntentInResult(smsResult);

						smsResult.setMessage(getString(R.string.permission_required_operation, getString(R.string.app_name)));
					}

					LogHelper.logError(this, "App does not have all permissions for Backup.");

					operationResult.setFailureType(4);
					setSettingsIntentInResult(operationResult);
				}
				else
				{
					try
					{
						BackupProcessor.createBackup(this, backupOptions, this, operationResult);
					}
					catch (Exception e)
					{
						// Marks the messages part failed with the exception text, then rethrows to
						// the outer catches, which skip everything up to the retry check.
						BackupRestoreOperationResult smsResult = operationResult.getMessagesResult();
						if (smsResult != null)
						{
							smsResult.setEnabled(true);
							smsResult.setFailed(true);
							smsResult.setMessage(e.getLocalizedMessage());
						}
						throw e;
					}
				}

				// Same redirect rule as for call logs, applied to the messages archive.
				if (backupType == 2 &&
						// If we had a messages file backed up in archive mode, but we now have no records
						// backed up, we move that file to the new folder (except if it's already in
						// that folder)

						operationResult.getMessagesResult().getTotalCount() == 0 &&
						!backupFolder.equals(smsFile.getFolder()))
				{
					messagesBackupWasRedirected = true;
				}
			}

			// Deletes files recorded as orphaned by earlier failed runs. On a retry pass this
			// includes the files the first pass just recorded.
			deleteOrphanedFiles();

			// Analytics failures are logged and do not affect the backup result.
			if (!operationResult.isCancelled() && operationResult.getTotalCount() > 0)
			{
				try
				{
					sendBackupAnalyticsData(operationResult, backUpMedia, backUpSelectedConversationsOnly);
				}
				catch (RuntimeException e)
				{
					LogHelper.logError(this, "couldn't send analytics", e);
				}

				// Old cloud files are pruned only after full backups, and only for providers whose
				// upload succeeded in this run. Drive reads a permanent-delete preference, while
				// the other providers always pass true.
				if (backupType != 1)
				{
					// Only for full backups do we delete old files according to preferences
					LogHelper.logDebug("Not deleting old files as current backup mode is not full backups.");
				}
				else
				{
					UploadBackupTaskResult uploadBackupTaskResult = operationResult.getUploadBackupTaskResult();

					// If a backup for a cloud service was successful, delete the old files from there based on settings

					if (uploadBackupTaskResult != null)
					{
						if (PreferenceHelper.getBooleanPreference(this, "send_backup_drive") &&
								uploadBackupTaskResult.wasCloudBackupSuccessful("GoogleDrive"))
						{
							setIndeterminateProgress(getString(R.string.deleting_old_files));
							int retentionDays = PreferenceHelper.getIntPreference(this, "drive_delete_old_files");
							boolean deletePermanently = PreferenceHelper.getBooleanPreference(this, "drive_delete_old_files_permanently");

							CloudUploader.getInstance().deleteOldFiles(GoogleDriveHelper.getInstance(),
									retentionDays, deletePermanently, this, "drive_history");
						}

						if (PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox") &&
								uploadBackupTaskResult.wasCloudBackupSuccessful("Dropbox"))
						{
							setIndeterminateProgress(getString(R.string.deleting_old_files));
							int retentionDays = PreferenceHelper.getIntPreference(this, "dropbox_delete_old_files");
							CloudUploader.getInstance().deleteOldFiles(DropboxHelper.getInstance(),
									retentionDays, true, this, "dropbox_history");
						}

						if (PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive") &&
							uploadBackupTaskResult.wasCloudBackupSuccessful("OneDrive"))
						{
							setIndeterminateProgress(getString(R.string.deleting_old_files));
							int retentionDays = PreferenceHelper.getIntPreference(this, "one_drive_delete_old_files");
							CloudUploader.getInstance().deleteOldFiles(OneDriveHelper.getInstance(),
								retentionDays, true, this, "one_drive_history");
						}
						if (PreferenceHelper.getBooleanPreference(this, "send_backup_web_dav") &&
							uploadBackupTaskResult.wasCloudBackupSuccessful("WebDAV"))
						{
							setIndeterminateProgress(getString(R.string.deleting_old_files));
							int retentionDays = PreferenceHelper.getIntPreference(this, "web_dav_delete_old_files");
							CloudUploader.getInstance().deleteOldFiles(WebDavHelper.INSTANCE,
									retentionDays, true, this, "web_dav_history");
						}
					}
				}
			}

			// Archive runs that backed up nothing and did not fail only get a message. Otherwise a
			// redirected archive is moved into the new folder and queued for each enabled provider
			// with upload type 2.
			if (!operationResult.isCancelled() && backupType == 2)
			{
				if (!operationResult.hasFailed() && operationResult.getTotalCount() <= 0)
				{
					operationResult.setMessage(getString(R.string.no_new_records_to_backup));
				}
				else if (backupOptions != null)
				{
					// Move existing archive backups to the new storage location if the backup was redirected,
					// and queue them for upload.

					String destinationFolder = backupOptions.getFolderForNewFiles();

					boolean queuedForUpload = false;

					List<String> cloudProviders = new ArrayList<>();
					if (PreferenceHelper.getBooleanPreference(this, "send_backup_drive"))
					{
						cloudProviders.add("GoogleDrive");
					}

					if (PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox"))
					{
						cloudProviders.add("Dropbox");
					}

					if (PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive"))
					{
						cloudProviders.add("OneDrive");
					}

					if (PreferenceHelper.getBooleanPreference(this, "send_backup_web_dav"))
					{
						cloudProviders.add("WebDAV");
					}

					// Because of the else-if, a run moves at most one redirected archive, and the
					// calls archive is checked first.
					if (callLogBackupWasRedirected)
					{
						LogHelper.logDebug("Moving existing call logs backup to new folder");

						try
						{
							// Queueing happens only when the move succeeded and at least one
							// provider is enabled. The moved file is rebuilt at its new path and
							// its details are reloaded with the encryption password before it is
							// queued.
							if (BackupFileHelper.moveFile(this, callsFile, destinationFolder) && (!cloudProviders.isEmpty()))
							{
								BackupFile existingBackupFile = new BackupFile(destinationFolder, callsFile.getFileName());
								BackupFileHelper.Instance().setFileDetails(this, existingBackupFile, BackupFileHelper.getEncryptionPassword(this));
								queuedForUpload = true;

								for (String provider : cloudProviders)
								{
									// If any online services are enabled, upload this existing file once moved
									PendingUploadService.addToQueue(this, existingBackupFile, existingBackupFile.getFullPath(), provider,
											2, null, trackAnalytics);
								}
							}
						}
						catch (IOException e)
						{
							LogHelper.logError(this, "Failed to move file", e);
						}
					}
					else if (messagesBackupWasRedirected)
					{
						LogHelper.logDebug("Moving existing messages backup to new folder");
						try
						{
							if (BackupFileHelper.moveFile(this, smsFile, destinationFolder) && (!cloudProviders.isEmpty()))
							{
								BackupFile existingBackupFile = new BackupFile(destinationFolder, smsFile.getFileName());
								BackupFileHelper.Instance().setFileDetails(this, existingBackupFile, BackupFileHelper.getEncryptionPassword(this));
								queuedForUpload = true;

								for (String provider : cloudProviders)
								{
									// If any online services are enabled, upload this existing file once moved
									PendingUploadService.addToQueue(this, existingBackupFile,
											existingBackupFile.getFullPath(), provider, 2, null, trackAnalytics);
								}
							}
						}
						catch (IOException e)
						{
							LogHelper.logError(this, "Failed to move file", e);
						}
					}

					// One-shot request: when nothing was queued above, the existing calls archive
					// is queued if no new call logs were added, and otherwise the messages archive
					// if no new messages were. The preference is cleared whenever it was set, even
					// if nothing could be queued.
					boolean enqueueArchiveFiles = PreferenceHelper.getBooleanPreference(this, "enqueue_archive_files_on_next_backup");

					if (!queuedForUpload && enqueueArchiveFiles && !cloudProviders.isEmpty())
					{
						// If no existing files were part of this backup, but we had marked this preference
						// earlier to enqueue existing archive files, we add them to the upload queue anyway

						// If no new call logs were backed up, queue the existing calls archive
						if (callsFile != null && operationResult.getCallsResult().getTotalCount() == 0)
						{
							BackupFileHelper.Instance().setFileDetails(this, callsFile, BackupFileHelper.getEncryptionPassword(this));
							queuedForUpload = true;

							for (String provider : cloudProviders)
							{
								PendingUploadService.addToQueue(this, callsFile, callsFile.getFullPath(), provider,
										2, null, trackAnalytics);
							}
						}
						// Otherwise, if no new messages were backed up, queue the existing messages archive
						else if (smsFile != null && operationResult.getMessagesResult().getTotalCount() == 0)
						{
							BackupFileHelper.Instance().setFileDetails(this, smsFile, BackupFileHelper.getEncryptionPassword(this));
							queuedForUpload = true;

							for (String provider : cloudProviders)
							{
								PendingUploadService.addToQueue(this, smsFile, smsFile.getFullPath(), provider,
										2, null, trackAnalytics);
							}
						}
					}

					// Upload is started once, after every file has been queued.
					if (queuedForUpload)
					{
						PendingUploadService.checkConditionsAndStartUpload(this);
					}

					if (enqueueArchiveFiles)
					{
						PreferenceHelper.setBooleanPreference(this, "enqueue_archive_files_on_next_backup", false);
					}
				}
			}

			// Set last, so the run goes through every backup step as a normal backup
			// (FileOperation.Backup) and only the reported operation becomes a transfer.
			if (isTransfer)
			{
				operationResult.setFileOperation(FileOperation.Transfer);
			}
		}
		catch (final LocalBackupFolderException e)
		{
			// Storage folder problems hide the send-log button and offer the backup folder
			// settings instead.
			LogHelper.logError(this, "Backup operation failed", e);
			operationResult.setExceptionMessage(e);
			operationResult.setShowSendLogButton(false);
			operationResult.setShowBackupFolderSettingsButton(true);
		}
		catch (final BackupRestoreException e)
		{
			// The exception decides whether sending logs is offered. The permission failure thrown
			// by this class passes false as its second argument.
			LogHelper.logError(this, "Backup operation failed", e);

			operationResult.setExceptionMessage(e);
			operationResult.setShowSendLogButton(e.allowSendLogs());
		}
		catch (final Exception e)
		{
			// Any other exception marks the whole operation failed.
			LogHelper.logError(this, "Backup operation failed", e);

			operationResult.setExceptionMessage(e);
			operationResult.setFailed(true);
		}

		// Retries once: the recursive call passes true, so it cannot retry again. No retry happens
		// when backups are meant to stay local.
		if (!operationResult.wasLocalSuccessful() && !retryWithDefaultFolder &&
				!PreferenceHelper.getBooleanPreference(this, "keep_backups_locally"))
		{
			// Backup failed because we didn't have permissions to storage. Here's 2nd chance.
			// We try again, this time with the default folder.

			LogHelper.logWarn("Backup failed with storage permissions error. We're trying this again on the default folder.");

			// The current paths are recorded as orphaned before the folders change, so
			// deleteOrphanedFiles in the retry pass can remove leftovers in the failed location.
			updateOrphanedFiles(callsFile, smsFile);

			String defaultFolder = BackupFileHelper.Instance().getDefaultBackupFolder(this);
			if (callsFile != null)
			{
				callsFile.setFolder(defaultFolder);
			}

			if (smsFile != null)
			{
				smsFile.setFolder(defaultFolder);
			}

			// The retry's result is returned as is. The rest of this pass is skipped, and the
			// retry pass does its own bookkeeping and resets the cancel flag.
			return performBackup(callsFile, smsFile, backupType, isTransfer, setId, remoteDeviceName, true, trackAnalytics);
		}

		// Only a run with at least one successful record advances "last_backup_date" and clears
		// the one-shot force-full and force-split options.
		if (!operationResult.isCancelled() && backupOptions != null &&
				operationResult.getTotalSuccessfulCount() != 0)
		{
			// Backup operation successful. Update the last backup date / time in preferences
			// and remove the force full backup option
			PreferenceHelper.setLongPreference(
					this,
					"last_backup_date", backupOptions.getBackupDate());

			PreferenceHelper.setBooleanPreference(
					this,
					"incremental_force_full_on_next", false);

			PreferenceHelper.setBooleanPreference(
					this,
					"archive_force_split_on_next", false);
		}

		// Full backups are recorded even when a part failed. Example: a full run with failed call
		// logs but 100 saved messages still writes its backup locations.
		if ((backupType == 1 || !operationResult.hasFailed()) && operationResult.getTotalCount() > 0 && !operationResult.isCancelled())
		{
			// Mark all locations the last backup was stored

			Set<String> lastBackupLocations = new LinkedHashSet<>();

			// Only enabled destinations are listed, in insertion order, which the LinkedHashSet
			// keeps when it is stored.
			if (PreferenceHelper.getBooleanPreference(this, "send_backup_drive"))
			{
				lastBackupLocations.add("GoogleDrive");
			}

			if (PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox"))
			{
				lastBackupLocations.add("Dropbox");
			}

			if (PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive"))
			{
				lastBackupLocations.add("OneDrive");
			}

			if (PreferenceHelper.getBooleanPreference(this, "send_backup_web_dav"))
			{
				lastBackupLocations.add("WebDAV");
			}


			if (PreferenceHelper.getBooleanPreference(this, "send_backup_email"))
			{
				lastBackupLocations.add("Email");
			}

			if (PreferenceHelper.getBooleanPreference(this, "keep_backups_locally"))
			{
				lastBackupLocations.add("Local");
			}

			PreferenceHelper.setStringSet(this, "last_backup_locations", lastBackupLocations);

			// Backup completed successfully. Check if we've crossed out storage threshold

			if (operationResult.wasLocalSuccessful())
			{
				// After a local success the backup reminder is rescheduled and, when a storage
				// threshold above 0 is set, old files are deleted until the bytes reported over
				// the threshold are freed.
				AlarmProcessor.addScheduledBackupReminder(this);

				int storageThresholdValue = PreferenceHelper.getIntPreference(this, "storage_threshold_value", 0);
				boolean canDeleteOldFiles = storageThresholdValue > 0;

				if (canDeleteOldFiles)
				{
					setIndeterminateProgress(getString(R.string.calculating_storage));

					long totalBytesToFree = StorageHelper.getTotalBytesOverThreshold(this);
					LogHelper.logDebug("Bytes over threshold: " + totalBytesToFree);

					if (totalBytesToFree > 0)
					{
						int deletedFileCount = BackupFileHelper.Instance().deleteOldFilesToFreeUpSpace(this, totalBytesToFree);
						operationResult.setFilesDeleted(deletedFileCount);
					}
				}

				// Records the folder used by this run, which on a retry pass is the default
				// folder.
				PreferenceHelper.setStringPreference(this, "last_used_backup_folder", backupFolder);
			}
		}

		// Cancelled archive runs keep their files, because the archive may hold earlier backups. A
		// null backupOptions means neither part started, so there is nothing to clean up.
		if (backupOptions != null && (backupOptions.getBackupType() != 2) && operationResult.isCancelled())
		{
			cleanUpAfterCancel(callsFile, smsFile );
		}

		// Reset on every exit of this pass, so a cancel request for this run cannot cancel the
		// next backup.
		BackupProcessor.resetCancelFlag();

		return operationResult;
	}

	private void performRestore(BackupFileListResult callsBackupFiles, BackupFileListResult messagesBackupFiles, RestoreOptions restoreOptions)
	{
		// Calls are restored first and then messages, into one shared result. Each part gets a
		// fresh RestoreOptions with only the fields that part needs, and DeleteFilesAfterRestore
		// stays on the original options for the finally block.
		OperationResult result = new OperationResult(FileOperation.Restore);

		try
		{
			if (restoreOptions.CallLogs && callsBackupFiles != null && callsBackupFiles.Files.size() > 0)
			{
				RestoreOptions callRestoreOptions = new RestoreOptions();
				callRestoreOptions.CallLogs = true;
				callRestoreOptions.CheckDuplicates = restoreOptions.CheckDuplicates;
				callRestoreOptions.MinimumDate = restoreOptions.MinimumDate;
				callRestoreOptions.ConversationToRestore = restoreOptions.ConversationToRestore;

				// Permissions are checked against the first file's folder only, so a list is
				// expected to share one folder.
				if (PermissionManager.checkPermissionsForRestore(this, true, false, callsBackupFiles.Files.get(0).getFolder()))
				{
					new CallsRestoreProcessor().performRestore(this, callsBackupFiles.Files, callRestoreOptions, this, result);
				}
				else
				{
					throwExceptionForPermissionFailure(result);
				}
			}

			// A cancelled calls restore skips the messages restore.
			if (!result.isCancelled() && restoreOptions.Sms && messagesBackupFiles != null && messagesBackupFiles.Files.size() > 0)
			{
				RestoreOptions messagesRestoreOptions = new RestoreOptions();
				messagesRestoreOptions.Sms = true;
				messagesRestoreOptions.Media = restoreOptions.Media;
				messagesRestoreOptions.CheckDuplicates = restoreOptions.CheckDuplicates;
				messagesRestoreOptions.MinimumDate = restoreOptions.MinimumDate;
				messagesRestoreOptions.ConversationToRestore = restoreOptions.ConversationToRestore;

				if (PermissionManager.checkPermissionsForRestore(this, false, true, messagesBackupFiles.Files.get(0).getFolder()))
				{
					new MessagesRestoreProcessor().performRestore(
						this, messagesBackupFiles.Files, messagesRestoreOptions, this, result);
				}
				else
				{
					throwExceptionForPermissionFailure(result);
				}
			}
		}
		catch (final BackupRestoreException e)
		{
			LogHelper.logError(this, "Restore operation failed", e);

			result.setExceptionMessage(e);
			result.setShowSendLogButton(e.allowSendLogs());
		}
		catch (final DefaultSmsAppException e)
		{
			// Not being the default SMS app marks the result failed with a flag the client can act
			// on, without an exception message.
			LogHelper.logError(this, "Restore operation failed", e);

			result.setFailed(true);
			result.setRestoreNeedsDefaultSmsApp(true);
		}
		catch (final Exception e)
		{
			LogHelper.logError(this, "Restore operation failed", e);

			result.setExceptionMessage(e);
			result.setFailed(true);
		}
		finally
		{
			// Runs on every outcome: the result is broadcast, the ongoing notification is
			// cancelled, and a result notification may replace it.
			broadcastResult(result, null, null);

			NotificationHelper.cancel(this, 5);
			updateNotification(result);

			// Downloaded backup files are kept when the restore stopped because the app is not the
			// default SMS app.
			if (!result.restoreNeedsDefaultSmsApp() &&
					restoreOptions.DeleteFilesAfterRestore)
			{
				DownloadService.deleteDownloadedFiles(this);
			}
		}
	}

	private void processBackupResult(OperationResult operationResult, BackupFile callsBackupFile, BackupFile messagesBackupFile)
	{
		// Broadcasts first, so the file-deletion count set below reaches only the result
		// notification.
		broadcastResult(operationResult, callsBackupFile, messagesBackupFile);

		// Age-based pruning runs only for successful scheduled backups, and only when no storage
		// threshold preference exists at all. Threshold-based pruning is done in performBackup.
		if (mIsScheduledBackup && operationResult != null && !operationResult.isCancelled() &&
				!PreferenceHelper.preferenceExists(this, "storage_threshold_value"))
		{
			if ((operationResult.getBackupType() == 1 || operationResult.getTotalCount() > 0) &&
					!operationResult.hasFailed())
			{
				// Backup operation was completed successfully.
				// Now, we delete old files to maintain app storage if a scheduled backup was running.

				String daysToKeepOldFilesText =
						PreferenceHelper.getStringPreference(this, "Keep Old Backups:");
				// An empty preference counts as 0, which turns pruning off. Example: "30" deletes
				// files older than now minus 30 days.
				int daysToKeepOldFiles =
						Integer.parseInt(daysToKeepOldFilesText.length() == 0 ? "0" : daysToKeepOldFilesText);

				if (daysToKeepOldFiles > 0)
				{
					GregorianCalendar date = new GregorianCalendar();
					date.add(Calendar.DATE, -daysToKeepOldFiles);
					try
					{
						int deletedFileCount = BackupFileHelper.Instance().deleteOldFiles(date.getTimeInMillis(), this);
						operationResult.setFilesDeleted(deletedFileCount);
					}
					catch (CustomException e)
					{
						LogHelper.logError(this, "Exception deleting old files", e);
					}
				}
			}
		}

		// Without local copies, cloud-only backups that have been uploaded are cleared after every
		// backup, whatever the result.
		boolean keepBackupsLocally = PreferenceHelper.getBooleanPreference(this, "keep_backups_locally");

		if (!keepBackupsLocally)
		{
			BackupProcessor.clearUploadedCloudOnlyBackups(this);
		}

		if (operationResult != null && !operationResult.isCancelled())
		{
			// Get upload result of the current operation and if successful,
			// upload files which previously failed.

			UploadBackupTaskResult uploadBackupTaskResult = operationResult.getUploadBackupTaskResult();
			// A successful cloud upload in this run triggers a retry of uploads that are still
			// queued from earlier runs.
			if (uploadBackupTaskResult != null && uploadBackupTaskResult.wasAnyCloudBackupSuccessful())
			{
				PendingUploadService.retryQueuedFilesAfterSuccessfulUpload(this, uploadBackupTaskResult);
			}
		}

		// Backup complete. Hide Ongoing notification.

		NotificationHelper.cancel(this, 5);

		updateNotification(operationResult);
	}

	private void registerBroadcastReceiver()
	{
		// The anonymous receiver is created once per service instance and reused for every Intent.
		// Its callbacks change the client count and notification flag that updateNotification
		// reads.
		if (mBroadcastReceiver == null)
		{
			mBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					switch (action)
					{
						case BackupRestoreService.ACTION_CANCEL_OPERATION:
							cancelCurrentOperation();
							break;
						case BackupRestoreService.ACTION_CLIENT_REGISTRATION:
							// Broadcasts without "client_visible" are ignored, so the client count
							// changes only on explicit registrations.
							if (intent.hasExtra("client_visible"))
							{
								// Example: two clients register (count 2) and one leaves (count
								// 1). updateNotification then still suppresses the result
								// notification.
								boolean clientVisible = intent.getBooleanExtra("client_visible", false);
								if (clientVisible)
								{
									// If registering, update client count and send current status
									mClientProgressUpdaterCount++;
									broadcastCurrentStatus();
								}
								else
								{
									// If unregistering, don't send Broadcast
									mClientProgressUpdaterCount--;
								}

								// Any registration change while no ongoing notification is shown
								// starts one. This promotes the service to foreground even for
								// restores and transfers that did not ask for it.
								if (!mOngoingNotificationVisible)
								{
									// Show ongoing notification if not already done
									showNotification();
								}
							}
							break;
						default:
							LogHelper.logWarn("Broadcast with action " + action +
									" was received but not handled by BackupRestoreService");
							break;
					}
				}
			};
		}

		// Only cancel and registration actions are subscribed.
		IntentFilter intentFilter = new IntentFilter(BackupRestoreService.ACTION_CLIENT_REGISTRATION);
		intentFilter.addAction(BackupRestoreService.ACTION_CANCEL_OPERATION);

		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void registerDozeModeReceiver()
	{
		// Registered only on Marshmallow and later. The instance is kept in the field so
		// unregisterDozeModeReceiver can find it.
		if (SdkHelper.isMarshmallow())
		{
			if (mDozeModeBroadcastReceiver == null)
			{
				mDozeModeBroadcastReceiver = new DozeModeReceiver();
			}

			DozeModeReceiver.registerReceiver(this, mDozeModeBroadcastReceiver);
		}
	}

	private void setSettingsIntentInResult(BaseOperationResult smsResult)
	{
		// The settings Intent is stored as its action and data-URI strings plus a button label, so
		// the result carries plain values instead of an Intent.
		Intent settingsIntent = Common.createSettingsIntent(this);
		smsResult.setSettingsIntentAction(settingsIntent.getAction());
		smsResult.setSettingsIntentUri(settingsIntent.getData().toString());
		smsResult.setSettingsButtonText(getString(R.string.settings));
	}

	private static void showArchiveModeErrorNotification(Context context)
	{
		// Show a notification for the backup error in archive mode

		Intent intent = new Intent(context, ArchiveBackupActivity.class);
		// Opens ArchiveBackupActivity with a flag saying an old archive was found, under the same
		// notification id as the other notifications.
		intent.putExtra("old_archive_backup_found", true);
		NotificationHelper.showNotification(context, intent,
				context.getString(R.string.operation_failed, context.getString(R.string.backup)),
				context.getString(R.string.delete_old_archive_or_overwrite), 5, true);
	}

	private void showNotification()
	{
		Notification notification;
		// Calling startForeground with id 5 makes this service foreground. processBackupResult and
		// performRestore later cancel id 5, and updateNotification stops foreground.
		Intent intent = createPendingIntent(this, mCallingActivity, mCurrentAction);
		String operation = getOperationForDisplay(this, mCurrentAction);

		notification =
				NotificationHelper.buildNotification(
						this, intent, R.drawable.notification,
						getString(R.string.operation_in_progress, operation), true);

		startForeground(5, notification);

		mOngoingNotificationVisible = true;
	}

	private void throwExceptionForPermissionFailure(BaseOperationResult operationResult) throws BackupRestoreException
	{
		// The settings button is added only when a result is given. The method then always throws
		// the permission error.
		if (operationResult != null)
		{
			setSettingsIntentInResult(operationResult);
		}

		throw new BackupRestoreException(getString(R.string.permission_required_operation, getString(R.string.app_name)), false);
	}

	private void unregisterBroadcastReceiver()
	{
		// The receiver object stays in the field, so the next Intent re-registers the same
		// instance.
		if (mBroadcastReceiver != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	private void unregisterDozeModeReceiver()
	{
		// Nulling the field makes the next manual backup create a fresh receiver. Registration
		// went through DozeModeReceiver.registerReceiver, while removal uses the Context method
		// directly.
		if (SdkHelper.isMarshmallow() && mDozeModeBroadcastReceiver != null)
		{
			unregisterReceiver(mDozeModeBroadcastReceiver);
			mDozeModeBroadcastReceiver = null;
		}
	}

	private void updateNotification(OperationResult operationResult)
	{
		// Leaves foreground state on every call, even when no ongoing notification was shown, so
		// the service can stop once its queue is empty.
		stopForeground(true);

		if (!mOngoingNotificationVisible)
		{
			// If we hadn't shown an ongoing notification then we don't need to update one now.
			return;
		}

		// No result notification while a client is showing progress
		boolean shouldShowCompletedNotification = !(mClientProgressUpdaterCount > 0 ||
				(mIsScheduledBackup && PreferenceHelper.getBooleanPreference(this, "Disable Notifications") &&
						// We disable notifications only if the operation has completed without error.
						!operationResult.hasErrors() && !operationResult.hasFailed() && !operationResult.isCancelled()));

		// Example: a scheduled backup with "Disable Notifications" on that ends with no errors,
		// failure or cancellation shows nothing. The same run with one error shows the result, and
		// any registered client suppresses it.
		if (shouldShowCompletedNotification)
		{
			showResultNotification(this, mCallingActivity, mCurrentAction, operationResult);
		}

		mOngoingNotificationVisible = false;
	}

	private void updateOrphanedFiles(BackupFile callsBackupFile, BackupFile messsagesBackupFile)
	{
		// Update the list of orphaned files to be deleted next time app starts.

		Set<String> orphanedFiles = PreferenceHelper.getStringSet(this, "orphaned_files");

		// A missing preference yields a new set. The set is saved only when it holds at least one
		// path, so the preference is never written empty here.
		if (orphanedFiles == null)
		{
			// In case of no orphaned files, we create a new set.
			orphanedFiles = new HashSet<>();
		}

		if (callsBackupFile != null)
		{
			String callsFileString = callsBackupFile.getFullPath();

			if (!TextUtils.isEmpty(callsFileString))
			{
				LogHelper.logDebug(String.format(Locale.US, "Adding %s to set of orphaned paths to delete", callsFileString));
				orphanedFiles.add(callsFileString);
			}
		}

		if (messsagesBackupFile != null)
		{
			String smsFileString = messsagesBackupFile.getFullPath();

			if (!TextUtils.isEmpty(smsFileString))
			{
				LogHelper.logDebug(String.format(Locale.US, "Adding %s to set of orphaned paths to delete", smsFileString));
				orphanedFiles.add(smsFileString);
			}
		}

		if (!orphanedFiles.isEmpty())
		{
			PreferenceHelper.setStringSet(this, "orphaned_files", orphanedFiles);
		}
	}

	@SuppressLint("SwitchIntDef")
	private void sendBackupAnalyticsData(OperationResult operationResult,
										 boolean backUpMedia,
										 boolean backUpSelectedConversationsOnly) {

		// Called only after a non-cancelled backup with records. Both part results are read
		// directly, so performBackup must have filled them.
		BackupRestoreOperationResult callsResult = operationResult.getCallsResult();
		BackupRestoreOperationResult smsResult = operationResult.getMessagesResult();

		AnalyticsApplication analyticsApplication = (AnalyticsApplication) getApplicationContext();

		boolean sms = smsResult.isEnabled();
		boolean callLogs = callsResult.isEnabled();

		Bundle parameters = new Bundle();

		if (sms) {
			parameters.putBoolean("SMS", true);
		}

		if (backUpMedia) {
			parameters.putBoolean("MMS", true);
		}

		if (callLogs) {
			parameters.putBoolean("CallLogs", true);
		}

		// Any type other than 3 or 2 is reported as "Full".
		int backupType = operationResult.getBackupType();
		String backupTypeEvent;
		switch (backupType) {
			case 3:
				backupTypeEvent = "Incremental";
				break;
			case 2:
				backupTypeEvent = "Archive";
				break;
			default:
				backupTypeEvent = "Full";
				break;
		}

		parameters.putString("Backup_Type", backupTypeEvent);

		if (PreferenceHelper.getBooleanPreference(this, "encryption_enabled")) {
			parameters.putBoolean("Encryption_Enabled", true);
		}

		if (PreferenceHelper.getBooleanPreference(this, "compression_enabled")) {
			parameters.putBoolean("Compression_Enabled", true);
		}

		if (sms) {
			if (backUpSelectedConversationsOnly) {
				parameters.putBoolean("Selected_Conversations", true);
			}

			parameters.putLong("Messages_Size_KB", smsResult.getFileSizeKB());
			parameters.putInt("Messages_Count", smsResult.getSuccessfulCount());
		}

		if (callLogs) {
			parameters.putLong("Calls_Size_KB", callsResult.getFileSizeKB());
			parameters.putInt("Calls_Count", callsResult.getSuccessfulCount());
		}

		// Starts as true and stays true only when none of the five remote destination preferences
		// is on.
		boolean localOnly = true;

		if (PreferenceHelper.getBooleanPreference(this, "send_backup_drive")) {
			parameters.putBoolean("Google_Drive", true);
			localOnly = false;
		}

		if (PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox")) {
			parameters.putBoolean("Dropbox", true);
			localOnly = false;
		}

		if (PreferenceHelper.getBooleanPreference(this, "send_backup_email")) {
			parameters.putBoolean("Email", true);
			localOnly = false;
		}


		if (PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive")) {
			parameters.putBoolean("OneDrive", true);
			localOnly = false;
		}

		if (PreferenceHelper.getBooleanPreference(this, "send_backup_web_dav")) {
			parameters.putBoolean("WebDAV", true);
			localOnly = false;
		}

		if (localOnly) {
			parameters.putBoolean("Local_Backup_only", true);
		}

		// Boolean flags are added only when true, so receivers of the event treat a missing key as
		// false.
		analyticsApplication.sendEvent("Backup", parameters);

	}
}
