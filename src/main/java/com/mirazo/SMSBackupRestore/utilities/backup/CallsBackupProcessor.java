/*
 * Writes the device call log into a backup as one call element per row, and for backup types 2 and
 * 3 (which getBackupStatusPreferenceKey maps to the archive and incremental keys) keeps a running
 * status of last call id, last call date and total count. createCursors must run first: it records
 * the backup type, loads the status for those types and opens the date-sorted cursor that
 * exportRecords walks and closeCursors releases. exportRecords raises the status as it writes, and
 * updateArchiveModeDetails or updateIncrementalDetails stores it.
 * updateStatusFromExistingArchiveFile rebuilds the status by scanning an archive file instead, and
 * processXmlElementToRemoveConversation copies a file's calls while dropping those of given
 * numbers.
 */
package com.mirazo.SMSBackupRestore.utilities.backup;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupOptions;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.BackupStatus;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.CallsBackupStatus;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.KXmlSerializer;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Backs up the call log: a "calls" root element with one "call" element per call, holding the call
 * log columns as attributes (number, duration, date, type, presentation, ...), as read back by
 * CallsRestoreProcessor and the call log viewers.
 */
class CallsBackupProcessor extends BackupProcessor {

	/**
	 * Id stored when the ids of an archive written before its status are unknown. No call id is
	 * above it, so only the date decides which calls are new.
	 */
	private static final long UNKNOWN_LAST_CALL_ID = Long.MAX_VALUE - 1;

	/**
	 * Opened by createCursors, walked by exportRecords and closed by closeCursors; it stays null
	 * when the content resolver returns no cursor.
	 */
	private Cursor mCallsCursor;
	/**
	 * Set in createCursors; only the values 2 and 3 turn on the status filter and the per-call
	 * status updates in exportRecords.
	 */
	private int mBackupType;
	/**
	 * Set from getBackupStatus in createCursors for types 2 and 3, or in
	 * updateStatusFromExistingArchiveFile; otherwise null, which the getters below turn into 0.
	 */
	private CallsBackupStatus mCallsBackupStatus;

	@Override
	protected void closeCursors() {
		if (mCallsCursor != null) {
			mCallsCursor.close();
			// Cleared so that a second call does not close the same cursor again.
			mCallsCursor = null;
		}
	}

	@Override
	protected BackupStatus createBackupStatus(long date, String backupSetId) {
		return new CallsBackupStatus(date, backupSetId);
	}

	@Override
	protected BackupStatus createBackupStatus(String jsonString) {
		// Rebuilds the status from the JSON that Gson made of a CallsBackupStatus, the form
		// setJsonPreference receives in the update methods below.
		return new Gson().fromJson(jsonString, CallsBackupStatus.class);
	}

	@Override
	protected int createCursors(Context context, OperationResult result, BackupOptions backupOptions) {
		mBackupType = backupOptions.getBackupType();

		StringBuilder filter = new StringBuilder();
		List<String> filterArgs = new ArrayList<>();

		// A call is new when either its id or its date is above the stored one. With LastCallId 40
		// and LastCallDate 1000, a call with id 41 and date 900 is read, and so is one with id 30
		// and date 1200.
		if (mBackupType == 2 || mBackupType == 3) {
			mCallsBackupStatus = (CallsBackupStatus) getBackupStatus();

			filter.append("(_id > ? OR date > ?)");
			filterArgs.add(String.valueOf(mCallsBackupStatus.LastCallId));
			filterArgs.add(String.valueOf(mCallsBackupStatus.LastCallDate));
		}

		// Each bound is inclusive and is skipped when it is zero or less; placeholders and
		// arguments are added in the same order so they stay paired.
		if (backupOptions.useDateFilter()) {
			if (backupOptions.getStartDate() > 0) {
				appendCondition(filter, "date >= ?");
				filterArgs.add(String.valueOf(backupOptions.getStartDate()));
			}

			if (backupOptions.getEndDate() > 0) {
				appendCondition(filter, "date <= ?");
				filterArgs.add(String.valueOf(backupOptions.getEndDate()));
			}
		}

		// _id is always read, since the status keeps the last id backed up
		HashMap<String, Integer> availableColumns = Common.loadColumnList(context,
				BackupRestoreConstants.CALL_LOGS_CONTENT_URI, Common.getCallLogsMandatoryColumnNames());
		// _id comes first, then every listed column the provider reports, with duplicates skipped
		// so _id is never requested twice.
		List<String> projection = new ArrayList<>();
		projection.add("_id");
		for (String columnName : Common.getCallLogsColumnNames()) {
			if (availableColumns.containsKey(columnName) && !projection.contains(columnName)) {
				projection.add(columnName);
			}
		}

		// With no conditions the selection and its arguments are passed as null, so the whole call
		// log is read, oldest first.
		mCallsCursor = context.getContentResolver().query(BackupRestoreConstants.CALL_LOGS_CONTENT_URI,
				projection.toArray(new String[0]),
				filter.length() == 0 ? null : filter.toString(),
				filterArgs.isEmpty() ? null : filterArgs.toArray(new String[0]),
				"date ASC");

		// The calls result is enabled even when the query returns no cursor.
		result.getCallsResult().setEnabled(true);

		return mCallsCursor == null ? 0 : mCallsCursor.getCount();
	}

