package com.mirazo.SMSBackupRestore.utilities.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.JsonParseException;
import com.mirazo.SMSBackupRestore.Definitions;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.LocalBackupFolderException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupOptions;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.BackupStatus;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactNameHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.KXmlSerializer;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudUploader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the backup files. The static members are the entry points used by the rest of the app:
 * the type string ("sms" or "calls") picks the subclass that knows the records of that type, and
 * this class drives the steps shared by both: reading the archive or incremental status, writing
 * the XML file, copying an existing archive into it, uploading the file and removing a conversation
 * from a file.
 * <p>
 * Backup types: 1 writes a new file with every record, 2 (archive mode) appends the new records to
 * one running file and 3 (incremental) writes a new file with only the records added since the last
 * backup. Types 2 and 3 keep a BackupStatus, stored as JSON under getBackupStatusPreferenceKey.
 */
public abstract class BackupProcessor {

	private static final long DAY_IN_MILLISECONDS = 24L * 60L * 60L * 1000L;
	private static final String TEMP_FILE_SUFFIX = ".tmp";
	private static final String ZIP_SUFFIX = ".zip";

	/**
	 * Static, so a cancel sent to the service reaches the processor whichever instance runs.
	 */
	private static volatile boolean sCancelRequested = false;

	private static final Object sCloudOnlyBackupsLock = new Object();

	private BackupStatus mBackupStatus;
	private boolean mExportContactName;
	private ContactNameHelper mContactNameHelper;

	// region Static facade

	/**
	 * Backs up the records of the type given by backupOptions.getBackupMode() into the backup file
	 * of that type, then uploads it to the cloud services that are switched on.
	 */
	public static void createBackup(Context context, BackupOptions backupOptions, IProgressUpdater progressUpdater,
									OperationResult result) throws CustomException {
		createBackupProcessor(backupOptions.getBackupMode()).performBackup(context, backupOptions, progressUpdater, result);
	}

	/**
	 * Number of records of the type ("sms" or "calls") newer than lastBackupTime (0 for all).
	 */
	public static int getRecordsPendingBackup(Context context, String type, long lastBackupTime) {
		return createBackupProcessor(type).getRecordsPendingBackup(context, lastBackupTime);
	}

	/**
	 * Whether this app has already written the archive file of the type, i.e. its archive status
	 * exists.
	 */
	public static boolean haveBackedUpInArchiveModeBefore(Context context, String type) {
		return PreferenceHelper.preferenceExists(context,
				createBackupProcessor(type).getBackupStatusPreferenceKey(2));
	}

	/**
	 * Rewrites the backup file without the records of the conversation. The result fails with a
	 * message when the file could not be rewritten; the file is then left as it was.
	 */
	public static OperationResult removeConversation(Context context, BackupFile backupFile,
													 ContactNumbers contactNumbers, IProgressUpdater progressUpdater) {
		OperationResult result = new OperationResult(FileOperation.RemoveConversation);

		boolean isCallsFile = backupFile.hasCalls()
				|| (!backupFile.hasMessages() && contactNumbers instanceof CallContactNumbers);
		BackupRestoreOperationResult typeResult = isCallsFile ? result.getCallsResult() : result.getMessagesResult();
		typeResult.setEnabled(true);

		try {
			int removedCount = createBackupProcessor(isCallsFile ? "calls" : "sms")
					.removeConversationFromFile(context, backupFile, contactNumbers, progressUpdater);
			LogHelper.logDebug("Removed " + removedCount + " records from " + backupFile.getFullPath());
			typeResult.setSuccessfulCount(removedCount);
		} catch (Exception e) {
			LogHelper.logError(context, "Could not remove conversation", e);
			result.setFailed(true);
			result.setMessage(getErrorMessage(context, e, backupFile.getFullPath()));
		}

		return result;
	}

	public static void cancelOperation(Context context) {
		sCancelRequested = true;
		CloudUploader.getInstance().cancelUpload(context);
	}

	public static void resetCancelFlag() {
		sCancelRequested = false;
	}

	public static boolean isCancelRequested() {
		return sCancelRequested;
	}

	/**
	 * Backups written only to be uploaded (backups are not kept on the phone) whose local file has
	 * not been deleted yet.
	 */
	public static Set<String> getCurrentCloudOnlyBackups(Context context) {
		Set<String> backups = PreferenceHelper.getStringSet(context, "cloud_only_local_backup_list");
		return backups == null ? new HashSet<>() : new HashSet<>(backups);
	}

