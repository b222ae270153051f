/*
 * Shared base for search result screens. It reads the query from the SearchTextExtra extra, shows
 * the results layout and the date sort menu, and opens a row's context menu on a plain tap.
 * Subclasses supply the context menu listener and the work done in performActionsOnCreation, which
 * runs after the query and the view-other button are set and before refreshView.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;

public abstract class SearchResultActivityBase extends ProtectedListActivity {

    public static final String SearchTextExtra = "SearchText";
    /**
     * A cap of 500 results that subclasses can read.
     */
    protected static final int MaxSearchResults = 500;
    private String mSearchText;
    protected Button mViewOtherButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrorMessage = "";
        setContentView(R.layout.search_results);
        this.setTitle(R.string.search_results);

        mViewOtherButton = findViewById(R.id.search_results_list_view_other_button);
        mSearchText = getIntent().getStringExtra(SearchTextExtra);
        // Runs after mSearchText and mViewOtherButton are set, so subclasses can use both, and
        // before refreshView loads data.
        performActionsOnCreation();
        refreshView();
        getListView().setOnCreateContextMenuListener(getContextMenuListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sort_date, menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected String getSearchText() { return mSearchText; }

    @Override
    protected String getWaitMessage() { return getString(R.string.analysing_file); }

    @Override
    protected void onListItemClick(ListView listView, View itemView, int pos, long id) {
        // A tap opens the same context menu a long press would, built by the listener set in
        // onCreate.
        itemView.showContextMenu();
    }

    protected abstract View.OnCreateContextMenuListener getContextMenuListener();

    protected abstract void performActionsOnCreation();
}