	@Override
	protected int exportRecords(Context context, KXmlSerializer serializer,
								@NonNull IProgressUpdater progressUpdater, OperationResult result,
								DateFormat readableDateFormat, int backupType,
								boolean exportReadableDate, boolean exportContactName)
			throws IOException, CustomException {
		LogHelper.logDebug("Exporting call logs to backup file...");

		BackupRestoreOperationResult callsResult = result.getCallsResult();

		int callCount = 0;
		int validCount = 0;
		int invalidCount = 0;

		// With no cursor nothing is written and the result's counts are left as they were.
		if (mCallsCursor == null) {
			return 0;
		}

		// Only columns the cursor actually has are written, in the order of
		// getCallLogsColumnNames; _id is written as an attribute only if that list names it.
		Set<String> mandatoryColumns = new HashSet<>(Arrays.asList(Common.getCallLogsMandatoryColumnNames()));
		List<String> columnNames = new ArrayList<>();
		for (String columnName : Common.getCallLogsColumnNames()) {
			if (mCallsCursor.getColumnIndex(columnName) >= 0) {
				columnNames.add(columnName);
			}
		}

		int idIndex = mCallsCursor.getColumnIndex("_id");
		int dateIndex = mCallsCursor.getColumnIndex("date");
		int numberIndex = mCallsCursor.getColumnIndex("number");

		while (mCallsCursor.moveToNext()) {
			// Checked before each row; after the break the counts and the status still take the
			// calls already written.
			if (BackupProcessor.isCancelRequested()) {
				result.setCancelled(true);
				break;
			}

			// Counts every call written, valid or invalid.
			callCount++;
			boolean isInvalid = false;

			serializer.startTag("", "call");

			for (String columnName : columnNames) {
				String value = mCallsCursor.getString(mCallsCursor.getColumnIndex(columnName));

				// Null values get no attribute at all; the call element is still written even when
				// it is marked invalid.
				if (value == null) {
					// A call without a mandatory value cannot be restored as it is
					if (mandatoryColumns.contains(columnName)) {
						isInvalid = true;
					}
					continue;
				}

				serializer.attribute("", columnName, value);
			}

			// A missing date column gives 0, so the readable date then shows the start of the
			// epoch.
			long date = dateIndex < 0 ? 0 : mCallsCursor.getLong(dateIndex);
			String number = numberIndex < 0 ? null : mCallsCursor.getString(numberIndex);

			if (exportReadableDate) {
				serializer.attribute("", "readable_date", readableDateFormat.format(new Date(date)));
			}

			if (exportContactName) {
				serializer.attribute("", "contact_name", getContactName(context, number));
			}

			serializer.endTag("", "call");

			if (isInvalid) {
				invalidCount++;
				callsResult.addInvalidCall(getInvalidCall(number, date));
			} else {
				validCount++;
			}

			// The id and the date are raised independently to the largest seen; dates arrive in
			// ascending order, but ids need not. A missing _id column gives -1, which never raises
			// the stored id.
			if (mBackupType == 2 || mBackupType == 3) {
				long callId = idIndex < 0 ? -1 : mCallsCursor.getLong(idIndex);

				if (mCallsBackupStatus.LastCallId < callId) {
					mCallsBackupStatus.LastCallId = callId;
				}

				if (mCallsBackupStatus.LastCallDate < date) {
					mCallsBackupStatus.LastCallDate = date;
				}
			}

			progressUpdater.incrementProgress();
		}

		// Valid and invalid counts cover this run only.
		callsResult.setSuccessfulCount(validCount);
		callsResult.setInvalidCount(invalidCount);

		// Archive and incremental backups show the calls of the whole set, not only this run's
		if (backupType == 2 || backupType == 3) {
			// With a stored TotalCount of 120 and 5 calls written in this run, 125 is stored and
			// shown.
			mCallsBackupStatus.TotalCount += callCount;
			callsResult.setTotalCountForDisplay(mCallsBackupStatus.TotalCount);
		} else {
			callsResult.setTotalCountForDisplay(callCount);
		}

		return callCount;
	}