	/**
	 * Deletes the local files of cloud only backups that no longer wait in the upload queue.
	 */
	public static void clearUploadedCloudOnlyBackups(Context context) {
		synchronized (sCloudOnlyBackupsLock) {
			Set<String> backups = getCurrentCloudOnlyBackups(context);
			if (backups.isEmpty()) {
				return;
			}

			Set<String> queuedPaths = new HashSet<>();
			for (UploadQueueItem queueItem : PendingUploadService.getCurrentQueue(context)) {
				queuedPaths.add(queueItem.getFilePath());
			}

			Set<String> remainingBackups = new HashSet<>();
			BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
			for (String fullPath : backups) {
				if (queuedPaths.contains(fullPath)) {
					remainingBackups.add(fullPath);
					continue;
				}

				try {
					if (backupFileHelper.deleteFile(context, fullPath)) {
						LogHelper.logDebug("Deleted uploaded cloud only backup " + fullPath);
					} else {
						LogHelper.logDebug("Cloud only backup " + fullPath + " is already gone");
					}
				} catch (Exception e) {
					LogHelper.logError(context, "Could not delete cloud only backup " + fullPath, e);
					remainingBackups.add(fullPath);
				}
			}

			PreferenceHelper.setStringSet(context, "cloud_only_local_backup_list", remainingBackups);
		}
	}

	// endregion

	// region Steps implemented per record type

	protected abstract void closeCursors();

	protected abstract BackupStatus createBackupStatus(long date, String backupSetId);

	protected abstract BackupStatus createBackupStatus(String jsonString);

	/**
	 * Opens the cursors of the records to back up and returns how many will be written.
	 */
	protected abstract int createCursors(Context context, OperationResult result, BackupOptions backupOptions);

	/**
	 * Writes the record elements and returns how many were written. It also updates the status for
	 * backup types 2 and 3 and sets the counts of the type's result.
	 */
	protected abstract int exportRecords(Context context, KXmlSerializer serializer,
										 @NonNull IProgressUpdater progressUpdater, OperationResult result,
										 DateFormat readableDateFormat, int backupType,
										 boolean exportReadableDate, boolean exportContactName)
			throws IOException, CustomException;

	/**
	 * Copies the attributes (and binary data) of the element the parser is on into the element
	 * just started on the serializer. Returns true when the element is a record.
	 */
	protected abstract boolean exportXmlElement(KXmlSerializer serializer, KXmlParser parser, String elementName)
			throws IOException, XmlPullParserException;

	protected abstract void finalizeResultsAfterBackup(OperationResult result, long totalFileSize);

	protected abstract long getArchiveLastBackedUpRecordDate();

	protected abstract long getArchiveLastBackedUpRecordId();

	protected abstract CharSequence getBackupProgressMessage(Context context, BackupOptions backupOptions);

	protected abstract String getBackupStatusPreferenceKey(int backupType);

	protected abstract String getBackupUnit(Context context);

	protected abstract int getCurrentIncrementalRecordCount();

	protected abstract int getRecordsPendingBackup(Context context, long lastBackupTime);

	protected abstract String getRootElementName();

	/**
	 * Writes the element the parser is on when it does not belong to the conversation, which is
	 * then true; false means the record is dropped.
	 */
	protected abstract boolean processXmlElementToRemoveConversation(KXmlSerializer serializer, KXmlParser parser,
																	 @NonNull IProgressUpdater progressUpdater,
																	 ContactNumbers contactNumbers, String elementName)
			throws IOException, XmlPullParserException;

	/**
	 * Stores the archive mode status.
	 */
	protected abstract void updateArchiveModeDetails(Context context);

	/**
	 * Stores the incremental status.
	 */
	protected abstract void updateIncrementalDetails(Context context);

	/**
	 * Fills the status returned by getBackupStatus from the records of an archive file written
	 * before the status existed.
	 */
	protected abstract void updateStatusFromExistingArchiveFile(Context context, String backupFolder, String fileName,
																IProgressUpdater progressUpdater, String rootElement);

	// endregion

	// region Helpers for the subclasses

	/**
	 * Loads what the export needs before the cursors are created. Here: the contact names, when
	 * they are added to the records.
	 */
	protected void loadConversationThreads(Context context) {
		if (mExportContactName) {
			LogHelper.logDebug("Loading contacts for contact names...");
			mContactNameHelper = new ContactNameHelper();
			mContactNameHelper.initialize(context);
		}
	}

	/**
	 * Value of the column as text. A null value or a missing column gives "null".
	 */
	protected String getColumnValue(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		if (index < 0) {
			return "null";
		}

		return String.valueOf(cursor.getString(index));
	}

	/**
	 * Name of the contact with the number, "(Unknown)" when there is none. Group addresses
	 * ("a~b") give the names joined.
	 */
	protected String getContactName(Context context, String address) {
		if (mContactNameHelper == null) {
			mContactNameHelper = new ContactNameHelper();
			mContactNameHelper.initialize(context);
		}

		String name = mContactNameHelper.getContactForNumber(context, address).getName();
		return name == null ? "" : name;
	}

	protected String getAttributeValue(KXmlParser parser, int index) {
		String value = parser.getAttributeValue(index);
		return value == null ? "" : value;
	}

	protected String getAttributeValue(KXmlParser parser, String name) {
		return parser.getAttributeValue(name);
	}

	protected void copyAllAttributes(KXmlSerializer serializer, KXmlParser parser) throws IOException {
		int count = parser.getAttributeCount();

		for (int index = 0; index < count; index++) {
			serializer.attribute("", parser.getAttributeName(index), getAttributeValue(parser, index));
		}
	}

