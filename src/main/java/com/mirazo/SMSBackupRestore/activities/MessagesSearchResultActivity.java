/*
 * Shows the text messages that match a search across the currently selected backup files, with a
 * context menu to open the conversation, forward, copy, dial or reply. performActionsOnCreation
 * builds the adapter over an empty list, loadDataFromProvider fetches up to 500 matches into
 * mMessages, and setupDataInAdapter trims, sorts and copies them into the adapter. A tap either
 * opens a single attachment or raises the context menu, and the mShowAttachmentListMenu flag tells
 * the menu listener whether to list attachments or actions. If any selected file holds calls, a
 * button switches to the call search, and this happens automatically when no messages match.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.MessageAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparerAscending;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesSearchResultActivity extends SearchResultActivityBase {
    /**
     * Replaced wholesale by loadDataFromProvider, so the adapter holds its own copy filled by
     * setupDataInAdapter rather than sharing this list.
     */
    private ArrayList<Message> mMessages = null;
    private MessageAdapter mAdapter;
    /**
     * Set by onListItemClick just before showContextMenu and cleared by the menu listener after
     * one use, so only the next menu shows the attachment list.
     */
    private boolean mShowAttachmentListMenu;

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError(this, "Bad menuInfo", e);
            return false;
        }

        // The row's Message is looked up from the list view by the position carried in the menu
        // info.
        Message message = (Message) (getListView().getItemAtPosition(menuInfo.position));

        if (item.getItemId() == R.string.menu_view_conversation) {
            openMessages(message);
            return true;
        } else if (item.getItemId() == R.string.menu_forward) {
            Intent forwardMessage = new Intent(android.content.Intent.ACTION_SEND);
            String body = message.getBody();
            forwardMessage.putExtra(android.content.Intent.EXTRA_TEXT, body);
            forwardMessage.setType("text/plain");
            startActivity(Intent.createChooser(forwardMessage, getText(R.string.menu_forward)));
            return true;
        } else if (item.getItemId() == R.string.menu_clipboard) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // When the clipboard service is unavailable nothing is copied and no toast appears,
            // but the item is still reported as handled.
            if (clipboard != null) {
                ClipData clipData = ClipData.newPlainText(null, message.getBody());
                clipboard.setPrimaryClip(clipData);

                Toast.makeText(this, getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (item.getItemId() == R.string.menu_dial_number) {
            Common.startDialer(this, message.getNumber());
            return true;
        } else if (item.getItemId() == R.string.menu_send_message) {
            Common.startMessaging(this, message.getNumber());
            return true;
        }

        // Any id that matched none of the actions is an attachment entry, whose item id is the
        // attachment's index as set in the menu listener, e.g. id 1 selects the second attachment.
        BackupFile backupFile = message.getBackupFile();
        int messageIndex = message.getIndex();
        Message.AttachmentDetail details = message.getAttachmentDetail(item.getItemId());
        openAttachment(backupFile, messageIndex, details.Ordinal);

        // The attachment is opened first, then the base class's result is returned.
        return super.onContextItemSelected(item);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_date) {
            // Each press flips the stored order, e.g. newest first becomes oldest first.
            boolean newValue = !PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending");
            changeSortOrder(newValue);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected View.OnCreateContextMenuListener getContextMenuListener() {
        return mConvListOnCreateContextMenuListener;
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // Asks the helper for at most 500 matches for the current search text.
        mMessages = BackupContentHelper.instance().searchMessages(this, getSearchText(), 500);
    }

    @Override
    protected void notifyDataSetChanged() {
        // mAdapter is only created in performActionsOnCreation, so that must have run first.
        mAdapter.notifyDataSetChanged();
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        Message selectedMessage = (Message) (getListView().getItemAtPosition(position));
        int attachmentCount = selectedMessage.getAttachmentsCount();
        if (attachmentCount <= 0) {
            // Show context menu to give user options to forward,
            // copy to clipboard, etc
            mShowAttachmentListMenu = false;
            v.showContextMenu();
        } else {
            if (attachmentCount == 1) {
                // Only one attachment - let user open it directly
                Message.AttachmentDetail detail = selectedMessage.getAttachmentDetail(0);
                BackupFile backupFile = selectedMessage.getBackupFile();
                int messageIndex = selectedMessage.getIndex();
                openAttachment(backupFile, messageIndex, detail.Ordinal);
            } else {
                // Multiple attachments - let user choose which one to open
                // using the context menu
                mShowAttachmentListMenu = true;
                v.showContextMenu();
            }
        }
    }

    @Override
    protected void performActionsOnCreation() {
        // A file with calls sets the flag and is not counted as a message file even if it also has
        // messages, because of the else-if. With files [messages, calls, messages] the loop ends
        // on the third file with the flag set and a count of 2.
        List<BackupFile> selectedFiles = BackupFileHelper.Instance().getSelectedFiles();
        int messageFileCount = 0;
        boolean callFileCountFound = false;

        if ((selectedFiles != null) && (selectedFiles.size() > 0)) {
            for (int i = 0; i < selectedFiles.size(); i++) {
                final BackupFile backupFile = selectedFiles.get(i);
                if (backupFile.hasCalls()) {
                    callFileCountFound = true;
                } else if (backupFile.hasMessages()) {
                    messageFileCount++;
                }

                // Once both facts that matter are known, scanning further cannot change either
                // outcome.
                if (callFileCountFound && messageFileCount > 1) {
                    break;
                }
            }
        }

        if (callFileCountFound) {
            /*
             * The selected backup files contained calls.
             * Show a button that allows the user to
             * view the calls for this search
             */
            mViewOtherButton.setText(R.string.view_call_logs);
            mViewOtherButton.setVisibility(View.VISIBLE);

            mViewOtherButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passing true lets the calls screen offer a way back to these message
                    // results.
                    openCallSearchResults(true);
                }
            });
        }

        // Initialize list view
        mMessages = new ArrayList<>();
        // The last argument tells the adapter whether more than one message file is selected.
        mAdapter = new MessageAdapter(this, mMessages, null, false, messageFileCount > 1);
        setListAdapter(mAdapter);
    }

    @Override
    protected void setupDataInAdapter() {
        // Removes only the element at index 500, so 501 results become 500, then reports the cap
        // of 500 in a toast.
        if (mMessages.size() > 500) {
            mMessages.remove(500);
            String format = getString(R.string.results_truncated);
            String message = String.format(format, 500);

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

        if ((mMessages != null) && (mMessages.size() > 0)) {

            // The stored preference chooses oldest first through MessageComparerAscending;
            // otherwise the Message natural ordering is used.
            if (PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending")) {
                Collections.sort(mMessages, new MessageComparerAscending());
            } else {
                Collections.sort(mMessages);
            }

            // Update adapter
            mAdapter.clear();
            // The adapter is cleared and refilled in the new order, which lets changeSortOrder
            // reuse this method without reloading.
            for (int i = 0, mMessagesSize = mMessages.size(); i < mMessagesSize; i++) {
                Message message = mMessages.get(i);
                mAdapter.add(message);
            }

        } else {
            // With no message matches and a visible call button, the call search opens in place of
            // this screen and this activity finishes.
            if (mViewOtherButton.getVisibility() == View.VISIBLE) {
                /*
                 * This search returned no results.
                 * However there was a button to view call logs. Show call
                 * logs now.
                 */
                openCallSearchResults(false);
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener
        =
        new View.OnCreateContextMenuListener() {

            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo)
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                // A negative position means the menu was not raised on a list row, so no menu
                // items are added.
                if (info.position <= -1) {
                    return;
                }

                menu.setHeaderTitle(R.string.message_options);
                Message message = (Message) (getListView().getItemAtPosition(info.position));

                if (mShowAttachmentListMenu && (message != null)) {
                    // Cleared here so a later long-press on any row falls back to the action menu.
                    mShowAttachmentListMenu = false;
                    // Show attachment list
                    // to allow open attachment action to work from
                    // mms in search
                    for (int i = 0; i < message.getAttachmentsCount(); i++) {
                        Message.AttachmentDetail detail = message.getAttachmentDetail(i);
                        // Item id i is the zero-based attachment index, while the label shows i +
                        // 1 with the attachment type, e.g. the first image reads as number 1.
                        menu.add(0, i, 0, String.format(getString(R.string.mms_tap_to_open_number), detail.AttachmentType, i + 1));
                    }
                } else {

                    // Each action uses its string resource id as the item id, which is what
                    // onContextItemSelected compares against.
                    menu.add(0, R.string.menu_view_conversation, 0, R.string.menu_view_conversation);
                    menu.add(0, R.string.menu_forward, 0, R.string.menu_forward);
                    menu.add(0,
                             R.string.menu_clipboard,
                             0,
                             R.string.menu_clipboard);
                    menu.add(0,
                             R.string.menu_dial_number,
                             0,
                             R.string.menu_dial_number);
                    menu.add(0,
                             R.string.menu_send_message,
                             0,
                             R.string.menu_send_message);

                }
            }
        };

    private void changeSortOrder(boolean sortAscending) {
        // The choice is saved before re-sorting, so setupDataInAdapter reads the new value from
        // preferences.
        PreferenceHelper.setBooleanPreference(this, "Sort Message Ascending", sortAscending);
        String message;
        if (sortAscending) {
            message = getString(R.string.showing_oldest_first);
        } else {
            message = getString(R.string.showing_newest_first);
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setupDataInAdapter();
    }

    private void openAttachment(BackupFile backupFile, int messageIndex, int partIndex) {
        // The progress dialog is shown before the helper runs and is passed to it along with the
        // file, message index and part ordinal.
        showProgressDialog();

        BackupContentHelper.instance().openAttachment(this, mProgressDialog, backupFile, messageIndex, partIndex);
    }

    private void openCallSearchResults(boolean allowReturnToMessageSearchResults) {
        Intent viewMessages = new Intent(this, CallsSearchResultActivity.class);
        viewMessages.putExtra("SearchText", getSearchText());
        viewMessages.putExtra("allow_view_messages", allowReturnToMessageSearchResults);
        startActivity(viewMessages);

        // Without a way back, this activity is closed so Back does not return to the empty message
        // results.
        if (!allowReturnToMessageSearchResults) {
            finish();
        }
    }

    private void openMessages(Message message) {
        MessageContactNumbers contactToView = new MessageContactNumbers();

        // Add number for look-up: Blank fields not required
        contactToView.addNumber(message.getNumber(), "", 0, 0L);

        // Determine most suitable display name for activity's title
        contactToView.setName(ContactsHelper.getContactForNumber(this, message.getNumber(), false).getName());

        contactToView.preparePartialMatches();

        try {
            Intent intent = new Intent(this, MessageListActivity.class);
            intent.putExtra("MessageContactNumbers", contactToView);
            // The date and backup file let the message list open the right file and scroll to this
            // message.
            intent.putExtra("MessageViewScrollToDate",
                            message.getDate());
            intent.putExtra("CurrentBackupFile",
                            message.getBackupFile());
            this.startActivity(intent);
        } catch (Exception e) {
            // A failure to start the activity is logged instead of being thrown.
            LogHelper.logError(this, "Could not open messages", e);
        }
    }
}