	@Override
	protected boolean exportXmlElement(KXmlSerializer serializer, KXmlParser parser, String elementName)
			throws IOException, XmlPullParserException {
		// Attributes are copied for any element; the result only tells the caller whether the
		// element was a call.
		copyAllAttributes(serializer, parser);

		return elementName.equalsIgnoreCase("call");
	}

	@Override
	protected void finalizeResultsAfterBackup(OperationResult result, long totalFileSize) {
		result.getCallsResult().setFileSizeBytes(totalFileSize);
	}

	@Override
	protected long getArchiveLastBackedUpRecordDate() {
		// 0 when no status is loaded, as for types other than 2 and 3.
		return mCallsBackupStatus == null ? 0 : mCallsBackupStatus.LastCallDate;
	}

	@Override
	protected long getArchiveLastBackedUpRecordId() {
		return mCallsBackupStatus == null ? 0 : mCallsBackupStatus.LastCallId;
	}

	@Override
	protected CharSequence getBackupProgressMessage(Context context, BackupOptions backupOptions) {
		// An empty or null transfer set id gives the plain message; otherwise the message names
		// the remote device and is read as HTML.
		if (TextUtils.isEmpty(backupOptions.getTransferSetId())) {
			return context.getText(R.string.backing_calls);
		} else {
			return Common.fromHtml(context.getString(R.string.backing_calls_for, backupOptions.getRemoteDeviceName()));
		}
	}

	@Override
	protected String getBackupStatusPreferenceKey(int backupType) {
		// Other backup types get null, meaning they keep no status.
		if (backupType == 2) {
			return "archive_calls_status";
		} else if (backupType == 3) {
			return "incremental_calls_status";
		}

		return null;
	}

	@Override
	protected String getBackupUnit(Context context) {
		return context.getString(R.string.calls);
	}

	@Override
	protected int getCurrentIncrementalRecordCount() {
		return mCallsBackupStatus != null ? mCallsBackupStatus.TotalCount : 0;
	}

