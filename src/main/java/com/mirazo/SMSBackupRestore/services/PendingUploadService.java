/*
 * Callers edit the upload queue through static methods that each load the whole JSON list from the
 * preference under sQueueLock, change it and write it back. The start methods only send an
 * ACTION_UPLOAD intent naming files by path and cloud service, or naming none for the whole queue.
 * onHandleIntent runs on the IntentService worker thread. It looks each named file up again in the
 * stored queue, hands it to CloudUploader, then removes or updates the stored entry by the
 * outcome. Its finally block always releases the wake lock, reschedules the condition check if
 * needed, broadcasts the end and posts the result notification. sUploadInProgress is shared by
 * every caller in the process, and cancellation and screen registrations arrive as local
 * broadcasts handled by a receiver registered only while a run lasts.
 */
package com.mirazo.SMSBackupRestore.services;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mirazo.SMSBackupRestore.Definitions;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.PendingUploadsActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudUploader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the queue of backup files that could not be sent to a cloud service and uploads them, one
 * intent at a time, when the upload conditions (Wi-Fi only, charging only) are met or when the user
 * asks for it. The queue is stored as JSON in the "upload_queue" preference. Progress and the end
 * of an upload run go out as local broadcasts; the service runs in the foreground under
 * notification id 4.
 */
public class PendingUploadService extends IntentService implements IProgressUpdater {
	/**
	 * Passed to the IntentService constructor, which uses it to name its worker thread.
	 */
	private static final String SERVICE_NAME = "com.mirazo.SMSBackupRestore.services.PendingUploadService";
	private static final String ACTION_UPLOAD = "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload";
	private static final String ACTION_UPLOAD_STARTED = "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_started";
	private static final String ACTION_UPLOAD_PROGRESS = "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_progress";
	private static final String ACTION_FILE_PROCESSED = "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.file_processed";
	private static final String ACTION_UPLOAD_FINISHED = "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_finished";
	/**
	 * The service only listens for this action and ACTION_CLIENT_REGISTRATION, and only while an
	 * upload runs; the other actions are broadcast by the service.
	 */
	private static final String ACTION_CANCEL_OPERATION = "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.cancel_operation";
	private static final String ACTION_CLIENT_REGISTRATION = "com.mirazo.SMSBackupRestore.services.PendingUploadService.action.client_registration";
	private static final String EXTRA_FILE = "com.mirazo.SMSBackupRestore.services.PendingUploadService.extra.file";
	private static final String EXTRA_FILE_PATHS = "com.mirazo.SMSBackupRestore.services.PendingUploadService.extra.file_paths";
	private static final String EXTRA_CLOUD_TYPES = "com.mirazo.SMSBackupRestore.services.PendingUploadService.extra.cloud_types";
	private static final String EXTRA_IGNORE_RESTRICTIONS = "com.mirazo.SMSBackupRestore.services.PendingUploadService.extra.ignore_restrictions";
	private static final String EXTRA_REASON = "com.mirazo.SMSBackupRestore.services.PendingUploadService.extra.reason";
	/**
	 * Used both on the start intent, to set the initial client count, and on client registration
	 * broadcasts, to add or remove a visible screen.
	 */
	private static final String EXTRA_CLIENT_VISIBLE = "client_visible";
	private static final String UPLOAD_QUEUE_PREFERENCE = "upload_queue";
	private static final int NOTIFICATION_ID = NotificationHelper.UPLOAD_NOTIFICATION_ID;

	/**
	 * Static so that every caller in the process shares it; it makes each load, change and save of
	 * the preference one step, so two writers cannot overwrite each other's changes.
	 */
	private static final Object sQueueLock = new Object();
	/**
	 * Written by the worker thread and read by callers on other threads, hence volatile.
	 */
	private static volatile boolean sUploadInProgress = false;

	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Set by the broadcast receiver and read by the upload loop on the worker thread.
	 */
	private volatile boolean mCancelRequested;
	/**
	 * Visible screens following the run; starts at 1 for a run started from a screen. While it is
	 * above zero no result notification is posted.
	 */
	private int mClientCount;
	/**
	 * Kilobytes of the files already handled in this run; the progress of the current file is
	 * added to it.
	 */
	private long mProcessedKiloBytes;

