/*
 * Reads Android's conversation and canonical-address tables to build conversation lists, and turns
 * saved preferences into SQL thread_id selection strings for backups. getConversationList and
 * getThreads first load the whole canonical address table into a map from address id to address.
 * They then walk the simple conversations query and resolve each space-separated recipient id
 * through that map. The filter methods only read preferences (the saved comma-separated thread id
 * list, the exclude flag and per-mode lists of changed threads) and return null when no filter
 * applies. Every method is static and shares no mutable state, and each query cursor is closed in
 * a finally block.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.ContactNameHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ConversationProcessor {
    // Private constants used to retrieve conversations
    private static final Uri ConversationUri = Uri.parse("content://mms-sms/conversations/");
    /**
     * The snippet, recipient_ids and message_count columns requested below are read from this
     * simple form of the conversations query.
     */
    private static final Uri SimpleConversationUri = ConversationUri.buildUpon()
            .appendQueryParameter("simple", "true").build();
    /**
     * Maps each recipient id found in a thread's recipient_ids column to its stored address.
     */
    private static final Uri CanonicalAddressesUri = Uri.parse("content://mms-sms/canonical-addresses");
    private static final String SnippetColumnName = "snippet";
    private static final String RecipientIdsColumnName = "recipient_ids";
    private static final String MessageCountColumnName = "message_count";

    /**
     * Builds a WHERE fragment on thread_id from the saved selection. For example, a saved value of
     * "3,7" gives "thread_id NOT IN (3,7)" with the exclude flag set, and "thread_id IN (3,7)"
     * without it. Null means no filtering: either the options don't limit the backup to selected
     * conversations, or nothing is saved. The saved text is inserted as is, so it must already be
     * a comma-separated id list.
     */
    public static String getConversationFilter(final Context context, final BackupOptions options) {
        final String threadFilter;

        if (options.shouldBackUpSelectedConversationsOnly()) {
            final String selectedConversations = PreferenceHelper.getStringPreference(context, "Selected Conversations");

            if (!TextUtils.isEmpty(selectedConversations)) {
                threadFilter = "thread_id" + (PreferenceHelper.getBooleanPreference(context, "exclude_selected_conversations") ? " NOT" : "") +
                        " IN (" + selectedConversations + ")";
            } else {
                threadFilter = null;
            }
        } else {
            threadFilter = null;
        }

        return threadFilter;
    }

    /**
     * Returns one Conversation per thread, newest date first, holding a recipient display string,
     * snippet, message count, a checked flag for threads in the saved selection, and the date.
     * With messagesCountOnly true, the query drops threads whose message_count is 0. Every failure
     * reaches the caller as a CustomException: a SecurityException becomes the permissions
     * message, other exceptions carry their own message, and a CustomException is logged and
     * rethrown unchanged.
     */
    public static ArrayList<Conversation> getConversationList(final Context context, final boolean messagesCountOnly) throws CustomException {
        Cursor conversationsCursor = null;
        final ArrayList<Conversation> conversationList = new ArrayList<>();

        try {
            // Retrieve additional content to process phone numbers
            final HashMap<String, String> canonicalAddressList = getCanonicalAddresses(context);

            if (messagesCountOnly) {
                // Retrieve Only Conversations for which there is at least 1 message
                conversationsCursor = context.getContentResolver().query(SimpleConversationUri,
                        new String[]{SnippetColumnName, "_id", RecipientIdsColumnName, MessageCountColumnName, "date"},
                        MessageCountColumnName + " > ?", new String[]{"0"}, "date DESC");
            } else {
                // Retrieve All Conversations without filtering for message count
                conversationsCursor = context.getContentResolver().query(SimpleConversationUri,
                        new String[]{SnippetColumnName, "_id", RecipientIdsColumnName, MessageCountColumnName, "date"},
                        null, null, "date DESC");
            }

            if (conversationsCursor != null) {
                // Retrieve the list of selected conversations so that we can mark those as 'checked'
                final String selectedConversations = PreferenceHelper.getStringPreference(context, "Selected Conversations");
                final ArrayList<Long> threadFilters = new ArrayList<>();
                // Each comma-separated item must parse as a long. A malformed item throws
                // NumberFormatException, which the generic catch turns into a CustomException.
                // Storing Long values lets contains() below match the boxed conversation id.
                if (selectedConversations != null && selectedConversations.length() > 0) {
                    for (final String item : selectedConversations.split(",")) {
                        threadFilters.add(Long.parseLong(item));
                    }
                }

                // One helper is created and initialized per call, then reused for every recipient
                // lookup in the loop.
                final ContactNameHelper contactNameHelper = new ContactNameHelper();
                contactNameHelper.initialize(context);

                while (conversationsCursor.moveToNext()) {
                    // Column indexes follow the projection order: 0 snippet, 1 _id, 2
                    // recipient_ids, 3 message_count, 4 date.
                    final long conversationId = conversationsCursor.getLong(1);
                    final String snippet = conversationsCursor.getString(0);
                    final int messageCount = conversationsCursor.getInt(3);

                    // Using recipient ids we will figure out the phone numbers for this conversation
                    final String recipientIds = conversationsCursor.getString(2);
                    // Stays null when the thread has no recipient ids.
                    String contactDetail = null;
                    if (!TextUtils.isEmpty(recipientIds)) {
                        // recipient_ids holds ids separated by single spaces, so a space means
                        // more than one recipient. For example, "4 9" with ids 4 and 9 mapping to
                        // numbers A and B, where only A has a contact named Ann, yields "Ann (A),
                        // B".
                        if (recipientIds.contains(" ")) {
                            // This means that the conversation involves multiple phone numbers.
                            // List every recipient, separated by commas
                            final String[] recipients = recipientIds.split(" ");
                            final StringBuilder contactNumbers = new StringBuilder();
                            for (final String recipient : recipients) {
                                // An id absent from the canonical map gives a null phone here.
                                final String phone = canonicalAddressList.get(recipient);
                                final String contactName = contactNameHelper.getContactForNumber(context, phone).getName();
                                if (contactNumbers.length() > 0) {
                                    contactNumbers.append(", ");
                                }
                                contactNumbers.append(getNameOrNumberForDisplay(contactName, phone));
                            }
                            contactDetail = contactNumbers.toString();
                        } else {
                            // This means that the conversation is only between the back up phone and one other number
                            // Add the phone number as is.
                            final String phone = canonicalAddressList.get(recipientIds);
                            final String contactName = contactNameHelper.getContactForNumber(context, phone).getName();
                            contactDetail = getNameOrNumberForDisplay(contactName, phone);
                        }
                    }

                    // Add the conversation details to the list
                    conversationList.add(new Conversation(contactDetail, snippet, conversationId, messageCount,
                            threadFilters.contains(conversationId), conversationsCursor.getLong(4)));
                }
            } else {
                // The provider returned no cursor
                LogHelper.logDebug("Could not find any records.");
                // A null cursor becomes the could-not-find-records error, which the first catch
                // logs and rethrows.
                throw new CustomException(context.getString(R.string.could_not_find_records));
            }
        } catch (CustomException ce) {
            LogHelper.logError(context, "Error occurred during conversation selection", ce);
            throw ce;
        } catch (SecurityException se) {
            LogHelper.logDebug("Error occurred during conversation selection", se);
            throw new CustomException(context.getString(R.string.permissions_error_getting_conversations));
        } catch (Exception e) {
            LogHelper.logDebug("Error occurred during conversation selection", e);
            throw new CustomException(context.getString(R.string.error_getting_conversations, e.getMessage()));
        } finally {
            if (conversationsCursor != null) {
                conversationsCursor.close();
            }
        }

        return conversationList;
    }

    /**
     * Returns "thread_id IN (...)" over the saved list of conversations not yet backed up for
     * archive mode. It returns null when selection mode is off or that list is empty. The exclude
     * flag only picks which preference key holds the list; unlike getConversationFilter, the
     * result is never a NOT IN clause.
     */
    public static String getNewThreadsFilterForArchive(Context context, final BackupOptions options) {
        final String threadFilter;
        if (options.shouldBackUpSelectedConversationsOnly()) {
            final String archiveFilterKey = PreferenceHelper.getBooleanPreference(context, "exclude_selected_conversations") ?
                    "archive_conversations_not_backed_up_exclude" :
                    "archive_conversations_not_backed_up";
            final String archiveFilter = PreferenceHelper.getStringPreference(context, archiveFilterKey);
            if (!TextUtils.isEmpty(archiveFilter)) {
                threadFilter = "thread_id IN (" + archiveFilter + ")";
                LogHelper.logDebug("Selected conversations have changed since last backup");
            } else {
                threadFilter = null;
                LogHelper.logDebug("No conversation changes since last backup");
            }
        } else {
            threadFilter = null;
        }
        return threadFilter;
    }

    /**
     * Works like getNewThreadsFilterForArchive but reads the incremental-mode keys, so the two
     * modes keep separate lists of changed conversations.
     */
    public static String getNewThreadsFilterForIncremental(Context context, final BackupOptions options) {
        final String threadFilter;
        if (options.shouldBackUpSelectedConversationsOnly()) {
            final String incrementalFilterKey = PreferenceHelper.getBooleanPreference(context, "exclude_selected_conversations") ?
                    "incremental_conversations_not_backed_up_exclude" :
                    "incremental_conversations_not_backed_up";
            final String incrementalFilter = PreferenceHelper.getStringPreference(context, incrementalFilterKey);
            if (!TextUtils.isEmpty(incrementalFilter)) {
                threadFilter = "thread_id IN (" + incrementalFilter + ")";
                LogHelper.logDebug("Selected conversations have changed since last backup");
            } else {
                threadFilter = null;
                LogHelper.logDebug("No conversation changes since last backup");
            }
        } else {
            threadFilter = null;
        }
        return threadFilter;
    }

    /**
     * Counts the comma-separated items in the saved selection without parsing them: "3,7,12" gives
     * 3, and an empty or missing value gives 0.
     */
    public static int getSelectedConversationsCount(Context context) {
        int selectedConversationsCount;
        // First check if there are any selected conversations
        final String conversationFilters = PreferenceHelper.getStringPreference(context, "Selected Conversations");
        if (!TextUtils.isEmpty(conversationFilters)) {
            selectedConversationsCount = conversationFilters.split(",").length;
        } else {
            selectedConversationsCount = 0;
        }
        return selectedConversationsCount;
    }

    /**
     * Maps each thread id, as a string, to its recipient addresses joined with '~', with the
     * LinkedHashMap keeping the newest-date-first order. Threads with an empty id or no resolvable
     * address are skipped. Although the method is declared to throw CustomException, every
     * exception, including the null-cursor case, is caught and logged here. The caller then gets
     * whatever entries were added before the failure.
     */
    public static LinkedHashMap<String, String> getThreads(Context context) throws CustomException {
        Cursor conversationsCursor = null;
        final LinkedHashMap<String, String> conversations = new LinkedHashMap<>();
        try {
            // Retrieve additional content to process phone numbers
            final HashMap<String, String> canonicalAddressList = getCanonicalAddresses(context);

            conversationsCursor = context.getContentResolver().query(SimpleConversationUri, new String[]{"_id", RecipientIdsColumnName},
                    null, null, "date DESC");

            if (conversationsCursor != null) {
                // One builder is reused across rows, and setLength(0) below clears it before each
                // multi-recipient thread.
                final StringBuilder phoneNumbers = new StringBuilder();
                while (conversationsCursor.moveToNext()) {
                    final String threadId = conversationsCursor.getString(0);
                    final String recipientIds = conversationsCursor.getString(1);
                    String recipients = null;
                    if (!TextUtils.isEmpty(recipientIds)) {
                        if (recipientIds.contains(" ")) {
                            // This means that the conversation involves multiple phone numbers.
                            // Join all known numbers with '~'
                            final String[] recipientIdList = recipientIds.split(" ");
                            phoneNumbers.setLength(0);
                            for (final String recipient : recipientIdList) {
                                final String phone = canonicalAddressList.get(recipient);
                                // Unknown ids and empty addresses are dropped, so ids 4 and 9
                                // where only 4 resolves to A give "A" with no separator.
                                if (!TextUtils.isEmpty(phone)) {
                                    if (phoneNumbers.length() > 0) {
                                        phoneNumbers.append("~");
                                    }
                                    phoneNumbers.append(phone);
                                }
                            }
                            recipients = phoneNumbers.toString();
                        } else {
                            // This means that the conversation is only between the back up phone and one other number
                            // Add the phone number as is.
                            recipients = canonicalAddressList.get(recipientIds);
                        }
                    }

                    if (!TextUtils.isEmpty(threadId) && !TextUtils.isEmpty(recipients)) {
                        conversations.put(threadId, recipients);
                    }
                }
            } else {
                // The provider returned no cursor
                LogHelper.logDebug("Could not find any records.");
                throw new CustomException(context.getString(R.string.could_not_find_records));
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Could not retrieve threads", e);
        } finally {
            if (conversationsCursor != null) {
                conversationsCursor.close();
            }
        }
        return conversations;
    }

    /**
     * Loads the whole canonical address table into a map keyed by the _id string. A null address
     * is stored as the text "null" by getColumnValue. Failures are converted as in
     * getConversationList, except that a CustomException is rethrown here without logging.
     */
    private static HashMap<String, String> getCanonicalAddresses(final Context context) throws CustomException {
        Cursor addressCursor = null;
        final HashMap<String, String> addresses = new HashMap<>();

        try {
            addressCursor = context.getContentResolver().query(CanonicalAddressesUri, new String[]{"_id", "address"}, null, null, "_id ASC ");
            if (addressCursor != null) {
                while (addressCursor.moveToNext()) {
                    addresses.put(addressCursor.getString(0), getColumnValue(addressCursor, 1));
                }
            } else {
                LogHelper.logDebug("Could not find any records in canonical addresses.");
                throw new CustomException(context.getString(R.string.could_not_find_records));
            }
        } catch (CustomException ce) {
            throw ce;
        } catch (SecurityException se) {
            LogHelper.logDebug("Error occurred during canonical address lookup", se);
            throw new CustomException(context.getString(R.string.permissions_error_getting_conversations));
        } catch (Exception e) {
            LogHelper.logDebug("Error occurred during canonical address lookup", e);
            throw new CustomException(context.getString(R.string.error_getting_conversations, e.getMessage()));
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }

        return addresses;
    }

    private static String getColumnValue(final Cursor cursor, final int index) {
        final String value = cursor.getString(index);
        return value == null ? "null" : value;
    }

    /**
     * Shows "name (number)" when a real name is known. An empty name, or the placeholder
     * "(Unknown)" in any letter case, falls back to the bare number. For example, "Ann" and "555"
     * give "Ann (555)".
     */
    private static String getNameOrNumberForDisplay(final String name, final String number) {
        String nameOrNumber;
        if (TextUtils.isEmpty(name) || name.equalsIgnoreCase("(Unknown)")) {
            nameOrNumber = number;
        } else {
            nameOrNumber = name + " (" + number + ")";
        }
        return nameOrNumber;
    }
}
