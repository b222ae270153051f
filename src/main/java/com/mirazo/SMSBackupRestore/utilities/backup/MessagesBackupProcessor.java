/*
 * Backs up SMS, MMS, RCS chat and RCS file messages from the device's content providers into an
 * XML backup stream, and can rebuild its running status from an existing backup file.
 * createCursors opens one query per message kind and, when a filter pulled in conversations not
 * yet backed up, marks rows already covered by the saved status. exportRecords then drains the
 * cursors in the order SMS, RCS chats, MMS, RCS files, writing sms or mms elements. In backup
 * types 2 and 3 each export also advances a MessagesBackupStatus, and the update...Details methods
 * persist it and clear the per-run skip lists. That status keeps last ids, the newest date and a
 * Conversations map keyed by a prefix (S_, C_, M_ or F_) plus an address; export, skip marking and
 * the rescan of an old file all use the same keys.
 */
package com.mirazo.SMSBackupRestore.utilities.backup;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupOptions;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.BackupStatus;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessagesBackupStatus;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.KXmlSerializer;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PartsHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Per-run state lives in fields: the cursors, the loaded status, the skip lists and the column
 * maps are filled by createCursors and read by the export methods, so a run must call
 * createCursors before exportRecords and closeCursors afterwards.
 */
class MessagesBackupProcessor extends BackupProcessor {
    /**
     * Threshold that separates timestamps in seconds from timestamps in milliseconds. A stored
     * date above it is divided by 1000 before it is compared with the MMS date column, so
     * 1700000000123 becomes 1700000000; a value at or below it is used unchanged.
     */
    private static final long DATE_WITHOUT_MILLISECONDS = 9999999999L;

    /**
     * Query cursors opened by createCursors and drained by exportRecords. markMessagesToSkip walks
     * them first and rewinds them, and closeCursors releases them. The RCS cursors stay null
     * unless RCS backup applies.
     */
    private Cursor mSmsCursor;
    private Cursor mMmsCursor;
    private Cursor mRcsChatCursor;
    private Cursor mRcsFileCursor;
    /**
     * Maps a thread id to the address of that conversation. loadConversationThreads fills it, and
     * getMmsAddress and getSmsAddress look up thread_id values in it, so it must be loaded before
     * any cursor is exported or marked.
     */
    private LinkedHashMap<String, String> mConversations;
    /**
     * Set by createSmsCursor from the options. 2 and 3 select the archive and incremental filters
     * and status updates, matching the keys in getBackupStatusPreferenceKey; any other value gives
     * a plain filtered export.
     */
    private int mBackupType;
    /**
     * Status for archive and incremental runs, taken from getBackupStatus. The export methods
     * raise its last ids and last date and record the newest date per conversation key, and
     * updateArchiveModeDetails or updateIncrementalDetails store it.
     */
    private MessagesBackupStatus mMessagesBackupStatus;
    /**
     * Ids that markMessagesToSkip found already covered by the saved status, one list per message
     * kind. The export methods consult them only while mConversationsChanged is true, and they are
     * cleared after each archive or incremental run.
     */
    private final List<Long> mSmsesToSkip = new ArrayList<>();
    private final List<Long> mMmsesToSkip = new ArrayList<>();
    private final List<Long> mRcsChatsToSkip = new ArrayList<>();
    private final List<Long> mRcsFilesToSkip = new ArrayList<>();
    /**
     * Column map behind the MMS projection. exportMmsRecord loops up to its size and reads columns
     * by position, so it must describe the same query as mMmsCursor.
     */
    private HashMap<String, Integer> mMmsColumnList;
    /**
     * Column map behind the RCS chat projection, used the same way by exportRcsChatRecord.
     */
    private HashMap<String, Integer> mRcsChatColumnList;
    /**
     * True when the last filter built OR-ed in a clause for conversations not yet backed up. That
     * clause can bring back rows that were already saved, which is why markMessagesToSkip runs and
     * the skip lists are checked only in that case.
     */
    private boolean mConversationsChanged = false;

    @Override
    protected void closeCursors() {
        if (mSmsCursor != null) {
            mSmsCursor.close();
            mSmsCursor = null;
        }

        if (mMmsCursor != null) {
            mMmsCursor.close();
            mMmsCursor = null;
        }

        if (mRcsChatCursor != null) {
            mRcsChatCursor.close();
            mRcsChatCursor = null;
        }

        if (mRcsFileCursor != null) {
            mRcsFileCursor.close();
            mRcsFileCursor = null;
        }
    }

    @Override
    protected BackupStatus createBackupStatus(long date, String backupSetId) {
        return new MessagesBackupStatus(date, backupSetId);
    }

    @Override
    protected BackupStatus createBackupStatus(String jsonString) {
        Gson gson = new Gson();

        Type type = new TypeToken<MessagesBackupStatus>() {
        }.getType();

        return gson.fromJson(jsonString, type);
    }

    @Override
    @SuppressLint("SwitchIntDef")
    protected int createCursors(Context context, OperationResult result, BackupOptions backupOptions) {
        // Reset first. The archive and incremental filter builders called below set it again; in
        // other backup types none of them runs, so it stays false.
        mConversationsChanged = false;

        // The SMS cursor has to be built first. createSmsCursor stores mBackupType and loads
        // mMessagesBackupStatus, and the MMS and RCS builders read both.
        mSmsCursor = createSmsCursor(context, backupOptions);

        // We will run a call to backup mms eventually so let's retrieve the valid MMS messages
        // right now too.
        mMmsCursor = createMmsCursor(context, backupOptions);

        // RCS chats are queried only when the device check in Common passes and the options ask
        // for RCS. RCS files also need media backup, because each file row carries binary content.
        if (Common.isSamsungDevice() && backupOptions.shouldBackUpRcs()) {
            mRcsChatCursor = createRcsChatCursor(context, backupOptions);

            if (backupOptions.shouldBackUpMedia()) {
                mRcsFileCursor = createRcsFilesCursor(context, backupOptions);
            }
        }

        // The returned total adds the row counts of all open cursors and subtracts the rows marked
        // to skip. For example, 300 SMS plus 40 MMS with 25 marked rows gives 315. Marking runs
        // only when mConversationsChanged is true, that is, when the last filter built added the
        // clause for conversations not yet backed up.
        result.getMessagesResult().setEnabled(true);

        // To get total count, we will need to add the sms + mms counts for all backup modes
        return (mSmsCursor == null ? 0 : mSmsCursor.getCount()) +
                (mMmsCursor == null ? 0 : mMmsCursor.getCount()) +
                (mRcsChatCursor == null ? 0 : mRcsChatCursor.getCount()) +
                (mRcsFileCursor == null ? 0 : mRcsFileCursor.getCount()) -
                (mConversationsChanged ? markMessagesToSkip(context) : 0);
    }

