/*
 * Shows the conversations found in one backup file as a list and lets the user open, print,
 * restore, remove, dial, message, share or copy one of them. onCreate takes the backup file, the
 * mode (view or print) and the delete-on-close flag from saved state or else from the launching
 * intent, then builds an empty adapter and calls refreshView. The loadDataFromProvider hook fills
 * mAllContacts, and setupDataInAdapter sorts that list, copies it into the adapter and sums the
 * message counts for the subtitle. A search view in the layout filters rows from mAllContacts as
 * the user types. The action-bar search view instead opens a message search over this file.
 * Restores go through a RestoreServiceHelper that is created on the first restore, so every
 * lifecycle call forwarded to it is null-guarded.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.OptionedArrayAdapter;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.DownloadService;
import com.mirazo.SMSBackupRestore.tasks.RemoveConversationsTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.IBackupRestoreServiceClient;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PrintHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.RestoreServiceHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * All conversations in a backup file
 */
public class ContactListActivity extends ProtectedListActivity
implements IBackupRestoreServiceClient,
        DialogFragmentCommon.IAlertDialogClickHandler,
        DialogFragmentCommon.IEditTextDialogOnClickHandler {
    /**
     * To manage contact and message count display
     *
     */
    private class ContactAdapter extends OptionedArrayAdapter<MessageContactNumbers> {
        /**
         * Caches the three row text views in the row view's tag, so each recycled row looks them
         * up only once.
         */
        private class ContactViewHolder {
            TextView CountTextView;
            TextView MessageTextView;
            TextView NameTextView;
        }

        ContactAdapter(final Context context,
                       final int textViewResourceId,
                       final List<MessageContactNumbers> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * A row view with no tag has never been bound, so the holder is created and filled; a
         * tagged row reuses its holder and only its text is replaced.
         */
        @Override
        protected void populateRowView(final View v, final MessageContactNumbers currentItem,
                                       final int position) {
            ContactViewHolder viewHolder;

            if (v.getTag() == null) {
                viewHolder = new ContactViewHolder();
                v.setTag(viewHolder);

                viewHolder.CountTextView = v.findViewById(R.id.contact_message_count);
                viewHolder.MessageTextView = v.findViewById(R.id.contact_message);
                viewHolder.NameTextView = v.findViewById(R.id.contact_name);
            }
            else {
                viewHolder = (ContactViewHolder)v.getTag();
            }

            // Each row shows the message count, the body text and a name-and-number header, all
            // taken from the conversation at this position.
            viewHolder.CountTextView.setText(currentItem.getCountForDisplay());
            viewHolder.MessageTextView.setText(currentItem.getBody());
            viewHolder.NameTextView.setText(currentItem.getNameAndNumberForHeader());
        }
    }

    /**
     * Used to store scroll position with bundle post screen flip
     */
    private static final String ScrollPositionBundleName =
            "ContactViewScrollPosition";
    /**
     * Tag of the password dialog
     */
    private final static String TAG_PASSWORD_DIALOG = "PasswordDialogTag";

    /**
     * List adapter for the conversations
     */
    private ContactAdapter mAdapter;

    /**
     * List of all conversations
     */
    private List<MessageContactNumbers> mAllContacts = null;

    /**
     * Backup file for this view
     */
    private BackupFile mBackupFile;

    /**
     * Current conversation - used for starting right restore
     */
    private MessageContactNumbers mCurrentConversation;

    /**
     * Current file operation
     */
    private int mFileOperation;

    /**
     * Indicate the last scroll position so that the user doesn't have to scroll and find
     * their position again
     */
    private int mLastScrollPosition = ListView.INVALID_POSITION;

    /**
     * Indicates whether records were removed - so that the backup file record count is updated
     */
    private boolean mRecordsRemoved = false;

    /**
     * Service helper for setting up restore from backup screens
     */
    private RestoreServiceHelper mRestoreServiceHelper;

    /**
     * Handle context menu operations - create and display
     */
    private final View.OnCreateContextMenuListener mContactListOnCreateContextMenuListener =
            (menu, view, menuInfo) -> {
        // The listener is attached to the list view, so menuInfo carries the adapter position of
        // the long-pressed row.
        final AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        // INVALID_POSITION is -1, so any real row index of 0 or more passes this check.
        if (info.position > ListView.INVALID_POSITION) {
            menu.setHeaderTitle(R.string.conversation_options);

            // When mFileOperation is FileOperation.Print, the menu offers only viewing. Restore,
            // remove, dial, share, clipboard and print are left out, matching onListItemClick,
            // which prints in that mode.
            if (mFileOperation == FileOperation.Print) {
                menu.add(0,
                        R.string.menu_view_conversation,
                        0,
                        R.string.menu_view_conversation);
            }
            else {
                // Every item id here is the same string resource id as its title, which is what
                // onContextItemSelected compares getItemId against.
                menu.add(0,
                        R.string.menu_restore_conversation,
                        0,
                        R.string.menu_restore_conversation);
                // Add the remove conversation option only if the file is not deleted
                // when the screen closes
                if (!this.mDeleteFileOnDestroy) {
                    menu.add(0,
                            R.string.menu_remove_conversation,
                            0,
                            R.string.menu_remove_conversation);
                }

                // Dial, send, share and clipboard all act on the conversation's number, not on its
                // messages.
                menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
                menu.add(0, R.string.menu_send_message, 0, R.string.menu_send_message);
                menu.add(0, R.string.menu_share, 0, R.string.menu_share);
                menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);
                menu.add(0, R.string.menu_print, 0, R.string.menu_print);
            }
        }
    };

    /**
     * Delete file on this screen close
     */
    private boolean mDeleteFileOnDestroy = false;

    /**
     * Action-bar search view, set in onCreateOptionsMenu; it is null until the options menu has
     * been built.
     */
    SearchView mSearchView;

    @Override
    public void onDialogCancel(final String dialogTag, final DialogInterface dialog) {
        // nothing to do here
    }

    @Override
    public void onDialogDismiss(final String dialogTag, final DialogInterface dialog) {
        // nothing to do here
    }

    @Override
    public void onDialogNegativeClick(final String dialogTag,
                                      final DialogInterface dialog,
                                      final int which) {
        // Cancelling the password prompt closes the screen, because the file's conversations
        // cannot be loaded without the password.
        if (TAG_PASSWORD_DIALOG.equals(dialogTag)) {
            finish();
        }
    }

    @Override
    public void onDialogNeutralClick(final String dialogTag,
                                     final DialogInterface dialog,
                                     final int which) {
        // nothing to do here
    }

    @Override
    public void onDialogPositiveClick(final String dialogTag,
                                      final DialogInterface dialog,
                                      final int which) {
        // Update SMS app once the dialog is positively confirmed
        if ("change_sms_app".equals(dialogTag)) {
            // Only the dialog tagged change_sms_app is handled; other positive clicks are ignored.
            DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null);
        }
    }

    @Override
    public void onDialogPositiveClick(final String dialogTag, final DialogInterface dialog,
                                      final String value) {
        // value is the password the user typed. It is stored as the temporary password, and
        // refreshView reloads with it; if the load throws IncorrectEncryptionPasswordException
        // again, handleDataLoadingException shows this dialog once more.
        if (TAG_PASSWORD_DIALOG.equals(dialogTag)) {
            dialog.dismiss();
            ProductHelper.setCurrentTemporaryPassword(value);
            refreshView();
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // A menu item without adapter context info is logged and reported as not handled.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (final ClassCastException e) {
            LogHelper.logError(this, "Bad menuInfo", e);
            return false;
        }

        // Kept in a field, not a local, because startRestore reads it, also when onActivityResult
        // re-enters after the default SMS app change, and onSaveInstanceState preserves it across
        // recreation.
        mCurrentConversation =
            (MessageContactNumbers) getListView().getItemAtPosition(menuInfo.position);

        final int menuItem = item.getItemId();

        if (menuItem == R.string.menu_restore_conversation) {
            startRestore(false);
        }
        else if (menuItem == R.string.menu_remove_conversation) {
            final String message =
                    getString(R.string.confirm_remove_conversation);

            // The yes handler sets mRecordsRemoved before starting the task, so the next
            // setupDataInAdapter writes the new record count and sets a result for the caller.
            AlertDialogHelper.DisplayMessage(this,
                    message,
                    R.string.button_yes,
                    (d, which) -> {
                        mRecordsRemoved = true;
                        new RemoveConversationsTask(this,
                                mBackupFile,
                                mCurrentConversation).execute();
                    },
                    R.string.button_no,
                    null);
        }
        else if (menuItem == R.string.menu_dial_number) {
            Common.startDialer(this, mCurrentConversation.getNumber());
        }
        else if (menuItem == R.string.menu_send_message) {
            Common.startMessaging(this, mCurrentConversation.getNumber());
        }
        else if (menuItem == R.string.menu_share) {
            // Shares only the number, as plain text, through the system chooser.
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mCurrentConversation.getNumber());
            sendIntent.setType("text/plain");

            startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_share)));
        }
        else if (menuItem == R.string.menu_clipboard) {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // getSystemService may return null; in that case nothing is copied and no toast
            // appears.
            if (clipboard != null) {
                final ClipData clip = ClipData.newPlainText(null, mCurrentConversation.getNumber());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
            }
        }
        else if (menuItem == R.string.menu_print) {
            printConversation(mCurrentConversation);
        }
        else if (menuItem == R.string.menu_view_conversation) {
                openMessages(mCurrentConversation);
        }

        // Handled items still return the base class result rather than true.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent, so on recreation the mode, delete flag and
        // file come from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CurrentBackupFile")) {
                mBackupFile = (BackupFile) savedInstanceState.getSerializable(
                                "CurrentBackupFile");
            }

            if (savedInstanceState.containsKey(ScrollPositionBundleName)) {
                mLastScrollPosition = savedInstanceState.getInt(ScrollPositionBundleName);
            }

            if (savedInstanceState.containsKey("MessageContactNumbers")) {
                mCurrentConversation = (MessageContactNumbers) savedInstanceState.getSerializable(
                                "MessageContactNumbers");
            }

            mDeleteFileOnDestroy = savedInstanceState.getBoolean("delete_after_processing_finished");
            mFileOperation = savedInstanceState.getInt("FileOperation", FileOperation.View);
        }
        else {
            final Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra("CurrentBackupFile")) {
                    mBackupFile = (BackupFile) intent.getSerializableExtra(
                            "CurrentBackupFile");
                }

                mDeleteFileOnDestroy = intent.getBooleanExtra(
                        "delete_after_processing_finished", false);

                // Without the extra, the mode defaults to FileOperation.View. On recreation the
                // mode and the delete flag come from saved state instead.
                mFileOperation = intent.getIntExtra("FileOperation", FileOperation.View);

                if (mRestoreServiceHelper != null) {
                    mRestoreServiceHelper.processNotificationIntent(intent);
                }
            }
        }

        // Without a backup file there is nothing to list: the screen finishes before any layout is
        // set, and the return stops the rest of onCreate.
        if (mBackupFile == null) {
            LogHelper.logError(this, "No backup file available for ContactListActivity");
            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.contact_list);
        if (mFileOperation == FileOperation.Print) {
            setTitle(R.string.select_a_conversation);
        }
        else {
            setTitle(R.string.menu_view_conversation);
        }

        // The adapter starts empty; rows are added only by setupDataInAdapter and by the filter
        // below.
        final List<MessageContactNumbers> contacts = new ArrayList<>();
        mAdapter = new ContactAdapter(this, R.layout.contact_row, contacts);
        setListAdapter(mAdapter);

        final SearchView filterSearchView = findViewById(R.id.contact_list_filter_searchView);
        filterSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
                // Typing is ignored until data has loaded, and an empty list leaves the adapter
                // unchanged.
                if (mAllContacts != null && mAllContacts.size() > 0) {
                    mAdapter.clear();
                    final Locale locale = Locale.getDefault();
                    // Numbers are matched case-sensitively against the raw text, names in lower
                    // case under the default locale. For example, "ann" matches the name "Anna"
                    // and "555" matches a number containing 555. A number match skips the name
                    // test, so no entry is added twice. Empty text matches every entry, because
                    // contains("") is true, which restores the full list.
                    final String lowerCaseFilterText = newText.toLowerCase(locale);
                    // Walks mAllContacts in its current order, which setupDataInAdapter has
                    // already sorted in place.
                    for (int i = 0; i < mAllContacts.size(); i++) {
                        final MessageContactNumbers messageContactNumbers = mAllContacts.get(i);
                        final String contactNumber = messageContactNumbers.getNumber();
                        if (contactNumber != null && contactNumber.contains(newText)) {
                            mAdapter.add(messageContactNumbers);
                        } else {
                            final String contactName = messageContactNumbers.getName();
                            if (contactName != null &&
                                    contactName.toLowerCase(locale).contains(lowerCaseFilterText)) {
                                mAdapter.add(messageContactNumbers);
                            }
                        }
                    }
                }
                // Returning true marks the text change as handled here.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Submitting does nothing special; false leaves the default SearchView handling.
                return false;
            }
        });

        // Starts loading the file's conversations; the filter above does nothing until
        // mAllContacts is set.
        refreshView();

        // Long-pressing a row builds the context menu from
        // mContactListOnCreateContextMenuListener.
        getListView().setOnCreateContextMenuListener(mContactListOnCreateContextMenuListener);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_list, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.menu_contact_list_search);
        // Unlike the in-layout filter, this search view runs a full message search when the query
        // is submitted.
        mSearchView = (SearchView) searchMenuItem.getActionView();
        // Keep the search view expanded instead of showing only the search icon
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getText(R.string.enter_search_text));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                startSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Typing here does not filter the list; only submission acts.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The search item opens the view and focuses it instead of relying on collapse state.
        if(item.getItemId()==R.id.menu_contact_list_search){
             // Open the search view and give it focus
             mSearchView.setIconified(false);
             mSearchView.requestFocusFromTouch();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwarded only after a restore has created the helper.
        if (mRestoreServiceHelper != null) {
            mRestoreServiceHelper.onResume();
        }
    }

    @Override
    public boolean performActionsBeforeShowingResult(final OperationResult result) {
        // A restore that needs this app to be the default SMS app triggers that change; false is
        // returned in that case and true otherwise.
        if (result.restoreNeedsDefaultSmsApp()) {
            DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore));
            return false;
        }
        return true;
    }

    @Override
    public void performActionsOnResultClose(final OperationResult result) {
        // Closing the result dialog hands the restore result to RestoreProcessor for its follow-up
        // UI steps.
        RestoreProcessor.performUiOperationsAfterRestoreCompletion(this,
                result,
                null);
    }

    @Override
    protected String getWaitMessage() {
        return getString(R.string.analysing_file);
    }

    @Override
    protected boolean handleDataLoadingException(final Exception ex) {
        // A wrong or missing password shows the password dialog under TAG_PASSWORD_DIALOG, whose
        // buttons retry (onDialogPositiveClick) or close the screen (onDialogNegativeClick). True
        // reports the exception as handled; every other exception goes to the base class.
        if (ex instanceof IncorrectEncryptionPasswordException) {
            showDialogSafely(
                Common.createIncorrectPasswordDialog(this, mBackupFile.getFileName()),
                TAG_PASSWORD_DIALOG);

            return true;
        }

        return super.handleDataLoadingException(ex);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // Parses the backup file into its conversation list; failures arrive as CustomException,
        // and this may include IncorrectEncryptionPasswordException.
        mAllContacts =
                BackupContentHelper.instance().getContactList(this, mBackupFile).Contacts;
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 5000 returns from the default SMS app change; when the helper allows
        // operations, the restore restarts with true so startRestore skips that check.
        if (requestCode == 5000 &&
                DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode)) {
            startRestore(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mRestoreServiceHelper != null) {
            mRestoreServiceHelper.onDestroy();
        }

        // If temporary file - delete, unless the screen is only being recreated
        if (mDeleteFileOnDestroy && !isChangingConfigurations()) {
            try {
                // The file is deleted first; if deleteFile throws IOException the download-list
                // removal is skipped and only the error is logged.
                BackupFileHelper.Instance().deleteFile(this, mBackupFile.getFullPath());
                DownloadService.removeFileFromDownloadedFilesList(mBackupFile.getFullPath());
            }
            catch (final IOException e) {
                LogHelper.logError(this,
                        "Could not delete file on finishing view",
                        e);
            }
        }
    }

    @Override
    protected void onListItemClick(final ListView l,
                                   final View v,
                                   final int position,
                                   final long id) {
        super.onListItemClick(l, v, position, id);
        final MessageContactNumbers currentMessage =
                (MessageContactNumbers)getListView().getItemAtPosition(position);

        // In print mode a tap prints the conversation; otherwise it opens its messages, the same
        // split the context menu uses.
        if (mFileOperation == FileOperation.Print) {
            printConversation(currentMessage);
        } else {
            openMessages(currentMessage);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (mRestoreServiceHelper != null) {
            mRestoreServiceHelper.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mRestoreServiceHelper != null) {
            mRestoreServiceHelper.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // These keys are the ones onCreate reads back; the first visible row is saved so
        // setupDataInAdapter can scroll back to it.
        outState.putSerializable("CurrentBackupFile", mBackupFile);
        outState.putBoolean("delete_after_processing_finished", mDeleteFileOnDestroy);
        outState.putInt("FileOperation", mFileOperation);
        outState.putInt(
                ScrollPositionBundleName,
                getListView().getFirstVisiblePosition());
        // Only written when a conversation has been selected, matching the containsKey check in
        // onCreate.
        if (mCurrentConversation != null) {
            outState.putSerializable("MessageContactNumbers", mCurrentConversation);
        }

        if (mRestoreServiceHelper != null) {
            mRestoreServiceHelper.onInstanceStateSaved();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupDataInAdapter() {
        // Cleared first so a reload, for instance after a removal or password retry, does not
        // duplicate rows.
        mAdapter.clear();
        int totalCount = 0;
        if (mAllContacts != null && !mAllContacts.isEmpty()) {
            // Sorts mAllContacts in place by the natural order of MessageContactNumbers, so the
            // text filter later walks the same order.
            Collections.sort(mAllContacts);
            for (final MessageContactNumbers contact : mAllContacts) {
                mAdapter.add(contact);
                // Sums the per-conversation counts; for example, conversations with 4, 10 and 1
                // messages give 15, which feeds the subtitle and, after a removal, the file's
                // record count.
                totalCount += contact.getCount();
            }

            mAdapter.notifyDataSetChanged();

            // Position 0 is already the top and INVALID_POSITION is -1, so only a saved position
            // above 0 scrolls.
            if (mLastScrollPosition > 0) {
                getListView().setSelection(mLastScrollPosition);
            }
        }

        // If file modification was done (to not show removed records)
        // indicate to the main file list to refresh
        if (mRecordsRemoved) {
            // After a removal the sum covers only what remains, and the result intent carries the
            // updated file back to the screen that opened this one.
            mBackupFile.updateRecordCount(this, totalCount);

            setResult(
                    RESULT_OK,
                    new Intent("action_backup_record_count_changed").putExtra(
                            "CurrentBackupFile",
                            mBackupFile));
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The plural form follows totalCount, which is 0 when no conversations loaded.
            actionBar.setSubtitle(getResources().
                    getQuantityString(
                            R.plurals.number_of_messages,
                            totalCount,
                            totalCount));
        }
    }

    /**
     * Opens MessageListActivity for one conversation, passing both the conversation and the backup
     * file; any exception is only logged.
     */
    private void openMessages(final MessageContactNumbers currentMessage) {
        try {
            Intent intent;
            intent = new Intent(this, MessageListActivity.class);

            intent.putExtra("MessageContactNumbers", currentMessage);
            intent.putExtra("CurrentBackupFile", mBackupFile);
            startActivity(intent);
        }
        catch (final Exception ex) {
            LogHelper.logError(this, "Could not open messaging app", ex);
        }
    }

    /**
     * Start conversation restore
     *
     * @param defaultProviderRetrieved Whether the default SMS app check was already done
     */
    private void startRestore(final boolean defaultProviderRetrieved) {
        // Does nothing until a conversation has been selected from the context menu.
        if (mCurrentConversation != null) {
            // Created lazily on the first restore, which is why every lifecycle forward checks it
            // for null.
            if (mRestoreServiceHelper == null) {
                mRestoreServiceHelper = new RestoreServiceHelper(this, this);
            }
            final RestoreOptions options = new RestoreOptions();

            // Restores this one conversation's messages and media, no call logs, with duplicate
            // checking on.
            options.CallLogs = false;
            options.Sms = true;
            options.Media = true;
            options.CheckDuplicates = true;
            options.ConversationToRestore = mCurrentConversation;

            // When the check was already done the call is skipped by short-circuit; otherwise a
            // false result from checkAndChangeToDefaultApp stops here, and the restore resumes
            // through onActivityResult with request code 5000.
            if (defaultProviderRetrieved ||
                    DefaultSmsAppHelper.checkAndChangeToDefaultApp(this,
                            getString(R.string.restore))) {

                // prepareRestoreStart returning false means another backup or restore is running,
                // so the user is told to try later.
                if (mRestoreServiceHelper.prepareRestoreStart(
                        getString(R.string.restoring), false)) {
                    BackupRestoreService.startRestore(this, null, mBackupFile, options);
                }
                else {
                    AlertDialogHelper.DisplayMessage(
                            this,
                            getString(R.string.backup_restore_in_progress_try_later));
                }
            }
        }
    }

    /**
     * Start search for all messages from the search text entered.
     *
     * @param searchText search text
     */
    private void startSearch(final String searchText) {
        // An empty or null query starts no search.
        if (TextUtils.isEmpty(searchText)) {
            return;
        }

        final List<BackupFile> selectedFiles = new ArrayList<>();
        selectedFiles.add(mBackupFile);
        // Sets the shared file selection to just this backup file before opening
        // MessagesSearchResultActivity, which receives only the search text.
        BackupFileHelper.Instance().setSelectedFiles(selectedFiles);

        final Intent intent = new Intent(this, MessagesSearchResultActivity.class);
        intent.putExtra("SearchText", searchText);
        startActivity(intent);
    }

    private void printConversation(final MessageContactNumbers currentMessage) {
        // The progress dialog is shown here on the UI thread while the loading runs on a
        // background thread.
        showProgressDialog();

        final Runnable printLoaderThreadRunnable = () -> {
            try {
                // preparePartialMatches is called before getMessageList, which reads this
                // conversation's messages from the file.
                currentMessage.preparePartialMatches();
                final ArrayList<Message> messageList = BackupContentHelper.instance().getMessageList(
                        this, mBackupFile, currentMessage);
                final StringBuilder messageListToPrint =
                        BackupContentHelper.instance().getMessageListToPrint(this,
                                messageList, currentMessage.getNameAndNumberForHeader());
                // The print job is started back on the UI thread, with the file name without
                // extension as its name.
                runOnUiThread(() -> PrintHelper.print(getContextForPrinting(), messageListToPrint,
                        mBackupFile.getFileNameWithoutExtension()));
            } catch (final Exception e) {
                LogHelper.logError(getApplicationContext(), "Could not start print", e);
                // The failure message includes the exception's message, formatted into the
                // print_failed string.
                runOnUiThread(() -> AlertDialogHelper.DisplayMessage(this,
                        String.format(getString(R.string.print_failed), e.getMessage())));
            } finally {
                // Runs on both success and failure, so the progress dialog closes either way; it
                // is called from the background thread.
                closeProgressDialog();
            }
        };

        // A named background thread keeps file reading off the UI thread.
        new Thread(null, printLoaderThreadRunnable, "printloaderBackground").start();
    }
}