	public PendingUploadService() {
		super(SERVICE_NAME);
	}

	// region Queue

	/**
	 * Queues the file for an upload to the cloud service. A file already queued for that service is
	 * replaced. Files waiting for the upload conditions get a job that starts the upload once they
	 * are met.
	 */
	public static void addToQueue(Context context, BackupFile backupFile, String fullPath, String cloudType,
								  int uploadStatus, String errorMessage, boolean trackAnalytics) {
		// The lookup below finds an existing entry through UploadQueueItem's equals, so the
		// replacement depends on how that matches items.
		UploadQueueItem queueItem = new UploadQueueItem(backupFile, fullPath, cloudType, uploadStatus, errorMessage,
				trackAnalytics);

		synchronized (sQueueLock) {
			List<UploadQueueItem> queue = loadQueue(context);
			int index = queue.indexOf(queueItem);

			if (index >= 0) {
				queue.set(index, queueItem);
			} else {
				queue.add(queueItem);
			}

			saveQueue(context, queue);
		}

		LogHelper.logDebug("Queued " + fullPath + " for " + cloudType + ", status " + uploadStatus);

		// Skipped and network-lost uploads wait for the conditions, so a job is scheduled; a
		// failed upload is stored without one.
		if (uploadStatus == UploadBackupTaskResult.STATUS_SKIPPED
				|| uploadStatus == UploadBackupTaskResult.STATUS_NETWORK_LOST) {
			UploadConditionHelper.schedulePendingUploadCheck(context);
		}
	}

	/**
	 * Removes the file from the queue of every cloud service.
	 */
	public static void removeFromQueue(Context context, String fullPath) {
		// A null or empty path leaves the preference untouched.
		if (TextUtils.isEmpty(fullPath)) {
			return;
		}

		synchronized (sQueueLock) {
			List<UploadQueueItem> queue = loadQueue(context);
			boolean removed = false;

			// Every entry with this path is removed, one per cloud service that was waiting for
			// the file.
			for (Iterator<UploadQueueItem> iterator = queue.iterator(); iterator.hasNext(); ) {
				if (fullPath.equals(iterator.next().getFilePath())) {
					iterator.remove();
					removed = true;
				}
			}

			// The preference is only rewritten when something was removed.
			if (removed) {
				saveQueue(context, queue);
			}
		}
	}

	/**
	 * Removes the file from the queue of its cloud service. Without local backups the file is
	 * deleted once no service waits for it any more.
	 */
	public static void removeFromQueue(Context context, UploadQueueItem queueItem) {
		synchronized (sQueueLock) {
			List<UploadQueueItem> queue = loadQueue(context);

			if (queue.remove(queueItem)) {
				saveQueue(context, queue);
			}
		}

		// Runs outside the lock and even when nothing was removed.
		clearCloudOnlyBackups(context);
	}

	/**
	 * Removes every file queued for the cloud service. Without local backups the files no other
	 * service waits for are deleted.
	 */
	public static void removeCloudFromQueue(Context context, String cloudType) {
		synchronized (sQueueLock) {
			List<UploadQueueItem> queue = loadQueue(context);
			boolean removed = false;

			for (Iterator<UploadQueueItem> iterator = queue.iterator(); iterator.hasNext(); ) {
				// cloudType must not be null, since equals is called on it.
				if (cloudType.equals(iterator.next().getCloudType())) {
					iterator.remove();
					removed = true;
				}
			}

			if (removed) {
				saveQueue(context, queue);
			}
		}

		clearCloudOnlyBackups(context);
	}