    /**
     * Writes every row of the open cursors and returns how many rows were visited, skipped and
     * invalid ones included. Each loop checks for cancellation on every row, and later loops are
     * not entered once cancellation has been requested. Rows exported as valid feed the successful
     * count. Invalid SMS and MMS rows add to the invalid count and also add a summary Message to
     * the result.
     */
    @Override
    protected int exportRecords(Context context, KXmlSerializer serializer,
                                @NonNull IProgressUpdater progressUpdater, OperationResult result,
                                DateFormat readableDateFormat, int backupType,
                                boolean exportReadableDate, boolean exportContactName)
            throws IOException, CustomException {
        LogHelper.logDebug("Exporting messages to backup file...");

        int validMessageCount = 0;
        int invalidMessageCount = 0;
        int processedSmsCount = 0;

        String[] columnNames = Common.getSmsColumnNames();

        Set<String> mandatoryColumnsSet = new HashSet<>(Arrays.asList(Common.getSmsMandatoryColumnNames()));

        // Read once per run so that every record type applies the same time zone rule.
        boolean adjustForTimeZone = getAdjustTimeZoneSetting(context);

        TimeZone localTimeZone = TimeZone.getDefault();

        // Without a date column the readable date option is switched off for all record types, not
        // only for SMS.
        int dateIndexInSmsCursor = mSmsCursor.getColumnIndex("date");

        if (exportReadableDate) {
            if (dateIndexInSmsCursor < 0) {
                exportReadableDate = false;
            }
        }

        // exportSmsRecord looks up contact names from this raw address column. If the column is
        // missing, the option is switched off for every record type.
        int addressIndex = -1;

        if (exportContactName) {
            addressIndex = mSmsCursor.getColumnIndex("address");

            if (addressIndex < 0) {
                exportContactName = false;
            }
        }

        int messageId = mSmsCursor.getColumnIndex("_id");

        BackupRestoreOperationResult messagesResult = result.getMessagesResult();

        while (mSmsCursor.moveToNext()) {
            if (BackupProcessor.isCancelRequested()) {
                result.setCancelled(true);
                break;
            }

            long currentMessageId;

            // An IllegalStateException while reading the id is logged and turned into a
            // CustomException that carries the wipe_needed string, which ends the whole export.
            try {
                currentMessageId = mSmsCursor.getLong(messageId);
            } catch (IllegalStateException ex) {
                LogHelper.logError(context, "Unexpected error", ex);
                throw new CustomException(context.getString(R.string.wipe_needed));
            }

            // Counted before the export call, so skipped and invalid rows still add to the
            // returned total.
            validMessageCount++;

            int isInvalid = exportSmsRecord(context, serializer, mSmsCursor, columnNames,
                    mandatoryColumnsSet, exportReadableDate, readableDateFormat, exportContactName,
                    addressIndex, adjustForTimeZone, localTimeZone, currentMessageId,
                    dateIndexInSmsCursor);

            // Skipped rows add to neither the successful count nor the invalid count.
            if (isInvalid == EXPORT_RESULT_INVALID) {
                invalidMessageCount++;
                messagesResult.addInvalidMessage(getInvalidMessage(mSmsCursor, context));
            } else if (isInvalid == EXPORT_RESULT_VALID) {
                processedSmsCount++;
            }

            progressUpdater.incrementProgress();
        }

        // exportRcsChatRecord returns only valid or skipped, so this loop never adds to the
        // invalid count.
        if (mRcsChatCursor != null && !BackupProcessor.isCancelRequested()) {
            while (mRcsChatCursor.moveToNext()) {
                if (BackupProcessor.isCancelRequested()) {
                    result.setCancelled(true);
                    break;
                }

                int isInvalid = exportRcsChatRecord(context, serializer, mRcsChatCursor,
                        exportReadableDate, readableDateFormat, exportContactName);

                if (isInvalid == EXPORT_RESULT_VALID) {
                    processedSmsCount++;
                }

                validMessageCount++;
                progressUpdater.incrementProgress();
            }
        }

        // For an invalid MMS the summary comes from getInvalidMms, which returns null when the row
        // has no positive id.
        if (mMmsCursor != null && !BackupProcessor.isCancelRequested()) {
            while (mMmsCursor.moveToNext()) {
                if (BackupProcessor.isCancelRequested()) {
                    result.setCancelled(true);
                    break;
                }

                int isInvalid = exportMmsRecord(context, serializer, mMmsCursor,
                        exportReadableDate, readableDateFormat, exportContactName, adjustForTimeZone,
                        localTimeZone);

                if (isInvalid == EXPORT_RESULT_INVALID) {
                    invalidMessageCount++;
                    messagesResult.addInvalidMessage(getInvalidMms(context, mMmsCursor,
                            adjustForTimeZone, localTimeZone));
                } else if (isInvalid == EXPORT_RESULT_VALID) {
                    processedSmsCount++;
                }

                validMessageCount++;
                progressUpdater.incrementProgress();
            }
        }

        // Only valid results are counted here. A file row whose binary export failed adds to
        // neither the successful count nor the invalid count.
        if (mRcsFileCursor != null && !BackupProcessor.isCancelRequested()) {
            while (mRcsFileCursor.moveToNext()) {
                if (BackupProcessor.isCancelRequested()) {
                    result.setCancelled(true);
                    break;
                }

                int isInvalid = exportRcsFilesRecord(context, serializer, mRcsFileCursor,
                        exportReadableDate, readableDateFormat, exportContactName);

                if (isInvalid == EXPORT_RESULT_VALID) {
                    processedSmsCount++;
                }

                validMessageCount++;
                progressUpdater.incrementProgress();
            }
        }

        messagesResult.setSuccessfulCount(processedSmsCount);
        messagesResult.setInvalidCount(invalidMessageCount);

        // For types 2 and 3 the displayed total is the running TotalCount kept in the status,
        // which carries over from earlier runs and grows by this run's rows. For example, 1200
        // saved plus 35 now shows 1235. Other types show only this run's count.
        switch (backupType) {
            case 2:
            case 3:
                // Since incremental backup mode doesn't export all the data every time, we need to
                // keep readding the count here.
                mMessagesBackupStatus.TotalCount += validMessageCount;

                messagesResult.setTotalCountForDisplay(mMessagesBackupStatus.TotalCount);
                break;

            default:
                messagesResult.setTotalCountForDisplay(validMessageCount);
                break;
        }

        // Only a run with no invalid rows and no cancellation clears that mode's stored list of
        // conversations not yet backed up, together with its exclude list.
        if (invalidMessageCount == 0 && !BackupProcessor.isCancelRequested()) {
            // Remove the not backed up preference since the backup was successful
            if (backupType == 2) {
                PreferenceHelper.removePreference(context,
                        "archive_conversations_not_backed_up");
                PreferenceHelper.removePreference(context,
                        "archive_conversations_not_backed_up_exclude");
            } else if (backupType == 3) {
                PreferenceHelper.removePreference(context,
                        "incremental_conversations_not_backed_up");
                PreferenceHelper.removePreference(context,
                        "incremental_conversations_not_backed_up_exclude");
            }
        }

        return validMessageCount;
    }

    @Override
    protected boolean exportXmlElement(KXmlSerializer serializer, KXmlParser parser, String elementName)
            throws IOException, XmlPullParserException {
        boolean hasResetLastParserState = false;

        // we need to copy the element since it is in binary format
        if (elementName.equalsIgnoreCase("part")) {
            // the binary data is contained in the attribute data -> copy all attributes
            int count = parser.getAttributeCount();

            for (int index = 0; index < count; index++) {
                String name = parser.getAttributeName(index);

                if (name.equals("data")) {
                    serializer.startAttribute(name);

                    parser.readAndAppendBinaryDataToWriter(serializer.getWriter());

                    serializer.endAttribute();
                } else // simply copy the other attributes
                {
                    serializer.attribute("", name, getAttributeValue(parser, index));
                }
            }
        } else // all other elements can be copied directly
        {
            copyAllAttributes(serializer, parser);

            // Only sms and mms elements set the returned flag; their nested content is not handled
            // in this method.
            hasResetLastParserState = elementName.equalsIgnoreCase("sms") ||
                    elementName.equalsIgnoreCase("mms");
        }
        return hasResetLastParserState;
    }

    @Override
    protected void finalizeResultsAfterBackup(OperationResult result, long totalFileSize) {
        result.getMessagesResult().setFileSizeBytes(totalFileSize);
    }

    /**
     * Returns 0 until an archive status has been loaded; the date getter and the id getter below
     * both follow this rule.
     */
    @Override
    protected long getArchiveLastBackedUpRecordDate() {
        return mMessagesBackupStatus == null ? 0 : mMessagesBackupStatus.LastMessageDate;
    }

    @Override
    protected long getArchiveLastBackedUpRecordId() {
        return mMessagesBackupStatus == null ? 0 : mMessagesBackupStatus.LastSmsId;
    }

    /**
     * A plain message for a local backup. When a transfer set id is present, the message names the
     * remote device and is passed through Common.fromHtml.
     */
    @Override
    protected CharSequence getBackupProgressMessage(Context context, BackupOptions backupOptions) {
        if (TextUtils.isEmpty(backupOptions.getTransferSetId())) {
            return context.getText(R.string.backing_messages);
        } else {
            return Common.fromHtml(context.getString(R.string.backing_messages_for, backupOptions.getRemoteDeviceName()));
        }
    }

    @Override
    protected String getBackupUnit(Context context) {
        return context.getString(R.string.messages);
    }

    /**
     * Returns 0 when no status is loaded, otherwise the running total kept across incremental
     * runs.
     */
    @Override
    protected int getCurrentIncrementalRecordCount() {
        return mMessagesBackupStatus != null ? mMessagesBackupStatus.TotalCount : 0;
    }