	/**
	 * Whether the dates of incoming records are moved from UTC to the phone's time zone.
	 */
	protected boolean getAdjustTimeZoneSetting(Context context) {
		return PreferenceHelper.getBooleanPreference(context, "adjust_timezone_backup");
	}

	/**
	 * Status of the archive or incremental backup that is running.
	 */
	protected BackupStatus getBackupStatus() {
		return mBackupStatus;
	}

	/**
	 * Parser for backup files. Binary part data is only read when asked for, so it can be copied
	 * without being held in memory.
	 */
	protected KXmlParser createXmlPullParser() {
		KXmlParser parser = new KXmlParser();
		parser.setDeferBinaryDataProcessing(true);
		return parser;
	}

	// endregion

	// region Backup

	private static BackupProcessor createBackupProcessor(String type) {
		if ("calls".equals(type)) {
			return new CallsBackupProcessor();
		}

		return new MessagesBackupProcessor();
	}

	private void performBackup(Context context, BackupOptions backupOptions, IProgressUpdater progressUpdater,
							   OperationResult result) throws CustomException {
		int backupType = backupOptions.getBackupType();
		String backupMode = backupOptions.getBackupMode();
		BackupFile backupFile = backupOptions.getBackupFileForCurrentMode();
		boolean useWakeLock = backupOptions.shouldUseWakeLock();

		LogHelper.logDebug("Starting " + backupMode + " backup, type " + backupType + ", file " + backupFile.getFullPath());

		if (useWakeLock) {
			WakeLocker.acquireLock(context);
		}

		try {
			progressUpdater.setIndeterminateProgress(getBackupProgressMessage(context, backupOptions));

			mExportContactName = PreferenceHelper.getBooleanPreference(context, "add_contact_names");
			boolean exportReadableDate = PreferenceHelper.getBooleanPreference(context, "add_readable_date");

			loadConversationThreads(context);

			boolean archiveExists = false;
			boolean statusRebuilt = false;
			boolean splitArchive = false;

			if (backupType == 2) {
				archiveExists = prepareArchiveFile(context, backupFile, backupMode);
				statusRebuilt = loadArchiveStatus(context, backupOptions, backupFile, archiveExists, progressUpdater);
				splitArchive = archiveExists && !statusRebuilt && isArchiveSplitDue(context);
			} else if (backupType == 3) {
				loadIncrementalStatus(context, backupOptions);
			}

			int recordCount = createCursors(context, result, backupOptions);

			if (backupType == 2) {
				LogHelper.logDebug("Archive mode: last record id " + getArchiveLastBackedUpRecordId()
						+ ", last record date " + getArchiveLastBackedUpRecordDate()
						+ ", records in archive " + mBackupStatus.TotalCount);
			} else if (backupType == 3) {
				LogHelper.logDebug("Incremental mode: records backed up so far " + getCurrentIncrementalRecordCount());
			}

			LogHelper.logDebug(recordCount + " records to back up");

			if (recordCount <= 0) {
				if (statusRebuilt) {
					// Nothing new, but the status read from the existing archive is kept, so the
					// file is not read again next time.
					updateArchiveModeDetails(context);
				}

				return;
			}

			if (splitArchive && splitArchiveFile(context, backupFile, backupMode)) {
				archiveExists = false;
				mBackupStatus.TotalCount = 0;
				mBackupStatus.BackupDate = backupOptions.getBackupDate();
				mBackupStatus.BackupSetId = backupOptions.getBackupSetId();
			}

			writeBackupFile(context, backupOptions, backupFile, archiveExists, recordCount, exportReadableDate,
					progressUpdater, result);
		} catch (CustomException e) {
			throw e;
		} catch (Exception e) {
			LogHelper.logError(context, "Backup failed", e);
			throw new CustomException(getErrorMessage(context, e, backupFile.getFullPath()));
		} finally {
			closeCursors();

			if (useWakeLock) {
				WakeLocker.releaseLock();
			}
		}
	}

