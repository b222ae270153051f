package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The list-screen API of android.app.ListActivity on top of CustomActionBarActivity. The content
 * layout must hold a ListView with the id @android:id/list; a view with the id @android:id/empty,
 * if present, is shown while the list is empty. Taps on rows go to onListItemClick.
 */
public abstract class ActionBarListActivity extends CustomActionBarActivity {

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((ListView) parent, view, position, id);
		}
	};

	private ListView mListView;

	public ListView getListView() {
		return mListView;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		mListView = findViewById(android.R.id.list);
		if (mListView == null) {
			throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
		}

		View emptyView = findViewById(android.R.id.empty);
		if (emptyView != null) {
			mListView.setEmptyView(emptyView);
		}

		mListView.setOnItemClickListener(mOnItemClickListener);
	}

	public void setListAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	/**
	 * Printing needs an activity context: the print manager of any other context refuses to print.
	 */
	protected Context getContextForPrinting() {
		return this;
	}

	/**
	 * Called when a row of the list is tapped. Does nothing unless overridden.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