	/**
	 * A copy of the queue. Never null.
	 */
	public static List<UploadQueueItem> getCurrentQueue(Context context) {
		// loadQueue parses a new list on each call, so changes to the returned list are only
		// stored if it is passed back to saveQueue.
		synchronized (sQueueLock) {
			return loadQueue(context);
		}
	}

	/**
	 * Reloads and parses the whole preference on every call.
	 */
	public static int getFileCountInQueue(Context context, String cloudType) {
		int count = 0;

		for (UploadQueueItem queueItem : getCurrentQueue(context)) {
			if (cloudType.equals(queueItem.getCloudType())) {
				count++;
			}
		}

		return count;
	}

	public static int getFileCountInCurrentQueue(Context context) {
		return getCurrentQueue(context).size();
	}

	public static boolean hasFilesQueued(Context context) {
		return !getCurrentQueue(context).isEmpty();
	}

	public static boolean isUploadInProgress() {
		return sUploadInProgress;
	}

	// endregion

	// region Starting uploads

	/**
	 * Uploads the queued files now if the upload conditions are met; otherwise schedules a job
	 * that checks again once they are.
	 */
	public static void checkConditionsAndStartUpload(Context context) {
		// Avoids queuing a second run while one is already working through the queue.
		if (sUploadInProgress) {
			LogHelper.logDebug("Upload already in progress");
			return;
		}

		// Only entries not held back by a settings failure count; if every entry failed on its
		// settings, nothing starts and no job is scheduled.
		boolean hasFilesToUpload = false;
		for (UploadQueueItem queueItem : getCurrentQueue(context)) {
			if (canUploadAutomatically(queueItem)) {
				hasFilesToUpload = true;
				break;
			}
		}

		if (!hasFilesToUpload) {
			return;
		}

		if (!areUploadConditionsMet(context)) {
			LogHelper.logDebug("Upload conditions not met, waiting for them");
			UploadConditionHelper.schedulePendingUploadCheck(context);
			return;
		}

		// Null files makes the service take the whole queue; not client visible, so the result may
		// be posted as a notification.
		startUpload(context, null, false, "conditions_met", false);
	}

	/**
	 * Uploads the files at once, from a screen the user is looking at.
	 *
	 * @param ignoreRestrictions Whether the Wi-Fi only and charging only settings are ignored.
	 * @param reason             What started the upload, for the logs.
	 */
	public static void startUploadImmediate(Activity activity, List<UploadQueueItem> files, boolean ignoreRestrictions,
											String reason) {
		// The list is copied, so the intent does not follow later changes the caller makes to it.
		startUpload(activity, new ArrayList<>(files), ignoreRestrictions, reason, true);
	}

	/**
	 * Retries the files of the cloud service that failed on its settings, once they were fixed.
	 */
	public static void retryQueuedFilesWithSettingsFailure(Context context, String cloudType) {
		boolean changed = false;

		synchronized (sQueueLock) {
			List<UploadQueueItem> queue = loadQueue(context);

			for (UploadQueueItem queueItem : queue) {
				if (cloudType.equals(queueItem.getCloudType())
						&& UploadQueueItem.FAILURE_SETTINGS.equals(queueItem.getLastTryResult())) {
					// Waiting again, like a file that was never tried
					queueItem.updateUploadStatus(UploadBackupTaskResult.STATUS_SKIPPED);
					// The old error text is cleared so the entry no longer shows the settings
					// failure.
					queueItem.setErrorMessage(null);
					changed = true;
				}
			}

			if (changed) {
				saveQueue(context, queue);
			}
		}

		if (changed) {
			LogHelper.logDebug("Retrying files queued for " + cloudType);
			// Called after saving and leaving the lock, so the check reads the updated entries.
			checkConditionsAndStartUpload(context);
		}
	}

