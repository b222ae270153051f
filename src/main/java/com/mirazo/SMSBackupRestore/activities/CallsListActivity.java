/*
 * Shows the calls from one backup file that match a set of contact numbers, and offers per-call
 * actions, a sort toggle, printing, and a restore of just those calls. The filter, the date to
 * scroll to and the backup file come from the launching intent on first creation, or from saved
 * state when the activity is recreated. Loading goes through the base-class overrides:
 * loadDataFromProvider fills mCalls, then setupDataInAdapter sorts them, copies them into the
 * adapter and chooses a scroll position. Restores are started through RestoreServiceHelper and
 * BackupRestoreService, and results come back through the IBackupRestoreServiceClient callbacks.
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
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.CallsAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IBackupRestoreServiceClient;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.PrintHelper;
import com.mirazo.SMSBackupRestore.utilities.RestoreServiceHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

import java.util.ArrayList;
import java.util.Collections;

public class CallsListActivity extends ProtectedListActivity implements
                                                             IBackupRestoreServiceClient
{
    /**
     * Public intent extra key for the date of a call to select once the list is filled;
     * CallsSearchResultActivity sets it when opening a search hit.
     */
    public static final String ScrollToDateBundleName = "CallsListScrollToDate";
    /**
     * Saved-state key for the first visible row, which onCreate reads back into
     * mLastScrollPosition.
     */
    private static final String ScrollPositionBundleName = "CallsListScrollPosition";
    /**
     * The menu item ids are the string resource ids themselves, so onContextItemSelected compares
     * item ids against R.string values.
     */
    private final View.OnCreateContextMenuListener mCallListOnCreateContextMenuListener = (menu, v, menuInfo) -> {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // A negative position means the long-press was not on a data row, so no menu is built.
        if (info.position > -1)
        {
            CallDetail call = (CallDetail) getListView().getItemAtPosition(info.position);

            // Calls from an unknown number get no items at all, since none of the actions can use
            // such a number.
            if (!Common.isUnknownNumber(call.getNumber()))
            {
                menu.setHeaderTitle(R.string.call_options);
                menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
                menu.add(0, R.string.menu_send_message, 0, R.string.menu_send_message);
                menu.add(0, R.string.menu_share, 0, R.string.menu_share);
                menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);
            }
        }
    };
    /**
     * Replaced by a new list in loadDataFromProvider; the empty list created in onCreate is only
     * the adapter's starting content.
     */
    private ArrayList<CallDetail> mCalls = null;
    private CallsAdapter mAdapter;
    /**
     * Null when neither the intent nor saved state supplied a filter; in that case onCreate builds
     * no adapter and loads nothing.
     */
    private CallContactNumbers mAddressFilter = null;
    /**
     * A value of 0 or less means no target; updateAdapter sets it to 0 after the first match, so
     * later re-sorts do not jump back to it.
     */
    private long mScrollToDate;
    /**
     * Stays -1 unless restored from saved state; updateAdapter only applies values greater than 0.
     */
    private int mLastScrollPosition = -1;
    private BackupFile mBackupFile;
    /**
     * Created on the first restore request, so onResume and onSaveInstanceState must check it for
     * null.
     */
    private RestoreServiceHelper mRestoreServiceHelper;

    /**
     * Every action uses the display form of the number rather than the raw stored number.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (ClassCastException e)
        {
            // Returning false tells the framework the selection was not handled here.
            LogHelper.logError(this, "Bad menuInfo", e);
            return false;
        }

        // The row is looked up again from the list view, so it reflects the adapter's current sort
        // order.
        CallDetail detail = (CallDetail) getListView().getItemAtPosition(info.position);

        String numberForDisplay = detail.getNumberForDisplay(this);

        if (item.getItemId() == R.string.menu_share)
        {
            // Shares the number as plain text through the system chooser.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, numberForDisplay);
            intent.setType("text/plain");

            startActivity(Intent.createChooser(intent, getText(R.string.menu_share)));
            return true;
        }
        else if (item.getItemId() == R.string.menu_dial_number)
        {
            Common.startDialer(this, numberForDisplay);

            return true;
        }
        else if (item.getItemId() == R.string.menu_clipboard)
        {
            final ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, numberForDisplay);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();

            return true;
        }
        else if (item.getItemId() == R.string.menu_send_message)
        {
            Common.startMessaging(this, numberForDisplay);

            return true;
        }


        // Items whose ids are not among these four go to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calls_details_list);

        // Saved state takes precedence; the intent is read only on a fresh start, so a scroll date
        // from the intent is applied only once.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("CallContactNumbers"))
            {
                mAddressFilter =
                    (CallContactNumbers) savedInstanceState.getSerializable("CallContactNumbers");
            }

            if (savedInstanceState.containsKey(ScrollPositionBundleName))
            {
                mLastScrollPosition = savedInstanceState.getInt(ScrollPositionBundleName);
            }

            if (savedInstanceState.containsKey("CurrentBackupFile"))
            {
                mBackupFile =
                    (BackupFile) savedInstanceState.getSerializable("CurrentBackupFile");
            }
        }
        else
        {
            // retrieve address from extras
            Intent intent = getIntent();

            if (intent != null)
            {
                if (intent.hasExtra("CallContactNumbers"))
                {
                    mAddressFilter =
                        (CallContactNumbers) intent.getSerializableExtra("CallContactNumbers");
                }

                if (intent.hasExtra(ScrollToDateBundleName))
                {
                    // The Long.MIN_VALUE default is never used because hasExtra was checked first;
                    // any non-positive value would be ignored by updateAdapter anyway.
                    mScrollToDate = intent.getLongExtra(ScrollToDateBundleName, Long.MIN_VALUE);
                }

                if (intent.hasExtra("CurrentBackupFile"))
                {
                    mBackupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
                }
            }
        }

        if (mAddressFilter != null)
        {
            mCalls = new ArrayList<>();

            // The fourth flag is true when the filter's own number is unknown.
            mAdapter = new CallsAdapter(this,
                                        mCalls,
                                        false,
                                        Common.isUnknownNumber(mAddressFilter.getNumber()),
                                        false);

            this.setListAdapter(mAdapter);

            setTitle(mAddressFilter.getNameOrNumberForDisplay(this));

            // Starts the load that ends in loadDataFromProvider and setupDataInAdapter.
            refreshView();
        }

        // Registered even without a filter, although the list then has no rows to long-press.
        getListView().setOnCreateContextMenuListener(mCallListOnCreateContextMenuListener);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.calls_view, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_calls_view_sort_date)
        {
            // Flips the stored preference: if it is now ascending, the order becomes descending,
            // and the other way round.
            changeSortOrder(!PreferenceHelper.getBooleanPreference(CallsListActivity.this,
                                                                   "Sort Message Ascending"));

            return true;
        }
        else if (itemId == R.id.menu_calls_view_print)
        {
            // The progress dialog is shown before the worker starts, and the finally block closes
            // it whether printing succeeds or fails.
            showProgressDialog();

            Runnable worker = () -> {
                try
                {
                    StringBuilder messageList =
                        BackupContentHelper.instance().getCallListToPrint(CallsListActivity.this,
                                                                          mCalls,
                                                                          mAddressFilter.getNameAndNumberForHeader());

                    // Printing is handed back to the UI thread; the job is named after the backup
                    // file name without its extension.
                    runOnUiThread(() -> PrintHelper.print(getContextForPrinting(),
                                                          messageList,
                                                          mBackupFile.getFileNameWithoutExtension()));
                }
                catch (Exception e)
                {
                    LogHelper.logError(getApplicationContext(), "Could not start print", e);

                    // The exception message is put into the print_failed format string.
                    runOnUiThread(() -> AlertDialogHelper.DisplayMessage(CallsListActivity.this,
                                                                         String.format(getString(R.string.print_failed),
                                                                                       e.getMessage())));
                }
                finally
                {
                    closeProgressDialog();
                }
            };
            new Thread(null, worker, "printloaderBackground").start();

            return true;
        }
        else if (itemId == R.id.menu_calls_view_restore_conversation)
        {
            startRestore();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void performActionsOnResultClose(final OperationResult operationResult)
    {
        // Once the restore result is dismissed, the follow-up UI work is handed to
        // RestoreProcessor, with no third argument.
        RestoreProcessor.performUiOperationsAfterRestoreCompletion(this,
                                                                   operationResult,
                                                                   null);
    }

    @Override
    public boolean performActionsBeforeShowingResult(final OperationResult operationResult)
    {
        // Always true, so the restore result is shown without any extra step here.
        return true;
    }

    @Override
    protected String getWaitMessage()
    {
        return getString(R.string.retrieving_calls);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException
    {
        // Runs on the filter before it is passed to getCallList.
        mAddressFilter.preparePartialMatches();

        mCalls = BackupContentHelper.instance()
                                    .getCallList(this, mBackupFile, mAddressFilter);

        // Keep the filter's count at least as large as the number of loaded calls
        if (mCalls.size() > mAddressFilter.getCount())
        {
            mAddressFilter.setCount(mCalls.size());
        }

        LogHelper.logDebug("Calls loaded: " + mCalls.size());
    }

    @Override
    protected void notifyDataSetChanged()
    {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The helper exists only after a restore has been requested.
        if (mRestoreServiceHelper != null)
        {
            mRestoreServiceHelper.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Removes any stale filter key so that a null filter is not restored as a non-null one.
        if (mAddressFilter == null)
        {
            if (outState.containsKey("CallContactNumbers"))
            {
                outState.remove("CallContactNumbers");
            }
        }
        else
        {
            outState.putSerializable("CallContactNumbers", mAddressFilter);
        }

        outState.putSerializable("CurrentBackupFile", mBackupFile);
        // The first visible row, not the selected one, is kept as the scroll position to restore.
        int position = getListView().getFirstVisiblePosition();

        outState.putInt(ScrollPositionBundleName, position);

        if (mRestoreServiceHelper != null)
        {
            mRestoreServiceHelper.onInstanceStateSaved();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupDataInAdapter()
    {
        updateAdapter();
    }

    /**
     * Re-sorts the calls already loaded instead of reading the backup again.
     */
    private void changeSortOrder(boolean sortAscending)
    {
        PreferenceHelper.setBooleanPreference(this,
                                              "Sort Message Ascending",
                                              sortAscending);

        Toast.makeText(this,
                       sortAscending
                       ? R.string.showing_older_first
                       : R.string.showing_newer_first,
                       Toast.LENGTH_SHORT).show();

        updateAdapter();
    }

    /**
     * Restores only the call logs of this conversation, with duplicate checking; nothing happens
     * when there is no filter.
     */
    private void startRestore()
    {
        if (mAddressFilter != null)
        {
            if (mRestoreServiceHelper == null)
            {
                mRestoreServiceHelper = new RestoreServiceHelper(this, this);
            }

            RestoreOptions restoreOptions = new RestoreOptions();
            restoreOptions.Media = false;
            restoreOptions.Sms = false;
            restoreOptions.CallLogs = true;
            restoreOptions.CheckDuplicates = true;
            restoreOptions.ConversationToRestore = mAddressFilter;

            // A false result means a backup or restore is already running, so the user is told to
            // try again later.
            if (mRestoreServiceHelper.prepareRestoreStart(getString(R.string.restoring), false))
            {
                BackupRestoreService.startRestore(this, mBackupFile, null, restoreOptions);
            }
            else
            {
                AlertDialogHelper.DisplayMessage(this,
                                                 getString(R.string.backup_restore_in_progress_try_later));
            }
        }
    }

    /**
     * Sorts mCalls by CallDetail's natural order; when the ascending preference is set, the sorted
     * list is reversed. It then refills the adapter and restores a scroll position.
     */
    private void updateAdapter()
    {
        int scrollToIndex = 0;

        if (mCalls != null && mCalls.size() > 0)
        {
            if (PreferenceHelper.getBooleanPreference(CallsListActivity.this,
                                                      "Sort Message Ascending"))
            {
                Collections.sort(mCalls);
                Collections.reverse(mCalls);
            }
            else
            {
                Collections.sort(mCalls);
            }

            mAdapter.clear();

            int count = mCalls.size();
            for (int i = 0; i < count; i++)
            {
                // Only the first call with exactly the target date is chosen. For example, if the
                // calls at index 7 and 8 share the target date, scrollToIndex becomes 7 and the
                // target is cleared before index 8 is checked.
                if (mScrollToDate > 0 && mCalls.get(i).getDate() == mScrollToDate)
                {
                    mScrollToDate = 0;
                    scrollToIndex = i;
                }

                mAdapter.add(mCalls.get(i));
            }
        }

        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();

            // A match at index 0 gives the same value as no match, so in that case
            // mLastScrollPosition is applied if it is greater than 0.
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