	private void writeBackupFile(Context context, BackupOptions backupOptions, BackupFile backupFile,
								 boolean copyExistingArchive, int recordCount, boolean exportReadableDate,
								 IProgressUpdater progressUpdater, OperationResult result)
			throws IOException, XmlPullParserException, CustomException {
		int backupType = backupOptions.getBackupType();
		String backupMode = backupOptions.getBackupMode();
		String fileName = backupFile.getFileName();

		// In archive mode the file moves to the folder for new files when it gets new records.
		String folder = backupFile.getFolder();
		if (backupType == 2 && !TextUtils.isEmpty(backupOptions.getFolderForNewFiles())) {
			folder = backupOptions.getFolderForNewFiles();
		}

		BackupFile targetFile = new BackupFile(folder, fileName);
		boolean archiveMoved = !targetFile.getFolder().equals(backupFile.getFolder());

		String backupSetId = backupOptions.getBackupSetId();
		int fileRecordCount = recordCount;
		if (backupType == 2) {
			if (TextUtils.isEmpty(mBackupStatus.BackupSetId)) {
				mBackupStatus.BackupSetId = backupSetId;
			}

			backupSetId = mBackupStatus.BackupSetId;
			fileRecordCount += mBackupStatus.TotalCount;
		}

		// The archive is written to a temporary file that replaces it only when complete, so the
		// existing archive survives a failure or a cancel.
		File tempFile = null;
		String outputPath;
		if (backupType == 2) {
			tempFile = getTempFile(context, targetFile);
			outputPath = tempFile.getAbsolutePath();
		} else {
			outputPath = prepareTargetFile(context, targetFile, result);
		}

		boolean completed = false;
		int exportedCount = 0;
		OutputStream outputStream = null;

		try {
			try {
				outputStream = openXmlOutputStream(context, outputPath, fileName);
			} catch (IOException e) {
				LogHelper.logError(context, "Could not create backup file " + outputPath, e);
				result.setFailureType(1);
				throw new LocalBackupFolderException(context.getString(R.string.could_not_write_backup_file_lollipop));
			}

			KXmlSerializer serializer = createXmlSerializer(outputStream);

			if (PreferenceHelper.getBooleanPreference(context, "add_xsl_tag")) {
				serializer.processingInstruction("xml-stylesheet type=\"text/xsl\" href=\"" + backupMode + ".xsl\"");
			}

			String rootElement = getRootElementName();
			serializer.startTag("", rootElement);
			serializer.attribute("", "count", String.valueOf(fileRecordCount));
			if (backupSetId != null) {
				serializer.attribute("", "backup_set", backupSetId);
			}
			serializer.attribute("", "backup_date", String.valueOf(backupOptions.getBackupDate()));
			serializer.attribute("", "type", getBackupTypeName(backupType));

			progressUpdater.resetProgress(getBackupProgressMessage(context, backupOptions), fileRecordCount,
					getBackupUnit(context));

			if (copyExistingArchive) {
				copyArchiveRecords(context, backupFile, serializer, progressUpdater);
			}

			if (!isCancelRequested()) {
				DateFormat readableDateFormat = exportReadableDate ? getReadableDateFormat(context) : null;
				exportedCount = exportRecords(context, serializer, progressUpdater, result, readableDateFormat,
						backupType, exportReadableDate, mExportContactName);
			}

			serializer.endTag("", rootElement);
			serializer.endDocument();
			serializer.flush();

			outputStream.close();
			outputStream = null;

			if (isCancelRequested()) {
				result.setCancelled(true);
			} else {
				if (backupType == 2) {
					installTempFile(context, tempFile, targetFile, result);
					tempFile = null;

					if (archiveMoved && copyExistingArchive) {
						LogHelper.logDebug("Removing archive from its previous folder " + backupFile.getFullPath());
						BackupFileHelper.Instance().deleteFile(context, backupFile.getFullPath());
					}
				}

				completed = true;
			}
		} finally {
			closeSilently(outputStream);

			if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
				LogHelper.logWarn("Could not delete temporary file " + tempFile.getAbsolutePath());
			}

			if (!completed && backupType != 2 && !result.isCancelled()) {
				// A failed new file is not left behind half written
				try {
					BackupFileHelper.Instance().deleteFile(context, targetFile.getFullPath());
				} catch (IOException e) {
					LogHelper.logError(context, "Could not delete incomplete backup file", e);
				}
			}
		}

		if (!completed) {
			return;
		}

		long fileSize = BackupFileHelper.Instance().getFileSizeBytes(context, targetFile.getFullPath());
		LogHelper.logDebug("Backed up " + exportedCount + " records to " + targetFile.getFullPath() + ", size " + fileSize);

		finalizeResultsAfterBackup(result, fileSize);

		// The caller's file now names the file as written
		backupFile.setFolder(targetFile.getFolder());
		if (BackupFileHelper.pathUsesDocumentProvider(targetFile.getFolder())) {
			backupFile.setUri(targetFile.getFullPath());
		}
		backupFile.setDetails(context, backupMode, fileRecordCount, backupOptions.getBackupDate(), fileSize, backupSetId);
		backupFile.setLastModified(BackupFileHelper.Instance().getFileLastModified(context, backupFile.getFullPath()));

		if (backupType == 2) {
			updateArchiveModeDetails(context);
		} else if (backupType == 3) {
			updateIncrementalDetails(context);
		}

