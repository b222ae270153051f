/*
 * Reads backup XML of calls and messages with a pull parser and turns it into contact summaries,
 * per-contact lists, search results across the selected files, and printable HTML tables. Each
 * reader opens the file through BackupFileHelper with the stored password, visits start tags until
 * the document ends, maps failures to CustomException with a localized message, and closes the
 * stream in finally. Contact summaries keep one entry per number in a sorted list, then merge
 * entries that share a contact id. For an mms element, setMmsBody and then setMmsSender move the
 * same parser forward, so their order matters.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.CallLog;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContact;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.CallDetailComparerAscending;
import com.mirazo.SMSBackupRestore.models.ContactIdComparer;
import com.mirazo.SMSBackupRestore.models.ContactListResult;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparerAscending;
import com.mirazo.SMSBackupRestore.models.MessageContact;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reached through instance(); each public method builds its own parser and input stream on every
 * call.
 */
public class BackupContentHelper
{
	/**
	 * Created eagerly when the class loads and handed out by instance(); the methods shown keep
	 * their parse state in locals.
	 */
	private static final BackupContentHelper sBackupContentHelper = new BackupContentHelper();

	/**
	 * Returns every call record whose number contactNumbers contains, in file order. A record
	 * needs a non-empty date to be considered. Date, duration and type are each parsed in their
	 * own try, so one bad value is logged and left at the CallDetail default while the record is
	 * still kept. Here count counts only accepted records, and it appears in the debug and error
	 * logs. The sim value comes from getSimNumber, so a missing subscription_id stores 0 and a
	 * subscription_id of 0 stores 1.
	 */
	public ArrayList<CallDetail> getCallList(final ContextWrapper contextWrapper, final BackupFile file, final CallContactNumbers contactNumbers)
			throws CustomException
	{
		ArrayList<CallDetail> calls = new ArrayList<CallDetail>();

		KXmlParser parser = new KXmlParser();
		String filePath = file.getFullPath();
		InputStream inputStream = null;
		int count = 0;

		try
		{
			// Taken inside the try, so the finally below, which releases it on both branches, also
			// covers a failure to open the stream.
			WakeLocker.acquireLock(contextWrapper);
			
			// If opening fails, inputStream stays null and the finally takes its else branch.
			inputStream = BackupFileHelper.Instance().createInputStream(contextWrapper,
					file.getFileName(),
					filePath,
					BackupFileHelper.getEncryptionPassword(contextWrapper));

			// Passing null as the encoding asks the parser to detect it itself.
			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();

			// Only START_TAG events are inspected; every other event is skipped by the next() at
			// the bottom, so each element is visited once.
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String nodeName = parser.getName();

					if (nodeName.equalsIgnoreCase("call"))
					{
						final String dateStr = parser.getAttributeValue("", "date");

						if (!Common.isNullOrEmpty(dateStr))
						{
							String number = parser.getAttributeValue("", "number");						
							
							// Restricts the list to the selected contact's numbers; how a number
							// matches is decided by containsNumber.
							if (contactNumbers.containsNumber(number))
							{
								count++;
								CallDetail newDetail = new CallDetail();

								try
								{
									newDetail.setDate(Long.parseLong(dateStr));
								}
								catch (final NumberFormatException ex)
								{
									LogHelper.logDebug("Could not parse date in record " + count, ex);
								}

								try
								{
									newDetail.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
								}
								catch (final NumberFormatException ex)
								{
									LogHelper.logDebug("Could not parse duration in record " + count, ex);
								}

								try
								{
									newDetail.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));
								}
								catch (final NumberFormatException ex)
								{
									LogHelper.logDebug("Could not parse type in record " + count, ex);
								}

								newDetail.setNumber(number);
								newDetail.setSim(getSimNumber(parser, "subscription_id"));

								calls.add(newDetail);
							}
						}
					}
				}

				eventType = parser.next();
			}
		}
		catch (FileNotFoundException ex)
		{
			LogHelper.logError(contextWrapper, "getCallList failed", ex);
			throw new CustomException(
					String.format(contextWrapper.getString(R.string.file_not_found), filePath));
		}
		catch (XmlPullParserException ex)
		{
			LogHelper.logError(contextWrapper, "getCallList failed", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(String.format(contextWrapper.getString(R.string.error_parsing_xml), ex.getMessage()));
		}
		catch (Exception ex)
		{
			LogHelper.logError(contextWrapper, "getCallList failed", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(
					String.format(contextWrapper.getString(R.string.error_during_restore), ex.getMessage()));
		} 
		finally
		{
			// The wake lock is released whether or not a stream was opened; when close() throws,
			// the nested finally still releases it before the CustomException leaves.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					LogHelper.logDebug("IOException ", ex);
					throw new CustomException(
							String.format(contextWrapper.getString(R.string.error_during_restore), ex.getMessage()));
				}
				finally
				{
					WakeLocker.releaseLock();
				}
			}
			else
			{
				WakeLocker.releaseLock();
			}
		}

		return calls;
	}

	/**
	 * Builds the contact summary for calls: one CallContact per distinct number with a count and
	 * last call, merged into one CallContactNumbers per contact id, plus a flag telling whether
	 * any record came from a second subscription. Unlike getCallList, date and type are parsed
	 * without a local catch, so a malformed value ends the scan through the generic handler with
	 * error_during_restore. When the file has no usable call records the result holds null,
	 * because mergeCallContacts returns null for an empty list.
	 */
	public ContactListResult<CallContactNumbers> getCallContactList(final Context context, final BackupFile file)
			throws CustomException
	{
		KXmlParser parser = new KXmlParser();
		String filePath = file.getFullPath();
		InputStream inputStream = null;
		List<CallContact> callList = new ArrayList<CallContact>();
		int count = 0;
		boolean multipleSimsFound = false;

		// Initialized once per scan and passed to every updateCallContactList call, so all name
		// lookups for this file go through the same helper.
		ContactNameHelper contactNameHelper = new ContactNameHelper();
		contactNameHelper.initialize(context);
		
		try
		{
			WakeLocker.acquireLock(context);
			
			inputStream = BackupFileHelper.Instance().createInputStream(context,
					file.getFileName(),
					filePath,
					BackupFileHelper.getEncryptionPassword(context));

			parser.setInput(inputStream, null);

			int eventType;

			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String nodeName = parser.getName();
					if (nodeName.equalsIgnoreCase("call"))
					{
						// Counts every call element, dated or not, for the error log.
						count++;

						final String dateStr = parser.getAttributeValue("date");
						if (!Common.isNullOrEmpty(dateStr))
						{
							updateCallContactList(
									context,
									callList,
									parser.getAttributeValue("number"),
									Long.parseLong(dateStr),
									Integer.parseInt(parser.getAttributeValue("type")),
									contactNameHelper);
							
							// getSimNumber adds one to the raw value. A subscription_id of 0 gives
							// 1 and does not set the flag, 1 gives 2 and does, and a missing value
							// gives 0. Once the flag is set, the check is skipped for the rest of
							// the file.
							if (!multipleSimsFound && (getSimNumber(parser, "subscription_id") > 1))
							{
								multipleSimsFound = true;
							}
						}
					}
				}

				eventType = parser.next();
			}

			// The merged list is computed before the finally runs. It is a separate ArrayList
			// created in mergeCallContacts, so clearing callList afterwards leaves it intact.
			return new ContactListResult<CallContactNumbers>(mergeCallContacts(callList), multipleSimsFound);
		}
		catch (FileNotFoundException ex)
		{
			LogHelper.logError(context, "getContactList failed", ex);
			throw new CustomException(String.format(context.getString(R.string.file_not_found), filePath));
		}
		catch (XmlPullParserException ex)
		{
			LogHelper.logError(context, "getContactList failed", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(String.format(context.getString(R.string.error_parsing_xml), ex.getMessage()));
		}
		catch (IncorrectEncryptionPasswordException ex)
		{
			// Rethrown unchanged. This handler has to stay above catch (Exception), or the
			// password error would be wrapped as a generic restore error.
			throw ex;
		}
		catch (Exception ex)
		{
			LogHelper.logError(context, "getContactList failed", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(
					String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					LogHelper.logDebug("IOException ", ex);
					throw new CustomException(
							String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
				}
				finally
				{
					WakeLocker.releaseLock();
				}
			}
			else
			{
				WakeLocker.releaseLock();
			}
			
			callList.clear();
		}
	}
	
	/**
	 * Renders calls as an HTML page: a heading naming the contact, then a table with columns for
	 * type, formatted date and duration. The passed list is sorted in place first, so the caller
	 * sees the new order afterwards. An empty list yields a table with only the header row.
	 */
	public StringBuilder getCallListToPrint(final ContextWrapper contextWrapper, final List<CallDetail> foundCallDetails,
			final String contactNameOrNumber)
	{
		// Fixed page head and table header. Only the heading and the column titles are localized,
		// and the dont-break-out class defined here is applied to the duration cell.
		final String CALL_DETAIL_HTML_START = "  <html>"
				+ "	  <head><meta charset=\"utf-8\" />"
				+ "		  <style type=\"text/css\">"
				+ "		  body "
				+ "		  {"
				+ "			font-family:arial,sans-serif;"
				+ "			color:#000;"
				+ "			font-size:13px;"
				+ "			color:#333;"
				+ "		  }"
				+ "		  table "
				+ "		  {"
				+ "			font-size:1em;"
				+ "			margin:0 0 1em;"
				+ "			border-collapse:collapse;"
				+ "			border-width:0;"
				+ "			empty-cells:show;"
				+ "		  }"
				+ "		  td,th "
				+ "		  {"
				+ "			border:1px solid #ccc;"
				+ "			padding:6px 12px;"
				+ "			text-align:left;"
				+ "			vertical-align:top;"
				+ "			background-color:inherit;"
				+ "		  }"
				+ "		  th "
				+ "		  {"
				+ "			background-color:#dee8f1;"
				+ "		  }         .dont-break-out {           /* Make sure long texts like URLs don't stretch past the margins */           /* These are technically the same, but use both */           overflow-wrap: break-word;           word-wrap: break-word;           -ms-word-break: break-all;           /* This is the dangerous one in WebKit, as it breaks things wherever */           word-break: break-all;           /* Instead use this non-standard one: */           word-break: break-word;           /* Adds a hyphen where the word breaks, if supported (No Blink) */           -ms-hyphens: auto;           -moz-hyphens: auto;           -webkit-hyphens: auto;           hyphens: auto;         }"
				+ "		  </style>"
				+ "	  </head>"
				+ "	  <body>"
				+ "	  <h2>"
				+ String.format(contextWrapper.getString(R.string.conversation_with), contactNameOrNumber)
				+ "</h2>"
				+ "	  <table>"
				+ "		<tr>"
				+ "		  <th>"
				+ contextWrapper.getString(R.string.type)
				+ "</th>"
				+ "		  <th>"
				+ contextWrapper.getString(R.string.date)
				+ "</th>"
				+ "		  <th>"
				+ contextWrapper.getString(R.string.call_duration)
				+ "</th>"
				+ "		</tr>";

		StringBuilder callDetailLog = new StringBuilder(CALL_DETAIL_HTML_START);
        DateFormat dateFormat = Common.getDateTimeFormatToUse(contextWrapper);

		if (foundCallDetails.size() > 0)
		{
			// With this preference set the ascending comparator is used; otherwise the list is
			// sorted by CallDetail's own ordering.
			if (PreferenceHelper.getBooleanPreference(contextWrapper, "Sort Message Ascending"))
			{
				Collections.sort(foundCallDetails, new CallDetailComparerAscending());
			}
			else
			{
				Collections.sort(foundCallDetails);
			}
		}

		for (int index = 0; index < foundCallDetails.size(); ++index)
		{
			final CallDetail detail = foundCallDetails.get(index);

			callDetailLog.append("<tr>");
			callDetailLog.append("<td>");
			callDetailLog.append(getCallType(contextWrapper, detail));
			callDetailLog.append("</td>");
			callDetailLog.append("<td>");
			callDetailLog.append(dateFormat.format(detail.getDate()));
			callDetailLog.append("</td>");
			// The duration is passed twice, once as the quantity that picks the plural form and
			// once as the format argument, so 1 and 2 seconds can use different wording.
			final int callDuration = (int) detail.getDuration();
			final String durationDisplay = contextWrapper.getResources().getQuantityString(
					R.plurals.number_of_seconds,
					callDuration,
					callDuration);
			callDetailLog.append("<td class='dont-break-out'>");
			callDetailLog.append(durationDisplay);
			callDetailLog.append("</td>");
			// Each row ends with CRLF so the generated markup has one table row per line.
			callDetailLog.append("</tr>\r\n");
		}

		callDetailLog.append("</table></body></html>");

		return callDetailLog;
	}

	/**
	 * Builds the contact summary for messages from sms and mms elements alike. Each message with a
	 * date updates the entry for its address with the body and date, and the entries are then
	 * merged by contact id. Only the mms element's own attributes are read; its parts are not
	 * walked, so the body passed along is whatever the element's body attribute holds.
	 */
	public ContactListResult<MessageContactNumbers> getContactList(final Context context, final BackupFile file)
			throws CustomException
	{
		KXmlParser parser = new KXmlParser();
		parser.setIgnoreBinaryData(Boolean.TRUE);
		String filePath = file.getFullPath();
		InputStream inputStream = null;
		List<MessageContact> smsList = new ArrayList<MessageContact>();
		int count = 0;

		// Read once per scan. When true, the dates of incoming messages are shifted back by the
		// device zone's offset at that instant.
		boolean adjustTimeZoneOnView = PreferenceHelper.getBooleanPreference(context, "On View");
		TimeZone timeZone = TimeZone.getDefault();
		boolean multipleSimsFound = false;

		ContactNameHelper contactNameHelper = new ContactNameHelper();
		contactNameHelper.initialize(context);

		try
		{
			inputStream = BackupFileHelper.Instance().createInputStream(context,
					file.getFileName(),
					filePath,
					BackupFileHelper.getEncryptionPassword(context));

			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					// parse messages
					String nodeName = parser.getName();
					if (nodeName.equalsIgnoreCase("sms") || nodeName.equalsIgnoreCase("mms"))
					{
						count++;
						String messageDate = parser.getAttributeValue("", "date");
						if (!Common.isNullOrEmpty(messageDate))
						{
							try
							{
								long messageDateTime = Long.parseLong(messageDate);

								// For mms elements this tests the msg_box attribute, as
								// getMessageList does for mms.
								if (adjustTimeZoneOnView && Common.isIncomingMessage(parser.getAttributeValue("",
										nodeName.equalsIgnoreCase("mms") ? "msg_box" : "type")))
								{
									// Example: with an offset of +2 hours at that instant,
									// 7,200,000 ms are subtracted; a negative offset moves the
									// time forward. getOffset takes the instant itself, so
									// daylight saving is applied per message.
									messageDateTime = messageDateTime - timeZone.getOffset(messageDateTime);
								}

								String messageBody = parser.getAttributeValue("", "body");
								String messageNumber = parser.getAttributeValue("", "address");

								// A message with no address attribute is dropped inside
								// updateContactList; an empty address is kept with a warning.
								updateContactList(context,
										smsList,
										messageBody,
										messageNumber,
										messageDateTime,
										contactNameHelper);
							}
							catch (NumberFormatException readErr)
							{
								// A bad date only skips this message's contact update; the sim
								// check below still runs.
								LogHelper.logError(context, "Couldn't parse date", readErr);
							}

							if (!multipleSimsFound && (getSimNumber(parser, "sub_id") > 1))
							{
								multipleSimsFound = true;
							}
						}
					}
				}

				eventType = parser.next();
			}

			return new ContactListResult<MessageContactNumbers>(mergeContacts(smsList), multipleSimsFound);
		}
		catch (FileNotFoundException ex)
		{
			LogHelper.logError(context, "Could not read messages", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(String.format(context.getString(R.string.file_not_found), filePath));
		}
		catch (StringIndexOutOfBoundsException | XmlPullParserException ex)
		{
			LogHelper.logError(context, "Could not read messages", ex);
			LogHelper.logInfo("Count: " + count);
			// Index errors and parse errors are both reported as a corrupt or encrypted file, with
			// no detail from the exception.
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		}
		catch (IncorrectEncryptionPasswordException ex)
		{
			// Kept ahead of catch (Exception) so the password error reaches the caller as it is.
			throw ex;
		}
		catch (Exception ex)
		{
			LogHelper.logError(context, "Could not read messages", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), filePath));
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					LogHelper.logDebug("IOException " + ex.getMessage());
				}
			}
			
			// The returned merged list is a separate list, so clearing the working list after the
			// return value is computed only drops its entries.
			smsList.clear();
		}
	}

	/**
	 * Loads every sms and mms whose address is among contactNumbers, in file order, for the
	 * conversation view. count numbers sms and mms elements together starting from 1, and each
	 * message stores that number as its index. Example: for sms, mms, sms, mms, the second mms
	 * gets index 4. nameMap caches sender names for every mms in this scan.
	 */
	public ArrayList<Message> getMessageList(final ContextWrapper contextWrapper,
			final BackupFile file,
			final MessageContactNumbers contactNumbers) throws CustomException
	{
		ArrayList<Message> smsList = new ArrayList<Message>();

		KXmlParser parser = new KXmlParser();
		parser.setIgnoreBinaryData(Boolean.TRUE);
		String filePath = file.getFullPath();
		boolean adjustTimeZoneOnView = PreferenceHelper.getBooleanPreference(contextWrapper, "On View");
		TimeZone timeZone = TimeZone.getDefault();
		InputStream inputStream = null;
		int count = 0;
		HashMap<String, String> nameMap = new HashMap<String, String>();

		try
		{
			inputStream = BackupFileHelper.Instance().createInputStream(contextWrapper,
					file.getFileName(),
					filePath,
					BackupFileHelper.getEncryptionPassword(contextWrapper));

			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					// parse messages
					String nodeName = parser.getName();
					if (nodeName.equalsIgnoreCase("sms"))
					{
						count++;
						String messageNumber = parser.getAttributeValue("address");
						if (contactNumbers.containsNumber(messageNumber))
						{
							String messageDate = parser.getAttributeValue("date");

							// Undated messages are skipped but still counted, so later indexes
							// stay aligned with element positions.
							if (Common.isNullOrEmpty(messageDate))
							{
								LogHelper.logDebug("Ignoring message due to null date");
							}
							else
							{
								Message newMessage = new Message();

								newMessage.setIndex(count);
								newMessage.setBody(parser.getAttributeValue("body"));
								newMessage.setNumber(messageNumber);
								newMessage.setMessageType(parser.getAttributeValue("type"));

								try
								{
									if (adjustTimeZoneOnView && newMessage.isIncoming())
									{
										long messageDateTime = Long.parseLong(messageDate);
										messageDateTime = messageDateTime - timeZone.getOffset(messageDateTime);

										newMessage.setDate(messageDateTime);
									}
									else
									{
										newMessage.setDate(Long.parseLong(messageDate));
									}
								}
								catch (NumberFormatException ex)
								{
									LogHelper.logDebug("Could not parse date in record " + count, ex);
								}

								newMessage.setSim(getSimNumber(parser, "sub_id"));

								smsList.add(newMessage);
							}
						}
					}
					else if (nodeName.equalsIgnoreCase("mms"))
					{
						count++;
						String messageNumber = parser.getAttributeValue("address");
						if (contactNumbers.containsNumber(messageNumber))
						{
							String messageDate = parser.getAttributeValue("date");

							if (Common.isNullOrEmpty(messageDate))
							{
								LogHelper.logDebug("Ignoring message due to null date");
							}
							else
							{
								Message newMessage = new Message();
								newMessage.setIndex(count);
								// For mms the msg_box attribute plays the role that type plays for
								// sms.
								newMessage.setMessageType(parser.getAttributeValue("msg_box"));
								newMessage.setSim(getSimNumber(parser, "sub_id"));
								// setMmsBody moves the shared parser past this element's parts, so
								// every attribute of the mms element has to be read before this
								// call. Attributes read after it would come from whatever tag the
								// parser stopped on.
								setMmsBody(contextWrapper, parser, newMessage);

								try
								{
									if (adjustTimeZoneOnView && newMessage.isIncoming())
									{
										long messageDateTime = Long.parseLong(messageDate);
										messageDateTime = messageDateTime - timeZone.getOffset(messageDateTime);

										newMessage.setDate(messageDateTime);
									}
									else
									{
										newMessage.setDate(Long.parseLong(messageDate));
									}
								}
								catch (NumberFormatException ex)
								{
									LogHelper.logDebug("Could not parse date in record " + count, ex);
								}

								newMessage.setNumber(messageNumber);

								// Runs after setMmsBody and continues from where that call left
								// the parser to find the sender's addr element. Messages that are
								// not incoming keep the address attribute as their number.
								if (newMessage.isIncoming())
								{
									setMmsSender(contextWrapper, parser, newMessage, nameMap);
								}

								smsList.add(newMessage);
							}
						}
					}
				}

				// After the helpers, next() continues from wherever they left the parser, not from
				// the mms start tag.
				eventType = parser.next();
			}
		}
		catch (FileNotFoundException ex)
		{
			LogHelper.logError(contextWrapper, "Could not read messages", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(String.format(contextWrapper.getString(R.string.file_not_found), filePath));
		}
		catch (StringIndexOutOfBoundsException | XmlPullParserException ex)
		{
			LogHelper.logError(contextWrapper, "Could not read messages", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(contextWrapper.getString(R.string.file_corrupt_or_encrypted));
		}
		catch (Exception ex)
		{
			LogHelper.logError(contextWrapper, "Could not read messages", ex);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(String.format(contextWrapper.getString(R.string.could_not_read_file), filePath));
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					LogHelper.logDebug("IOException ", ex);
				}
			}
		}

		return smsList;
	}

	/**
	 * Renders messages as an HTML page laid out like getCallListToPrint, with a content column
	 * holding each body. The passed list is sorted in place, using the same preference to choose
	 * the order.
	 */
	public StringBuilder getMessageListToPrint(final ContextWrapper contextWrapper,
			final List<Message> messagesToDisplay,
			final String contactNameOrNumber)
	{
		final String MESSAGES_HTML_START = "  <html>"
				+ "	  <head><meta charset=\"utf-8\" />"
				+ "		  <style type=\"text/css\">"
				+ "		  body "
				+ "		  {"
				+ "			font-family:arial,sans-serif;"
				+ "			color:#000;"
				+ "			font-size:13px;"
				+ "			color:#333;"
				+ "		  }"
				+ "		  table "
				+ "		  {"
				+ "			font-size:1em;"
				+ "			margin:0 0 1em;"
				+ "			border-collapse:collapse;"
				+ "			border-width:0;"
				+ "			empty-cells:show;"
				+ "		  }"
				+ "		  td,th "
				+ "		  {"
				+ "			border:1px solid #ccc;"
				+ "			padding:6px 12px;"
				+ "			text-align:left;"
				+ "			vertical-align:top;"
				+ "			background-color:inherit;"
				+ "		  }"
				+ "		  th "
				+ "		  {"
				+ "			background-color:#dee8f1;"
				+ "		  }         .dont-break-out {           /* Make sure long texts like URLs don't stretch past the margins */           /* These are technically the same, but use both */           overflow-wrap: break-word;           word-wrap: break-word;           -ms-word-break: break-all;           /* This is the dangerous one in WebKit, as it breaks things wherever */           word-break: break-all;           /* Instead use this non-standard one: */           word-break: break-word;           /* Adds a hyphen where the word breaks, if supported (No Blink) */           -ms-hyphens: auto;           -moz-hyphens: auto;           -webkit-hyphens: auto;           hyphens: auto;         }"
				+ "		  </style>"
				+ "	  </head>"
				+ "	  <body>"
				+ "	  <h2>"
				+ String.format(contextWrapper.getString(R.string.conversation_with), contactNameOrNumber)
				+ "</h2>"
				+ "	  <table>"
				+ "		<tr>"
				+ "		  <th>"
				+ contextWrapper.getString(R.string.type)
				+ "</th>"
				+ "		  <th>"
				+ contextWrapper.getString(R.string.date)
				+ "</th>"
				+ "		  <th>"
				+ contextWrapper.getString(R.string.content)
				+ "</th>"
				+ "		</tr>";

		StringBuilder messageLog = new StringBuilder(MESSAGES_HTML_START);
        DateFormat df = Common.getDateTimeFormatToUse(contextWrapper);
		
		if (messagesToDisplay.size() > 0)
		{
			if (PreferenceHelper.getBooleanPreference(contextWrapper, "Sort Message Ascending"))
			{
				Collections.sort(messagesToDisplay, new MessageComparerAscending());
			}
			else
			{
				Collections.sort(messagesToDisplay);
			}
		}

		for (int messageIndex = 0; messageIndex < messagesToDisplay.size(); ++messageIndex)
		{
			Message currentMessage = messagesToDisplay.get(messageIndex);

			messageLog.append("<tr>");
			messageLog.append("<td>");
			// For received messages getMessageType may return markup with a <br/> and the sender,
			// so this cell is written without escaping.
			messageLog.append(getMessageType(contextWrapper, currentMessage));

			messageLog.append("</td>");
			messageLog.append("<td>");
			messageLog.append(df.format(currentMessage.getDate()));
			messageLog.append("</td>");
			String messageBody = currentMessage.getBody();

			if (messageBody == null)
			{
				messageBody = "";
			}

			messageLog.append("<td class='dont-break-out'>");
			// Only angle brackets are escaped, so a body cannot open tags in the page. For
			// example, a<b> becomes a&lt;b&gt;, while ampersands pass through unchanged.
			messageBody = messageBody.replace("<", "&lt;");
			messageBody = messageBody.replace(">", "&gt;");
			messageLog.append(messageBody);
			messageLog.append("</td>");
			messageLog.append("</tr>\r\n");
		}

		messageLog.append("</table></body></html>");

		return messageLog;
	}

	public static BackupContentHelper instance()
	{
		return sBackupContentHelper;
	}

	/**
	 * Exports one attachment part on a background thread and opens it with a viewer. The progress
	 * dialog is dismissed from that thread on both success and failure. Starting the viewer and
	 * showing any alert are posted to the UI thread.
	 */
	public void openAttachment(
			final CustomActionBarActivity parentActivity,
			final ProgressDialogFragment mProgressDialog,
			final BackupFile file,
			final int messageIndex,
			final int partIndex)
	{
		// Start lengthy operation in a background thread
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Deletes earlier exported attachment files before writing this one.
					BackupFileHelper.Instance().deleteAttachmentFiles(parentActivity);
					final Intent exportIntent = BackupContentHelper.instance().exportBinaryContentAndCreateIntent(
							parentActivity,
							file,
							messageIndex,
							partIndex);

					mProgressDialog.dismiss();

					// The activity may have closed while the export ran, so nothing is posted to
					// an activity that is gone or finishing.
					if ((parentActivity != null) && parentActivity.stillExists() && !parentActivity.isFinishing())
					{
						parentActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (null != exportIntent)
								{
									try
									{
										// Checked again on the UI thread, because the activity can
										// finish between posting and running.
										if (parentActivity.stillExists() && !parentActivity.isFinishing())
										{
											parentActivity.startActivity(exportIntent);
										}
									}
									catch (ActivityNotFoundException ex)
									{
										// No installed app handles the intent, so the open-failed
										// alert shows the exception message.
										LogHelper.logError(parentActivity, "Could not open attachment", ex);

										if (parentActivity.stillExists() && !parentActivity.isFinishing())
										{
											AlertDialogHelper.DisplayMessage(
													parentActivity,
													String.format(
															parentActivity.getString(R.string.mms_could_not_open),
															ex.getMessage()));
										}
									}
								}
								else
								{
									// A null intent has no cause to report, so the alert uses the
									// generic unknown-error text.
									if (parentActivity.stillExists() && !parentActivity.isFinishing())
									{
										AlertDialogHelper.DisplayMessage(
												parentActivity,
												String.format(parentActivity.getString(R.string.mms_could_not_open),
														parentActivity.getString(R.string.unknown_error)));
									}
								}
							}
						});
					}
				}
				catch (final CustomException ex)
				{
					// Export failures already carry a localized message, which the alert shows as
					// its detail.
					LogHelper.logError(parentActivity, "Could not save attachment", ex);
					mProgressDialog.dismiss();

					if ((parentActivity != null) && parentActivity.stillExists() && !parentActivity.isFinishing())
					{
						parentActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (parentActivity.stillExists() && !parentActivity.isFinishing())
								{
									AlertDialogHelper.DisplayMessage(
											parentActivity,
											String.format(parentActivity.getString(R.string.mms_could_not_open),
													ex.getMessage()));
								}
							}
						});
					}
				}
			}
		};

		// Nothing waits for the thread, so the method returns as soon as it starts.
		Thread thread = new Thread(null, runnable, "mmsAttachmentLoaderBackground");
		thread.start();
	}

	/**
	 * Searches every selected backup file for sms and mms whose body, stored contact name or
	 * address contains the search text, ignoring case. Returns an empty list when no files are
	 * selected. Files are read one after another with only one stream open at a time. The labeled
	 * break leaves both loops once the match count passes maxResults, so with maxResults 100 the
	 * list ends at 101 messages. The wake lock covers every file.
	 */
	public ArrayList<Message> searchMessages(final Context context,
			final String searchString,
			final int maxResults) throws CustomException
	{
		ArrayList<Message> smsList = new ArrayList<Message>();
		List<BackupFile> selectedFiles = BackupFileHelper.Instance().getSelectedFiles();

		if ((selectedFiles != null) && (selectedFiles.size() != 0))
		{
			HashMap<String, String> nameMap = new HashMap<String, String>();
			// Both the search text and the tested fields are lower-cased with Locale.US, so
			// matching does not follow the device language's case rules, such as the Turkish
			// dotted i.
			String actualSearchString = searchString.toLowerCase(Locale.US);
			boolean adjustTimeZoneOnView = PreferenceHelper.getBooleanPreference(context, "On View");
			TimeZone timeZone = TimeZone.getDefault();

			InputStream inputStream = null;
			String filePath = null;
			// Read once and used for every file, so all selected files are opened with the same
			// stored password.
			String password = BackupFileHelper.getEncryptionPassword(context);
			int count = 0;
			int smsCount = 0;

			try
			{
                WakeLocker.acquireLock(context);
				fileLoop:
				for (int index = 0; index < selectedFiles.size(); ++index)
				{
					BackupFile currentFile = selectedFiles.get(index);

					filePath = currentFile.getFullPath();

					// Closes the previous file's stream before the next one is opened.
					if (inputStream != null)
					{
						inputStream.close();
						inputStream = null;
					}

					inputStream = BackupFileHelper.Instance().createInputStream(context,
							currentFile.getFileName(),
							filePath,
							password);

					KXmlParser parser = new KXmlParser();
					parser.setIgnoreBinaryData(Boolean.TRUE);
					parser.setInput(inputStream, null);

					int eventType = parser.getEventType();
					// Reset for each file, because indexes are element positions within a single
					// backup file, counting sms and mms together as getMessageList does.
					count = 0;

					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						if (eventType == XmlPullParser.START_TAG)
						{
							// parse messages.
							String nodeName = parser.getName();

							if (nodeName.equalsIgnoreCase("sms"))
							{
								++count;
								String messageDate = parser.getAttributeValue("", "date");

								if (!Common.isNullOrEmpty(messageDate))
								{
									String messageBody = parser.getAttributeValue("", "body");
									String contactNumber = parser.getAttributeValue("", "address");
									String contactName = parser.getAttributeValue("", "contact_name");

									// For sms the stored contact_name attribute is tested, and the
									// name from contacts is looked up only for matches.
									if (((messageBody != null) && messageBody.toLowerCase(Locale.US).contains(actualSearchString))
											|| ((!TextUtils.isEmpty(contactName)
												&& (contactName.toLowerCase(Locale.US).contains(actualSearchString))))
											|| ((!TextUtils.isEmpty(contactNumber)
												&& (contactNumber.toLowerCase(Locale.US).contains(actualSearchString)))))
									{
										++smsCount;
										Message newMessage = new Message();
										newMessage.setBody(parser.getAttributeValue("", "body"));
										// Cached per number in nameMap for the whole search, so
										// each number is looked up once across all files.
										newMessage.setSenderName(getContactName(context, nameMap, contactNumber));
										newMessage.setNumber(contactNumber);
										newMessage.setMessageType(parser.getAttributeValue("", "type"));
										newMessage.setBackupFile(currentFile);

										// This date parse has no local catch, so a non-numeric
										// date on a matching message ends the whole search through
										// catch (Exception) with could_not_read_file.
										if (adjustTimeZoneOnView && newMessage.isIncoming())
										{
											long messageDateTime = Long.parseLong(messageDate);
											messageDateTime = messageDateTime - timeZone.getOffset(messageDateTime);

											newMessage.setDate(messageDateTime);
										}
										else
										{
											newMessage.setDate(Long.parseLong(messageDate));
										}

										smsList.add(newMessage);

										if (smsCount > maxResults)
										{
											break fileLoop;
										}
									}
								}
							}
							else
							    if (nodeName.equalsIgnoreCase("mms"))
							{
								++count;
								String messageDate = parser.getAttributeValue("", "date");

								if (!Common.isNullOrEmpty(messageDate))
								{
									String contactNumber = parser.getAttributeValue("", "address");
									String contactName = parser.getAttributeValue("", "contact_name");
									String messageType = parser.getAttributeValue("", "msg_box");

									Message newMessage = new Message();

									// An mms body comes from its text parts, so it has to be built
									// before matching. This call also moves the parser past the
									// parts whether or not the message matches.
									setMmsBody(context, parser, newMessage);

									if (((!TextUtils.isEmpty(contactName)
												&& (contactName.toLowerCase(Locale.US).contains(actualSearchString))))
										|| ((!TextUtils.isEmpty(contactNumber)
												&& (contactNumber.toLowerCase(Locale.US).contains(actualSearchString)))
											|| (newMessage.getBody()
												.toLowerCase(Locale.US)
												.contains(actualSearchString))))
									{
										++smsCount;
										// Only matching mms get the element index here; sms
										// results carry none.
										newMessage.setIndex(count);
										newMessage.setMessageType(messageType);
										newMessage.setBackupFile(currentFile);

										if (adjustTimeZoneOnView && newMessage.isIncoming())
										{
											long messageDateTime = Long.parseLong(messageDate);
											messageDateTime = messageDateTime - timeZone.getOffset(messageDateTime);

											newMessage.setDate(messageDateTime);
										}
										else
										{
											newMessage.setDate(Long.parseLong(messageDate));
										}

										newMessage.setNumber(contactNumber);

										// The sender is looked up only for incoming matches, after
										// setMmsBody has moved the parser to the end of the parts.
										if (newMessage.isIncoming())
										{
											setMmsSender(context, parser, newMessage, nameMap);
										}

										smsList.add(newMessage);

										if (smsCount > maxResults)
										{
											break fileLoop;
										}
									}
								}
							}
						}

						eventType = parser.next();
					}
				}
			}
			catch (XmlPullParserException ex)
			{
				LogHelper.logError(context, "Could not read messages", ex);
				// smsCount, the number of matches so far, is logged here, not the element count.
				LogHelper.logInfo("Count: " + smsCount);
				throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
			}
			catch (FileNotFoundException ex)
			{
				LogHelper.logError(context, "Could not read messages", ex);
				LogHelper.logInfo("Count: " + smsCount);
				throw new CustomException(String.format(context.getString(R.string.file_not_found), filePath));
			}
			catch (Exception ex)
			{
				LogHelper.logError(context, "Could not read messages", ex);
				LogHelper.logInfo("Count: " + smsCount);
				throw new CustomException(
						String.format(context.getString(R.string.could_not_read_file), filePath));
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException ex)
					{
						LogHelper.logDebug("IOException " + ex.getMessage());
					}
				}
                // Released after the last stream is closed, on every exit path including the early
                // break.
                WakeLocker.releaseLock();
			}
		}

		return smsList;
	}

	/**
	 * Searches the selected files for calls whose number or resolved contact name contains the
	 * search text, ignoring case. Every call with a date and a number triggers a name lookup,
	 * cached per number in nameMap, because the name is part of the match. Date, duration and type
	 * are parsed without a local catch, so one malformed matching record aborts the search with
	 * could_not_read_file. Stops once more than maxResults calls have been collected.
	 */
	public ArrayList<CallDetail> searchCalls(final Context context,
			final String searchString,
			final int maxResults) throws CustomException
	{
		ArrayList<CallDetail> callList = new ArrayList<CallDetail>();
		List<BackupFile> selectedFiles = BackupFileHelper.Instance().getSelectedFiles();

		if ((selectedFiles != null) && (selectedFiles.size() != 0))
		{
			HashMap<String, String> nameMap = new HashMap<String, String>();
			String actualSearchString = searchString.toLowerCase(Locale.US);

			InputStream inputStream = null;
			String filePath = null;
			String password = BackupFileHelper.getEncryptionPassword(context);
			int count = 0;

			try
			{
				WakeLocker.acquireLock(context);
				
				fileLoop:
				for (int index = 0; index < selectedFiles.size(); ++index)
				{
					BackupFile currentFile = selectedFiles.get(index);

					filePath = currentFile.getFullPath();

					if (inputStream != null)
					{
						inputStream.close();
						inputStream = null;
					}

					inputStream = BackupFileHelper.Instance().createInputStream(context,
							currentFile.getFileName(),
							filePath,
							password);

					KXmlParser parser = new KXmlParser();
					parser.setInput(inputStream, null);

					int eventType = parser.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						if (eventType == XmlPullParser.START_TAG)
						{
							String nodeName = parser.getName();

							if (nodeName.equalsIgnoreCase("call"))
							{
								final String callDate = parser.getAttributeValue("", "date");

								// Calls without a number are skipped before the lookup, since the
								// number is lower-cased below and used as the cache key.
								if (!Common.isNullOrEmpty(callDate) && (parser.getAttributeValue("", "number") != null))
								{
									String contactNumber = parser.getAttributeValue("", "number");
									String contactName = getContactName(context, nameMap, contactNumber);

									if ((contactNumber.toLowerCase(Locale.US).contains(actualSearchString))
											|| (contactName.toLowerCase(Locale.US).contains(actualSearchString)))
									{
										++count;
										CallDetail newDetail = new CallDetail();

										newDetail.setDate(Long.parseLong(callDate));
										newDetail.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
										newDetail.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));

										newDetail.setNumber(contactNumber);
										newDetail.setName(contactName);
										newDetail.setBackupFile(currentFile);

										callList.add(newDetail);

										if (callList.size() > maxResults)
										{
											break fileLoop;
										}
									}
								}
							}
						}

						eventType = parser.next();
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				LogHelper.logError(context, "Could not read messages", ex);
				LogHelper.logInfo("Count: " + count);
				throw new CustomException(String.format(context.getString(R.string.file_not_found), filePath));
			}
			catch (StringIndexOutOfBoundsException | XmlPullParserException ex)
			{
				LogHelper.logError(context, "Could not read messages", ex);
				LogHelper.logInfo("Count: " + count);
				throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
			}
			catch (Exception ex)
			{
				LogHelper.logError(context, "Could not read messages", ex);
				LogHelper.logInfo("Count: " + count);
				throw new CustomException(
						String.format(context.getString(R.string.could_not_read_file), filePath));
			}
			finally
			{
				// As in getCallList, the wake lock is released on both branches, including when
				// close() throws.
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException ex)
					{
						LogHelper.logDebug("IOException " + ex.getMessage());
						throw new CustomException(
								String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
					}
					finally
					{
						WakeLocker.releaseLock();
					}
				}
				else
				{
					WakeLocker.releaseLock();
				}
			}
		}

		return callList;
	}

	/**
	 * Exports one part of one message through PartsHelper and returns the resulting view intent,
	 * which may be null. The wake lock is held only for the export. A CustomException passes
	 * through with its own message; any other exception becomes could_not_read_file naming the
	 * backup path.
	 */
	private Intent exportBinaryContentAndCreateIntent(
			final Context context,
			final BackupFile backupFile,
			final int messageIndex,
			final int partIndex) throws CustomException
	{
		String filePath = backupFile.getFullPath();
		
		Intent returnValue = null;

		try
		{
			WakeLocker.acquireLock(context);
			returnValue = PartsHelper.exportFileAndCreateViewIntent(context, backupFile, messageIndex, partIndex);
		}
		catch (CustomException ex)
		{
			LogHelper.logError(context, "Could not export binary content", ex);
			throw ex;
		}
		catch (Exception ex)
		{
			LogHelper.logError(context, "Could not export binary content", ex);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), filePath));
		}
		finally
		{
            WakeLocker.releaseLock();
		}

		return returnValue;
	}

	/**
	 * Returns the cached display text for a number and asks ContactsHelper only the first time the
	 * number is seen in this map. Later calls with the same number reuse the stored value. The map
	 * lives for a single read or search, so cached names do not outlast it.
	 */
	private static String getContactName(final Context context, final HashMap<String, String> nameMap, final String number)
	{
		if (!nameMap.containsKey(number))
		{
			nameMap.put(number, ContactsHelper.getContactForNumber(context, number, false).getNameOrNumber());
		}
		
		return nameMap.get(number);
	}

	/**
	 * Maps the stored type to a label: 1 gives received, 2 sent and 3 draft, while anything else,
	 * or an empty type, gives unknown. A received message with a sender name gets a two-line
	 * label, nested through the one_space_two pattern: received, an HTML line break, then sent-by
	 * with the name or number.
	 */
	private String getMessageType(final Context context, final Message currentMessage)
	{
		final String messageType = currentMessage.getMessageType();
		String returnValue = context.getString(R.string.unknown);

		if (Common.isNullOrEmpty(messageType))
		{
			returnValue = context.getString(R.string.unknown);
		}
		else
		    if (messageType.equalsIgnoreCase("1"))
		{
			if (!TextUtils.isEmpty(currentMessage.getSenderName()))
			{
				returnValue = context.getString(
						R.string.one_space_two,
						context.getString(R.string.one_space_two,
								context.getString(R.string.message_type_received),
								"<br/>"),
						context.getString(R.string.sent_by, currentMessage.getNameOrNumber()));
			}
			else
			{
				returnValue = context.getString(R.string.message_type_received);
			}
		}
		else
		    if (messageType.equalsIgnoreCase("3"))
		{
			returnValue = context.getString(R.string.message_type_draft);
		}
		else
		    if (messageType.equalsIgnoreCase("2"))
		{
			returnValue = context.getString(R.string.message_type_sent);
		}

		return returnValue;
	}

	/**
	 * Maps the android.provider.CallLog codes for incoming, missed and outgoing calls to labels;
	 * every other code shows unknown.
	 */
	private String getCallType(final Context context, final CallDetail callDetail)
	{
		switch (callDetail.getCallType())
		{
			case CallLog.Calls.INCOMING_TYPE:
				return context.getString(R.string.incoming_call);
			case CallLog.Calls.MISSED_TYPE:
				return context.getString(R.string.missed_call);
			case CallLog.Calls.OUTGOING_TYPE:
				return context.getString(R.string.outgoing_call);
			default:
				return context.getString(R.string.unknown);
		}
	}

	/**
	 * Reads a subscription attribute and returns its value plus one, so a record with no usable
	 * value returns 0. Values of five or more characters are not parsed and count as missing,
	 * which also keeps Integer.parseInt within int range. Examples: absent gives 0, "0" gives 1,
	 * "1" gives 2, "12345" gives 0, and "x" is logged and gives 0.
	 */
	private int getSimNumber(KXmlParser parser, String attributeName)
	{
		String value = parser.getAttributeValue(attributeName);
		int returnValue = -1;

		if (!Common.isNullOrEmpty(value) && (value.length() < 5))
		{
			try
			{
				returnValue = Integer.parseInt(value);
			}
			catch (final NumberFormatException ex)
			{
				LogHelper.logDebug("Could not parse sub_id in record", ex);
			}
		}

		return returnValue + 1;
	}

	/**
	 * Groups per-number entries into per-contact entries. After sorting with ContactIdComparer,
	 * entries whose ids match ignoring case sit next to each other. Each run becomes one
	 * CallContactNumbers built from the name of its first entry, and the rest are added by number,
	 * count and last call. Example: ids 7, 7, 9 give two results, the first holding two numbers.
	 * Returns null for a null or empty list.
	 */
	private static List<CallContactNumbers> mergeCallContacts(final List<CallContact> contactList)
	{
		List<CallContactNumbers> returnValue = null;

		if ((contactList != null) && (contactList.size() != 0))
		{
			Collections.sort(contactList, new ContactIdComparer());

			returnValue = new ArrayList<CallContactNumbers>();

			CallContact contact = contactList.get(0);
			CallContactNumbers contactToAdd = new CallContactNumbers(
					contact.getName(),
					contact.getNumber(),
					contact.getCount(),
					contact.getLastCallDetail());
			returnValue.add(contactToAdd);
			String currentId = contact.getId();

			for (int index = 1; index < contactList.size(); ++index)
			{
				contact = contactList.get(index);

				if (currentId.equalsIgnoreCase(contact.getId()))
				{
					contactToAdd.addNumber(contact.getNumber(), contact.getCount(), contact.getLastCallDetail());
				}
				else
				{
					contactToAdd = new CallContactNumbers(contact.getName(),
							contact.getNumber(),
							contact.getCount(),
							contact.getLastCallDetail());
					currentId = contact.getId();
					returnValue.add(contactToAdd);
				}
			}
		}

		return returnValue;
	}

	/**
	 * Uses the same grouping as mergeCallContacts for message contacts, carrying each number's
	 * body and date; returns null for a null or empty list.
	 */
	private static List<MessageContactNumbers> mergeContacts(final List<MessageContact> contactList)
	{
		List<MessageContactNumbers> returnValue = null;

		if ((contactList != null) && (contactList.size() != 0))
		{
			Collections.sort(contactList, new ContactIdComparer());

			returnValue = new ArrayList<MessageContactNumbers>();

			MessageContact contact = contactList.get(0);
			MessageContactNumbers contactToAdd = new MessageContactNumbers(contact.getName(),
					contact.getNumber(),
					contact.getBody(),
					contact.getCount(),
					contact.getDate());
			returnValue.add(contactToAdd);
			String currentId = contact.getId();

			for (int index = 1; index < contactList.size(); ++index)
			{
				contact = contactList.get(index);

				if (currentId.equalsIgnoreCase(contact.getId()))
				{
					contactToAdd.addNumber(contact.getNumber(), contact.getBody(), contact.getCount(), contact.getDate());
				}
				else
				{
					contactToAdd = new MessageContactNumbers(contact.getName(),
							contact.getNumber(),
							contact.getBody(),
							contact.getCount(),
							contact.getDate());
					currentId = contact.getId();
					returnValue.add(contactToAdd);
				}
			}
		}

		return returnValue;
	}

	// Expects the parser to be at the "mms" tag; reads on through its parts
	private void setMmsBody(final Context context, final KXmlParser parser, final Message messageToPopulate)
			throws XmlPullParserException, IOException
	{
		// An m_type of 134 is handled as a receipt: the body becomes the receipt text, the receipt
		// flag is set, and the parser stays on the mms tag, so setMmsSender starts right after it.
		String isReceipt = parser.getAttributeValue("m_type");

		if ("134".equals(isReceipt))
		{
			messageToPopulate.setBody(context.getString(R.string.delivery_or_read_receipt));
			messageToPopulate.setReceipt(true);
		}
		else
		{
			int eventType = parser.next();

			// Starts at -1 so the first part element gets index 0. Every part is counted,
			// including smil and parts without a ct attribute, so the index matches the part's
			// position in the element. Example: smil, image/jpeg, text/plain get 0, 1 and 2, and
			// the image is recorded as attachment 1 of type image.
			int partIndex = -1;
			StringBuilder bodyBuilder = new StringBuilder();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// getName is null for text events, but it is used only inside the tag cases, where
				// it is set.
				String nodeName = parser.getName();

				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						if (nodeName.equalsIgnoreCase("part"))
						{
							++partIndex;

							String mediaType = parser.getAttributeValue("", "ct");

							if (!TextUtils.isEmpty(mediaType) && !mediaType.equalsIgnoreCase("application/smil"))
							{
								if (mediaType.equalsIgnoreCase("text/plain"))
								{
									String partText = parser.getAttributeValue("", "text");
									bodyBuilder.append(partText);
									bodyBuilder.append("\n");
								}
								else
								{
									// The recorded type is the text before the slash, e.g. image
									// from image/jpeg. A ct with no slash makes substring throw
									// StringIndexOutOfBoundsException, which propagates to the
									// caller as an error.
									messageToPopulate.addAttachmentDetail(
											partIndex,
											mediaType.substring(0, mediaType.indexOf('/')));

									// Keeps the body non-empty so the content is not reported as missing
									bodyBuilder.append(" ");
								}
							}
						}
						else
						    if (nodeName.equalsIgnoreCase("sms") || nodeName.equalsIgnoreCase("mms"))
						{
							// Reaching another message's start tag means the parts were never
							// closed, so the body gets the not-loaded text and the parser stays on
							// that tag.
							LogHelper.logDebug("Found " + nodeName
									+ " element when looking for Parts. Xml seems corrupt.");
							messageToPopulate.setBody(context.getString(R.string.mms_content_not_loaded));
							return;
						}

						break;
					case XmlPullParser.END_TAG:
						// Stops at the parts end tag, or at the mms end tag when there is no parts
						// wrapper. An mms whose parts hold no text and no attachments gets the
						// not-loaded text.
						if (nodeName.equalsIgnoreCase("parts") || nodeName.equalsIgnoreCase("mms"))
						{
							if (bodyBuilder.length() == 0)
							{
								messageToPopulate.setBody(context.getString(R.string.mms_content_not_loaded));
							}
							else
							{
								messageToPopulate.setBody(bodyBuilder.toString());
							}
							return;
						}

						break;
				}

				eventType = parser.next();
			}

			// Reached only if the document ends inside the element; whatever was gathered is still
			// kept.
			if (bodyBuilder.length() == 0)
			{
				messageToPopulate.setBody(context.getString(R.string.mms_content_not_loaded));
			}
			else
			{
				messageToPopulate.setBody(bodyBuilder.toString());
			}
		}
	}

	// Scans the following "addr" elements for the sender's address
	private void setMmsSender(final Context context,
			final KXmlParser parser,
			final Message messageToPopulate,
			final HashMap<String, String> nameMap) throws XmlPullParserException, IOException
	{
		// Starts from the event after the one setMmsBody stopped on, so this must run after
		// setMmsBody for the same element.
		int eventType = parser.next();

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String nodeName = parser.getName();

			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					if (nodeName.equalsIgnoreCase("addr"))
					{
						String addrType = parser.getAttributeValue("type");

						// Receipts look for an addr of type 151, other messages for one of type
						// 137. The first matching addr sets the number and the resolved name and
						// ends the scan.
						if (messageToPopulate.isReceipt())
						{
							if (!TextUtils.isEmpty(addrType) && addrType.equals("151"))
							{
								String messageNumber = parser.getAttributeValue("address");
								messageToPopulate.setNumber(messageNumber);
								messageToPopulate.setSenderName(getContactName(context, nameMap, messageNumber));
								return;
							}
						}
						else
					    {
							if (!TextUtils.isEmpty(addrType) && addrType.equals("137"))
							{
								String messageNumber = parser.getAttributeValue("address");
								messageToPopulate.setNumber(messageNumber);
								messageToPopulate.setSenderName(getContactName(context, nameMap, messageNumber));
								return;
							}
						}
					}
					else
					    if (nodeName.equalsIgnoreCase("sms") || nodeName.equalsIgnoreCase("mms"))
					{
						LogHelper.logDebug("Found " + nodeName
								+ " element when looking for Addrs. Xml seems corrupt or obsolete.");
						return;
					}

					break;
				case XmlPullParser.END_TAG:
					// Ends without a sender at the addrs or mms end tag, so the message keeps the
					// address attribute the caller set.
					if (nodeName.equalsIgnoreCase("mms") || nodeName.equalsIgnoreCase("addrs"))
					{
						return;
					}

					break;
			}

			eventType = parser.next();
		}
	}

	/**
	 * Adds one call to the per-number summary. binarySearch with a probe built from the number
	 * needs a sorted list, which is why the list is re-sorted after each insert. A negative result
	 * means no entry matched, so a new contact is created from the name lookup with this call as
	 * its last call. Otherwise addCall updates the existing entry.
	 */
	private static void updateCallContactList(
			final Context context,
			final List<CallContact> contacts,
			final String contactNumber,
			final long callDate,
			final int callType,
			final ContactNameHelper contactNameHelper)
	{
		int existingIndex = Collections.binarySearch(contacts, new CallContact(contactNumber));

		if (existingIndex < 0)
		{
			CallContact newContact = new CallContact(contactNameHelper.getContactForNumber(context, contactNumber));
			CallDetail callDetail = new CallDetail();
			callDetail.setCallType(callType);
			callDetail.setDate(callDate);

			newContact.setLastCallDetail(callDetail);

			contacts.add(newContact);
			// Re-sorting keeps the next binarySearch valid; an append alone could leave the list
			// out of order.
			Collections.sort(contacts);
		}
		else
		{
			contacts.get(existingIndex).addCall(callDate, callType);
		}
	}
	
	/**
	 * Keeps the same sorted-list bookkeeping as updateCallContactList, for messages. A null number
	 * is ignored, and an empty one is logged but still tracked. A new number starts with this
	 * message's date and body; a known one passes them to updateDateAndIncrementCount.
	 */
	private static void updateContactList(
			final Context context,
			final List<MessageContact> contacts,
			final String body,
			final String contactNumber,
			final long messageDate,
			final ContactNameHelper contactNameHelper)
	{
		if (contactNumber == null)
		{
			return;
		}
		
		if (TextUtils.isEmpty(contactNumber))
		{
			LogHelper.logWarn("Empty number for contact");
		}
		
		int existingIndex = Collections.binarySearch(contacts, new MessageContact(contactNumber));

		if (existingIndex < 0)
		{
			MessageContact newContact = new MessageContact(contactNameHelper.getContactForNumber(context, contactNumber));
			newContact.setDate(messageDate);
			newContact.setBody(body);

			contacts.add(newContact);
			Collections.sort(contacts);
		}
		else
		{
			contacts.get(existingIndex).updateDateAndIncrementCount(messageDate, body);
		}
	}
}
