/*
 * Shows the messages of one conversation from a backup file, with the contact filter, the backup
 * file and the scroll position taken from the intent on first start and from the saved state after
 * a recreation. Through the ProtectedListActivity hooks, loadDataFromProvider fills mMessages from
 * the backup file, setupDataInAdapter hands them to updateAdapter, and notifyDataSetChanged
 * refreshes the adapter. updateAdapter sorts by the shared "Sort Message Ascending" preference,
 * refills the adapter and scrolls to a target date or the saved position. Taps and long presses
 * share one context menu builder, which switches between attachment entries and message options
 * through mShowAttachmentListMenu.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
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
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the messages of one backup file that match a MessageContactNumbers filter (one
 * conversation), with sorting, per-message actions and opening of MMS attachments. Without a
 * filter in the intent or saved state, nothing is loaded and no adapter is set.
 */
public class MessageListActivity extends ProtectedListActivity
{
    /**
     * Intent extra holding a message date; the first message in sorted order with exactly this
     * date is scrolled to, once.
     */
    public static final String ScrollToDateBundleName = "MessageViewScrollToDate";
    /**
     * Saved-state key for the first visible row, so a recreated screen reopens where it was.
     */
    private static final String ScrollPositionBundleName = "MessageListScrollPosition";
    /**
     * Null until a filter exists; loadDataFromProvider replaces it with the loaded list, which
     * updateAdapter sorts in place and copies into the adapter.
     */
    private ArrayList<Message> mMessages = null;
    private MessageAdapter mAdapter;
    private MessageContactNumbers mAddressFilter = null;
    /**
     * Zero means no target; it is reset to zero once matched, so a later re-sort keeps the current
     * position. Non-positive values never match.
     */
    private long mScrollToDate;
    /**
     * -1 means nothing was saved; only values above 0 are applied, since row 0 is where the list
     * starts anyway.
     */
    private int mLastScrollPosition = -1;
    /**
     * The file both the message query and the attachment loader read from; it is saved even when
     * null.
     */
    private BackupFile mBackupFile;
    /**
     * Set just before a tap on a message with several attachments opens the context menu, and
     * cleared by the menu builder, so a later long press shows the message options.
     */
    private boolean mShowAttachmentListMenu;