	@Override
	protected int getRecordsPendingBackup(Context context, long lastBackupTime) {
		// Counts calls dated after lastBackupTime; a permission error or any other failure is
		// logged and leaves the count at 0, and the cursor is closed either way.
		int recordCount = 0;
		Cursor cursor = null;

		try {
			// Only the date column is requested since just the row count is used.
			cursor = context.getContentResolver().query(BackupRestoreConstants.CALL_LOGS_CONTENT_URI,
					new String[]{"date"}, "date > ?", new String[]{String.valueOf(lastBackupTime)}, null);

			if (cursor != null) {
				recordCount = cursor.getCount();
			}
		} catch (SecurityException se) {
			LogHelper.logWarn("SecurityException fetching call logs. We may not have permission.");
		} catch (Exception e) {
			LogHelper.logError(context, "Could not find records to backup", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return recordCount;
	}

	@Override
	protected String getRootElementName() {
		return "calls";
	}

	@Override
	protected boolean processXmlElementToRemoveConversation(KXmlSerializer serializer, KXmlParser parser,
															@NonNull IProgressUpdater progressUpdater,
															ContactNumbers contactNumbers, String elementName)
			throws IOException, XmlPullParserException {
		// Elements other than call are not written here, and the method returns true for them.
		if (!elementName.equalsIgnoreCase("call")) {
			return true;
		}

		boolean keepElement = false;

		// A call is copied only when its number is not among contactNumbers; a matching call is
		// left out of the output, and progress moves for every call either way.
		if (!contactNumbers.containsNumber(getAttributeValue(parser, "number"))) {
			serializer.startTag("", "call");
			copyAllAttributes(serializer, parser);
			serializer.endTag("", "call");

			keepElement = true;
		}

		progressUpdater.incrementProgress();

		return keepElement;
	}

	@Override
	protected void updateArchiveModeDetails(Context context) {
		// Stored under the same key that getBackupStatusPreferenceKey gives for type 2.
		PreferenceHelper.setJsonPreference(context, "archive_calls_status", mCallsBackupStatus);
	}

	@Override
	protected void updateIncrementalDetails(Context context) {
		// Stored under the same key that getBackupStatusPreferenceKey gives for type 3.
		PreferenceHelper.setJsonPreference(context, "incremental_calls_status", mCallsBackupStatus);
	}

	@Override
	protected void updateStatusFromExistingArchiveFile(Context context, String backupFolder, String fileName,
													   IProgressUpdater progressUpdater, String rootElement) {
		mCallsBackupStatus = (CallsBackupStatus) getBackupStatus();

		LogHelper.logDebug("Starting to create backup status from existing backup file...");

		// The ids of the archived calls are unknown, so only the date decides which calls are new
		if (mCallsBackupStatus.LastCallId == -1) {
			mCallsBackupStatus.LastCallId = UNKNOWN_LAST_CALL_ID;
		}

		// The maximum of 1 only holds until the root element's count sets the real one.
		progressUpdater.resetProgress(context.getString(R.string.processing_existing_backup), 1, getBackupUnit(context));

		InputStream inputStream = null;

		try {
			inputStream = BackupFileHelper.Instance().createInputStream(context, fileName,
					new BackupFile(backupFolder, fileName).getFullPath(), BackupFileHelper.getEncryptionPassword(context));

			KXmlParser parser = createXmlPullParser();
			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String element = parser.getName();

					// On the root, a parsable count sets both the progress maximum and TotalCount;
					// a missing count sets a maximum of 10000 and leaves TotalCount, and an
					// unparsable one changes neither. A non-empty backup_set replaces the stored
					// set id.
					if (element.equalsIgnoreCase(rootElement)) {
						String recordCountString = parser.getAttributeValue("", "count");

						if (!TextUtils.isEmpty(recordCountString)) {
							try {
								int recordCount = Integer.parseInt(recordCountString);
								progressUpdater.setMaxProgressValue(recordCount);
								mCallsBackupStatus.TotalCount = recordCount;
							} catch (NumberFormatException e) {
								LogHelper.logDebug("Could not parse count to an integer: " + recordCountString);
							}
						} else {
							progressUpdater.setMaxProgressValue(10000);
						}

						String backupSetId = parser.getAttributeValue("", "backup_set");
						if (!TextUtils.isEmpty(backupSetId)) {
							mCallsBackupStatus.BackupSetId = backupSetId;
						}
					} else if (element.equalsIgnoreCase("call")) {
						String dateString = parser.getAttributeValue("", "date");

						if (!TextUtils.isEmpty(dateString)) {
							try {
								long date = Long.parseLong(dateString);

								if (mCallsBackupStatus.LastCallDate < date) {
									mCallsBackupStatus.LastCallDate = date;
								}
							} catch (NumberFormatException e) {
								LogHelper.logError(context, "Exception trying to parse date from xml file", e);
							}
						}

						progressUpdater.incrementProgress();
					}
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			// The status keeps whatever was read up to the failure
			LogHelper.logError(context, "Failed to create backup status from existing backup file", e);
		} finally {
			// The stream is closed after success or failure; an error while closing is only
			// logged.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logError(context, "Failed to close stream", e);
				}
			}
		}
	}

	/**
	 * Joins conditions with AND, putting nothing before the first: "(_id > ? OR date > ?)" plus
	 * "date >= ?" gives "(_id > ? OR date > ?) AND date >= ?".
	 */
	private static void appendCondition(StringBuilder filter, String condition) {
		if (filter.length() > 0) {
			filter.append(" AND ");
		}

		filter.append(condition);
	}

	/**
	 * Entry reported for a call that lacks a mandatory value.
	 */
	private static CallDetail getInvalidCall(String number, long date) {
		CallDetail callDetail = new CallDetail();
		// A null or empty number is reported as "(Unknown)".
		callDetail.setNumber(Common.isNullOrEmpty(number) ? "(Unknown)" : number);
		callDetail.setDate(date);
		return callDetail;
	}
}