    /**
     * Counts messages newer than lastBackupTime without touching the export cursors. Each query
     * projects only the date column and is closed in the finally block. The options come from
     * preferences rather than from a caller. A SecurityException or any other failure is logged,
     * and the count reached so far is returned.
     */
    @Override
    protected int getRecordsPendingBackup(Context context, long lastBackupTime) {
        int recordCount = 0;
        Cursor smsCursor = null;
        Cursor mmsCursor = null;
        Cursor rcsChatCursor = null;
        Cursor rcsFilesCursor = null;

        try {
            BackupOptions backupOptions = new BackupOptions.BackupOptionsBuilder()
                    .setBackUpSelectedConversationsOnly(
                            PreferenceHelper.getBooleanPreference(context, "Selected Conversations Only"))
                    .setBackUpMedia(
                            PreferenceHelper.getBooleanPreference(context, "enable_media_backup"))
                    .create();

            // SMS dates are compared in the unit that lastBackupTime comes in. The same filter
            // string is reused for both RCS queries.
            String smsFilter = "date > " +
                    lastBackupTime;

            String conversationsFilter = ConversationProcessor.getConversationFilter(context, backupOptions);

            if (!TextUtils.isEmpty(conversationsFilter)) {
                smsFilter += " AND " + conversationsFilter;
            }

            smsCursor = context.getContentResolver().query(BackupRestoreConstants.SMS_CONTENT_URI,
                    new String[]{"date"}, smsFilter, null, null);

            if (smsCursor != null) {
                recordCount = smsCursor.getCount();
            }

            // The MMS date column holds seconds, so lastBackupTime is divided by 1000 when it is
            // above the threshold; 1700000000123 gives date > 1700000000. At or below the
            // threshold the MMS filter gets neither a date condition nor a conversation condition.
            String mmsFilter = "";

            if (lastBackupTime > DATE_WITHOUT_MILLISECONDS) {
                lastBackupTime /= 1000;

                mmsFilter = "date > " +
                        lastBackupTime;
                if (!TextUtils.isEmpty(conversationsFilter)) {
                    mmsFilter += " AND " +
                            conversationsFilter;
                }
            }

            // Without media backup only text-only MMS are counted, the same rule createMmsCursor
            // applies.
            if (!backupOptions.shouldBackUpMedia()) {
                if (TextUtils.isEmpty(mmsFilter)) {
                    mmsFilter = "text_only = 1" + " ";
                } else {
                    mmsFilter = "(" + mmsFilter + ") " +
                            "AND (" + "text_only = 1" + " )";
                }
            }

            mmsCursor = context.getContentResolver().query(BackupRestoreConstants.MMS_CONTENT_URI,
                    new String[]{"date"}, mmsFilter, null, null);

            if (mmsCursor != null) {
                recordCount += mmsCursor.getCount();
            }

            // Here the enable_rcs_backup preference gates the RCS counts, while createCursors
            // relies on the options instead.
            if (Common.isSamsungDevice() && PreferenceHelper.getBooleanPreference(context, "enable_rcs_backup")) {
                rcsChatCursor = context.getContentResolver().query(BackupRestoreConstants.RCS_CHAT_CONTENT_URI,
                        new String[]{"date"}, smsFilter, null, null);

                if (rcsChatCursor != null) {
                    recordCount += rcsChatCursor.getCount();
                }

                if (backupOptions.shouldBackUpMedia()) {
                    rcsFilesCursor = context.getContentResolver().query(BackupRestoreConstants.RCS_FILES_URI,
                            new String[]{"date"}, smsFilter, null, null);

                    if (rcsFilesCursor != null) {
                        recordCount += rcsFilesCursor.getCount();
                    }
                }
            }
        } catch (SecurityException se) {
            LogHelper.logWarn("SecurityException fetching messages. We may not have permission.");
        } catch (Exception e) {
            LogHelper.logError(context, "Could not find records to backup", e);
        } finally {
            if (smsCursor != null) {
                smsCursor.close();
            }

            if (mmsCursor != null) {
                mmsCursor.close();
            }

            if (rcsChatCursor != null) {
                rcsChatCursor.close();
            }

            if (rcsFilesCursor != null) {
                rcsFilesCursor.close();
            }
        }

        return recordCount;
    }

    @Override
    protected void loadConversationThreads(Context context) {
        super.loadConversationThreads(context);

        try {
            LogHelper.logDebug("Loading list of conversations...");
            mConversations = ConversationProcessor.getThreads(context);
            LogHelper.logDebug("Loaded " + mConversations.size() + " conversations");
        } catch (Exception e) {
            LogHelper.logError(context, "Could not load list of conversations", e);
        }
    }

    /**
     * Rewrites an existing backup, leaving out the conversations in contactNumbers. An sms or mms
     * whose address is not in the set is written to the output and the method returns true. One
     * whose address is in the set writes nothing and returns false. Each sms and mms advances
     * progress once, and any other element returns true without output.
     */
    @Override
    protected boolean processXmlElementToRemoveConversation(KXmlSerializer serializer, KXmlParser parser,
                                                            @NonNull IProgressUpdater progressUpdater,
                                                            ContactNumbers contactNumbers, String elementName)
            throws IOException, XmlPullParserException {
        if (elementName.equalsIgnoreCase("sms")) {
            boolean shouldSkipElement = false;

            String number = getAttributeValue(parser, "address");

            if (!contactNumbers.containsNumber(number)) {
                serializer.startTag("", "sms");

                copyAllAttributes(serializer, parser);

                serializer.endTag("", "sms");

                shouldSkipElement = true;
            }

            progressUpdater.incrementProgress();

            return shouldSkipElement;
        } else if (elementName.equalsIgnoreCase("mms")) {
            boolean shouldSkipElement = false;

            String number = getAttributeValue(parser, "address");

            if (!contactNumbers.containsNumber(number)) {
                // For mms the nested parts and addrs are copied by reading ahead in the parser.
                // The closing mms tag is written here because the helper returns when it reaches
                // that tag without writing it.
                serializer.startTag("", "mms");

                processMmsElementDuringRemoveConversation(parser, serializer);

                serializer.endTag("", "mms");

                shouldSkipElement = true;
            }

            progressUpdater.incrementProgress();

            return shouldSkipElement;
        }

        return true;
    }

    /**
     * Saves the status under the archive key that getBackupStatusPreferenceKey(2) returns, then
     * clears the skip state so the next run starts without stale ids.
     */
    @Override
    protected void updateArchiveModeDetails(Context context) {
        // Update preferences
        PreferenceHelper.setJsonPreference(context, "archive_messages_status",
                mMessagesBackupStatus);

        mConversationsChanged = false;
        mSmsesToSkip.clear();
        mMmsesToSkip.clear();
        mRcsChatsToSkip.clear();
        mRcsFilesToSkip.clear();
    }

    /**
     * Saves the status under the incremental key that getBackupStatusPreferenceKey(3) returns and
     * clears the skip state, the same way as the archive variant.
     */
    @Override
    protected void updateIncrementalDetails(Context context) {
        // Update preferences
        PreferenceHelper.setJsonPreference(context, "incremental_messages_status",
                mMessagesBackupStatus);

        mConversationsChanged = false;
        mSmsesToSkip.clear();
        mMmsesToSkip.clear();
        mRcsChatsToSkip.clear();
        mRcsFilesToSkip.clear();
    }