    /**
     * Builds the context menu both for long presses and for the showContextMenu call made by
     * onListItemClick.
     */
    private final View.OnCreateContextMenuListener mMessageListOnCreateContextMenuListener = (menu, v, menuInfo) -> {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // A negative position means the press was not on a row, and no entries are added.
        if (info.position > -1)
        {
            Message message = (Message) getListView().getItemAtPosition(info.position);

            menu.setHeaderTitle(R.string.message_options);

            // Attachment mode lasts for one menu only, so it is switched off before the entries
            // are built.
            if (mShowAttachmentListMenu)
            {
                mShowAttachmentListMenu = false;

                // The attachment index is the item id; the label counts from 1.
                for (int i = 0; i < message.getAttachmentsCount(); i++)
                {
                    Message.AttachmentDetail detail = message.getAttachmentDetail(i);
                    menu.add(0, i, 0, String.format(getString(R.string.mms_tap_to_open_number), detail.AttachmentType, i + 1));
                }
            }
            else
            {
                // String resource ids serve as item ids; they are large positive values and cannot
                // collide with the small attachment indexes used as ids above.
                menu.add(0, R.string.menu_forward, 0, R.string.menu_forward);
                menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);
            }
        }
    };

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            // Menu items that do not come from the list carry another menu info type; those are
            // logged and left unhandled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (ClassCastException e)
        {
            LogHelper.logError(this, "Bad menuInfo", e);
            return false;
        }

        // Resolved again from the row position, since the menu holds no reference to the message.
        Message message = (Message) getListView().getItemAtPosition(info.position);

        if (item.getItemId() == R.string.menu_forward)
        {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, message.getBody());
            intent.setType("text/plain");

            startActivity(Intent.createChooser(intent, getText(R.string.menu_forward)));
            return true;
        }
        else if (item.getItemId() == R.string.menu_clipboard)
        {
            final ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, message.getBody());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();

            return true;
        }
        else if (item.getItemId() >= 0 && item.getItemId() < message.getAttachmentsCount())
        {
            // Attachment entries use their index as the item id.
            openAttachment(message, item.getItemId());
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_list);
        setGoBackOnUp(true);

        // Saved state takes priority over the intent; the scroll-to-date extra is read only from
        // the intent, so after a recreation the saved row position is used instead.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(MessageContactNumbers.BundleName))
            {
                mAddressFilter =
                    (MessageContactNumbers) savedInstanceState.getSerializable(MessageContactNumbers.BundleName);
            }

            if (savedInstanceState.containsKey(ScrollPositionBundleName))
            {
                mLastScrollPosition = savedInstanceState.getInt(ScrollPositionBundleName);
            }

            if (savedInstanceState.containsKey(BackupFile.CURRENT_BACKUP_FILE_BUNDLE_NAME))
            {
                mBackupFile =
                    (BackupFile) savedInstanceState.getSerializable(BackupFile.CURRENT_BACKUP_FILE_BUNDLE_NAME);
            }
        }
        else
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                if (intent.hasExtra(MessageContactNumbers.BundleName))
                {
                    mAddressFilter =
                        (MessageContactNumbers) intent.getSerializableExtra(MessageContactNumbers.BundleName);
                }

                if (intent.hasExtra(ScrollToDateBundleName))
                {
                    // The default is never used, because the extra was checked to exist.
                    mScrollToDate = intent.getLongExtra(ScrollToDateBundleName, Long.MIN_VALUE);
                }

                if (intent.hasExtra(BackupFile.CURRENT_BACKUP_FILE_BUNDLE_NAME))
                {
                    mBackupFile = (BackupFile) intent.getSerializableExtra(BackupFile.CURRENT_BACKUP_FILE_BUNDLE_NAME);
                }
            }
        }

        // Everything that loads data stays inside this check, because loadDataFromProvider
        // dereferences mAddressFilter.
        if (mAddressFilter != null)
        {
            mMessages = new ArrayList<>();

            // May be null; the adapter then gets a null name and the title is cleared.
            CharSequence contactName = mAddressFilter.getNameOrNumberForDisplay(this);

            mAdapter = new MessageAdapter(this,
                                          mMessages,
                                          contactName == null ? null : contactName.toString(),
                                          false,
                                          false);

            this.setListAdapter(mAdapter);

            setTitle(contactName);

            refreshView();
        }

        // Registered even without a filter, when the list has no adapter and never shows a menu.
        getListView().setOnCreateContextMenuListener(mMessageListOnCreateContextMenuListener);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // A single sort item, handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.sort_date, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Each press flips the stored order, e.g. newest first becomes oldest first.
        if (item.getItemId() == R.id.menu_sort_date)
        {
            // The same key is read by the other message and call lists, so the choice carries
            // over between them.
            changeSortOrder(!PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending"));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getWaitMessage()
    {
        return getString(R.string.loading);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException
    {
        // Must run before the query, which matches messages against this filter.
        mAddressFilter.preparePartialMatches();

        // A new list replaces the one the adapter was built with; updateAdapter copies its
        // messages into the adapter later.
        mMessages = BackupContentHelper.instance()
                                       .getMessageList(this, mBackupFile, mAddressFilter);

        LogHelper.logDebug("Messages loaded: " + mMessages.size());
    }

    @Override
    protected void notifyDataSetChanged()
    {
        // The adapter is null when no filter was found, and then there is nothing to refresh.
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Message message = (Message) getListView().getItemAtPosition(position);
        int attachmentCount = message.getAttachmentsCount();

        // A single attachment opens directly; with several, the user picks one from the context
        // menu. Messages without attachments show their options.
        if (attachmentCount == 1)
        {
            openAttachment(message, 0);
        }
        else
        {
            // Zero attachments give false, so the menu shows the forward and copy options; two or
            // more list the attachments.
            mShowAttachmentListMenu = attachmentCount > 1;
            v.showContextMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only a present filter is saved; without one, the recreated screen again loads nothing.
        if (mAddressFilter != null)
        {
            outState.putSerializable(MessageContactNumbers.BundleName, mAddressFilter);
        }

        outState.putSerializable(BackupFile.CURRENT_BACKUP_FILE_BUNDLE_NAME, mBackupFile);
        // Stored as the first visible row, which updateAdapter restores with setSelection.
        outState.putInt(ScrollPositionBundleName, getListView().getFirstVisiblePosition());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupDataInAdapter()
    {
        updateAdapter();
    }

    private void changeSortOrder(boolean sortAscending)
    {
        // The preference is written before updateAdapter so the re-sort reads the new order.
        PreferenceHelper.setBooleanPreference(this, "Sort Message Ascending", sortAscending);

        Toast.makeText(this,
                       sortAscending
                       ? R.string.showing_oldest_first
                       : R.string.showing_newest_first,
                       Toast.LENGTH_SHORT).show();

        updateAdapter();
    }

    /**
     * The messages of this list carry no backup file of their own; they all come from the file
     * of this screen.
     */
    private void openAttachment(Message message, int attachmentPosition)
    {
        // The detail supplies the ordinal the loader needs; the list position alone does not
        // identify the attachment inside the file.
        Message.AttachmentDetail detail = message.getAttachmentDetail(attachmentPosition);

        // The dialog must exist before it is handed to the attachment loader, which dismisses it.
        showProgressDialog();

        // The message index and attachment ordinal locate the data inside the backup file.
        BackupContentHelper.instance().openAttachment(this, mProgressDialog, mBackupFile, message.getIndex(), detail.Ordinal);
    }

    private void updateAdapter()
    {
        // Zero means no target date was matched; a match at row 0 also leaves the list at its
        // saved position or its top.
        int scrollToIndex = 0;

        // Sorting and refilling need loaded messages and an adapter; otherwise only the refresh
        // below runs.
        if (mMessages != null && mMessages.size() > 0 && mAdapter != null)
        {
            // Messages sort newest first by nature; the preference shows the oldest first.
            if (PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending"))
            {
                Collections.sort(mMessages, new MessageComparerAscending());
            }
            else
            {
                Collections.sort(mMessages);
            }

            // The adapter is emptied and refilled so its order follows the new sort.
            mAdapter.clear();

            int count = mMessages.size();
            for (int i = 0; i < count; i++)
            {
                // Only the first message in sorted order whose date equals the target is used.
                if (mScrollToDate > 0 && mMessages.get(i).getDate() == mScrollToDate)
                {
                    mScrollToDate = 0;
                    scrollToIndex = i;
                }

                mAdapter.add(mMessages.get(i));
            }
        }

        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();

            // If the target date sits at sorted index 3, row 3 is selected; otherwise the saved
            // row, e.g. 12 after a rotation, is restored.
            if (scrollToIndex > 0)
            {
                this.getListView().setSelection(scrollToIndex);
            }
            else if (mLastScrollPosition > 0)
            {
                this.getListView().setSelection(mLastScrollPosition);
            }
        }
    }
}
