/*
 * Restores call-log records from an XML backup file into the device call log. loadXml opens the
 * backup stream, which may be encrypted, and walks the XML with a pull parser, handling each
 * "call" element. For each one it applies the conversation and minimum-date filters, builds
 * ContentValues for the columns the device supports, normalises the number and presentation
 * fields, optionally skips duplicates and inserts the row. A RestoreResult keeps counts of total,
 * processed, successful, duplicate and invalid records, and progress advances once per processed
 * record. insertCallLogsRecord retries after known insert failures, either by removing a column or
 * by truncating the duration.
 */
package com.mirazo.SMSBackupRestore.utilities.restore;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.RestoreResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides functions for restoring Call Logs.
 */
public class CallsRestoreProcessor extends RestoreProcessor {
    /**
     * Set in loadXml when the device's call log has a presentation column;
     * adjustRecordBeforeInsert uses it to choose between storing a presentation value and encoding
     * it in the number.
     */
    private boolean mAdjustUnknownNumbersOnKitKat;

    @Override
    protected RestoreResult loadXml(
            Context context,
            BackupFile backupFile,
            RestoreOptions options,
            @NonNull IProgressUpdater progressUpdater) throws CustomException {
        RestoreResult result = new RestoreResult("calls");

        KXmlParser parser = new KXmlParser();
        parser.setDeferBinaryDataProcessing(true);
        InputStream inputStream = null;
        String fullPath = backupFile.getFullPath();
        LogHelper.logDebug("Starting Restore from: " + fullPath);

        ContentResolver contentResolver = context.getContentResolver();
        // An empty password on the file falls back to the app-wide encryption password.
        String password = TextUtils.isEmpty(backupFile.getPassword()) ?
                BackupFileHelper.getEncryptionPassword(context) : backupFile.getPassword();
        try {
            inputStream = BackupFileHelper.Instance().createInputStream(context, backupFile.getFileName(), fullPath, password);
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            String[] columnNames = Common.getCallLogsColumnNames();
            String[] mandatoryColumnNames = Common.getCallLogsMandatoryColumnNames();

            // Columns present in the device's call-log provider, loaded with the mandatory
            // columns. The map is passed to setContentValues, and the presentation handling below
            // also depends on it.
            HashMap<String, Integer> existingColumns = Common.loadColumnList(
                    context,
                    BackupRestoreConstants.CALL_LOGS_CONTENT_URI,
                    mandatoryColumnNames);
            mAdjustUnknownNumbersOnKitKat =
                    existingColumns.containsKey(Calls.NUMBER_PRESENTATION);

            // Stops at the end of the document or when sCancelRestore is set; records inserted
            // before a cancel stay in the call log.
            while (eventType != XmlPullParser.END_DOCUMENT
                    && !sCancelRestore) {
                if (eventType == XmlPullParser.START_TAG
                        && parser.getName().equalsIgnoreCase("call")) {

                    // Every call element counts toward the total even when filtered out below;
                    // only selected records count as processed.
                    result.incrementTotalRecords();

                    // If only specific conversations should be restored, then filter them
                    ContactNumbers contactNumbers = options.ConversationToRestore;
                    // With no conversation filter every record is selected; otherwise the record's
                    // "number" attribute must belong to the chosen contacts.
                    boolean isSelected = contactNumbers == null ||
                            contactNumbers.containsNumber(parser.getAttributeValue("number"));

                    // Process only records more recent than the specified date (when set)
                    if (isSelected && (options.MinimumDate <= 0 ||
                        recordIsNewerThanDate(options.MinimumDate, parser))) {

                        // Reached only for selected records that are also newer than MinimumDate
                        // when it is positive; a MinimumDate of zero or less turns the date filter
                        // off.
                        result.incrementRecordsProcessed();

                        ContentValues contentValueToSave = new ContentValues();
                        setContentValues(contentValueToSave, parser, existingColumns, columnNames, mandatoryColumnNames);
                        adjustRecordBeforeInsert(parser, contentValueToSave);
                        boolean success = true;
                        boolean isDuplicate = false;

                        // The duplicate check runs after adjustRecordBeforeInsert, so a record is
                        // compared by number, date and type in the same form it would be stored. A
                        // match is counted as a duplicate and not inserted.
                        if (options.CheckDuplicates) {
                            long recordId = getCallLogsRecordId(context, contentValueToSave);
                            if (recordId >= 0) {
                                LogHelper.logDebug("Ignoring duplicate record no: " + result.getTotalRecords());
                                isDuplicate = true;
                            } else {
                                success = insertCallLogsRecord(contentResolver, contentValueToSave, context);
                            }
                        } else {
                            success = insertCallLogsRecord(contentResolver, contentValueToSave, context);
                        }

                        if (success) {
                            if (isDuplicate) {
                                result.incrementDuplicates();
                            } else {
                                result.incrementSuccessfulCount();
                            }
                        } else {
                            // A false result from insertCallLogsRecord (voicemail or a rejected
                            // call type) counts as invalid and keeps a summary of the call for
                            // reporting; other insert exceptions reach the catch below.
                            result.incrementInvalidCount();
                            result.addInvalidCall(getInvalidCall(contentValueToSave));
                        }

                        progressUpdater.incrementProgress();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Parser errors and rethrown insert exceptions both go to handleException along with
            // the number of records seen so far.
            handleException(e, context, fullPath, result.getTotalRecords(), 0);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                	LogHelper.logError(context, "Failed to close stream", e);
                }
            }
        }

        LogHelper.logDebug("Restore finished -\n" + result);
        return result;
    }

    @Override
    protected void performActionsBeforeRestore(
            Context context,
            @NonNull IProgressUpdater progressUpdater,
            int estimatedCount,
            RestoreOptions options) {
        // With a conversation filter the progress total is the number of selected contacts;
        // otherwise it is the estimate, and an estimate of exactly 10000 switches to the
        // unknown-count message.
        if (options.ConversationToRestore != null)
            progressUpdater.resetProgress(
                    context.getText(R.string.restoring_calls),
                    options.ConversationToRestore.getCount(),
                    context.getString(R.string.calls));
        else progressUpdater.resetProgress(estimatedCount == 10000 ?
                    context.getString(R.string.restoring_unknown_number_of_records) :
                    context.getText(R.string.restoring_calls),
                estimatedCount,
                context.getString(R.string.calls));
    }

    @Override
    protected void performActionsAfterRestore(
            Context context,
            IProgressUpdater progressUpdater,
            OperationResult result) {
        // Nothing to do after restoring Call Logs
    }

    @Override
    protected RestoreResult getBackupRestoreOperationResult(OperationResult operationResult){
        // The cast requires the calls result held by the OperationResult to be a RestoreResult.
        return (RestoreResult) operationResult.getCallsResult();
    }

    /**
     * Runs in two modes. When the presentation column exists, legacy number markers are moved into
     * that column. When it does not, the backup's presentation attribute is folded back into the
     * number so the row still has a number.
     */
    private void adjustRecordBeforeInsert(KXmlParser parser, ContentValues record){
        String contactNumber = record.getAsString(CallLog.Calls.NUMBER);
        if (mAdjustUnknownNumbersOnKitKat){
            // Number is present - convert legacy unknown numbers to a presentation value
            if (!TextUtils.isEmpty(contactNumber)){
                // Example: number "-3" becomes an empty number with presentation "4", "-2" gives
                // "2", and any other legacy marker gives "3".
                if (BackupRestoreConstants.LEGACY_UNKNOWN_NUMBERS.contains(contactNumber)){
                    record.put(CallLog.Calls.NUMBER, "");
                    switch (contactNumber){
                        case "-2":
                            record.put(Calls.NUMBER_PRESENTATION, "2");
                            break;
                        case "-3":
                            record.put(Calls.NUMBER_PRESENTATION, "4");
                            break;
                        default:
                            record.put(Calls.NUMBER_PRESENTATION, "3");
                            break;
                    }
                }
            } else {
                // Number is unknown - check if presentation already exists
                String presentation = record.getAsString(CallLog.Calls.NUMBER_PRESENTATION);
                // An empty number is stored with presentation "3" unless the backup already gave a
                // presentation other than PRESENTATION_ALLOWED.
                if (TextUtils.isEmpty(presentation) || presentation.equals(CallLog.Calls.PRESENTATION_ALLOWED + "")){
                    record.put(Calls.NUMBER_PRESENTATION, "3");
                }
            }
        } else {
            // Presentation column not found. The backup did not store this info...
            // Insert based on "number" to avoid exception
            if (TextUtils.isEmpty(contactNumber)){
                // Reverses the mapping above: presentation "2" gives "-2", "4" gives "-3", and any
                // other value or a missing attribute gives "-1". It reads from the parser because
                // the record holds no presentation column here.
                String presentation = parser.getAttributeValue("presentation");
                if (presentation != null){
                    switch (presentation){
                        case "2":
                            contactNumber = "-2";
                            break;
                        case "4":
                            contactNumber = "-3";
                            break;
                        default:
                            contactNumber = "-1";
                            break;
                    }
                }
                else {
                    contactNumber = "-1";
                }
            }
            // Also runs for a non-empty number, which it writes back unchanged.
            record.put(CallLog.Calls.NUMBER , contactNumber);

        }
    }

    /**
     * Returns the _id of the first call-log row with the same number, date and type, or -1 when
     * nothing matches or the query returns no cursor; the cursor is closed in every case.
     */
    @SuppressLint("MissingPermission")
    private long getCallLogsRecordId(Context context, ContentValues contentValueToSave) {
        String phoneNumber = contentValueToSave.getAsString(Calls.NUMBER);
        String timeMillis = contentValueToSave.getAsString(Calls.DATE);
        String mmsSize = contentValueToSave.getAsString(Calls.TYPE);

        String [] projection = new String[]{Calls._ID};
        String whereClause = Calls.NUMBER + " = ? AND " + Calls.DATE + " = ? AND " + Calls.TYPE + " = ?";
        String whereParams[] = new String[]{phoneNumber, timeMillis, mmsSize};

        Cursor cursor = null;
        try{
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, projection, whereClause, whereParams,null);
            if (cursor != null && cursor.getCount() > 0){
                cursor.moveToNext();
                return cursor.getLong(0);
            }
        }
        finally{
            if (cursor != null){
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Builds a report entry, using defaults for missing fields: number "(Unknown)", duration 0,
     * type -1 and date 0.
     */
    private CallDetail getInvalidCall(ContentValues contentValueToSave) {
        CallDetail callDetail = new CallDetail();

        String formattedNumber = contentValueToSave.getAsString(Calls.NUMBER);
        callDetail.setNumber((Common.isNullOrEmpty(formattedNumber)) ? "(Unknown)" : formattedNumber);

        Long duration = contentValueToSave.getAsLong(Calls.DURATION);
        if (duration == null) duration = 0L;
        callDetail.setDuration(duration);

        Integer type = contentValueToSave.getAsInteger(Calls.TYPE);
        if (type == null) type = -1;
        callDetail.setCallType(type);

        Long date = contentValueToSave.getAsLong(Calls.DATE);
        if (date == null) date = 0L;
        callDetail.setDate(date);

        return callDetail;
    }

    /**
     * Returns true once the row is inserted, and false when the provider's message mentions
     * voicemail or an invalid call type. It retries recursively after changing the values: a
     * message about raw_contact_id drops that column, and a NullPointerException from
     * Integer.intValue with a decimal duration truncates the duration, so "12.7" becomes "12". Any
     * other exception, or one with no message, is rethrown to loadXml.
     */
    @SuppressLint("MissingPermission")
    private boolean insertCallLogsRecord(ContentResolver contentResolver, ContentValues contentValues, Context context) {
        boolean success = true;

        try {
            contentResolver.insert(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, contentValues);
        } catch (IllegalArgumentException e) {
            LogHelper.logError(context, "Error inserting row", e);
            String exceptionMessage = e.getMessage();
            if (TextUtils.isEmpty(exceptionMessage)){
                throw e;
            }

            // Remove raw_contact_id column to avoid error
            if (exceptionMessage.contains("raw_contact_id")){
                LogHelper.logDebug("Removing raw_contact_id to avoid errors");
                contentValues.remove("raw_contact_id");
                return insertCallLogsRecord(contentResolver, contentValues, context);
            }
            // Ignore record if column is from voicemail table
            else if(exceptionMessage.contains("voicemail")) {
                LogHelper.logDebug("Ignoring record as voice mails are not allowed.");
                success = false;
            }
            else if (exceptionMessage.contains("Invalid value : type=")) {
                LogHelper.logDebug("Ignoring record as specified call type is not accepted by the phone.");
                success = false;
            }
            else{
                throw e;
            }
        } catch (NullPointerException e) {
            // Duration may not convert to int - report error and retry with a whole-number duration
            LogHelper.logError(context, "Error inserting row", e);
            logContentNullValues(contentValues);

            String exceptionMessage = e.getMessage();

            if (!TextUtils.isEmpty(exceptionMessage) &&
                    exceptionMessage.contains("int java.lang.Integer.intValue()")) {
                String durationInText = contentValues.getAsString(CallLog.Calls.DURATION);
                if (durationInText != null && durationInText.contains(".")){
                    LogHelper.logDebug("Converting duration to integer to avoid errors");
                    contentValues.put(CallLog.Calls.DURATION, durationInText.substring(0, durationInText.indexOf(".")));
                    return insertCallLogsRecord(contentResolver, contentValues, context);
                }
                else {
                    throw e;
                }
            } else throw e;
        }
        return success;
    }

    /**
     * Logs each key whose value is null, which shows which column is empty when an insert fails
     * with a NullPointerException.
     */
    private static void logContentNullValues(ContentValues contentValues)
    {
        if (contentValues == null) return;
        for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
            if (entry.getValue() == null) {
                LogHelper.logInfo(entry.getKey() + " from contentValueToSave is null");
            }
        }
    }
}
