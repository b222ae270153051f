/*
 * Searches the call records of the selected backups for the search text, shows at most 500 hits,
 * and lets each hit open CallsListActivity for its number or be dialed, messaged or copied.
 * performActionsOnCreation checks the selected backup files to decide whether to show a button for
 * messages and whether the adapter is told that several call backups are in use.
 * loadDataFromProvider fetches the hits, and setupDataInAdapter trims, sorts and copies them into
 * the adapter; changing the sort order reruns only setupDataInAdapter.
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
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.CallsAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallsSearchResultActivity extends SearchResultActivityBase
{
    /**
     * Intent extra that can hide the view-messages button; if the extra is absent it counts as
     * true.
     */
    public static final String ALLOW_VIEW_MESSAGES_EXTRA = "allow_view_messages";
    /**
     * View conversation is offered for every data row; dial, message and clipboard are added only
     * when the number is known.
     */
    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener =
        new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu,
                                            View v,
                                            ContextMenu.ContextMenuInfo menuInfo)
            {

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                if (info.position > -1)
                {
                    menu.setHeaderTitle(R.string.call_options);
                    menu.add(0, R.string.menu_view_conversation, 0, R.string.menu_view_conversation);

                    CallDetail call = (CallDetail) getListView().getItemAtPosition(info.position);
                    if (!Common.isUnknownNumber(call.getNumber()))
                    {
                        menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
                        menu.add(0, R.string.menu_send_message, 0, R.string.menu_send_message);
                        menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);
                    }
                }
            }
        };
    private CallsAdapter mAdapter;
    private ArrayList<CallDetail> mCallDetails = null;

    /**
     * Unlike CallsListActivity, these actions use the raw stored number rather than its display
     * form.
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
            LogHelper.logError(this, "Bad menuInfo", e);
            return false;
        }

        CallDetail call = (CallDetail) getListView().getItemAtPosition(info.position);

        if (item.getItemId() == R.string.menu_view_conversation)
        {
            this.openCallDetails(call);
            return true;
        }
        else if (item.getItemId() == R.string.menu_clipboard)
        {
            final ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, call.getNumber());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();

            return true;
        }
        else if (item.getItemId() == R.string.menu_dial_number)
        {
            Common.startDialer(this, call.getNumber());

            return true;
        }
        else if (item.getItemId() == R.string.menu_send_message)
        {
            Common.startMessaging(this, call.getNumber());

            return true;
        }


        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == R.id.menu_sort_date)
        {
            changeSortOrder(!PreferenceHelper.getBooleanPreference(CallsSearchResultActivity.this,
                                                                   "Sort Message Ascending"));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View.OnCreateContextMenuListener getContextMenuListener()
    {
        return mConvListOnCreateContextMenuListener;
    }

    @Override
    protected void loadDataFromProvider() throws CustomException
    {
        // The limit of 500 here matches the check in setupDataInAdapter, which treats a list
        // longer than 500 as truncated.
        mCallDetails = BackupContentHelper.instance()
                                          .searchCalls(CallsSearchResultActivity.this,
                                                                getSearchText(),
                                                                500);
    }

    @Override
    protected void notifyDataSetChanged()
    {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A file that has messages is counted only as an SMS backup, even if it also has calls,
     * because of the else-if. For example, files [sms, calls, calls] give hasSmsBackups true and
     * connCount 2; the loop then stops early and hasMultipleCallsBackups is true.
     */
    @Override
    protected void performActionsOnCreation()
    {
        boolean hasSmsBackups = false;
        boolean hasMultipleCallsBackups = false;
        List<BackupFile> selectedFiles = (BackupFileHelper.Instance()).getSelectedFiles();

        if (selectedFiles != null && selectedFiles.size() > 0)
        {
            int connCount = 0;

            for (int i = 0; i < selectedFiles.size(); i++)
            {
                BackupFile file = selectedFiles.get(i);

                if (file.hasMessages())
                {
                    hasSmsBackups = true;
                }
                else if (file.hasCalls())
                {
                    connCount++;
                }


                if (hasSmsBackups && connCount > 1)
                {
                    break;
                }
            }

            hasMultipleCallsBackups = connCount > 1;
        }

        // The button appears only if at least one selected backup has messages and the extra has
        // not turned it off.
        if (hasSmsBackups && this.getIntent().getBooleanExtra(ALLOW_VIEW_MESSAGES_EXTRA,
                                                              true))
        {
            mViewOtherButton.setText(R.string.view_messages);
            mViewOtherButton.setVisibility(View.VISIBLE);

            mViewOtherButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only closes this activity; no new activity is started.
                    CallsSearchResultActivity.this.finish();
                }
            });
        }

        mCallDetails = new ArrayList<>();
        // The last flag tells the adapter that hits may come from more than one call backup.
        mAdapter = new CallsAdapter(this,
                                    mCallDetails,
                                    true,
                                    false,
                                    hasMultipleCallsBackups);
        this.setListAdapter(mAdapter);
    }

    @Override
    protected void setupDataInAdapter()
    {
        // Removes the single record at index 500: with 501 hits, 500 stay in the list and the
        // toast reports 500.
        if (mCallDetails.size() > 500)
        {
            mCallDetails.remove(500); // Remove the extra record
            Toast.makeText(CallsSearchResultActivity.this,
                           String.format(getString(R.string.results_truncated),
                                         500),
                           Toast.LENGTH_SHORT).show();
        }

        // Sorted by CallDetail's natural order; it is reversed when the ascending preference is
        // set, as in CallsListActivity.
        if (mCallDetails != null && mCallDetails.size() > 0)
        {
            if (PreferenceHelper.getBooleanPreference(CallsSearchResultActivity.this,
                                                      "Sort Message Ascending"))
            {
                Collections.sort(mCallDetails);
                Collections.reverse(mCallDetails);
            }
            else
            {
                Collections.sort(mCallDetails);
            }

            mAdapter.clear();

            int count = mCallDetails.size();
            for (int i = 0; i < count; i++)
            {
                mAdapter.add(mCallDetails.get(i));
            }
        }

        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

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

        // Reruns the trim, sort and adapter fill on the data already loaded; the trim does nothing
        // the second time because the list already holds no more than 500 entries.
        this.setupDataInAdapter();
    }

    /**
     * Builds a one-number filter named after the matching contact and opens CallsListActivity on
     * that call's own backup file, scrolled to that call's date; any failure is only logged.
     */
    private void openCallDetails(CallDetail call)
    {
        CallContactNumbers filterAddress = new CallContactNumbers();
        filterAddress.addNumber(call.getNumber());
        filterAddress.setName(ContactsHelper.getContactForNumber(this, call.getNumber(), false)
                                            .getName());
        filterAddress.preparePartialMatches();

        try
        {
            Intent activity = new Intent(this, CallsListActivity.class);
            activity.putExtra("CallContactNumbers", filterAddress);
            activity.putExtra(CallsListActivity.ScrollToDateBundleName, call.getDate());
            activity.putExtra("CurrentBackupFile", call.getBackupFile());

            startActivity(activity);
        }
        catch (Exception e)
        {
            LogHelper.logError(this, "Could not open callDetails", e);
        }
    }
}
