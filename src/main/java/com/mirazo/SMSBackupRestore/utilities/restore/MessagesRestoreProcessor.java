/*
 * Restores SMS and MMS records from an XML backup into the device's message providers, as the
 * messages form of RestoreProcessor. performActionsBeforeRestore has to run first, because it
 * loads the writable column lists, resets the thread and contact caches and sets the device flags
 * that the rest of the class reads. loadXml then reads the backup tag by tag. It turns each sms
 * element into one provider insert and hands each mms element to processMmsRecord, which also
 * consumes that element's part and addr children. Every SMS and MMS insert gets its thread id
 * through a shared address cache, and performActionsAfterRestore walks that cache to touch each
 * thread with a temporary message.
 */
package com.mirazo.SMSBackupRestore.utilities.restore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.models.BackupContact;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.RestoreResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import net.iharder.Base64;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessagesRestoreProcessor extends RestoreProcessor
{
	/**
	 * Matches any character other than digits, parentheses, plus, hyphen and space; getFixedNumber
	 * treats a match as a sender name rather than a dialable number.
	 */
	private static final Pattern sNumberPattern = Pattern
			.compile("[^0-9()+\\- ]");
	/**
	 * Set from the "On Restore" preference; when true, incoming records have the default zone's
	 * offset subtracted from their date.
	 */
	private boolean mAdjustTimeZone;
	private TimeZone mCurrentTimeZone;
	private String[] mAllSmsColumnNames;
	/**
	 * SMS provider columns loaded before each restore; it is passed with the name arrays to
	 * setContentValues to pick which backup attributes are copied.
	 */
	private HashMap<String, Integer> mSmsColumnList;
	private String[] mMandatorySmsColumnNames;
	private String[] mMmsColumnNames;
	/**
	 * Built only when media is restored; it carries an extra "address" entry so the backup address
	 * reaches the values, and insertMmsRecord removes it before the provider insert.
	 */
	private HashMap<String, Integer> mMmsColumnList;
	private String[] mMandatoryMmsColumnNames;
	private String[] mPartColumnNames;
	private HashMap<String, Integer> mPartColumnList;
	private String[] mMandatoryPartColumnNames;
	/**
	 * Becomes true after the first MMS insert rejected with IllegalArgumentException, so later
	 * inserts drop the three columns up front instead of failing first.
	 */
	private boolean mRemoveColumnsBeforeInsertingMms = false;
	/**
	 * Cache from address (or "~"-joined recipients) to thread id, holding -1 for addresses that
	 * got no thread; performActionsAfterRestore touches every entry and then clears it.
	 */
	private HashMap<String, Long> mConversationThreads;
	/**
	 * Cache from number to contact id, holding -1 when no usable id was found, so each number is
	 * looked up once per restore.
	 */
	private HashMap<String, Long> mPersons;
	/**
	 * Only assigned on Sony devices, from whether the SMS table has a sequence_time column; on
	 * other devices it keeps its prior value.
	 */
	private boolean mSetSonySequenceTime;
	private boolean mAdjustMotorolaSortIndex;
	private boolean mAdjustLGMmsTime;
	/**
	 * Raised by any draft insert (type or msg_box "3") and copied into the result at the end of
	 * loadXml.
	 */
	private boolean mDraftsRestored;

	/**
	 * Reads the backup through KXmlParser and restores it record by record, returning the counts
	 * of total, processed, successful, duplicate and invalid records together with the drafts
	 * flag.
	 */
	@Override
	protected RestoreResult loadXml(final Context context,
			final BackupFile fileToRestore, final RestoreOptions options,
			@NonNull final IProgressUpdater progressUpdater)
			throws CustomException
	{
		InputStream inputStream = null;
		String tag;
		KXmlParser parser;
		int event;
		ContentValues values;
		boolean isDuplicateUnknownRecord;
		boolean saveMessage;
		String tagName;
		RestoreResult status = new RestoreResult("sms");
		parser = new KXmlParser();
		// Binary part data is kept back in the stream so that insertPart can later pipe it through
		// readAndAppendBinaryDataToStream.
		parser.setDeferBinaryDataProcessing(true);
		tag = fileToRestore.getFullPath();
		LogHelper.logDebug("Starting Restore from: " + tag);
		ContentResolver contentResolver = context.getContentResolver();

		// An empty password on the file falls back to the stored encryption password.
		String password = TextUtils.isEmpty(fileToRestore.getPassword()) ?
				BackupFileHelper.getEncryptionPassword(context)
				: fileToRestore.getPassword();
		try
		{
			inputStream = BackupFileHelper.Instance()
					.createInputStream(context, fileToRestore.getFileName(), tag, password);

			parser.setInput(inputStream, null);
			event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT)
			{
				// Cancellation is checked once per parser event, and the counts gathered so far
				// are still returned.
				if (sCancelRestore)
				{
					break;
				}

				switch (event)
				{
					case XmlPullParser.START_TAG:
						tagName = parser.getName();

						if (tagName.equalsIgnoreCase("sms"))
						{
							status.incrementTotalRecords();
							// When a single conversation is chosen, records whose address is not
							// one of its numbers count toward the total but are not processed.
							if (options.ConversationToRestore != null)
							{
								if (!options.ConversationToRestore
										.containsNumber(parser.getAttributeValue("address")))
								{
									// This break only leaves the switch, so a filtered record
									// still reaches parser.next() and parsing goes on with the
									// following tag.
									break;
								}
							}

							// A MinimumDate of 0 or less turns the date filter off.
							if (options.MinimumDate > 0
									&& !recordIsNewerThanDate(
											options.MinimumDate, parser))

							{
								break;
							}

							status.incrementRecordsProcessed();
							values = new ContentValues();
							saveMessage = true;

							isDuplicateUnknownRecord = false;
							// The attributes are copied and then the type and date are adjusted
							// before the duplicate check, so the check compares the adjusted date.
							setContentValues(values, parser, mSmsColumnList, mAllSmsColumnNames, mMandatorySmsColumnNames);
							adjustRecordBeforeInsert(values);

							if (options.CheckDuplicates)
							{
								boolean duplicate = checkDuplicateSmsExists(context, values);
								if (duplicate)
								{
									// A duplicate is not inserted but counts as handled, and it is
									// tallied under duplicates rather than successes.
									saveMessage = true;
									isDuplicateUnknownRecord = true;
									LogHelper.logDebug("Ignoring duplicate record no: " + status.getTotalRecords());
								} else
								{
									saveMessage = insertSmsRecord(context, contentResolver, values);
								}
							} else
							{
								saveMessage = insertSmsRecord(context, contentResolver, values);
							}
							if (saveMessage)
							{
								if (isDuplicateUnknownRecord)
								{
									status.incrementDuplicates();
								} else
								{
									status.incrementSuccessfulCount();
								}
							} else
							{
								// insertSmsRecord returns false when no thread id was found or the
								// data was rejected, and the record is kept for the
								// invalid-messages report.
								status.incrementInvalidCount();
								status.addInvalidMessage(getInvalidMessage(values));
							}
							progressUpdater.incrementProgress();
						} else if (tagName.equalsIgnoreCase("mms"))
						{
							// MMS elements add to the total even when media restore is off; their
							// children are then passed over here, because this loop reacts only to
							// sms and mms tags.
							status.incrementTotalRecords();
							if (options.Media)
							{
								if (options.ConversationToRestore != null && !options.ConversationToRestore
										.containsNumber(parser.getAttributeValue("address")))
								{
									break;
								}

								if (options.MinimumDate > 0
										&& !recordIsNewerThanDate(
												options.MinimumDate, parser))

								{
									break;
								}

								if (options.Media || "1".equals(parser.getAttributeValue("text_only")))
								{
									status.incrementRecordsProcessed();
									// processMmsRecord moves the parser through the record's
									// children up to its end tag, so this loop resumes after the
									// record.
									processMmsRecord(context, contentResolver, parser, options.CheckDuplicates, status);
								}
								progressUpdater.incrementProgress();

							}
						}
						break;
				}
				event = parser.next();
			}
		} catch (final Exception e)
		{
			// Any failure, including the BackupRestoreException and DefaultSmsAppException thrown
			// by the insert helpers, ends the loop and goes to handleException with the number of
			// records read and the file's record count.
			handleException(e, context, tag, status.getTotalRecords(), fileToRestore.getRecordCount());
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (final IOException e)
				{
					LogHelper.logError(context, "Failed to close stream", e);
				} finally
				{
					WakeLocker.releaseLock();
				}
			}
		}
		status.setDraftsRestored(mDraftsRestored);
		LogHelper.logDebug("Restore finished -\n" + String.valueOf(status));
		return status;
	}

	/**
	 * For each thread used during the restore, inserts a temporary read, sent SMS and deletes it
	 * at once, so every thread passes through the provider's insert and delete paths with no
	 * message left behind. On Sony devices it then repeats this for every thread on the device.
	 */
	@Override
	protected void performActionsAfterRestore(final Context context,
			final IProgressUpdater progressUpdater,
			final OperationResult restoreResult)
	{
		boolean updateThreads = false;
		int maxProgressValue = 0;
		int currentProgressValue = 0;
		Set<Map.Entry<String, Long>> threads;

		updateThreads = mConversationThreads.size() > 0;

		// A stored previous SMS app equal to this package name sets the preference that shows the
		// missing-messages card.
		if ("com.google.android.apps.messaging".equals(PreferenceHelper
				.getStringPreference(context, "previous_sms_app")))
		{
			PreferenceHelper.setBooleanPreference(context,
					"show_messages_missing_card", true);
		}

		if (updateThreads)
		{
			// Update Threads with Messages
			LogHelper.logDebug("Start updating conversation threads...");
			threads = mConversationThreads.entrySet();

			// On Sony devices the progress maximum also counts all threads, because
			// updateConversationThreadsForSony steps through each of them afterwards; 12 touched
			// threads and 40 threads overall give a maximum of 52.
			if (mSetSonySequenceTime)
			{
				try
				{
					maxProgressValue = ConversationProcessor.getThreads(context)
							.size();
				} catch (final CustomException e)
				{
					LogHelper.logError(context, "Could not read threads", e);
					maxProgressValue = 0;
				}
			}

			maxProgressValue = threads.size() + maxProgressValue;
			currentProgressValue = 0;
			// One timestamp is shared by every temporary message in this pass.
			final long timeNow = System.currentTimeMillis();
			final ContentResolver contentResolver = context
					.getContentResolver();
			LogHelper.logDebug("Need to Update:" + threads.size()
					+ " Conversations.");
			progressUpdater.resetProgress(context.getString(R.string.updating_threads), maxProgressValue, "");

			for (final Map.Entry<String, Long> thread : threads)
			{
				if (sCancelRestore)
				{
					LogHelper.logDebug("Cancelling Update of Conversations Threads.");
					restoreResult.setCancelled(true);
					break;
				}
				final ContentValues values = new ContentValues();
				values.put("address", thread.getKey());
				values.put("date", Long.valueOf(timeNow));
				values.put("type", "2");
				values.put("read", "1");
				values.put("thread_id", thread.getValue());
				values.put("body", "SMSBackupRestore Temp Message, Please delete.");

				if (mSetSonySequenceTime)
				{
					values.put("sequence_time", Long.valueOf(timeNow));
				}

				try
				{
					final Uri messageUri = contentResolver.insert(
							BackupRestoreConstants.SMS_CONTENT_URI, values);

					// A null Uri means nothing was inserted, so there is nothing to delete.
					if (messageUri != null)
					{
						if (contentResolver.delete(messageUri, null, null) <= 0)
						{
							LogHelper.logDebug("Failed in deleting Temp Message for thread: "
									+ thread.getValue()
									+ " Uri: "
									+ messageUri);
						}
					}
				} catch (final IllegalArgumentException e)
				{
					LogHelper.logError(context,
							"Failed in creating/deleting Temp Message for thread: "
									+ thread.getValue(), e);
				}

				progressUpdater.setProgressValue(++currentProgressValue);
			}

			LogHelper.logDebug("Conversation threads updated.");

			if (mSetSonySequenceTime)
			{
				updateConversationThreadsForSony(contentResolver, context, progressUpdater, restoreResult);
			}

			// A single notification after all threads are done tells SMS observers to reload, and
			// clearing the cache lets a later restore on this instance start empty.
			contentResolver.notifyChange(
					BackupRestoreConstants.SMS_CONTENT_URI, null);
			mConversationThreads.clear();
		} else
		{
			LogHelper.logDebug("No conversation threads to update.");
		}
	}

	/**
	 * Resets progress and prepares the per-restore state that loadXml and the insert helpers read:
	 * the SMS column list, the caches, the time-zone setting and the device flags, plus the MMS
	 * and part column lists when media is restored.
	 */
	@Override
	protected void performActionsBeforeRestore(Context context, @NonNull IProgressUpdater updater, int recordCount, RestoreOptions options)
	{
		final int maxProgressValue;
		final String progressMessage;

		if (options.ConversationToRestore != null)
		{
			updater.resetProgress(context.getString(R.string.restoring_messages), options.ConversationToRestore.getCount(), context.getString(R.string.messages));
		} else
		{
			// A record count of exactly 10000 switches the text to the unknown-count message,
			// while the maximum stays at that count.
			if (recordCount == 10000)
			{
				progressMessage = context.getString(R.string.restoring_unknown_number_of_records);
			} else
			{
				progressMessage = context.getString(R.string.restoring_messages);
			}
			maxProgressValue = recordCount;
			updater.resetProgress(progressMessage, maxProgressValue, context.getString(R.string.messages));
		}

		mAllSmsColumnNames = Common.getSmsColumnNames();
		mMandatorySmsColumnNames = Common.getSmsMandatoryColumnNames();
		mSmsColumnList = Common.loadColumnList(context, BackupRestoreConstants.SMS_CONTENT_URI, mMandatorySmsColumnNames);
		mPersons = new HashMap<>();
		updateTimeZone(context);

		mConversationThreads = new HashMap<>();
		// A sort_index column on the SMS table makes insertSmsRecord call updateMotorolaSortIndex
		// after each insert.
		mAdjustMotorolaSortIndex = mSmsColumnList.containsKey("sort_index");
		LogHelper.logDebug("Found Motorola SortIndex Column: " + mAdjustMotorolaSortIndex);

		if (Build.MANUFACTURER.equalsIgnoreCase("sony"))
		{
			mSetSonySequenceTime = mSmsColumnList.containsKey("sequence_time");
			LogHelper.logDebug("Found Sony Sequence Time Column: " + mSetSonySequenceTime);
		}

		if (Build.MANUFACTURER
				.equalsIgnoreCase("lge"))
		{
			// On LG devices, each inserted MMS has its stored date read back and rewritten if it
			// differs.
			mAdjustLGMmsTime = true;
			LogHelper
					.logDebug("MMS date/time will be updated for this LG phone");
		}

		// Cleared here so that the flag reported at the end reflects only this restore.
		mDraftsRestored = false;

		if (options.Media)
		{
			mMmsColumnList = Common.loadColumnList(context,
					BackupRestoreConstants.MMS_CONTENT_URI, new String[0]);
			// address is added as an extra column at the next index so that setContentValues
			// copies it; insertMmsRecord uses it for the thread lookup and then removes it.
			mMmsColumnList.put("address", mMmsColumnList.size());
			mMmsColumnNames = new String[mMmsColumnList.size()];
			mMmsColumnNames = mMmsColumnList.keySet().toArray(
					mMmsColumnNames);
			mMandatoryMmsColumnNames = new String[]
			{	"address", "msg_box", "date"};

			mPartColumnList = Common.loadColumnList(context, Uri.parse("content://mms/part/"), new String[0]);
			mPartColumnNames = new String[mPartColumnList.size()];
			mPartColumnNames = mPartColumnList.keySet().toArray(mPartColumnNames);
			mMandatoryPartColumnNames = new String[0];
		}
	}

	@Override
	protected RestoreResult getBackupRestoreOperationResult(
			OperationResult operationResult)
	{
		// Picks the messages entry out of the combined operation result.
		return (RestoreResult) operationResult.getMessagesResult();
	}

	/**
	 * Rewrites outbox, failed and queued records (msg_box 4, 5, 6 in Android's values) as sent,
	 * shifts incoming dates by the zone offset when enabled, and cuts dates longer than 10 digits
	 * to 10 characters.
	 */
	private void adjustMmsRecordBeforeInsert(final ContentValues values,
			final Context context)
	{
		final String date = values.getAsString("date");
		final String msgBox = values.getAsString("msg_box");
		long dateLong;

		if (msgBox != null)
		{
			if (msgBox.equals("4") || msgBox.equals("6") || msgBox.equals("5"))
			{
				LogHelper
						.logDebug("Changing Type from: " + msgBox + " to Sent");
				values.put("msg_box", "2");
			} else if (msgBox.equals("1"))
			{
				if (mAdjustTimeZone)
				{
					if (date != null)
					{
						try
						{
							dateLong = Long.parseLong(date);
							// The date is in milliseconds when longer than 10 digits, else in seconds.
							long unit = date.length() > 10 ? 1L : 1000L;
							// The offset is looked up at the date in milliseconds and applied in
							// the date's own unit; "1600000000" in seconds with a +1 hour offset
							// of 3600000 ms gives 1600000000 - 3600 = 1599996400.
							dateLong -= mCurrentTimeZone.getOffset(dateLong * unit) / unit;
							values.put("date", dateLong);
						} catch (final NumberFormatException e)
						{
							LogHelper.logError(context, "Could not adjust date",
									e);
						}
					}
				}
			}
		}

		// sequence_time gets the date as it stands before the 10-digit cut below.
		if (mSetSonySequenceTime)
		{
			values.put("sequence_time", values.getAsLong("date"));
		}

		// For example, "1600000000123" becomes "1600000000".
		if (date != null && date.length() > 10)
		{
			values.put("date", date.substring(0, 10));
		}
	}

	/**
	 * Applies the same sent-type rewrite to SMS. SMS dates are already in milliseconds, so the
	 * offset is subtracted directly: with a +2 hour zone, 1000000000000 becomes 999992800000.
	 */
	private void adjustRecordBeforeInsert(final ContentValues values)
	{
		final String sType = values.getAsString("type");
		Long dateLong;

		if (sType.equalsIgnoreCase("4") || sType.equalsIgnoreCase("6")
				|| sType.equalsIgnoreCase("5"))
		{
			LogHelper.logDebug("Changing Type from: " + sType + " to Sent");
			values.put("type", "2");
		} else if (sType.equalsIgnoreCase("1"))
		{
			if (mAdjustTimeZone)
			{
				dateLong = values.getAsLong("date");

				if (dateLong != null)
				{
					dateLong -= mCurrentTimeZone.getOffset(dateLong);
					values.put("date", dateLong);
				}
			}
		}

		if (mSetSonySequenceTime)
		{
			values.put("sequence_time", values.getAsLong("date"));
		}
	}

	/**
	 * Only strings made solely of digits, parentheses, plus, hyphen and space are cleaned, so
	 * "(12) 345-678" goes through Common.cleanPhoneNumber while a sender such as "Info" is
	 * returned as it is.
	 */
	private String getFixedNumber(final String number)
	{
		final Matcher matcher = sNumberPattern.matcher(number);
		if (!matcher.find())
		{
			return Common.cleanPhoneNumber(number);
		} else
		{
			return number;
		}
	}

	/**
	 * Builds the report entry for a failed SMS, using date 0 when the date is missing and
	 * "(Unknown)" for an empty address.
	 */
	private Message getInvalidMessage(final ContentValues values)
	{
		final Message message = new Message();
		Long date;

		date = values.getAsLong("date");
		if (date == null)
		{
			date = 0L;
		}

		message.setDate(date);

		String number = values.getAsString("address");
		if (Common.isNullOrEmpty(number))
		{
			number = "(Unknown)";
		}

		message.setNumber(number);
		message.setMessageType(values.getAsString("type"));
		message.setBody(values.getAsString("body"));
		return message;
	}

	/**
	 * Builds the report entry for a failed MMS. The address comes from the caller because
	 * insertMmsRecord removes it from the values, and the body is left empty.
	 */
	private Message getInvalidMessageForMms(final ContentValues values,
			final String address)
	{
		final Message message = new Message();
		Long date;

		date = values.getAsLong("date");
		if (date == null)
		{
			date = 0L;
		}

		date = date * 1000L; // Change date to miliseconds since MMS uses Unix
								// time

		message.setDate(date);
		String number = address;

		if (Common.isNullOrEmpty(number))
		{
			number = "(Unknown)";
		}

		message.setNumber(number);
		message.setMessageType(values.getAsString("msg_box"));
		message.setBody("");
		return message;
	}

	/**
	 * Reads the stored date of one MMS row by id, returning null when the query gives no cursor or
	 * no row.
	 */
	private Long getMmsMessageDate(final ContentResolver contentResolver,
			final String messageId)
	{
		Cursor cursor = null;
		Long messageDate;

		try
		{
			String selection = "_id = ?";
			String[] args = new String[]
			{	messageId};
			cursor = contentResolver.query(BackupRestoreConstants.MMS_CONTENT_URI,
					new String[]
					{	"date"}, selection, args, null);

			if (cursor != null)
			{
				if (cursor.moveToNext())
				{
					messageDate = cursor.getLong(0);
					return messageDate;
				}
			}
			return null;
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * An MMS counts as a duplicate when a stored MMS has the same date and its tr_id and m_id each
	 * either match or are null on one side. Same date, both tr_id values null and equal m_id
	 * values is a duplicate; two different non-null tr_id values are not.
	 */
	private boolean checkDuplicateMmsExists(final Context context,
			final ContentValues values)
	{
		Cursor cursor = null;
		String transactionId;
		String currentTransactionId;
		String messageId;
		String currentMessageId;

		String date = values.getAsString("date");
		transactionId = values.getAsString("tr_id");
		messageId = values.getAsString("m_id");

		// Without a date there is no query key, so the record is treated as new.
		if (date == null)
		{
			LogHelper.logWarn("Not checking duplicate MMS as the date is null");
			return false;
		}

		try
		{
			List<String> queryParams = new ArrayList<>();
			queryParams.add(date);

			cursor = context.getContentResolver().query(
					BackupRestoreConstants.MMS_CONTENT_URI, new String[]
					{"_id", "m_id", "tr_id"}, "date = ?", queryParams.toArray(new String[0]), null);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					currentTransactionId = cursor.getString(2);
					if ((transactionId == null) || (currentTransactionId == null)
							|| (transactionId.equals(currentTransactionId)))
					{
						currentMessageId = cursor.getString(1);

						if ((messageId == null)
								|| (currentMessageId == null)
								|| (messageId.equals(currentMessageId)))
						{
							return true;
						}
					}
				}
			}
			return false;
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Returns the contact id for a number, looking it up once and caching -1 when there is no
	 * contact, an empty id or an id that is not numeric.
	 */
	private Long getPersonId(final Context context, final String number)
	{
		String personId;
		BackupContact contact;

		if (!mPersons.containsKey(number))
		{
			contact = ContactsHelper.getContactForNumber(context, number, true);

			if (contact == null || Common.isNullOrEmpty(contact.getId()))
			{
				mPersons.put(number, -1L);
			} else
			{
				personId = contact.getId();
				try
				{
					mPersons.put(number, Long.parseLong(personId));
				} catch (final NumberFormatException e)
				{
					LogHelper.logError(context,
							"Error parsing contacts id - got id: " + personId,
							e);
					mPersons.put(number, -1L);
				}

			}
		}
		return mPersons.get(number);
	}

	/**
	 * Looks for a stored SMS with the same body (or a null body when this body is empty) and a
	 * date equal either to the full date or to the date cut to whole seconds, such as
	 * 1600000000123 or 1600000000000. It then compares addresses raw and cleaned in all four
	 * pairings.
	 */
	private boolean checkDuplicateSmsExists(final Context context,
			final ContentValues values)
	{
		Cursor cursor = null;
		String strAddress = null;
		String cleanedStrAddress = null;

		strAddress = values.getAsString("address");
		String strDate = values.getAsString("date");
		String strTruncatedDate = strDate;
		if (strDate != null && strDate.length() > 10)
		{
			strTruncatedDate = strDate.substring(0, 10) + "000";
		}
		String strBody = values.getAsString("body");
		if (TextUtils.isEmpty(strBody))
		{
			strBody = "";
		}

		cleanedStrAddress = Common.cleanPhoneNumberForDuplicateSearch(strAddress);
		try
		{
			cursor = context.getContentResolver().query(
					BackupRestoreConstants.SMS_CONTENT_URI,
					new String[]
					{"address"},
					"(date = ?"
							+ " OR date = ?)"
							+ " AND (body = ?"
							+ (strBody.equals("") ? " OR body IS NULL" : "") + ")", new String[]
					{strDate, strTruncatedDate, strBody}, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String cursorAddress = cursor.getString(0);
					if (TextUtils.isEmpty(cursorAddress))
					{
						// A candidate row with an empty address matches a draft or an empty
						// address; otherwise the search goes on with the next row.
						if ("3".equals(values.getAsString("type")) || TextUtils.isEmpty(strAddress))
						{
							return true;
						}
						continue;
					}
					String cleanedCursorAddress = Common.cleanPhoneNumberForDuplicateSearch(cursorAddress);
					if (cursorAddress.equals(strAddress)
							|| cursorAddress.equals(cleanedStrAddress)
							|| cleanedCursorAddress.equals(strAddress)
							|| cleanedCursorAddress.equals(cleanedStrAddress))
					{
						return true;
					}
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Returns the provider's thread id for an address and caches it, so each address queries the
	 * threads Uri once. An empty address or an IllegalArgumentException yields a cached -1, and a
	 * non-empty address with no row ends the restore with BackupRestoreException.
	 */
	private Long getThreadIdForAddress(final Context context,
			final String address) throws CustomException
	{
		Cursor cursor = null;
		Long threadId;
		if (!mConversationThreads.containsKey(address))
		{
			LogHelper.logDebug("Trying to retrieve threadId for address ");

			try
			{
				Uri.Builder builder = BackupRestoreConstants.THREADS_CONTENT_URI
						.buildUpon();

				// Several recipients are joined with "~", and each non-empty piece becomes its own
				// recipient parameter, so "a~~b" gives two.
				if (address.contains("~"))
				{
					String[] parts = address.split("~");
					for (String aPart : parts)
					{
						if (!TextUtils.isEmpty(aPart))
						{
							builder.appendQueryParameter("recipient", aPart);
						}
					}
				} else
				{
					builder.appendQueryParameter("recipient", address);
				}

				try
				{
					cursor = context.getContentResolver().query(builder.build(),
							new String[] {"_id"}, null, null, null);
				} catch (SQLiteException e)
				{
					// Only a syntax error triggers a single retry with single quotes doubled; any
					// other SQLite error is rethrown.
					String message = e.getMessage();
					if (message != null && message.contains("syntax error"))
					{
						LogHelper.logError(context,
								"Couldn't load address, trying escaping the address", e);
						Uri.Builder builder2 = BackupRestoreConstants.THREADS_CONTENT_URI
								.buildUpon();

						// Escape single quotes in the address
						builder2.appendQueryParameter("recipient",
								address.replace("'", "''"));

						cursor = context
								.getContentResolver().query(
										builder2.build(),
										new String[] {"_id"},
										null, null, null);
					} else
					{
						throw e;
					}
				}

				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						threadId = cursor.getLong(0);
						mConversationThreads.put(address, threadId);
						LogHelper.logDebug("Found ThreadId: " + threadId + " for address");

						return threadId;
					}
				}

				// The empty address is cached as -1 so that later records with an empty address
				// skip the query.
				if (TextUtils.isEmpty(address))
				{
					LogHelper.logDebug("Could not get threadId for empty address");
					mConversationThreads.put(address, -1L);
					return -1L;
				}

				LogHelper
						.logDebug("Could not get a Conversation ThreadId for address ");
				throw new BackupRestoreException(
						context.getString(R.string.restore_failed_restart),
						true);
			} catch (final IllegalArgumentException e)
			{
				LogHelper
						.logDebug("Could not get a Conversation ThreadId for address, returning -1",
								e);
				threadId = -1L;
				mConversationThreads.put(address, threadId);
				return threadId;
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		} else
		{
			return mConversationThreads.get(address);
		}
	}

	/**
	 * Inserts one addr child of an MMS into that message's addr table from its address, type and
	 * charset attributes; it returns true whatever the insert gives back.
	 */
	private boolean insertAddr(final ContentResolver contentResolver,
			final KXmlParser parser, final String msgID)
	{
		ContentValues values;
		values = new ContentValues();
		values.put("address", parser.getAttributeValue("address"));
		values.put("type", parser.getAttributeValue("type"));
		values.put("charset", parser.getAttributeValue("charset"));
		values.put("msg_id", msgID);

		contentResolver.insert(Uri.parse("content://mms/" + msgID + "/addr"), values);
		return true;
	}

	/**
	 * Inserts the MMS row under its thread and returns its Uri. It returns null when no thread id
	 * is found or the data is rejected, and throws when the provider returns no Uri.
	 */
	private Uri insertMmsRecord(final Context context,
			final ContentResolver contentResolver, final ContentValues values) throws CustomException

	{
		final String address = values.getAsString("address");
		Uri messageUri;
		String msgBox = values.getAsString("msg_box");
		// Drafts are stored with a blank address, but the thread is still looked up with the
		// address read above.
		if (msgBox != null && msgBox.equalsIgnoreCase("3"))
		{
			values.put("address", "");
			mDraftsRestored = true;
		}

		final long threadId = getThreadIdForAddress(context, address);

		if (threadId < 0L)
		{
			LogHelper.logDebug("Could not get threadId for address, marking MMS as invalid");
			return null;
		}

		values.put("thread_id", Long.valueOf(threadId));
		values.remove("address");
		if (mRemoveColumnsBeforeInsertingMms)
		{
			values.remove("deleted");
			values.remove("sync_state");
			values.remove("need_download");
		}

		try
		{
			messageUri = contentResolver.insert(BackupRestoreConstants.MMS_CONTENT_URI, values);
		} catch (NullPointerException e)
		{
			LogHelper.logError(context, "Could not insert message due to invalid data", e);
			LogHelper.logDebug("Content values: " + String.valueOf(values));
			return null;
		} catch (IllegalArgumentException e)
		{
			LogHelper.logError(context, "Could not insert message due to invalid data", e);
			LogHelper.logDebug("Content values: " + String.valueOf(values));
			LogHelper.logDebug("Removing columns and trying again...");
			values.remove("deleted");
			values.remove("sync_state");
			values.remove("need_download");
			messageUri = contentResolver.insert(BackupRestoreConstants.MMS_CONTENT_URI, values);
			mRemoveColumnsBeforeInsertingMms = true;
		}

		if (messageUri == null)
		{
			LogHelper
					.logInfo("Insert Message failed for an address the messageUri was null");
			throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);

		} else
		{
			// An id of 0 is handled as a failed insert, and processNonDefaultSmsApp throws only if
			// this app is not the default SMS app; otherwise processing goes on.
			String messageId = messageUri.getLastPathSegment().trim();
			if (messageId.equals("0"))
			{
				LogHelper.logError(context,
						"Failed to insert message, got messageUri " + messageUri + ". Asking user to reset as default SMS app.");
				processNonDefaultSmsApp(context);
			}
		}

		if (mSetSonySequenceTime)
		{
			// The date here is already cut to seconds by adjustMmsRecordBeforeInsert.
			updateSonySequenceTime(contentResolver, messageUri, values.getAsString("date"));
		}

		// The date passed is the backup date in seconds, which is compared with what the provider
		// stored.
		if (mAdjustLGMmsTime)
		{
			updateLGMmsDate(contentResolver, messageUri.getLastPathSegment().trim(), messageUri, values.getAsLong("date"));
		}

		return messageUri;
	}

	/**
	 * Inserts a part row from the part's attributes and, when the element has a data attribute,
	 * decodes the Base64 data straight from the parser into the part's stream. It returns false on
	 * failures that mark the MMS invalid and throws CustomException when storage is full.
	 */
	private boolean insertPart(final Context context,
			final ContentResolver contentResolver, final KXmlParser parser,
			final String msgId) throws IOException, CustomException, XmlPullParserException
	{
		OutputStream os = null;
		Uri partUri;
		Base64.OutputStream out = null;
		ContentValues values = new ContentValues();
		setContentValues(values, parser, mPartColumnList, mPartColumnNames, mMandatoryPartColumnNames);

		partUri = contentResolver.insert(
				Uri.parse("content://mms/" + msgId + "/part"), values);
		if (partUri == null)
		{
			LogHelper.logError(context, "Could not get URI to insert part.");
			return false;
		}

		if (parser.getAttributeValue("data")
				!= null)
		{
			try
			{
				os = contentResolver.openOutputStream(partUri);
			} catch (FileNotFoundException e)
			{
				LogHelper.logError(context, "Could not open outputStream for parts URI " + partUri, e);

				// The exception message decides the case: "App op" leads to the default-app check,
				// a missing _data column on a text part counts as done, and anything else ends up
				// returning false.
				String msg = e.getMessage();
				if (msg == null)
				{
					return false;
				}

				if (msg.contains("App op"))
				{
					LogHelper.logError(context, "App is not set as default SMS App");
					processNonDefaultSmsApp(context);
				} else if (msg.contains("Column _data not found.")
						&& values.containsKey("text"))
				{
					LogHelper.logError(context, "MMS record has text message, skipping binary import");
					return true;
				}
				// When the default-app check passes, os stays null and the part is reported as
				// failed below.
				os = null;
			} catch (NullPointerException e)
			{
				LogHelper.logError(context, "Could not open outputStream for parts URI " + partUri, e);
				return false;
			}

			if (os == null)
			{
				LogHelper.logError(context, "Could not insert part, outputStream was null");
				return false;
			}

			try
			{
				// Decode the Base64 part data while writing it to the part
				out = new Base64.OutputStream(os, Base64.DECODE);

				parser.readAndAppendBinaryDataToStream(out);
			} catch (final IOException e)
			{
				if (Common.isDeviceFullException(e))
				{
					LogHelper.logError(context, "No space left for restore", e);
					throw new CustomException(context.getString(R.string.internal_storage_full));
				}
				LogHelper.logError(context, "Could not decode or insert part", e);
				return false;
			} catch (final Exception e)
			{
				LogHelper.logError(context, "Could not decode or insert part", e);
				return false;
			} finally
			{
				if (out != null)
				{
					out.close();
				}
				// The decoder is closed before the provider stream it writes into.
				os.close();
			}
		}
		return true;
	}

	/**
	 * Inserts one SMS under its thread and returns false when the record should be reported as
	 * invalid. It throws when the provider fails in a way that ends the restore.
	 */
	private boolean insertSmsRecord(final Context context,
			final ContentResolver contentResolver, final ContentValues values)
			throws CustomException
	{
		final String type = values.getAsString("type");
		Uri messageUri = null;

		String address = values.getAsString("address");

		// Type 3 is a draft, stored with a blank address and protocol, while the thread is still
		// looked up with the original address.
		if (type.equalsIgnoreCase("3"))
		{
			values.put("address", "");
			values.put("protocol", "");
			mDraftsRestored = true;
		} else
		{
			// For other types the address is normalised, and that form is used in the values as
			// well as for the thread and contact lookups.
			final String fixedAddress = getFixedNumber(address);
			if (!address.equalsIgnoreCase(fixedAddress))
			{
				values.put("address", fixedAddress);
			}
			address = fixedAddress;
		}

		final long threadId = getThreadIdForAddress(context, address);

		if (threadId < 0L)
		{
			LogHelper.logDebug("Could not get threadId for address, marking SMS as invalid");
			return false;
		}

		values.put("thread_id", Long.valueOf(threadId));
		// Only incoming messages (type 1) get a person id, which is -1 when no contact matches.
		if (type.equalsIgnoreCase("1"))
		{
			values.put("person", getPersonId(context, address));
		}

		try
		{
			messageUri = contentResolver.insert(
				BackupRestoreConstants.SMS_CONTENT_URI, values);
		} catch (NullPointerException e)
		{
			LogHelper.logError(context,
				"Could not insert message due to invalid data", e);
			return false;
		} catch (IllegalStateException e)
		{
			// An IllegalStateException ends the whole restore, while a NullPointerException only
			// marks this record invalid.
			LogHelper.logError(context, "Could not insert message", e);
			throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);
		}

		if (messageUri == null)
		{
			LogHelper.logInfo("Insert Message failed for an address, the messageUri was null");
			throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);
		} else
		{
			String messageId = messageUri.getLastPathSegment();
			if (messageId == null || messageId.equals("0"))
			{
				LogHelper.logError(context,
						"Failed to insert message, got messageUri " + messageUri + ". Asking user to reset as default SMS app.");
				processNonDefaultSmsApp(context);
			}
		}

		// sort_index is set to the message's date string.
		if (mAdjustMotorolaSortIndex)
		{
			updateMotorolaSortIndex(contentResolver, messageUri,
					values.getAsString("date"));
		}

		return true;
	}

	/**
	 * Restores one mms element and its children. The values are built and adjusted, and duplicates
	 * are counted and skipped. After the MMS row is inserted, the parser is walked from the mms
	 * start tag to its end tag, inserting each part and addr child under the new message id.
	 */
	private void processMmsRecord(final Context context,
			final ContentResolver contentResolver, final KXmlParser parser,
			final boolean checkDuplicates, final RestoreResult status)
			throws CustomException, XmlPullParserException, IOException
	{
		final ContentValues values = new ContentValues();
		int eventType;
		String tag;
		boolean isDuplicate = false;
		boolean saveMessage = true;
		Uri messageUri = null;
		setContentValues(values, parser, mMmsColumnList, mMmsColumnNames, mMandatoryMmsColumnNames);
		adjustMmsRecordBeforeInsert(values, context);
		final String address = values.getAsString("address");

		if (checkDuplicates)
		{
			isDuplicate = checkDuplicateMmsExists(context, values);

			if (isDuplicate)
			{
				LogHelper.logDebug("Ignoring duplicate MMS record.");
				status.incrementDuplicates();
				// Returning here leaves the parser on the mms start tag, and loadXml's loop then
				// passes over the children because it reacts only to sms and mms tags.
				return;
			}

			messageUri = insertMmsRecord(context, contentResolver, values);
		} else
		{
			messageUri = insertMmsRecord(context, contentResolver, values);
		}

		if (messageUri != null)
		{
			final String messageId = messageUri.getLastPathSegment().trim();

			eventType = parser.getEventType();

			while (true)
			{
				if (eventType == XmlPullParser.END_DOCUMENT)
				{
					break;
				}
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						tag = parser.getName();

						if (tag.equalsIgnoreCase("part"))
						{
							if (!insertPart(context, contentResolver, parser,
									messageId))
							{
								saveMessage = false;
								// Setting END_DOCUMENT only ends this walk and leaves the parser
								// where it is; loadXml's loop passes over the rest of the record's
								// children.
								eventType = XmlPullParser.END_DOCUMENT;
								continue;
							}
						} else if (tag.equalsIgnoreCase("addr"))
						{
							if (!insertAddr(contentResolver, parser, messageId))
							{
								saveMessage = false;
								eventType = XmlPullParser.END_DOCUMENT;
								continue;
							}
						}
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();

						if (tag.equalsIgnoreCase("mms"))
						{
							// Stopping on the closing mms tag hands the parser back to loadXml at
							// the end of the record.
							eventType = XmlPullParser.END_DOCUMENT;
							continue;
						}
						break;
				}
				eventType = parser.next();
			}
		} else
		{
			saveMessage = false;
		}

		if (saveMessage)
		{
			status.incrementSuccessfulCount();
		} else
		{
			status.incrementInvalidCount();
			status.addInvalidMessage(getInvalidMessageForMms(values, address));

			// A failed record removes the MMS row it inserted, and an error from that delete is
			// only logged.
			if (messageUri != null && messageUri != BackupRestoreConstants.MMS_CONTENT_URI)
			{
				try
				{
					contentResolver.delete(messageUri, null, null);
				} catch (Exception e)
				{
					LogHelper.logError(context, "Failed to delete MMS after failed insert", e);
				}
			}
		}
	}

	/**
	 * Logs the current default SMS app and throws DefaultSmsAppException only when this app is not
	 * the default; otherwise the caller carries on.
	 */
	private void processNonDefaultSmsApp(final Context context)
			throws DefaultSmsAppException
	{
		LogHelper.logError(
				context,
				"Current Default SMS App: "
						+ DefaultSmsAppHelper.getDefaultSmsAppDetails(context));
		if (!DefaultSmsAppHelper.isDefaultSmsApp(context))
		{
			throw new DefaultSmsAppException();
		}
	}

	/**
	 * Touches every thread on the device with a temporary message whose sequence_time is now. It
	 * walks the thread-id-to-address map's keys backwards with a one-second pause per thread, so
	 * 40 threads take at least 40 seconds.
	 */
	private void updateConversationThreadsForSony(
			final ContentResolver contentResolver, final Context context,
			final IProgressUpdater progressUpdater,
			final OperationResult restoreResult)
	{
		HashMap<String, String> threads;
		long timeNow;
		List<String> keys;
		String key;
		String address;
		int maxProgressValue;

		try
		{
			threads = ConversationProcessor.getThreads(context);
		} catch (final CustomException e)
		{
			LogHelper.logError(context,
					"Could not read threads, not resorting the conversations for Sony",
					e);
			return;
		}
		timeNow = System.currentTimeMillis();
		keys = new ArrayList<>(threads.keySet());
		maxProgressValue = keys.size();

		LogHelper.logDebug("Need to Update:" + threads.size()
				+ " Conversations.");

		for (int i = maxProgressValue - 1; i >= 0; i--)
		{
			if (sCancelRestore)
			{
				LogHelper.logDebug("Cancelling Update of Conversations Threads.");
				restoreResult.setCancelled(true);
				break;
			}

			key = keys.get(i);
			address = threads.get(key);

			final ContentValues values = new ContentValues();
			values.put("address", address);
			values.put("date", Long.valueOf(timeNow));
			values.put("type", "2");
			values.put("read", "1");
			values.put("thread_id", key);
			values.put("body", "SMSBackupRestore Temp Message, Please delete.");

			if (mSetSonySequenceTime)
			{
				values.put("sequence_time", Long.valueOf(timeNow));
			}

			try
			{
				final Uri messageUri = contentResolver.insert(
						BackupRestoreConstants.SMS_CONTENT_URI, values);

				if (messageUri != null)
				{
					if (contentResolver.delete(messageUri, null, null) <= 0)
					{
						LogHelper.logDebug("Failed in deleting Temp Message for thread: "
								+ key + " Uri: " + messageUri);
					}
				}
			} catch (final IllegalArgumentException e)
			{
				LogHelper.logError(context,
						"Failed in creating/deleting Temp Message for thread: "
								+ key, e);
			}

			try
			{
				// An interrupted pause is only logged, and the loop goes on to the next thread.
				Thread.sleep(1000);
			} catch (final InterruptedException e)
			{
				LogHelper.logError(context,
						"Could not sleep while updating threads", e);
			}
			progressUpdater.incrementProgress();
		}
	}

	/**
	 * Reads back the date the provider stored for a new MMS and writes the backup date over it
	 * when the two differ, so a stored 1600003600 against a backup 1600000000 is set back to
	 * 1600000000.
	 */
	private void updateLGMmsDate(final ContentResolver contentResolver,
			final String messageId, final Uri messageUri, long date)
	{
		Long currentMessageDate = getMmsMessageDate(contentResolver, messageId);
		if (currentMessageDate == null)
		{
			LogHelper.logWarn("Could not read message date from the newly inserted message");
			return;
		}
		if (currentMessageDate != date)
		{
			ContentValues values = new ContentValues();
			values.put("date", date);
			if (contentResolver.update(messageUri, values, null, null) <= 0)
			{
				LogHelper.logWarn("Failed to update date for message Uri " + messageUri);
			}
		}
	}

	/**
	 * Writes the message date into sort_index of the inserted row and only logs a warning when no
	 * row is updated.
	 */
	private static void updateMotorolaSortIndex(
			final ContentResolver contentResolver, final Uri messageUri,
			final String date)
	{
		final ContentValues values = new ContentValues();
		values.put("sort_index", date);
		if (contentResolver.update(messageUri, values, null, null) <= 0)
		{
			LogHelper.logWarn("Failed to update sort_index for message Uri " + messageUri);
		}
	}

	/**
	 * Writes sequence_time as the seconds date with "000" appended, so "1600000000" becomes
	 * "1600000000000".
	 */
	private void updateSonySequenceTime(
			final ContentResolver contentResolver, final Uri messageUri,
			final String date)
	{
		final ContentValues values = new ContentValues();
		values.put("sequence_time", date + "000");
		if (contentResolver.update(messageUri, values, null, null) <= 0)
		{
			LogHelper.logWarn("Failed to update sequence_time for message Uri " + messageUri);
		}
	}

	/**
	 * Reads the restore preference and takes the default zone once, so every record in this
	 * restore uses the same zone rules.
	 */
	private void updateTimeZone(Context context)
	{
		mAdjustTimeZone = PreferenceHelper.getBooleanPreference(context, "On Restore");
		mCurrentTimeZone = TimeZone.getDefault();
	}
}
