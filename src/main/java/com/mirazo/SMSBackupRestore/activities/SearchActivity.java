/*
 * Lists the backup files of the folder passed in the "InitialFolder" extra so the user can tick
 * several files and search them for text. loadDataFromProvider replaces mBackupFiles with the
 * folder's files, and setupDataInAdapter sorts them and rebinds the adapter. Submitting a query in
 * the search view collects the ticked rows and stores them as BackupFileHelper's selected files.
 * It then opens a messages or calls result screen, passing the query in the SearchTextExtra extra.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.BackupFileListAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileComparer;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends ProtectedListActivity {
    /**
     * Replaced wholesale by loadDataFromProvider. List positions in the ListView are used as
     * indexes into its Files list.
     */
    private BackupFileListResult mBackupFiles = null;
    private BackupFileListAdapter mAdapter;
    private BackupFolder mCurrentFolder;

    SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.search);
        this.setTitle(R.string.button_search);

        mCurrentFolder = (BackupFolder) getIntent().getSerializableExtra("InitialFolder");

        // Starts as an empty result so the adapter has a list before any load completes.
        mBackupFiles = new BackupFileListResult();

        // initialize the adapter
        mAdapter = new BackupFileListAdapter(this, R.layout.backup_list_row,
                mBackupFiles.Files, 2,
                false, true);
        setListAdapter(mAdapter);
        refreshView();

        // Multiple choice lets getCheckedItemPositions in startSearch report several ticked rows.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater searchMenuInflater = getMenuInflater();
        searchMenuInflater.inflate(R.menu.search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenu = menu.findItem(R.id.menu_search_search);


        // The search view comes from the menu item. When there is an action bar it is moved in as
        // the custom view and the menu item is hidden; otherwise it stays in the menu.
        mSearchView = (SearchView) searchMenu.getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getText(R.string.enter_search_text));

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            // Hack: Put the search view in the action bar.
            actionbar.setCustomView(mSearchView);
            actionbar.setDisplayShowCustomEnabled(true);

            // and remove the standard search menu item
            searchMenu.setVisible(false);
        }

        // pressing the magnifying glass (more precisely : "Go") on the screen calls the onQueryTextSubmit callback
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                startSearch(queryText);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search_select_all) {
            ListView listView = this.getListView();
            // Select all skips files with a wrong password or no backup mode. Indexes match rows
            // because the adapter is filled from this list in the same order.
            for (int i = 0; i < mBackupFiles.Files.size(); i++) {
                BackupFile backupFile = mBackupFiles.Files.get(i);
                if (!backupFile.hasWrongPassword() && backupFile.getBackupMode() != null) {
                    listView.setItemChecked(i, true);
                }
            }
            return true;
        }

        if (item.getItemId() == R.id.menu_search_unselect_all) {
            ListView listView = this.getListView();
            // Unselect clears every row, including those select all skipped.
            for (int i = 0; i < mBackupFiles.Files.size(); i++) {
                listView.setItemChecked(i, false);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getWaitMessage() {
        return getString(R.string.analysing_file);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // Get the backup files
        mBackupFiles = BackupFileHelper.Instance().getBackupFilesInFolder(this, mCurrentFolder, false);
        LogHelper.logDebug("Backup Files loaded: " + mBackupFiles.Files.size());
    }

    @Override
    protected void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setupDataInAdapter() {
        updateAdapter();
    }

    private Intent createSearchResultIntent() {
        // Check the selected files, and stop as soon as we have a message backup

        boolean hasMessages = false;
        List<BackupFile> selectedFiles = BackupFileHelper.Instance().getSelectedFiles();

        // The first file containing messages decides the screen. For example, one calls file and
        // one messages file open the messages results; only calls files, or no selection, open the
        // calls results.
        if (selectedFiles != null && selectedFiles.size() > 0) {
            for (int i = 0; i < selectedFiles.size(); i++) {
                if (selectedFiles.get(i).hasMessages()) {
                    hasMessages = true;
                    break;
                }
            }
        }

        if (hasMessages) {
            return new Intent(this, MessagesSearchResultActivity.class);
        } else {
            return new Intent(this, CallsSearchResultActivity.class);
        }
    }

    private boolean isLandscapeMode() {
        final int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void openSearchResult(String searchText) {
        Intent intent = createSearchResultIntent();
        intent.putExtra(SearchResultActivityBase.SearchTextExtra, searchText);
        startActivity(intent);
    }

    private void startSearch(String searchText) {

        // If there is no text to search for, leave
        if (TextUtils.isEmpty(searchText)) {
            LogHelper.logWarn("Empty query, not performing search");
            return;
        }

        ListView listView = getListView();
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
        List<BackupFile> selectedFiles = new ArrayList<BackupFile>();

        // The checked array can hold false entries for rows that were unticked. Only true entries
        // are kept, and keyAt gives the row position into Files.
        if (checkedItems.size() > 0) {
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    selectedFiles.add(mBackupFiles.Files.get(checkedItems.keyAt(i)));
                }
            }
        }

        // With nothing ticked, a message asks the user to select a file and no screen opens.
        if (selectedFiles.size() > 0) {
            BackupFileHelper.Instance().setSelectedFiles(selectedFiles);
            openSearchResult(searchText);
        } else {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.select_file_to_be_searched));
        }
    }

    private void updateAdapter() {
        // Update the adapter
        if (mBackupFiles != null && mBackupFiles.Files.size() > 0) {
            // Sorted with comparer mode 4 before binding, so adapter rows stay in the same order
            // as the list indexes used by select all and startSearch.
            Collections.sort(mBackupFiles.Files, new BackupFileComparer(4));

            // Reset the adapter
            mAdapter.clear();

            // Bind the backup files to the adapter
            int fileListCount = mBackupFiles.Files.size();

            for (int i = 0; i < fileListCount; i++) {
                mAdapter.add(mBackupFiles.Files.get(i));
            }

            // In portrait, the search view is expanded once files have loaded.
            if (mSearchView != null && !isLandscapeMode()) {
                mSearchView.setIconified(false);
            }
        }

        // Runs even when no files were loaded; in that case the adapter is refreshed without being
        // cleared.
        mAdapter.notifyDataSetChanged();
    }
}