	/**
	 * Uploads the files queued for the cloud services a backup has just reached.
	 */
	public static void retryQueuedFilesAfterSuccessfulUpload(Context context, UploadBackupTaskResult uploadResult) {
		if (sUploadInProgress) {
			return;
		}

		ArrayList<UploadQueueItem> files = new ArrayList<>();

		for (UploadQueueItem queueItem : getCurrentQueue(context)) {
			String cloudType = queueItem.getCloudType();

			// A success on a service is taken as proof that the service works again. For example,
			// if the new backup's messages reached a service, every file queued for that service
			// is retried.
			if (uploadResult.getCloudBackupStatus("sms", cloudType) == UploadBackupTaskResult.STATUS_SUCCESS
					|| uploadResult.getCloudBackupStatus("calls", cloudType) == UploadBackupTaskResult.STATUS_SUCCESS) {
				files.add(queueItem);
			}
		}

		if (!files.isEmpty()) {
			LogHelper.logDebug("Retrying " + files.size() + " queued files after a successful upload");
			// Not a manual run, so uploadFiles still skips entries that failed on their settings,
			// and the restrictions still apply.
			startUpload(context, files, false, "retry_after_success", false);
		}
	}

	private static void startUpload(Context context, ArrayList<UploadQueueItem> files, boolean ignoreRestrictions,
									String reason, boolean clientVisible) {
		Intent intent = new Intent(context, PendingUploadService.class)
				.setAction(ACTION_UPLOAD)
				.putExtra(EXTRA_IGNORE_RESTRICTIONS, ignoreRestrictions)
				.putExtra(EXTRA_REASON, reason)
				.putExtra(EXTRA_CLIENT_VISIBLE, clientVisible);

		// The files are named by path and cloud service; the service takes them from the queue
		if (files != null) {
			// Two parallel lists: index i of each describes the same file, and the service pairs
			// them again by index.
			ArrayList<String> filePaths = new ArrayList<>();
			ArrayList<String> cloudTypes = new ArrayList<>();

			for (UploadQueueItem file : files) {
				filePaths.add(file.getFilePath());
				cloudTypes.add(file.getCloudType());
			}

			intent.putStringArrayListExtra(EXTRA_FILE_PATHS, filePaths);
			intent.putStringArrayListExtra(EXTRA_CLOUD_TYPES, cloudTypes);
		}

		// Either call can throw IllegalStateException when the system refuses to start the
		// service; the scheduled check then tries again later.
		try {
			// The service goes to the foreground at once, so it may be started from the background
			if (SdkHelper.hasOreo()) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		} catch (IllegalStateException e) {
			LogHelper.logError(context, "Could not start the upload service", e);
			UploadConditionHelper.schedulePendingUploadCheck(context);
		}
	}

	// endregion

	// region Service

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, so a service started with
		// startForegroundService goes to the foreground at once; super then queues the intent for
		// the worker thread.
		startForeground(NOTIFICATION_ID, buildOngoingNotification());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Removes the ongoing notification when the app's task is swiped away.
		NotificationHelper.cancel(this, NOTIFICATION_ID);
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Of the progress callbacks only the value of the current file is used; it is read as
	 * kilobytes and added to mProcessedKiloBytes.
	 */
	@Override
	public void incrementProgress() {
	}

	@Override
	public void resetProgress(CharSequence message, int maxValue, String units) {
		// A new transfer starts from the kilobytes already done in this run.
		broadcastProgress(0);
	}

	@Override
	public void setIndeterminateProgress(CharSequence message) {
	}

	@Override
	public void setMaxProgressValue(int maxValue) {
	}