    /**
     * Rebuilds the status by scanning an existing backup file. It reads the count and backup_set
     * attributes of the root element, then for each sms and mms element keeps the newest date per
     * prefixed address and the newest date overall. Binary data is skipped while parsing. Any
     * exception is logged and ends the scan, keeping whatever was gathered, and the stream is
     * closed in every case.
     */
    @Override
    protected void updateStatusFromExistingArchiveFile(Context context, String backupFolder, String fileName, IProgressUpdater progressUpdater, String rootElement) {
        mMessagesBackupStatus = (MessagesBackupStatus) getBackupStatus();

        LogHelper.logDebug("Starting to create backup status from existing backup file...");

        // When neither an SMS id nor an MMS id was ever recorded, all four last ids are set near
        // the top of the long range. No real id is above them, so every row goes through the
        // per-conversation date check in markMessagesToSkip instead of passing as new.
        if ((mMessagesBackupStatus.LastSmsId == -1) && (mMessagesBackupStatus.LastMmsId == -1)) {
            mMessagesBackupStatus.LastSmsId = 9223372036854775806L;
            mMessagesBackupStatus.LastMmsId = 9223372036854775806L;
            mMessagesBackupStatus.LastRcsChatId = 9223372036854775806L;
            mMessagesBackupStatus.LastRcsFileId = 9223372036854775806L;
        }

        // Progress starts with a maximum of 1 until the root count has been read.
        progressUpdater.resetProgress(context.getString(R.string.processing_existing_backup), 1, getBackupUnit(context));

        // Open backup file
        InputStream is = null;

        try {
            is = BackupFileHelper.Instance().createInputStream(context,
                    fileName,
                    new BackupFile(backupFolder, fileName).getFullPath(),
                    BackupFileHelper.getEncryptionPassword(context));

            // we need to parse the xml extract the date from there and increase our progress counter
            KXmlParser parser = createXmlPullParser();
            parser.setInput(is, null);
            parser.setIgnoreBinaryData(true);

            int eventType = parser.getEventType();

            do {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // do nothing - wait until we get the start tag for the root element
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    return;
                } else {
                    String element = parser.getName();

                    if (eventType == XmlPullParser.START_TAG) {
                        if (element.equalsIgnoreCase(rootElement)) {
                            // This is the root node, retrieve the count
                            LogHelper.logDebug("Trying to load record count in file...");
                            // The count becomes both the progress maximum and TotalCount. An
                            // unparsable count leaves both as they were; a missing count sets only
                            // the maximum, to 10000.
                            String recordCountString = parser.getAttributeValue("", "count");
                            if (!TextUtils.isEmpty(recordCountString)) {
                                LogHelper.logDebug("Found count string: " + recordCountString);
                                try {
                                    int recordCount = Integer.parseInt(recordCountString);
                                    progressUpdater.setMaxProgressValue(recordCount);
                                    mMessagesBackupStatus.TotalCount = recordCount;
                                } catch (NumberFormatException exc) {
                                    LogHelper.logDebug("Could not parse count to an integer: " + recordCountString);
                                }
                            } else {
                                LogHelper.logDebug("Count not found.");
                                // As a fall back, set max value of progress bar to 10000
                                progressUpdater.setMaxProgressValue(10000);
                            }

                            // BackupSetId is replaced only when the file names a backup set.
                            String backupSetId = parser.getAttributeValue("backup_set");
                            if (!(TextUtils.isEmpty(backupSetId))) {
                                mMessagesBackupStatus.BackupSetId = backupSetId;
                            }
                        } else if (element.equalsIgnoreCase("sms") || element.equalsIgnoreCase("mms")) {
                            String phoneNumber = parser.getAttributeValue("", "address");
                            String dateString = parser.getAttributeValue("", "date");
                            // s_chat equal to 1 marks records written by the RCS export methods,
                            // so the key gets the same prefix those methods used: C_ for chat sms,
                            // S_ for plain sms, F_ for file mms and M_ for plain mms.
                            String isChat = parser.getAttributeValue("", "s_chat");

                            // Elements without an address or a date still advance progress but
                            // change no status.
                            if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(dateString)) {
                                String addressKey;

                                if (element.equalsIgnoreCase("sms")) {
                                    if ("1".equals(isChat)) {
                                        addressKey = "C_";
                                    } else {
                                        addressKey = "S_";
                                    }
                                } else {
                                    if ("1".equals(isChat)) {
                                        addressKey = "F_";
                                    } else {
                                        addressKey = "M_";
                                    }
                                }

                                // Keeps the newest date per key. For example, two S_ elements for
                                // one address dated 1000 and 1500 leave 1500 whatever their order.
                                // A date that does not parse is logged and skipped.
                                try {
                                    long date = Long.parseLong(dateString);

                                    Long phoneNumberDate = mMessagesBackupStatus.Conversations.get(addressKey + phoneNumber);

                                    if ((phoneNumberDate == null) || (date > phoneNumberDate)) {
                                        mMessagesBackupStatus.Conversations.put(addressKey + phoneNumber, date);
                                    }

                                    if (mMessagesBackupStatus.LastMessageDate < date) {
                                        mMessagesBackupStatus.LastMessageDate = date;
                                    }
                                } catch (NumberFormatException e) {
                                    LogHelper.logError(context, "Exception trying to parse date from xml file", e);
                                }
                            }

                            progressUpdater.incrementProgress();
                        }
                    }
                }
                eventType = parser.next();
            } while (true);
        } catch (Exception e) {
            LogHelper.logError(context, "Failed to create backup status from existing backup file", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogHelper.logError(context, "Failed to close stream", e);
                }
            }
        }
    }

    /**
     * Source-only marker that limits export results to the three constants below. Valid rows count
     * as processed, invalid rows are reported, and skipped rows are ones that markMessagesToSkip
     * put on a skip list.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EXPORT_RESULT_VALID, EXPORT_RESULT_INVALID, EXPORT_RESULT_SKIPPED})
    private @interface ExportResult {
    }

    private static final int EXPORT_RESULT_VALID = 0;
    private static final int EXPORT_RESULT_INVALID = 1;
    private static final int EXPORT_RESULT_SKIPPED = 2;

    /**
     * Builds the selection for archive mode: rows with an id above lastId or, when lastDate is
     * non-zero, a date above it, then narrowed by the conversation filter. If some conversations
     * have not been backed up yet, their filter is OR-ed in and mConversationsChanged is set; that
     * branch can include rows already saved, which markMessagesToSkip later drops. The optional
     * date range wraps the whole expression. For example, lastId 120 and lastDate 0 with no other
     * filters give ( _id > 120 ).
     */
    @SuppressWarnings("ResourceType")
    private String createArchiveModeFilter(Context context, Long lastId, Long lastDate, BackupOptions backupOptions, boolean forMms) {
        String filter = "( " +
                "_id > " +
                lastId;

        if (lastDate != 0) {
            filter += " OR date > " +
                    lastDate;
        }

        filter += " )";

        String conversationFilter = ConversationProcessor.getConversationFilter(context, backupOptions);

        if (!TextUtils.isEmpty(conversationFilter)) {
            filter += " AND " +
                    conversationFilter;
        }

        String conversationsNotBackedUpFilter = ConversationProcessor.getNewThreadsFilterForArchive(context, backupOptions);

        // Every call overwrites the flag, so after createCursors it reflects the last cursor
        // built.
        if (TextUtils.isEmpty(conversationsNotBackedUpFilter)) {
            mConversationsChanged = false;
        } else {
            filter = "(" +
                    filter +
                    ") OR (" +
                    conversationsNotBackedUpFilter + ")";
            mConversationsChanged = true;
        }

        // The date range is applied outside the OR, so it also limits rows brought in by the
        // not-backed-up clause.
        if (!backupOptions.useDateFilter()) {
            return filter;
        }

        String dateFilter = getDateFilter(backupOptions, forMms);
        if (!TextUtils.isEmpty(dateFilter)) {
            filter = "(" +
                    filter +
                    ") AND " +
                    dateFilter;
        }

        return filter;
    }

    /**
     * Built the same way as createArchiveModeFilter, except that the conversations not yet backed
     * up come from the incremental list. It also overwrites mConversationsChanged on every call.
     */
    @SuppressWarnings("ResourceType")
    private String createIncrementalFilter(Context context, Long lastId, Long lastDate, BackupOptions backupOptions, boolean forMms) {
        String filter = "( " +
                "_id > " +
                lastId;

        if (lastDate != 0) {
            filter += " OR date > " +
                    lastDate;
        }

        filter += " )";

        String conversationFilter = ConversationProcessor.getConversationFilter(context, backupOptions);

        if (!TextUtils.isEmpty(conversationFilter)) {
            filter += " AND " +
                    conversationFilter;
        }

        String conversationsNotBackedUpFilter = ConversationProcessor.getNewThreadsFilterForIncremental(context, backupOptions);

        if (TextUtils.isEmpty(conversationsNotBackedUpFilter)) {
            mConversationsChanged = false;
        } else {
            filter = "(" +
                    filter +
                    ") OR (" +
                    conversationsNotBackedUpFilter + ")";
            mConversationsChanged = true;
        }

        if (!backupOptions.useDateFilter()) {
            return filter;
        }

        String dateFilter = getDateFilter(backupOptions, forMms);
        if (!TextUtils.isEmpty(dateFilter)) {
            filter = "(" +
                    filter +
                    ") AND " +
                    dateFilter;
        }

        return filter;
    }

    /**
     * Stores the backup type and, for types 2 and 3, loads the saved status before building the
     * SMS selection. For other types the selection is the conversation filter combined with the
     * optional date range; if the conversation filter is empty, the date range alone is used.
     * Columns come from Common.loadColumnList with the mandatory SMS names, and rows are sorted by
     * date ascending.
     */
    private Cursor createSmsCursor(Context context, BackupOptions backupOptions) {
        mBackupType = backupOptions.getBackupType();

        String smsFilter;

        switch (mBackupType) {
            case 2:
                mMessagesBackupStatus = (MessagesBackupStatus) getBackupStatus();

                smsFilter = createArchiveModeFilter(context, mMessagesBackupStatus.LastSmsId,
                        mMessagesBackupStatus.LastMessageDate, backupOptions, false);
                break;

            case 3:
                mMessagesBackupStatus = (MessagesBackupStatus) getBackupStatus();
                smsFilter = createIncrementalFilter(context, mMessagesBackupStatus.LastSmsId,
                        mMessagesBackupStatus.LastMessageDate, backupOptions, false);
                break;

            default:
                smsFilter = ConversationProcessor.getConversationFilter(context, backupOptions);

                if (backupOptions.useDateFilter()) {
                    String dateFilter = getDateFilter(backupOptions, false);
                    if (!TextUtils.isEmpty(smsFilter)) {
                        if (!TextUtils.isEmpty(dateFilter)) {
                            smsFilter = "(" +
                                    smsFilter +
                                    ") AND " +
                                    dateFilter;
                        }
                    } else {
                        smsFilter = dateFilter;
                    }
                }
                break;
        }

        HashMap<String, Integer> availableSmsColumns =
                Common.loadColumnList(context, BackupRestoreConstants.SMS_CONTENT_URI,
                        Common.getSmsMandatoryColumnNames());

        return context.getContentResolver().query(BackupRestoreConstants.SMS_CONTENT_URI,
                Common.createProjection(availableSmsColumns), smsFilter, null,
                "date ASC");
    }

    /**
     * Builds the MMS query like createSmsCursor, reusing the mBackupType and mMessagesBackupStatus
     * set there, so it must run after it. The saved last date is converted to seconds when above
     * the threshold, and the date range is also built in seconds. When media backup is off, only
     * rows with text_only = 1 are selected. The column map is kept in mMmsColumnList for
     * exportMmsRecord.
     */
    @SuppressLint("SwitchIntDef")
    private Cursor createMmsCursor(Context context, BackupOptions backupOptions) {
        String mmsFilter;
        long lastMessageDate;
        switch (mBackupType) {
            case 2:
                lastMessageDate = mMessagesBackupStatus.LastMessageDate;
                if (lastMessageDate > DATE_WITHOUT_MILLISECONDS) {
                    // MMS doesn't support milliseconds
                    lastMessageDate = lastMessageDate / 1000;
                }
                mmsFilter = createArchiveModeFilter(context, mMessagesBackupStatus.LastMmsId,
                        lastMessageDate, backupOptions, true);
                break;

            case 3:
                lastMessageDate = mMessagesBackupStatus.LastMessageDate;
                if (lastMessageDate > DATE_WITHOUT_MILLISECONDS) {
                    // MMS doesn't support milliseconds
                    lastMessageDate = lastMessageDate / 1000;
                }
                mmsFilter = createIncrementalFilter(context, mMessagesBackupStatus.LastMmsId,
                        lastMessageDate, backupOptions, true);
                break;

            default:
                mmsFilter = ConversationProcessor.getConversationFilter(context, backupOptions);

                if (backupOptions.useDateFilter()) {
                    String dateFilter = getDateFilter(backupOptions, true);
                    if (TextUtils.isEmpty(mmsFilter)) {
                        mmsFilter = dateFilter;
                    } else if (!TextUtils.isEmpty(dateFilter)) {
                        mmsFilter = "(" +
                                mmsFilter +
                                ") AND " +
                                dateFilter;
                    }
                }
                break;
        }

        if (!backupOptions.shouldBackUpMedia()) {
            if (TextUtils.isEmpty(mmsFilter)) {
                mmsFilter = "text_only = 1" + " ";
            } else {
                mmsFilter = "(" + mmsFilter + ") " +
                        "AND (" + "text_only = 1" + " )";
            }
        }

        mMmsColumnList = Common.loadColumnList(context, BackupRestoreConstants.MMS_CONTENT_URI, new String[0]);

        return context.getContentResolver().query(BackupRestoreConstants.MMS_CONTENT_URI,
                Common.createProjection(mMmsColumnList), mmsFilter, null,
                "date ASC");
    }

    /**
     * Builds the RCS chat query like the SMS one, using LastRcsChatId and the last date in
     * milliseconds unchanged. The column map is kept for the loop in exportRcsChatRecord.
     */
    private Cursor createRcsChatCursor(Context context, BackupOptions backupOptions) {
        String rcsChatFilter;
        switch (mBackupType) {
            case 2:
                rcsChatFilter = createArchiveModeFilter(context, mMessagesBackupStatus.LastRcsChatId,
                        mMessagesBackupStatus.LastMessageDate, backupOptions, false);
                break;

            case 3:
                rcsChatFilter = createIncrementalFilter(context, mMessagesBackupStatus.LastRcsChatId,
                        mMessagesBackupStatus.LastMessageDate, backupOptions, false);
                break;

            default:
                rcsChatFilter = ConversationProcessor.getConversationFilter(context, backupOptions);

                if (backupOptions.useDateFilter()) {
                    String dateFilter = getDateFilter(backupOptions, false);
                    if (!TextUtils.isEmpty(rcsChatFilter)) {
                        if (!TextUtils.isEmpty(dateFilter)) {
                            rcsChatFilter = "(" +
                                    rcsChatFilter +
                                    ") AND " +
                                    dateFilter;
                        }
                    } else {
                        rcsChatFilter = dateFilter;
                    }
                }
                break;
        }

        mRcsChatColumnList = Common.loadColumnList(context, BackupRestoreConstants.RCS_CHAT_CONTENT_URI, new String[0]);

        return context.getContentResolver().query(BackupRestoreConstants.RCS_CHAT_CONTENT_URI,
                Common.createProjection(mRcsChatColumnList), rcsChatFilter, null,
                "date ASC");
    }

    /**
     * Built with the same pattern from LastRcsFileId. Its column map is not kept, because
     * exportRcsFilesRecord reads columns by name.
     */
    private Cursor createRcsFilesCursor(Context context, BackupOptions backupOptions) {
        String rcsFileFilter;
        switch (mBackupType) {
            case 2:
                rcsFileFilter = createArchiveModeFilter(context, mMessagesBackupStatus.LastRcsFileId,
                        mMessagesBackupStatus.LastMessageDate, backupOptions, false);
                break;

            case 3:
                rcsFileFilter = createIncrementalFilter(context, mMessagesBackupStatus.LastRcsFileId,
                        mMessagesBackupStatus.LastMessageDate, backupOptions, false);
                break;

            default:
                rcsFileFilter = ConversationProcessor.getConversationFilter(context, backupOptions);

                if (backupOptions.useDateFilter()) {
                    String dateFilter = getDateFilter(backupOptions, false);
                    if (!TextUtils.isEmpty(rcsFileFilter)) {
                        if (!TextUtils.isEmpty(dateFilter)) {
                            rcsFileFilter = "(" +
                                    rcsFileFilter +
                                    ") AND " +
                                    dateFilter;
                        }
                    } else {
                        rcsFileFilter = dateFilter;
                    }
                }
                break;
        }

        HashMap<String, Integer> availableFileColumns =
                Common.loadColumnList(context, BackupRestoreConstants.RCS_FILES_URI, new String[0]);

        return context.getContentResolver().query(BackupRestoreConstants.RCS_FILES_URI,
                Common.createProjection(availableFileColumns), rcsFileFilter, null,
                "date ASC");
    }

    /**
     * Writes one mms element: the row's columns as attributes, then a parts element with one part
     * per provider part row, then an addrs element. A part whose binary export fails makes the
     * result invalid, but the element is still completed. For types 2 and 3 it raises the last MMS
     * id and the last date, and stores the date under M_ plus the resolved address.
     */
    private int exportMmsRecord(Context context, KXmlSerializer serializer, Cursor cursor,
                                Boolean exportReadableDate, DateFormat readableDateFormat,
                                Boolean exportContactName, boolean adjustForTimeZone,
                                TimeZone localTimeZone) throws IllegalArgumentException,
            IllegalStateException, IOException {
        boolean isInvalid = false;

        long mmsId = cursor.getLong(cursor.getColumnIndex("_id"));

        // The skip list is only meaningful when markMessagesToSkip ran in this run, which is when
        // mConversationsChanged is set.
        if (mConversationsChanged && mMmsesToSkip.contains(mmsId)) {
            LogHelper.logDebug("Skipping record since it's already backed up");
            return EXPORT_RESULT_SKIPPED;
        }

        serializer.startTag("", "mms");

        // The date is computed once in milliseconds, with any time zone adjustment, and reused for
        // the date attribute, the readable date and the status.
        long timestamp = getMmsDate(cursor, adjustForTimeZone, localTimeZone,
                getColumnValue(cursor, "msg_box"), context);

        String address = getMmsAddress(cursor);

        // add all columns as attributes to the xml node
        for (int i = 0; i < mMmsColumnList.size(); i++) {
            // Position i follows the projection built from mMmsColumnList, so the loop bound
            // matches this cursor's columns.
            String columnName = cursor.getColumnName(i);
            String value;

            try {
                if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                    // ignore the column. It cannot be processed
                    LogHelper.logDebug("Ignoring BLOB column: " + columnName + " from MMS Record.");
                    continue;
                }

                value = getColumnValue(cursor, columnName);
            } catch (SQLiteException e) {
                // The cursor type check can be inaccurate in some cases. Just check the error
                // message here to see to ignore the column if it is a BLOB field.

                String errorMessage = e.getMessage();

                if ((errorMessage != null) && errorMessage.contains("BLOB")) {
                    // ignore the column. It cannot be processed
                    LogHelper.logDebug("Ignoring BLOB column: " + columnName + " from MMS Record.");
                    continue;
                }

                throw e;
            }

            // The provider's address column is dropped and replaced by the address resolved from
            // thread_id. A thread with no known address gets no address attribute at all.
            switch (columnName) {
                case "address":
                    // skip, the address is written with the thread_id column
                    continue;

                case "date":
                    value = Long.toString(timestamp);
                    break;

                case "thread_id":
                    // the thread id itself is not exported, only the address of its conversation
                    if (!TextUtils.isEmpty(address)) {
                        serializer.attribute("", "address", address);
                    }
                    continue;
            }

            serializer.attribute("", columnName, value);
        }

        if (exportReadableDate) {
            serializer.attribute("", "readable_date", readableDateFormat.format(new Date(timestamp)));
        }

        if (exportContactName) {
            serializer.attribute("", "contact_name",
                    (TextUtils.isEmpty(address) ? "" : getContactName(context, address)));
        }

        if (mmsId >= 0) {
            ContentResolver messageResolver = context.getContentResolver();

            Cursor partCursor = messageResolver.query(
                    Uri.parse("content://mms/" + mmsId + "/part"),
                    null, null, null, null);
            if (partCursor != null) {
                int columnCount = partCursor.getColumnCount();

                serializer.startTag("", "parts");

                while (partCursor.moveToNext()) {
                    serializer.startTag("", "part");

                    for (int i = 0; i < columnCount; i++) {
                        String name = partCursor.getColumnName(i);

                        // _id, mid and _data are not written as attributes. When _data is
                        // non-empty, PartsHelper writes the binary content using the part's _id.
                        if (!(name.equalsIgnoreCase("_id")
                                || name.equalsIgnoreCase("mid")
                                || name.equalsIgnoreCase("_data"))) {
                            String value;

                            try {
                                if (partCursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                    // ignore the column. It cannot be processed
                                    LogHelper.logDebug("Ignoring BLOB column: " + name + " from Part Record.");
                                    continue;
                                }

                                value = getColumnValue(partCursor, name);
                            } catch (SQLiteException e) {
                                // The cursor type check can be inaccurate in some cases. Just check the error
                                // message here to see to ignore the column if it is a BLOB field.

                                String errorMessage = e.getMessage();

                                if ((errorMessage != null) && errorMessage.contains("BLOB")) {
                                    // ignore the column. It cannot be processed
                                    LogHelper.logDebug("Ignoring BLOB column: " + name + " from Part Record.");
                                    continue;
                                }

                                throw e;
                            }

                            serializer.attribute("", name, value);
                        }
                    }

                    String partData = partCursor.getString(partCursor.getColumnIndex("_data"));

                    if (!TextUtils.isEmpty(partData)) {
                        long pid = partCursor.getLong(partCursor.getColumnIndex("_id"));

                        if (!PartsHelper.exportPartBinaryData(context, pid, serializer, "content://mms/part/")) {
                            isInvalid = true;
                        }
                    }

                    serializer.endTag("", "part");
                }

                serializer.endTag("", "parts");

                partCursor.close();
            }

            // Each address row of the message becomes one addr element with its address, type and
            // charset.
            Cursor addressCursor = messageResolver.query(
                    Uri.parse("content://mms/" + mmsId + "/addr"),
                    new String[]{"address", "type", "charset"}, null, null, null);
            if (addressCursor != null) {
                serializer.startTag("", "addrs");

                while (addressCursor.moveToNext()) {
                    serializer.startTag("", "addr");

                    serializer.attribute("", "address", getColumnValue(addressCursor, "address"));
                    serializer.attribute("", "type", getColumnValue(addressCursor, "type"));
                    serializer.attribute("", "charset", getColumnValue(addressCursor, "charset"));

                    serializer.endTag("", "addr");
                }

                serializer.endTag("", "addrs");

                addressCursor.close();
            }
        }

        serializer.endTag("", "mms");

        // Status moves forward only for types 2 and 3. Ids and dates only ever increase, while the
        // conversation entry is overwritten with this message's date.
        switch (mBackupType) {
            case 3:
            case 2:
                if (mMessagesBackupStatus.LastMessageDate < timestamp) {
                    mMessagesBackupStatus.LastMessageDate = timestamp;
                }

                if (mMessagesBackupStatus.LastMmsId < mmsId) {
                    mMessagesBackupStatus.LastMmsId = mmsId;
                }

                if (address != null) {
                    mMessagesBackupStatus.Conversations.put("M_" + address, timestamp);
                }

                break;
        }

        return isInvalid ? EXPORT_RESULT_INVALID : EXPORT_RESULT_VALID;
    }

    /**
     * Writes an RCS chat row as an sms element tagged with s_chat=1, so a later rescan files it
     * under C_. Integer columns equal to 0, null values, BLOBs and the RCS-specific id columns are
     * left out. The address comes from thread_id, as for MMS. Nothing here sets the invalid flag.
     */
    private int exportRcsChatRecord(Context context, KXmlSerializer serializer, Cursor cursor,
                                    Boolean exportReadableDate, DateFormat readableDateFormat,
                                    Boolean exportContactName) throws IllegalArgumentException,
            IllegalStateException, IOException {
        long rcsChatId = cursor.getLong(cursor.getColumnIndex("_id"));

        if (mConversationsChanged && mRcsChatsToSkip.contains(rcsChatId)) {
            LogHelper.logDebug("Skipping Chat record since it's already backed up");
            return EXPORT_RESULT_SKIPPED;
        }

        serializer.startTag("", "sms");

        // The raw date in milliseconds is used without time zone adjustment, the same way
        // markMessagesToSkip compares chat dates.
        long timestamp = cursor.getLong(cursor.getColumnIndex("date"));

        String address = getMmsAddress(cursor);

        // add all columns as attributes to the xml node
        for (int i = 0; i < mRcsChatColumnList.size(); i++) {
            // Columns are read by position up to the size of mRcsChatColumnList, which built this
            // cursor's projection.
            String columnName = cursor.getColumnName(i);
            String value;

            try {
                if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                    // ignore the column. It cannot be processed
                    LogHelper.logDebug("Ignoring BLOB column: " + columnName + " from RCS Chat Record.");
                    continue;
                } else if ((cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) && (cursor.getInt(i) == 0)) {
                    // integer columns with a value of 0 are not exported
                    continue;
                }

                value = cursor.getString(i);
            } catch (SQLiteException e) {
                // The cursor type check can be inaccurate in some cases. Just check the error
                // message here to see to ignore the column if it is a BLOB field.

                String errorMessage = e.getMessage();

                if ((errorMessage != null) && errorMessage.contains("BLOB")) {
                    // ignore the column. It cannot be processed
                    LogHelper.logDebug("Ignoring BLOB column: " + columnName + " from MMS Record.");
                    continue;
                }

                throw e;
            }

            switch (columnName) {
                // RCS specific columns are not exported
                case "thread_id":
                case "rcsdb_id":
                case "sim_imsi":
                case "_id":
                    continue;

                case "date":
                    value = Long.toString(timestamp);
                    break;
            }

            // Null values are left out instead of written as empty attributes.
            if (value != null) {
                serializer.attribute("", columnName, value);
            }
        }

        // Mark the record as a chat message exported as an sms
        serializer.attribute("", "s_chat", "1");

        if (exportReadableDate) {
            serializer.attribute("", "readable_date", readableDateFormat.format(new Date(timestamp)));
        }

        if (exportContactName) {
            serializer.attribute("", "contact_name",
                    (TextUtils.isEmpty(address) ? "" : getContactName(context, address)));
        }

        serializer.endTag("", "sms");

        boolean isInvalid = false;

        // For types 2 and 3 this raises LastRcsChatId and the last date, and records the date
        // under C_ plus the address.
        switch (mBackupType) {
            case 3:
            case 2:
                if (mMessagesBackupStatus.LastMessageDate < timestamp) {
                    mMessagesBackupStatus.LastMessageDate = timestamp;
                }

                if (mMessagesBackupStatus.LastRcsChatId < rcsChatId) {
                    mMessagesBackupStatus.LastRcsChatId = rcsChatId;
                }

                if (address != null) {
                    mMessagesBackupStatus.Conversations.put("C_" + address, timestamp);
                }

                break;
        }

        return isInvalid ? EXPORT_RESULT_INVALID : EXPORT_RESULT_VALID;
    }

    /**
     * Writes an RCS file row as an mms element with a fixed set of attributes, one part with seq 0
     * that carries the binary, and one addr. The content type and numeric codes are written as
     * given. A failed binary export makes the result invalid. s_chat=1 lets a later rescan file
     * the element under F_.
     */
    private int exportRcsFilesRecord(Context context, KXmlSerializer serializer, Cursor cursor,
                                     Boolean exportReadableDate, DateFormat readableDateFormat,
                                     Boolean exportContactName) throws IllegalArgumentException,
            IllegalStateException, IOException {
        long rcsFileId = cursor.getLong(cursor.getColumnIndex("_id"));

        if (mConversationsChanged && mRcsFilesToSkip.contains(rcsFileId)) {
            LogHelper.logDebug("Skipping record since it's already backed up");
            return EXPORT_RESULT_SKIPPED;
        }

        serializer.startTag("", "mms");

        // The row's type column is written as msg_box and also picks the addr type further down.
        String msgBox = getColumnValue(cursor, "type");
        long timestamp = cursor.getLong(cursor.getColumnIndex("date"));
        String address = getColumnValue(cursor, "address");

        // add attributes that we need that aren't mapped properly
        serializer.attribute("", "date", Long.toString(timestamp));
        serializer.attribute("", "msg_box", msgBox);
        serializer.attribute("", "read", getColumnValue(cursor, "read"));
        serializer.attribute("", "status", getColumnValue(cursor, "status"));
        serializer.attribute("", "ct_t", "application/vnd.wap.multipart.related");
        serializer.attribute("", "m_type", "132");
        serializer.attribute("", "text_only", "0");
        serializer.attribute("", "m_size", getColumnValue(cursor, "file_size"));
        serializer.attribute("", "m_id", getColumnValue(cursor, "imdn_message_id"));
        // Unlike MMS, the address is the row's own address column, not a thread lookup.
        serializer.attribute("", "address", address);
        // Mark the record as a chat file exported as an mms
        serializer.attribute("", "s_chat", "1");

        if (exportReadableDate) {
            serializer.attribute("", "readable_date", readableDateFormat.format(new Date(timestamp)));
        }

        if (exportContactName) {
            serializer.attribute("", "contact_name",
                    (TextUtils.isEmpty(address) ? "" : getContactName(context, address)));
        }

        serializer.startTag("", "parts");

        serializer.startTag("", "part");
        // RCS files only have one part per file record, so it will always be sequence 0
        serializer.attribute("", "seq", "0");
        serializer.attribute("", "ct", getColumnValue(cursor, "content_type"));
        serializer.attribute("", "cl", getColumnValue(cursor, "file_name"));

        boolean isInvalid = false;

        if (!PartsHelper.exportPartBinaryData(context, rcsFileId, serializer, "content://im/ft_file/")) {
            isInvalid = true;
        }

        serializer.endTag("", "part");

        serializer.endTag("", "parts");

        serializer.startTag("", "addrs");

        serializer.startTag("", "addr");

        serializer.attribute("", "address", address);

        // Common.isIncomingMessage on the type column chooses between the two addr type codes.
        serializer.attribute("", "type", (Common.isIncomingMessage(msgBox) ?
                "137" :
                "151"));

        serializer.endTag("", "addr");

        serializer.endTag("", "addrs");

        serializer.endTag("", "mms");

        // For types 2 and 3 this raises LastRcsFileId and the last date, and records the date
        // under F_ plus the address.
        switch (mBackupType) {
            case 3:
            case 2:
                if (mMessagesBackupStatus.LastMessageDate < timestamp) {
                    mMessagesBackupStatus.LastMessageDate = timestamp;
                }

                if (mMessagesBackupStatus.LastRcsFileId < rcsFileId) {
                    mMessagesBackupStatus.LastRcsFileId = rcsFileId;
                }

                if (address != null) {
                    mMessagesBackupStatus.Conversations.put(
                            "F_" + address, timestamp);
                }

                break;
        }

        return isInvalid ? EXPORT_RESULT_INVALID : EXPORT_RESULT_VALID;
    }

    /**
     * Writes one sms element with one attribute per name in columnNames, replacing date with the
     * adjusted timestamp and address with the resolved address. A mandatory column whose value
     * reads as the text null marks the record invalid, though the record is still written. For
     * types 2 and 3 it raises LastSmsId and LastMessageDate and stores the date under S_ plus the
     * address.
     */
    @SuppressWarnings("ResourceType")
    private int exportSmsRecord(Context context, XmlSerializer serializer, Cursor cursor,
                                String[] columnNames, Set<String> mandatoryColumns,
                                boolean exportReadableDate, DateFormat readableDateFormat,
                                boolean exportContactName, int addressIndex,
                                boolean adjustForTimeZone, TimeZone localTimeZone, long currentId,
                                int dateIndex) throws IllegalArgumentException,
            IllegalStateException, IOException {
        if (mConversationsChanged && mSmsesToSkip.contains(currentId)) {
            LogHelper.logDebug("Skipping record since it's already backed up");
            return EXPORT_RESULT_SKIPPED;
        }

        String msgType = getColumnValue(cursor, "type");
        long timestamp = getSmsDate(cursor, dateIndex, msgType, adjustForTimeZone, localTimeZone, context);
        String address = getSmsAddress(msgType, cursor);

        boolean isInvalid = false;

        serializer.startTag("", "sms");

        for (String columnName : columnNames) {
            String value;

            switch (columnName) {
                case "date":
                    value = Long.toString(timestamp);
                    break;

                case "address":
                    value = address;
                    break;

                case "protocol":
                    value = getColumnValue(cursor, columnName);
                    if (Common.isNullOrEmpty(value)) {
                        // some messages did not store a protocol id
                        // -> assume the standard id (for sms)
                        value = "0";
                    }
                    break;

                default:
                    value = getColumnValue(cursor, columnName);
                    break;
            }

            // A value the serializer rejects is logged together with its column and rethrown,
            // which ends the export.
            try {
                serializer.attribute("", columnName, value);
            } catch (IllegalArgumentException ex) {
                LogHelper.logDebug("Error in column: " + columnName +
                        ", value: " + value);
                throw ex;
            }

            // check if the read value is invalid (null) - for mandatory columns only
            if (value.equalsIgnoreCase("null") && mandatoryColumns.contains(columnName)) {
                isInvalid = true;
            }
        }

        if (exportReadableDate) {
            serializer.attribute("", "readable_date", readableDateFormat.format(new Date(timestamp)));
        }

        // The contact name uses the raw address column, not the thread-resolved address that was
        // written as the address attribute.
        if (exportContactName) {
            serializer.attribute("", "contact_name",
                    getContactName(context, cursor.getString(addressIndex)));
        }

        serializer.endTag("", "sms");

        switch (mBackupType) {
            case 3:
            case 2:
                if (mMessagesBackupStatus.LastSmsId < currentId) {
                    mMessagesBackupStatus.LastSmsId = currentId;
                }

                if (mMessagesBackupStatus.LastMessageDate < timestamp) {
                    mMessagesBackupStatus.LastMessageDate = timestamp;
                }

                if (address != null) {
                    mMessagesBackupStatus.Conversations.put("S_" +
                            address, timestamp);
                }
                break;
        }

        return isInvalid ? EXPORT_RESULT_INVALID : EXPORT_RESULT_VALID;
    }

    /**
     * Builds an inclusive range on date from the options and leaves out any bound that is 0 or
     * less. With the flag set, both bounds are divided by 1000 for columns that hold seconds. For
     * example, start 1600000000000, end 1700000000000 and the flag set give date >= 1600000000 AND
     * date <= 1700000000. Two zero bounds give an empty string, which callers treat as no filter.
     */
    private String getDateFilter(BackupOptions backupOptions, boolean smsAdjustment) {
        String dateFilter = "";
        long startDate = backupOptions.getStartDate();
        long endDate = backupOptions.getEndDate();

        if (smsAdjustment) {
            // The mms date column has timestamps in seconds, so divide by 1000
            startDate = startDate / 1000;
            endDate = endDate / 1000;
        }

        if (startDate > 0) {
            dateFilter = "date" + " >= " + startDate;
        }

        if (endDate > 0) {
            dateFilter += (dateFilter.length() > 0 ? " AND " : "") +
                    "date" +
                    " <= " + endDate;
        }

        return dateFilter;
    }

    /**
     * Summarises an invalid SMS for the result: the raw date column (0 if it does not parse), the
     * address or (Unknown), the type and the body.
     */
    private Message getInvalidMessage(Cursor cursor, Context context) {
        Message result = new Message();

        long messageDate = 0;

        try {
            messageDate = Long.parseLong(getColumnValue(cursor, "date"));
        } catch (NumberFormatException e) {
            LogHelper.logError(context, "Could not parse long or int from cursor", e);
        }

        result.setDate(messageDate);

        String address = getColumnValue(cursor, "address");
        result.setNumber(Common.isNullOrEmpty(address) ? "(Unknown)" : address);

        result.setMessageType(getColumnValue(cursor, "type"));

        result.setBody(getColumnValue(cursor, "body"));

        return result;
    }

    /**
     * Summarises an invalid MMS and returns null for a non-positive id. The body is filled only
     * when the first part row is text/plain; otherwise it stays unset.
     */
    private Message getInvalidMms(Context context, Cursor cursor, boolean adjustForTimeZone,
                                  TimeZone localTimeZone) {
        Message result = new Message();

        long mmsId = cursor.getLong(cursor.getColumnIndex("_id"));

        if (mmsId <= 0) {
            LogHelper.logWarn("Could not find an id for invalid mms at the current cursor position");
            return null;
        }

        Uri partUri = Uri.parse("content://mms/" + mmsId + "/part");

        Cursor partCursor = context.getContentResolver().query(partUri, null, null, null, null);
        if (partCursor != null) {
            if (partCursor.moveToFirst()) {
                String type = partCursor.getString(partCursor.getColumnIndex("ct"));

                if ("text/plain".equalsIgnoreCase(type)) {
                    // this is the text of the mms -> extract the body
                    result.setBody(partCursor.getString(partCursor.getColumnIndex("text")));
                }
            }

            partCursor.close();
        }

        result.setDate(getMmsDate(cursor, adjustForTimeZone, localTimeZone,
                getColumnValue(cursor, "msg_box"), context));
        result.setNumber(getMmsAddress(cursor));

        return result;
    }

    /**
     * Resolves the row's thread_id to an address through mConversations. An empty thread id, or
     * one not in the map, gives null, which callers treat as no address.
     */
    private String getMmsAddress(Cursor cursor) {
        String address = getColumnValue(cursor, "thread_id");

        if (!Common.isNullOrEmpty(address)) {
            if (mConversations.containsKey(address)) {
                // Use the list of addresses built in loadConversationThreads to populate the address field.
                address = mConversations.get(address);
            } else {
                address = null;
            }
        } else {
            address = null;
        }
        return address;
    }

    /**
     * Returns milliseconds from the MMS date column. A 10-digit value is taken as seconds and gets
     * 000 appended, so 1700000000 becomes 1700000000000; other lengths are parsed as they are. For
     * inbox rows (msg_box 1) with the adjustment on, the zone offset at that instant is
     * subtracted, for example 7200000 for a zone two hours ahead. A parse failure is logged and
     * leaves 0; a failure after parsing returns the unadjusted value.
     */
    private long getMmsDate(Cursor cursor, boolean adjustForTimeZone, TimeZone localTimeZone,
                            String messageBox, Context context) {
        long timestamp = 0;

        // mms timestamps do not have milliseconds. We will add 000
        // for them to appear as milliseconds in the backed up file.
        try {
            String dateString = getColumnValue(cursor, "date");

            if (dateString.length() == 10) {
                dateString += "000";
            }

            timestamp = Long.parseLong(dateString);

            if (adjustForTimeZone && messageBox.equals("1" /*INBOX*/)) {
                // the date of incoming messages is stored as UTC -> convert to actual time zone
                timestamp -= localTimeZone.getOffset(timestamp);
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Could not process date", e);
        }

        return timestamp;
    }

    /**
     * Uses the address column, except for drafts (type 3) and for sent messages (type 2) with an
     * empty address. Those take their thread's address from mConversations when it is known;
     * otherwise the column value is kept, even if it is empty.
     */
    private String getSmsAddress(String messageType, Cursor cursor) {
        String address = getColumnValue(cursor, "address");

        if (messageType.equals("3" /* MESSAGE_TYPE_DRAFT */)
                || (messageType.equals("2" /* MESSAGE_TYPE_SENT */) && Common.isNullOrEmpty(address))) {
            // the column is empty or maybe this is a draft
            // -> use the thread id to extract the address for this thread
            String threadId = getColumnValue(cursor, "thread_id");

            if (!Common.isNullOrEmpty(threadId)) {
                if (mConversations.containsKey(threadId)) {
                    address = mConversations.get(threadId);
                }
            }
        }

        return address;
    }

    /**
     * Reads the date at dateIndex as is and, with the adjustment on, subtracts the zone offset for
     * inbox rows (type 1). A failure while reading is logged and leaves 0.
     */
    private long getSmsDate(Cursor cursor, int dateIndex, String messageType,
                            boolean adjustForTimeZone, TimeZone localTimeZone, Context context) {
        long timestamp = 0;

        try {
            timestamp = cursor.getLong(dateIndex);

            if (adjustForTimeZone) {
                if (messageType.equals("1" /*INBOX*/)) {
                    // the date of incoming messages is stored as UTC -> convert to actual time zone
                    timestamp -= localTimeZone.getOffset(timestamp);
                }
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Could not process date", e);

        }

        return timestamp;
    }

    /**
     * Walks each open cursor once before export and collects the ids of rows the saved status
     * already covers. A row qualifies when its id is not above the stored last id for its kind, it
     * has an address, its prefixed key has a stored date, and its date is not after that stored
     * date. For example, with LastSmsId 500 and an S_ entry of 1000, row 480 dated 900 is skipped,
     * while row 480 dated 1100 and row 510 are kept. Returns the combined size of the four lists.
     */
    private int markMessagesToSkip(Context context) {
        boolean adjustForTimeZone = getAdjustTimeZoneSetting(context);

        TimeZone localTimeZone = TimeZone.getDefault();

        if (mSmsCursor != null) {
            int currentId = mSmsCursor.getColumnIndex("_id");
            int dateIndex = mSmsCursor.getColumnIndex("date");

            while (mSmsCursor.moveToNext()) {
                long messageId = mSmsCursor.getLong(currentId);

                if (messageId > mMessagesBackupStatus.LastSmsId) {
                    // This message cannot be skipped since it is after the last backed up id.
                    continue;
                }

                String messageType = getColumnValue(mSmsCursor, "type");
                String address = getSmsAddress(messageType, mSmsCursor);

                if (!TextUtils.isEmpty(address)) {
                    Long lastMessageDate = mMessagesBackupStatus.Conversations.get("S_"
                            + address);
                    if (lastMessageDate != null) {
                        long smsDate = getSmsDate(mSmsCursor, dateIndex, messageType, adjustForTimeZone,
                                localTimeZone, context);

                        if (smsDate <= lastMessageDate) {
                            // The incoming message is older than or equal to  the last message date.
                            // It is considered stale, so we will not back up this message.
                            LogHelper.logDebug("Skipping record older than the last message in address");
                            mSmsesToSkip.add(messageId);
                        }
                    }
                }
            }

            // Position -1 makes the next moveToNext in exportRecords land on the first row again.
            mSmsCursor.moveToPosition(-1);
        }

        if (mMmsCursor != null) {
            int currentId = mMmsCursor.getColumnIndex("_id");

            while (mMmsCursor.moveToNext()) {
                long messageId = mMmsCursor.getLong(currentId);

                if (messageId > mMessagesBackupStatus.LastMmsId) {
                    // This message cannot be skipped since it is after the last backed up id.
                    continue;
                }

                String address = getMmsAddress(mMmsCursor);

                if (!TextUtils.isEmpty(address)) {
                    Long lastMessageDate = mMessagesBackupStatus.Conversations.get("M_"
                            + address);

                    if (lastMessageDate != null) {
                        String messageBox = getColumnValue(mMmsCursor, "msg_box");

                        long mmsDate = getMmsDate(mMmsCursor, adjustForTimeZone, localTimeZone,
                                messageBox, context);

                        if (mmsDate <= lastMessageDate) {
                            // The incoming message is older than or equal to  the last message date.
                            // It is considered stale, so we will not back up this message.
                            LogHelper.logDebug("Skipping record older than the last message in address");
                            mMmsesToSkip.add(messageId);
                        }
                    }
                }
            }

            mMmsCursor.moveToPosition(-1);
        }

        if (mRcsChatCursor != null) {
            int currentId = mRcsChatCursor.getColumnIndex("_id");
            int dateIndex = mRcsChatCursor.getColumnIndex("date");

            while (mRcsChatCursor.moveToNext()) {
                long messageId = mRcsChatCursor.getLong(currentId);

                if (messageId > mMessagesBackupStatus.LastRcsChatId) {
                    // This message cannot be skipped since it is after the last backed up id.
                    continue;
                }

                // Chat rows resolve their address through thread_id and compare dates without time
                // zone adjustment, the same way exportRcsChatRecord stores them.
                String address = getMmsAddress(mRcsChatCursor);

                if (!TextUtils.isEmpty(address)) {
                    Long lastMessageDate = mMessagesBackupStatus.Conversations.get("C_"
                            + address);

                    if (lastMessageDate != null) {
                        String messageType = getColumnValue(mRcsChatCursor, "type");
                        long smsDate = getSmsDate(mRcsChatCursor, dateIndex, messageType, false,
                                localTimeZone, context);

                        if (smsDate <= lastMessageDate) {
                            // The incoming message is older than or equal to  the last message date.
                            // It is considered stale, so we will not back up this message.
                            LogHelper.logDebug("Skipping record older than the last message in address");
                            mRcsChatsToSkip.add(messageId);
                        }
                    }
                }
            }

            mRcsChatCursor.moveToPosition(-1);
        }

        if (mRcsFileCursor != null) {
            int currentId = mRcsFileCursor.getColumnIndex("_id");
            int dateIndex = mRcsFileCursor.getColumnIndex("date");

            while (mRcsFileCursor.moveToNext()) {
                long messageId = mRcsFileCursor.getLong(currentId);

                if (messageId > mMessagesBackupStatus.LastRcsFileId) {
                    // This message cannot be skipped since it is after the last backed up id.
                    continue;
                }

                // File rows use their own address column and their raw date, matching
                // exportRcsFilesRecord.
                String address = getColumnValue(mRcsFileCursor, "address");

                if (!TextUtils.isEmpty(address)) {
                    Long lastMessageDate = mMessagesBackupStatus.Conversations.get("F_"
                            + address);

                    if (lastMessageDate != null) {
                        long mmsDate = mRcsFileCursor.getLong(dateIndex);

                        if (mmsDate <= lastMessageDate) {
                            // The incoming message is older than or equal to  the last message date.
                            // It is considered stale, so we will not back up this message.
                            LogHelper.logDebug("Skipping record older than the last message in address");
                            mRcsFilesToSkip.add(messageId);
                        }
                    }
                }
            }

            mRcsFileCursor.moveToPosition(-1);
        }

        return mSmsesToSkip.size() + mMmsesToSkip.size() + mRcsChatsToSkip.size() + mRcsFilesToSkip.size();
    }

    /**
     * Copies the current mms element's attributes, then its children up to the closing mms tag,
     * which is not written here. A part element streams its data attribute from the parser into
     * the writer; other children are copied with their attributes and end tags. A nested sms or
     * mms start, or the document end, stops the copy early.
     */
    private void processMmsElementDuringRemoveConversation(KXmlParser parser, KXmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException, XmlPullParserException {
        copyAllAttributes(serializer, parser);

        int event = parser.next();

        do {
            String elementName = parser.getName();

            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.END_DOCUMENT:
                    return;

                case XmlPullParser.START_TAG:
                    if (elementName.equalsIgnoreCase("parts")) {
                        serializer.startTag("", elementName);
                    } else if (elementName.equalsIgnoreCase("part")) {
                        // we need to copy the part elements since they are in binary format

                        // write the xml the standard way
                        serializer.startTag("", elementName);

                        // but for the binary data (= attribute data) we need to do something special since it
                        // ends up being HUGE
                        int count = parser.getAttributeCount();

                        for (int index = 0; index < count; index++) {
                            String attributeName = parser.getAttributeName(index);

                            if (attributeName.equals("data")) {
                                serializer.startAttribute(attributeName);

                                parser.readAndAppendBinaryDataToWriter(serializer.getWriter());

                                serializer.endAttribute();
                            } else {
                                serializer.attribute("", attributeName, getAttributeValue(parser, index));
                            }
                        }
                    } else if (elementName.equalsIgnoreCase("sms") || elementName.equalsIgnoreCase("mms")) {
                        LogHelper.logDebug("Found " + elementName +
                                " element when looking for Parts. Xml seems corrupt.");
                        return;
                    } else {
                        serializer.startTag("", elementName);

                        copyAllAttributes(serializer, parser);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Returning on the mms end tag leaves the parser there for the caller, which
                    // writes the closing tag itself.
                    if (elementName.equalsIgnoreCase("mms")) {
                        return;
                    }

                    serializer.endTag("", elementName);
                    break;
            }

            event = parser.next();
        } while (true);
    }

    /**
     * Type 2 maps to the archive status key and type 3 to the incremental key, the same keys
     * written by updateArchiveModeDetails and updateIncrementalDetails. Other types have no saved
     * status and get null.
     */
    @Override
    protected String getBackupStatusPreferenceKey(int backupType) {
        if (backupType == 2) {
            return "archive_messages_status";
        } else if (backupType == 3) {
            return "incremental_messages_status";
        }

        return null;
    }

    /**
     * Name of the root element for messages backups.
     */
    @Override
    protected String getRootElementName() {
        return "smses";
    }
}