		if (backupOptions.shouldUploadToCloud()) {
			uploadToCloud(context, backupOptions, backupFile, progressUpdater, result);
		}
	}

	/**
	 * Copies the records of the existing archive into the new file, after its root element.
	 */
	private void copyArchiveRecords(Context context, BackupFile archiveFile, KXmlSerializer serializer,
									IProgressUpdater progressUpdater)
			throws IOException, XmlPullParserException, CustomException {
		LogHelper.logDebug("Copying existing archive " + archiveFile.getFullPath());

		InputStream inputStream = null;

		try {
			inputStream = BackupFileHelper.Instance().createInputStream(context, archiveFile.getFileName(),
					archiveFile.getFullPath(), getPassword(context, archiveFile));

			KXmlParser parser = createXmlPullParser();
			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (isCancelRequested()) {
					return;
				}

				if (parser.getDepth() > 1) {
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();
						serializer.startTag("", elementName);

						if (exportXmlElement(serializer, parser, elementName)) {
							progressUpdater.incrementProgress();
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						serializer.endTag("", parser.getName());
					}
				}

				eventType = parser.next();
			}
		} finally {
			closeSilently(inputStream);
		}
	}

	/**
	 * Uploads the written file to every cloud service switched on. Files that could not be sent
	 * are queued for a later upload.
	 */
	private void uploadToCloud(Context context, BackupOptions backupOptions, BackupFile backupFile,
							   IProgressUpdater progressUpdater, OperationResult result) {
		String[][] cloudPreferences = {
				{"send_backup_drive", Definitions.CLOUD_GOOGLE_DRIVE},
				{"send_backup_dropbox", Definitions.CLOUD_DROPBOX},
				{"send_backup_one_drive", Definitions.CLOUD_ONE_DRIVE},
				{"send_backup_web_dav", Definitions.CLOUD_WEB_DAV},
				{"send_backup_email", Definitions.CLOUD_EMAIL}};

		UploadBackupTaskResult uploadResult = result.getUploadBackupTaskResult();
		if (uploadResult == null) {
			uploadResult = new UploadBackupTaskResult();
			result.setUploadBackupTaskResult(uploadResult);
		}

		String backupMode = backupOptions.getBackupMode();
		String fullPath = backupFile.getFullPath();
		boolean anyCloud = false;

		try {
			for (String[] cloudPreference : cloudPreferences) {
				if (!PreferenceHelper.getBooleanPreference(context, cloudPreference[0])) {
					continue;
				}

				if (!anyCloud) {
					anyCloud = true;

					// Without local backups the file is deleted once every upload is done
					if (backupOptions.getBackupType() != 2
							&& !PreferenceHelper.getBooleanPreference(context, "keep_backups_locally")) {
						addCloudOnlyBackup(context, fullPath);
					}
				}

				if (isCancelRequested()) {
					result.setCancelled(true);
					return;
				}

				String cloudType = cloudPreference[1];

				ContentValues contentValues = new ContentValues();
				contentValues.put(Definitions.SendTypeKey, cloudType);
				contentValues.put(Definitions.FileNameKey, fullPath);
				contentValues.put(Definitions.BACKUP_MODE_KEY, backupMode);
				contentValues.put(Definitions.BACKUP_DATE_KEY, String.valueOf(backupOptions.getBackupDate()));
				contentValues.put(Definitions.BACKUP_RECORD_COUNT_KEY, String.valueOf(backupFile.getRecordCount()));
				contentValues.put(Definitions.BACKUP_SET_ID_KEY, backupFile.getBackupSetId());

				CloudUploader.CloudUploadResult uploadStatus = CloudUploader.getInstance().upload(context,
						contentValues, progressUpdater, backupFile);
				if (uploadStatus == null) {
					continue;
				}

				int status = uploadStatus.getUploadStatus();
				if (status == UploadBackupTaskResult.STATUS_CANCELLED || isCancelRequested()) {
					uploadResult.addCloudBackupResult(backupMode, cloudType, UploadBackupTaskResult.STATUS_CANCELLED,
							uploadStatus.getMessage(), false, fullPath);
					uploadResult.setCancelled(true);
					result.setCancelled(true);
					return;
				}

				boolean queue = uploadStatus.shouldQueue();
				uploadResult.addCloudBackupResult(backupMode, cloudType, status, uploadStatus.getMessage(), queue, fullPath);

				if (queue) {
					LogHelper.logDebug("Queueing " + fullPath + " for a later upload to " + cloudType);
					PendingUploadService.addToQueue(context, backupFile, fullPath, cloudType, status,
							uploadStatus.getMessage(), backupOptions.shouldTrackAnalytics());
				}
			}
		} finally {
			if (anyCloud) {
				UploadConditionHelper.clearNetworkBindings(context);
			}
		}
	}

	private static void addCloudOnlyBackup(Context context, String fullPath) {
		synchronized (sCloudOnlyBackupsLock) {
			Set<String> backups = getCurrentCloudOnlyBackups(context);
			if (backups.add(fullPath)) {
				PreferenceHelper.setStringSet(context, "cloud_only_local_backup_list", backups);
			}
		}
	}

	// endregion

	// region Archive and incremental status

	/**
	 * Whether the archive file exists. An archive that was renamed in the backup type settings is
	 * renamed on disk first.
	 */
	private boolean prepareArchiveFile(Context context, BackupFile archiveFile, String backupMode) {
		BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
		boolean archiveExists = backupFileHelper.backupExists(context, archiveFile);

		String previousNameKey = "calls".equals(backupMode) ?
				"archive_previous_calls_filename" : "archive_previous_messages_filename";

		if (PreferenceHelper.preferenceExists(context, previousNameKey)) {
			String previousName = PreferenceHelper.getStringPreference(context, previousNameKey);

			if (!archiveExists && !TextUtils.isEmpty(previousName) && !previousName.equals(archiveFile.getFileName())) {
				BackupFile previousFile = new BackupFile(archiveFile.getFolder(), previousName);

				if (backupFileHelper.backupExists(context, previousFile)) {
					LogHelper.logDebug("Renaming archive " + previousName + " to " + archiveFile.getFileName());
					archiveExists = renameFile(context, previousFile, archiveFile.getFileName());
				}
			}

			PreferenceHelper.removePreference(context, previousNameKey);
		}

		return archiveExists;
	}

	/**
	 * Loads the archive status. Without a stored status (or without the archive file) a new one is
	 * started, filled from the existing archive when there is one; that case returns true.
	 */
	private boolean loadArchiveStatus(Context context, BackupOptions backupOptions, BackupFile archiveFile,
									  boolean archiveExists, IProgressUpdater progressUpdater) {
		mBackupStatus = archiveExists ? loadStoredStatus(context, 2) : null;

		if (mBackupStatus != null) {
			return false;
		}

		mBackupStatus = createBackupStatus(backupOptions.getBackupDate(), backupOptions.getBackupSetId());

		if (!archiveExists) {
			LogHelper.logDebug("No archive file yet, starting a new one");
			return false;
		}

		updateStatusFromExistingArchiveFile(context, archiveFile.getFolder(), archiveFile.getFileName(),
				progressUpdater, getRootElementName());
		return true;
	}

	/**
	 * Loads the incremental status. A new status (so a backup of every record) is started when
	 * there is none or when a full backup is due.
	 */
	private void loadIncrementalStatus(Context context, BackupOptions backupOptions) {
		mBackupStatus = loadStoredStatus(context, 3);

		if (mBackupStatus != null && isFullIncrementalBackupDue(context)) {
			LogHelper.logDebug("Full backup due, starting a new incremental set");
			mBackupStatus = null;
		}

		if (mBackupStatus == null) {
			mBackupStatus = createBackupStatus(backupOptions.getBackupDate(), backupOptions.getBackupSetId());
		}
	}

	private BackupStatus loadStoredStatus(Context context, int backupType) {
		String json = PreferenceHelper.getStringPreference(context, getBackupStatusPreferenceKey(backupType));

		if (TextUtils.isEmpty(json)) {
			return null;
		}

		try {
			return createBackupStatus(json);
		} catch (JsonParseException e) {
			LogHelper.logError(context, "Could not read the backup status", e);
			return null;
		}
	}

	private boolean isFullIncrementalBackupDue(Context context) {
		if (PreferenceHelper.getBooleanPreference(context, "incremental_force_full_on_next")) {
			return true;
		}

		// 1 = every few days, otherwise monthly
		if (PreferenceHelper.getIntPreference(context, "incremental_force_full_type") == 1) {
			return isIntervalOver(PreferenceHelper.getIntPreference(context, "incremental_full_after_days", 7));
		}

		return isNewMonth();
	}

	private boolean isArchiveSplitDue(Context context) {
		if (PreferenceHelper.getBooleanPreference(context, "archive_force_split_on_next")) {
			return true;
		}

		// 1 = every few days, 2 = monthly, otherwise never
		switch (PreferenceHelper.getIntPreference(context, "archive_split_type")) {
			case 1:
				return isIntervalOver(PreferenceHelper.getIntPreference(context, "archive_split_after_days", 7));
			case 2:
				return isNewMonth();
			default:
				return false;
		}
	}

	/**
	 * Whether the days have passed since the status was started.
	 */
	private boolean isIntervalOver(int days) {
		long startDate = mBackupStatus.BackupDate;
		return startDate > 0 && System.currentTimeMillis() - startDate >= days * DAY_IN_MILLISECONDS;
	}

	/**
	 * Whether the status was started in an earlier month.
	 */
	private boolean isNewMonth() {
		long startDate = mBackupStatus.BackupDate;
		if (startDate <= 0) {
			return false;
		}

		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(startDate);
		Calendar now = Calendar.getInstance();

		return start.get(Calendar.YEAR) != now.get(Calendar.YEAR)
				|| start.get(Calendar.MONTH) != now.get(Calendar.MONTH);
	}

	/**
	 * Gives the archive a dated name, so the next records start a new archive file.
	 */
	private boolean splitArchiveFile(Context context, BackupFile archiveFile, String backupMode) {
		String newName = BackupFileHelper.Instance().getNewArchiveBackupFileName(context, backupMode);
		LogHelper.logDebug("Splitting archive, renaming " + archiveFile.getFileName() + " to " + newName);

		// A copy is renamed: the archive keeps its name for the new file
		if (renameFile(context, new BackupFile(archiveFile.getFolder(), archiveFile.getFileName()), newName)) {
			return true;
		}

		LogHelper.logWarn("Could not split the archive, records are added to it");
		return false;
	}

	// endregion

	// region Remove conversation

	private int removeConversationFromFile(Context context, BackupFile backupFile, ContactNumbers contactNumbers,
										   IProgressUpdater progressUpdater)
			throws IOException, XmlPullParserException, CustomException {
		String fileName = backupFile.getFileName();
		File tempFile = getTempFile(context, backupFile);
		int removedCount = 0;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = BackupFileHelper.Instance().createInputStream(context, fileName, backupFile.getFullPath(),
					getPassword(context, backupFile));
			outputStream = openXmlOutputStream(context, tempFile.getAbsolutePath(), fileName);

			KXmlParser parser = createXmlPullParser();
			parser.setInput(inputStream, null);
			KXmlSerializer serializer = createXmlSerializer(outputStream);

			String rootElement = null;
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();

					if (parser.getDepth() == 1) {
						rootElement = elementName;
						writeRootElementWithoutConversation(context, serializer, parser, contactNumbers,
								progressUpdater);
					} else if (!processXmlElementToRemoveConversation(serializer, parser, progressUpdater,
							contactNumbers, elementName)) {
						removedCount++;
						skipElement(parser);
					}
				}

				eventType = parser.next();
			}

			if (rootElement != null) {
				serializer.endTag("", rootElement);
			}

			serializer.endDocument();
			serializer.flush();

			outputStream.close();
			outputStream = null;
			inputStream.close();
			inputStream = null;

			replaceFileContent(context, tempFile, backupFile);
			backupFile.setSize(BackupFileHelper.Instance().getFileSizeBytes(context, backupFile.getFullPath()));
		} finally {
			closeSilently(inputStream);
			closeSilently(outputStream);

			if (tempFile.exists() && !tempFile.delete()) {
				LogHelper.logWarn("Could not delete temporary file " + tempFile.getAbsolutePath());
			}
		}

		return removedCount;
	}

	/**
	 * Copies the root element, with the count lowered by the records of the conversation.
	 */
	private void writeRootElementWithoutConversation(Context context, KXmlSerializer serializer, KXmlParser parser,
													 ContactNumbers contactNumbers, IProgressUpdater progressUpdater)
			throws IOException {
		serializer.startTag("", parser.getName());

		int recordCount = -1;
		int attributeCount = parser.getAttributeCount();

		for (int index = 0; index < attributeCount; index++) {
			String name = parser.getAttributeName(index);
			String value = getAttributeValue(parser, index);

			if ("count".equals(name)) {
				try {
					recordCount = Integer.parseInt(value.trim());
					value = String.valueOf(Math.max(recordCount - contactNumbers.getCount(), 0));
				} catch (NumberFormatException e) {
					LogHelper.logDebug("Could not parse count " + value);
				}
			}

			serializer.attribute("", name, value);
		}

		progressUpdater.resetProgress(context.getString(R.string.removing_conversation),
				Math.max(recordCount, 1), getBackupUnit(context));
	}

	/**
	 * Moves the parser to the end of the element it is on.
	 */
	private static void skipElement(KXmlParser parser) throws IOException, XmlPullParserException {
		int depth = parser.getDepth();
		int eventType;

		do {
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT
				&& !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth));
	}

	// endregion

	// region Files

	private static KXmlSerializer createXmlSerializer(OutputStream outputStream) throws IOException {
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(outputStream, "UTF-8");
		serializer.startDocument("UTF-8", true);
		return serializer;
	}

	/**
	 * Stream writing the XML of a backup at the path. A ".zip" file name gets the XML as the one
	 * file of a zip.
	 */
	private static OutputStream openXmlOutputStream(Context context, String fullPath, String fileName) throws IOException {
		OutputStream outputStream = new BufferedOutputStream(
				BackupFileHelper.Instance().createOutputStream(context, fullPath));

		if (fileName != null && fileName.toLowerCase(Locale.US).endsWith(ZIP_SUFFIX)) {
			ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
			zipOutputStream.putNextEntry(new ZipEntry(fileName.substring(0, fileName.length() - ZIP_SUFFIX.length())));
			return zipOutputStream;
		}

		return outputStream;
	}

	/**
	 * Full path to write the new backup file to. In a document provider folder the document is
	 * created first.
	 */
	private static String prepareTargetFile(Context context, BackupFile targetFile, OperationResult result)
			throws LocalBackupFolderException {
		String folder = targetFile.getFolder();

		if (BackupFileHelper.pathUsesDocumentProvider(folder)) {
			DocumentFile document = getOrCreateDocument(context, targetFile);

			if (document == null) {
				LogHelper.logError(context, "Could not create " + targetFile.getFileName() + " in " + folder);
				result.setFailureType(1);
				throw new LocalBackupFolderException(context.getString(R.string.could_not_write_backup_file_lollipop));
			}

			targetFile.setUri(document.getUri().toString());
		}

		return targetFile.getFullPath();
	}

	private static DocumentFile getOrCreateDocument(Context context, BackupFile targetFile) {
		DocumentFile folder = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, targetFile.getFolder());
		if (folder == null) {
			return null;
		}

		String fileName = targetFile.getFileName();
		DocumentFile document = folder.findFile(fileName);

		if (document == null) {
			document = folder.createFile(BackupFileHelper.getMimeTypeFromFileName(fileName), fileName);
		}

		return document;
	}

	/**
	 * Temporary file for rewriting a backup: next to it for plain folders, in the app's cache for
	 * document provider folders.
	 */
	private static File getTempFile(Context context, BackupFile backupFile) {
		if (BackupFileHelper.pathUsesDocumentProvider(backupFile.getFolder())) {
			return new File(context.getCacheDir(), backupFile.getFileName() + TEMP_FILE_SUFFIX);
		}

		return new File(backupFile.getFolder(), backupFile.getFileName() + TEMP_FILE_SUFFIX);
	}

	/**
	 * Makes the complete temporary file the target file.
	 */
	private static void installTempFile(Context context, File tempFile, BackupFile targetFile, OperationResult result)
			throws IOException, LocalBackupFolderException {
		if (!BackupFileHelper.pathUsesDocumentProvider(targetFile.getFolder())) {
			File target = new File(targetFile.getFullPath());

			if (target.exists() && !target.delete()) {
				throw new IOException("Could not replace " + target.getAbsolutePath());
			}

			if (tempFile.renameTo(target)) {
				return;
			}
		}

		prepareTargetFile(context, targetFile, result);
		copyFileContent(context, tempFile, targetFile.getFullPath());
	}

	/**
	 * Replaces the content of the backup file with the temporary file, keeping its path.
	 */
	private static void replaceFileContent(Context context, File tempFile, BackupFile backupFile) throws IOException {
		String fullPath = backupFile.getFullPath();

		if (!BackupFileHelper.pathUsesDocumentProvider(fullPath)) {
			File target = new File(fullPath);

			if (target.delete() && tempFile.renameTo(target)) {
				return;
			}
		}

		copyFileContent(context, tempFile, fullPath);
	}

	private static void copyFileContent(Context context, File sourceFile, String targetPath) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = new FileInputStream(sourceFile);
			outputStream = BackupFileHelper.Instance().createOutputStream(context, targetPath);

			byte[] buffer = new byte[8192];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			closeSilently(inputStream);
			closeSilently(outputStream);
		}
	}

	/**
	 * Renames the file in its folder. On success the file gets the new name.
	 */
	private static boolean renameFile(Context context, BackupFile backupFile, String newName) {
		String fullPath = backupFile.getFullPath();

		try {
			if (BackupFileHelper.pathUsesDocumentProvider(fullPath)) {
				Uri renamedUri = DocumentsContract.renameDocument(context.getContentResolver(), Uri.parse(fullPath), newName);
				if (renamedUri == null) {
					return false;
				}

				backupFile.setUri(renamedUri.toString());
			} else {
				File file = new File(fullPath);
				if (!file.renameTo(new File(file.getParentFile(), newName))) {
					return false;
				}
			}
		} catch (Exception e) {
			LogHelper.logError(context, "Could not rename " + fullPath, e);
			return false;
		}

		backupFile.setFileName(newName);
		return true;
	}

	private static String getPassword(Context context, BackupFile backupFile) {
		return TextUtils.isEmpty(backupFile.getPassword()) ?
				BackupFileHelper.getEncryptionPassword(context) : backupFile.getPassword();
	}

	private static void closeSilently(java.io.Closeable closeable) {
		if (closeable == null) {
			return;
		}

		try {
			closeable.close();
		} catch (IOException e) {
			LogHelper.logDebug("Could not close stream", e);
		}
	}

	// endregion

	private static String getBackupTypeName(int backupType) {
		switch (backupType) {
			case 2:
				return BackupFile.BACKUP_TYPE_ARCHIVE_NAME;
			case 3:
				return BackupFile.BACKUP_TYPE_INCREMENTAL_NAME;
			default:
				return BackupFile.BACKUP_TYPE_FULL_NAME;
		}
	}

	/**
	 * Format of the readable_date attribute: the one chosen in the settings, else the medium date
	 * and time of the phone's locale.
	 */
	private static DateFormat getReadableDateFormat(Context context) {
		String pattern = PreferenceHelper.getStringPreference(context, "Readable Date Format");

		if (!TextUtils.isEmpty(pattern)) {
			try {
				return new SimpleDateFormat(pattern, Locale.getDefault());
			} catch (IllegalArgumentException e) {
				LogHelper.logWarn("Invalid readable date format " + pattern + ", using the default one");
			}
		}

		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	}

	private static String getErrorMessage(Context context, Exception e, String fullPath) {
		if (e instanceof CustomException) {
			return e.getMessage();
		} else if (e instanceof FileNotFoundException) {
			return String.format(context.getString(R.string.file_not_found), fullPath);
		} else if (e instanceof XmlPullParserException) {
			return context.getString(R.string.file_corrupt_or_encrypted);
		} else if (Common.isDeviceFullException(e)) {
			return context.getString(R.string.device_full);
		}

		String message = e.getLocalizedMessage();
		return TextUtils.isEmpty(message) ? context.getString(R.string.unknown_error) : message;
	}
}