	@Override
	public void setProgressValue(int progress) {
		broadcastProgress(progress);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with another action or without one do nothing.
		if (intent == null || !ACTION_UPLOAD.equals(intent.getAction())) {
			return;
		}

		if (mLocalBroadcastManager == null) {
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		}

		// Needed again for each intent, because the finally block of the previous intent took the
		// service out of the foreground.
		startForeground(NOTIFICATION_ID, buildOngoingNotification());

		// The same service instance can handle several intents in a row, so the state of each run
		// is reset here.
		sUploadInProgress = true;
		mCancelRequested = false;
		mProcessedKiloBytes = 0;
		mClientCount = intent.getBooleanExtra(EXTRA_CLIENT_VISIBLE, false) ? 1 : 0;

		// Registered before the start broadcast, so a cancel sent in answer to it is received.
		registerBroadcastReceiver();

		OperationResult result = new OperationResult(FileOperation.Upload);
		// Keeps messages in the order they occurred and drops repeated ones.
		Set<String> errors = new LinkedHashSet<>();

		// A lock of its own, so uploads running next to a backup do not release the backup's lock
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PendingUploadService:upload");

		try {
			// Taken without a timeout; the finally block releases it whatever happens.
			wakeLock.acquire();

			boolean ignoreRestrictions = intent.getBooleanExtra(EXTRA_IGNORE_RESTRICTIONS, false);
			// Started from a screen: the user chose the files
			boolean manualUpload = intent.getBooleanExtra(EXTRA_CLIENT_VISIBLE, false);

			List<UploadQueueItem> files;
			ArrayList<String> filePaths = intent.getStringArrayListExtra(EXTRA_FILE_PATHS);
			ArrayList<String> cloudTypes = intent.getStringArrayListExtra(EXTRA_CLOUD_TYPES);

			// Without a file list the run takes a snapshot of the whole queue.
			if (filePaths == null || cloudTypes == null) {
				files = getCurrentQueue(this);
			} else {
				files = new ArrayList<>();
				// Stops at the end of the shorter list.
				for (int index = 0; index < filePaths.size() && index < cloudTypes.size(); index++) {
					// These items only carry the path and service used to find the stored entry;
					// the stored entry provides the rest.
					files.add(new UploadQueueItem(filePaths.get(index), cloudTypes.get(index)));
				}
			}

			LogHelper.logDebug("Uploading " + files.size() + " queued files (" + intent.getStringExtra(EXTRA_REASON) + ")");

			// Sync delivery runs the receivers on this thread before the uploads start.
			mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_UPLOAD_STARTED));

			uploadFiles(files, ignoreRestrictions, manualUpload, result, errors);
		} finally {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

			UploadConditionHelper.clearNetworkBindings(this);

			// Without local backups, the files that have been uploaded are deleted here.
			if (!PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")) {
				BackupProcessor.clearUploadedCloudOnlyBackups(this);
			}

			// Files skipped for the conditions are tried again once they are met
			if (hasFilesWaitingForConditions(this) && !areUploadConditionsMet(this)) {
				// Only scheduled while the conditions are still unmet; otherwise the files already
				// had their chance in this run.
				UploadConditionHelper.schedulePendingUploadCheck(this);
			}

			// Cleared before the finished broadcast, so receivers that start a new run are not
			// turned away.
			sUploadInProgress = false;

			Intent finishedIntent = new Intent(ACTION_UPLOAD_FINISHED);
			if (!errors.isEmpty()) {
				// The cast selects the CharSequence overload of putExtra.
				finishedIntent.putExtra("message", (CharSequence) TextUtils.join("\n", errors));
			}
			mLocalBroadcastManager.sendBroadcastSync(finishedIntent);

			unregisterBroadcastReceiver();

			// Removes the ongoing notification first, since the result notification uses the same
			// id.
			stopForeground(true);
			showResultNotification(result);
		}
	}

	private void uploadFiles(List<UploadQueueItem> files, boolean ignoreRestrictions, boolean manualUpload,
							 OperationResult result, Set<String> errors) {
		int pendingCount = 0;

		for (UploadQueueItem file : files) {
			// After a cancel every remaining file counts as pending and stays in the queue.
			if (mCancelRequested) {
				result.setCancelled(true);
				pendingCount++;
				continue;
			}

			// The stored entry is read again, for its current details and to skip files removed
			// from the queue since the run was asked for.
			UploadQueueItem queueItem = findQueueItem(this, file);
			if (queueItem == null) {
				// Removed from the queue since the upload was asked for
				continue;
			}

			// Automatic runs leave settings failures for later; a manual run tries them too.
			if (!manualUpload && !canUploadAutomatically(queueItem)) {
				pendingCount++;
				continue;
			}

			if (!uploadFile(queueItem, ignoreRestrictions, result, errors)) {
				pendingCount++;
			}

			// Integer division: a 5,000,000 byte file adds 4882 kilobytes, a file under 1024 bytes
			// adds nothing. Failed files are counted too, so the progress moves past them.
			mProcessedKiloBytes += queueItem.getSize() / 1024;
			mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_FILE_PROCESSED).putExtra(EXTRA_FILE, queueItem));
		}

		result.setFilesPending(pendingCount);
	}

	/**
	 * Uploads one queued file. Returns false when it stays queued.
	 */
	private boolean uploadFile(UploadQueueItem queueItem, boolean ignoreRestrictions, OperationResult result,
							   Set<String> errors) {
		String fullPath = queueItem.getFilePath();
		String cloudType = queueItem.getCloudType();
		BackupFile backupFile = getLocalFile(fullPath);

		// A missing file leaves the queue and counts as failed, but not as pending, since
		// returning true means it is no longer queued.
		if (backupFile == null) {
			LogHelper.logWarn("Queued file " + fullPath + " no longer exists, removing it from the queue");
			removeQueueItem(this, queueItem);
			result.incrementInvalidCount();
			// The resource text is used as a format string with the path as its argument.
			errors.add(String.format(getString(R.string.file_not_found), fullPath));
			return true;
		}

		backupFile.setDetails(this, queueItem.getBackupMode(), queueItem.getRecords(), queueItem.getDate(),
				BackupFileHelper.Instance().getFileSizeBytes(this, fullPath), queueItem.getBackupSetGUID());

		// CloudUploader reads the target service, the file and the backup details from these keys.
		ContentValues contentValues = new ContentValues();
		contentValues.put(Definitions.SendTypeKey, cloudType);
		contentValues.put(Definitions.FileNameKey, fullPath);
		contentValues.put(Definitions.BACKUP_MODE_KEY, queueItem.getBackupMode());
		contentValues.put(Definitions.BACKUP_DATE_KEY, String.valueOf(queueItem.getDate()));
		contentValues.put(Definitions.BACKUP_RECORD_COUNT_KEY, String.valueOf(queueItem.getRecords()));
		contentValues.put(Definitions.BACKUP_SET_ID_KEY, queueItem.getBackupSetGUID());
		// Both restrictions are lifted together; there is no way to lift only one.
		if (ignoreRestrictions) {
			contentValues.put(Definitions.IGNORE_WIFI_RESTRICTIONS, true);
			contentValues.put(Definitions.IGNORE_CHARGING_RESTRICTIONS, true);
		}

		LogHelper.logDebug("Uploading queued file " + fullPath + " to " + cloudType);

		// This service is passed as the progress updater, so the transfer reports to
		// setProgressValue.
		CloudUploader.CloudUploadResult uploadResult = CloudUploader.getInstance().upload(this, contentValues, this,
				backupFile);
		// A null result counts as a failed upload with no message.
		int status = uploadResult == null ? UploadBackupTaskResult.STATUS_FAILED : uploadResult.getUploadStatus();
		String message = uploadResult == null ? null : uploadResult.getMessage();

		if (status == UploadBackupTaskResult.STATUS_SUCCESS) {
			removeQueueItem(this, queueItem);
			result.incrementSuccessfulCount();
			return true;
		}

		// A cancelled file stays queued unchanged, without a retry count or error, and is not
		// counted as failed.
		if (status == UploadBackupTaskResult.STATUS_CANCELLED) {
			result.setCancelled(true);
			return false;
		}

		if (uploadResult != null && !uploadResult.shouldQueue()) {
			// A file the service will never take (e.g. too large for e-mail) leaves the queue
			removeQueueItem(this, queueItem);
			result.incrementInvalidCount();
			if (!TextUtils.isEmpty(message)) {
				errors.add(message);
			}
			return true;
		}

		// Updates the retry count and error of the entry loaded by findQueueItem and writes it
		// back to the matching stored entry.
		queueItem.incrementRetryCount(status);
		queueItem.setErrorMessage(message);
		updateQueueItem(this, queueItem);

		// A skipped upload only waits for its conditions, so it stays pending without counting as
		// failed or adding an error.
		if (status != UploadBackupTaskResult.STATUS_SKIPPED) {
			result.incrementInvalidCount();
			if (!TextUtils.isEmpty(message)) {
				errors.add(message);
			}
		}

		return false;
	}

	private BackupFile getLocalFile(String fullPath) {
		if (BackupFileHelper.pathUsesDocumentProvider(fullPath)) {
			return BackupFile.fromUri(this, fullPath);
		}

		File file = new File(fullPath);
		// Returns null for a missing plain file; uploadFile then removes the entry.
		return file.exists() ? new BackupFile(file.getParent(), file.getName()) : null;
	}

	/**
	 * Reports the kilobytes of the whole run: with 2048 done and 300 of the current file, the
	 * value is 2348.
	 */
	private void broadcastProgress(int currentFileKiloBytes) {
		// Guards progress callbacks that arrive before onHandleIntent has created the manager.
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_UPLOAD_PROGRESS)
					.putExtra("value", (int) (mProcessedKiloBytes + currentFileKiloBytes)));
		}
	}

	private void registerBroadcastReceiver() {
		// Created once and kept for later runs; it is registered at the start of each run and
		// unregistered at its end.
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if (ACTION_CANCEL_OPERATION.equals(action)) {
						LogHelper.logDebug("Cancelling queued uploads");
						mCancelRequested = true;
						// The flag stops the loop before the next file; cancelUpload is asked to
						// stop the transfer under way.
						CloudUploader.getInstance().cancelUpload(context);
					} else if (ACTION_CLIENT_REGISTRATION.equals(action) && intent.hasExtra(EXTRA_CLIENT_VISIBLE)) {
						if (intent.getBooleanExtra(EXTRA_CLIENT_VISIBLE, false)) {
							mClientCount++;
						} else {
							mClientCount--;
						}
					}
				}
			};
		}

		IntentFilter filter = new IntentFilter(ACTION_CANCEL_OPERATION);
		filter.addAction(ACTION_CLIENT_REGISTRATION);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterBroadcastReceiver() {
		if (mBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	private Notification buildOngoingNotification() {
		return NotificationHelper.buildNotification(this, new Intent(this, PendingUploadsActivity.class),
				R.drawable.notification, getString(R.string.pending_upload_in_progress), true);
	}

	/**
	 * Tells the result when no screen showed the upload and something was uploaded or failed.
	 */
	private void showResultNotification(OperationResult result) {
		// Nothing is posted while a screen follows the run, or when no file was uploaded or failed
		// and the run was not cancelled.
		if (mClientCount > 0 || (result.getSuccessfulCount() == 0 && result.getInvalidCount() == 0 && !result.isCancelled())) {
			return;
		}

		String operation = getString(R.string.uploading_files);
		String title;
		// Cancelled takes precedence over failed, and failed over completed.
		if (result.isCancelled()) {
			title = getString(R.string.operation_cancelled, operation);
		} else if (result.getInvalidCount() > 0) {
			title = getString(R.string.operation_failed, operation);
		} else {
			title = getString(R.string.operation_completed, operation);
		}

		NotificationHelper.showNotification(this, title, new Intent(this, PendingUploadsActivity.class),
				FileOperation.Upload, result, NOTIFICATION_ID);
	}

	// endregion

	// region Queue storage

	private static List<UploadQueueItem> loadQueue(Context context) {
		String json = PreferenceHelper.getStringPreference(context, UPLOAD_QUEUE_PREFERENCE);
		List<UploadQueueItem> queue = null;

		if (!TextUtils.isEmpty(json)) {
			try {
				Type type = new TypeToken<ArrayList<UploadQueueItem>>() {
				}.getType();
				// Gson returns null for JSON that holds no list; that case and a parse error both
				// give an empty queue, and the next save replaces the stored text.
				queue = new Gson().fromJson(json, type);
			} catch (JsonParseException e) {
				LogHelper.logError(context, "Could not read the upload queue", e);
			}
		}

		return queue == null ? new ArrayList<>() : queue;
	}

	private static void saveQueue(Context context, List<UploadQueueItem> queue) {
		// The whole list is serialized again on every save.
		PreferenceHelper.setStringPreference(context, UPLOAD_QUEUE_PREFERENCE, new Gson().toJson(queue));
	}

	/**
	 * Reads a snapshot, so the entry returned can differ from the stored one once another thread
	 * changes the queue.
	 */
	private static UploadQueueItem findQueueItem(Context context, UploadQueueItem queueItem) {
		List<UploadQueueItem> queue = getCurrentQueue(context);
		int index = queue.indexOf(queueItem);
		return index < 0 ? null : queue.get(index);
	}

	/**
	 * An entry removed from the queue in the meantime is not added back.
	 */
	private static void updateQueueItem(Context context, UploadQueueItem queueItem) {
		synchronized (sQueueLock) {
			List<UploadQueueItem> queue = loadQueue(context);
			int index = queue.indexOf(queueItem);

			if (index >= 0) {
				queue.set(index, queueItem);
				saveQueue(context, queue);
			}
		}
	}

	private static void removeQueueItem(Context context, UploadQueueItem queueItem) {
		synchronized (sQueueLock) {
			List<UploadQueueItem> queue = loadQueue(context);

			if (queue.remove(queueItem)) {
				saveQueue(context, queue);
			}
		}
	}

	/**
	 * Files that failed on the settings of their service wait until the settings are fixed.
	 */
	private static boolean canUploadAutomatically(UploadQueueItem queueItem) {
		// Other entries, including those that never failed, may be uploaded by automatic runs.
		return !UploadQueueItem.FAILURE_SETTINGS.equals(queueItem.getLastTryResult());
	}

	private static boolean hasFilesWaitingForConditions(Context context) {
		for (UploadQueueItem queueItem : getCurrentQueue(context)) {
			int status = queueItem.getLastUploadStatus();

			// Only the last status is checked: skipped and network-lost entries wait for the
			// conditions.
			if (status == UploadBackupTaskResult.STATUS_SKIPPED || status == UploadBackupTaskResult.STATUS_NETWORK_LOST) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Charging only fails first; with Wi-Fi only a Wi-Fi connection is required, otherwise any
	 * connected network is enough.
	 */
	private static boolean areUploadConditionsMet(Context context) {
		if (PreferenceHelper.getBooleanPreference(context, "upload_charging_only")
				&& !UploadConditionHelper.isCharging(context)) {
			return false;
		}

		if (PreferenceHelper.getBooleanPreference(context, "upload_wifi_only")) {
			return UploadConditionHelper.isWiFiConnected(context);
		}

		return UploadConditionHelper.isNetworkConnected(context);
	}

	private static void clearCloudOnlyBackups(Context context) {
		if (!PreferenceHelper.getBooleanPreference(context, "keep_backups_locally")) {
			BackupProcessor.clearUploadedCloudOnlyBackups(context);
		}
	}

	// endregion
}
