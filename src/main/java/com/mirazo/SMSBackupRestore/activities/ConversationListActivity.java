/*
 * Lets the user pick which message conversations a backup covers, and whether the picked ones are
 * included or excluded. The full list is loaded once permission is granted into mAllConversations,
 * and a search box copies matching entries into the adapter's displayed list. Both lists hold the
 * same Conversation objects, so selection flags survive filtering. On pause, the selected thread
 * ids and the include/exclude mode are saved. For backup type 2 or 3, the change since the last
 * save is also folded into a per-type set of conversations that are not yet backed up. A denied
 * permission shows a retry or settings dialog, and cancelling that dialog closes the screen.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.Conversation;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class ConversationListActivity extends ProtectedListActivity implements
		DialogFragmentCommon.IAlertDialogClickHandler, SearchView.OnQueryTextListener {
	/**
	 * Item indexes in the include/exclude spinner; onPause and onCreate map the stored boolean to
	 * and from these positions.
	 */
	private static final int INCLUDE_POSITION = 0;
	private static final int EXCLUDE_POSITION = 1;

	/**
	 * Request code handed to the permission manager and later given back to parsePermissionResult.
	 */
	private static final int PERMISSION_REQUEST_BACKUP_MESSAGES = 51;
	/**
	 * Tags that tell the shared dialog callbacks which permission dialog was clicked.
	 */
	private static final String RETRY_PERMISSION_DIALOG_TAG = "retry_permission_dialog";
	private static final String SETTINGS_DIALOG_TAG = "settings_dialog";

	private Spinner mIncludeExcludeSpinner;
	private PermissionManager mPermissionManager;

	/**
	 * Backing list of the adapter: ArrayAdapter's add and clear change this same list, so list
	 * positions index it directly.
	 */
	private ArrayList<Conversation> mDisplayedConversations = null;
	/**
	 * Full loaded list, unaffected by the search filter; onPause saves selections from this list,
	 * so hidden selected rows are kept.
	 */
	private ArrayList<Conversation> mAllConversations = null;

	private ConversationAdapter mAdapter;

	/**
	 * Set before opening system settings so the list is loaded again when the user comes back.
	 */
	private boolean mRefreshListOnResume;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.conversation_list);
		setTitle(R.string.pref_select_conversations);

		mDisplayedConversations = new ArrayList<>();
		// Stays null until loadDataFromProvider has loaded the list, so onPause keeps the stored
		// selection until then.
		mAllConversations = null;

		// The adapter is given mDisplayedConversations itself, not a copy, which keeps the two in
		// step.
		mAdapter = new ConversationAdapter(this, R.layout.conversation_row, mDisplayedConversations);

		setListAdapter(mAdapter);

		// Set Selection mode
		final ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mIncludeExcludeSpinner = findViewById(R.id.conversation_list_include_exclude_spinner);

		// Restores the mode saved by the last onPause; if nothing is stored, the spinner shows
		// include (assuming the helper returns false when the key is missing).
		final boolean excludeSelected =
				PreferenceHelper.getBooleanPreference(this, "exclude_selected_conversations");

		if (excludeSelected) {
			mIncludeExcludeSpinner.setSelection(EXCLUDE_POSITION, true);
		} else {
			mIncludeExcludeSpinner.setSelection(INCLUDE_POSITION, true);
		}

		final SearchView searchView = findViewById(R.id.conversation_list_searchView);
		searchView.setOnQueryTextListener(this);

		// Starts the load through the base class; loadDataFromProvider may ask for permissions
		// instead of loading.
		refreshView();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.select_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDialogCancel(final String dialogTag, final DialogInterface dialog) {
		// Nothing to do
	}

	@Override
	public void onDialogDismiss(final String dialogTag, final DialogInterface dialog) {
		// Nothing to do for now
	}

	@Override
	public void onDialogNegativeClick(final String dialogTag, final DialogInterface dialog, final int which) {
		// Without the permission there is nothing to show, so declining either dialog closes the
		// screen.
		if (RETRY_PERMISSION_DIALOG_TAG.equals(dialogTag) || SETTINGS_DIALOG_TAG.equals(dialogTag)) {
			finish();
		}
	}

	@Override
	public void onDialogNeutralClick(final String dialogTag, final DialogInterface dialog, final int which) {
		// This is not needed for this use case
	}

	@Override
	public void onDialogPositiveClick(final String dialogTag, final DialogInterface dialog, final int which) {
		// Retry asks again directly; the settings route depends on onResume reloading after the
		// user returns.
		if (RETRY_PERMISSION_DIALOG_TAG.equals(dialogTag)) {
			requestPermissions();
		} else if (SETTINGS_DIALOG_TAG.equals(dialogTag)) {
			mRefreshListOnResume = true;
			startActivity(Common.createSettingsIntent(this));
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// All three actions change only the rows that pass the current search filter; selections
		// in hidden rows are left as they are.
		if (item.getItemId() == R.id.menu_select_all) {
			for (int index = 0; index < mDisplayedConversations.size(); index++) {
				mDisplayedConversations.get(index).setSelected(true);
			}
			mAdapter.notifyDataSetChanged();
			return true;
		} else if (item.getItemId() == R.id.menu_unselect_all) {
			for (int index = 0; index < mDisplayedConversations.size(); index++) {
				mDisplayedConversations.get(index).setSelected(false);
			}
			mAdapter.notifyDataSetChanged();
			return true;
		} else if (item.getItemId() == R.id.menu_invert_selection) {
			for (int index = 0; index < mDisplayedConversations.size(); index++) {
				final Conversation conversation = mDisplayedConversations.get(index);
				conversation.setSelected(!conversation.isSelected());
			}
			mAdapter.notifyDataSetChanged();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mAllConversations == null) {
			return;
		}

		// Update the list of conversations selected
		final boolean excludeSelected = mIncludeExcludeSpinner.getSelectedItemPosition() == EXCLUDE_POSITION;

		// Collects the selected thread ids from the whole list as a comma-separated string, for
		// example "12,40".
		final StringBuilder conversations = new StringBuilder();

		if (mAllConversations != null) {
			final Set<String> currentSelection = new HashSet<>();

			for (int index = 0; index < mAllConversations.size(); index++) {
				final Conversation conversation = mAllConversations.get(index);

				if (conversation.isSelected()) {
					if (conversations.length() > 0) {
						conversations.append(",");
					}

					final String selection = Long.toString(conversation.getThreadId());
					conversations.append(selection);
					currentSelection.add(selection);
				}
			}

			// The change-tracking helpers run before the two writes below because they read the
			// previous "Selected Conversations" and mode; writing first would make them compare
			// the new selection with itself. Types other than 2 and 3 drop all four tracking keys.
			final int backupType = PreferenceHelper.getIntPreference(this, "backup_type");

			switch (backupType) {
				case 2:
					setArchiveSelectionChanges(currentSelection, excludeSelected);

					// Clear all the incremental backup selection changes
					PreferenceHelper.removePreference(this,
							"incremental_conversations_not_backed_up_exclude");
					PreferenceHelper.removePreference(this, "incremental_conversations_not_backed_up");
					break;
				case 3:
					setIncrementalSelectionChanges(currentSelection, excludeSelected);

					// Clear all the archive backup selection changes
					PreferenceHelper.removePreference(this,
							"archive_conversations_not_backed_up_exclude");
					PreferenceHelper.removePreference(this, "archive_conversations_not_backed_up");
					break;
				default:
					// Clear all the backup selection changes
					PreferenceHelper.removePreference(this,
							"archive_conversations_not_backed_up_exclude");
					PreferenceHelper.removePreference(this, "archive_conversations_not_backed_up");
					PreferenceHelper.removePreference(this,
							"incremental_conversations_not_backed_up_exclude");
					PreferenceHelper.removePreference(this, "incremental_conversations_not_backed_up");
					break;
			}
		}

		// The whole selection is rewritten on every pause; an empty selection is saved as an empty
		// string.
		PreferenceHelper.setStringPreference(this, "Selected Conversations", conversations.toString());
		PreferenceHelper.setBooleanPreference(this, "exclude_selected_conversations", excludeSelected);
	}

	@Override
	protected String getWaitMessage() {
		return "";
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		// The position matches mDisplayedConversations because it is the adapter's backing list;
		// only the model flag is toggled here, and the ListView tracks its own checked state.
		final Conversation toggledConversation = mDisplayedConversations.get(position);
		toggledConversation.setSelected(!toggledConversation.isSelected());
	}

	@Override
	public boolean onQueryTextChange(final String newText) {
		// Before the first load, or when the list is empty, typing changes nothing.
		if (mAllConversations != null && mAllConversations.size() > 0) {
			mAdapter.clear();
			final Locale defaultLocale = Locale.getDefault();
			final String searchString = newText.toLowerCase(defaultLocale);
			for (int index = 0; index < mAllConversations.size(); index++) {
				final Conversation conversation = mAllConversations.get(index);

				// Case-insensitive substring match on the display name; an empty query matches
				// every conversation and restores the full list.
				if (conversation.getDisplayName().toLowerCase(defaultLocale).contains(searchString)) {
					mAdapter.add(conversation);
				}
			}
		}

		return true;
	}

	/**
	 * Returning false lets the SearchView perform its default submit action.
	 */
	@Override
	public boolean onQueryTextSubmit(final String query) {
		// There is nothing to do here
		return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
			@NonNull final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The manager is only created by getPermissionManager, so a result that arrives before
		// this instance asked for anything is logged and dropped.
		if (mPermissionManager == null) {
			LogHelper.logWarn("Permission request result received but permission manager not initialized.");
			return;
		}

		final PermissionManager.PermissionRequestResult result =
				mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);

		// A null result is ignored without any dialog.
		if (result != null) {
			if (result.wereAllPermissionsGranted()) {
				refreshView();
			} else {
				String message = result.getRequestDenialRationale();
				final String tag;
				final String positiveButtonText;
				final String negativeButtonText = getString(R.string.button_cancel);

				// With no rationale text, retrying would not help, so the dialog sends the user to
				// system settings instead.
				if (TextUtils.isEmpty(message)) {
					message =
							getString(R.string.permission_required_operation, getString(R.string.app_name));
					positiveButtonText = getString(R.string.settings);
					tag = SETTINGS_DIALOG_TAG;
				} else {
					positiveButtonText = getString(R.string.retry);
					tag = RETRY_PERMISSION_DIALOG_TAG;
				}

				showDialogSafely(AlertDialogFragment.newInstance(null, message, positiveButtonText,
						negativeButtonText), tag);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared before reloading so that later resumes do not reload again.
		if (mRefreshListOnResume) {
			mRefreshListOnResume = false;

			refreshView();
		}
	}

	@Override
	protected void loadDataFromProvider() throws CustomException {
		// Without permission, mAllConversations is left as it was (null on the first load) and the
		// load restarts from onRequestPermissionsResult once access is granted.
		if (!PermissionManager.checkPermissionsForConversationList(this)) {
			requestPermissions();
		} else {

			mAllConversations =
					ConversationProcessor.getConversationList(this,
							true);

			// If the first query finds nothing, the list is loaded again with the flag false, as
			// the log line describes.
			if (mAllConversations.size() <= 0) {
				LogHelper.logDebug("Found 0 conversations, trying to load without excluding 0 message count...");
				mAllConversations =
						ConversationProcessor.getConversationList(this, false);
			}
		}
	}

	@Override
	protected void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Refills the displayed list with every loaded conversation, so any search filter active at
	 * the time is dropped.
	 */
	@Override
	protected void setupDataInAdapter() {
		mAdapter.clear();
		if (mAllConversations != null && mAllConversations.size() > 0) {
			for (int index = 0; index < mAllConversations.size(); index++) {
				final Conversation conversation = mAllConversations.get(index);
				mAdapter.add(conversation);
			}
		}
	}

	/**
	 * Creates the manager lazily; it stays null until permissions are first requested.
	 */
	protected PermissionManager getPermissionManager() {
		if (mPermissionManager == null) {
			mPermissionManager = new PermissionManager(this);
		}

		return mPermissionManager;
	}

	private void requestPermissions() {
		final PermissionManager permissionManager = getPermissionManager();
		permissionManager.requestConversationListPermissions(PERMISSION_REQUEST_BACKUP_MESSAGES);
	}

	/**
	 * Keeps a running set of thread ids whose selection changed since the last save, stored under
	 * a key chosen by the current mode; an empty result removes the key.
	 */
	private void setArchiveSelectionChanges(final Set<String> currentSelection, final boolean excludeSelected) {
		final Set<String> archiveProcessedSelection = new HashSet<>();
		final String existingBackedupSelectionString =
				PreferenceHelper.getStringPreference(this, excludeSelected
						? "archive_conversations_not_backed_up_exclude"
						: "archive_conversations_not_backed_up");

		// Starts from the set already stored for the current mode.
		if (!TextUtils.isEmpty(existingBackedupSelectionString)) {
			archiveProcessedSelection.addAll(Arrays.asList(existingBackedupSelectionString.split(",")));
		}

		final String previousSelectionString;
		// Both reads happen before onPause saves the new values, so they give the previous
		// selection and mode. When switching from exclude to include, the previous list is treated
		// as empty, so every current selection counts as new.
		if (excludeSelected || !PreferenceHelper.getBooleanPreference(this,
				"exclude_selected_conversations")) {
			previousSelectionString =
					PreferenceHelper.getStringPreference(this, "Selected Conversations");
		} else {
			previousSelectionString = "";
		}

		if (excludeSelected) {
			// Exclude example: previous "1,2", now {2}, nothing stored; the result is {1,2} minus
			// {2} = {1}, the conversation that stopped being excluded.
			archiveProcessedSelection.addAll(Arrays.asList(previousSelectionString.split(",")));

			archiveProcessedSelection.removeAll(currentSelection);
		} else {
			// Include example: stored {3,5}, previous "1,3", now {1,3,4}; this filter keeps {3},
			// and adding now minus previous ({4}) gives {3,4}.
			final Iterator<String> iterator = archiveProcessedSelection.iterator();
			while (iterator.hasNext()) {
				final String item = iterator.next();

				if (!currentSelection.contains(item)) {
					iterator.remove();
				}
			}

			// This changes the set passed in by onPause; the caller does not use it afterwards.
			currentSelection.removeAll(Arrays.asList(previousSelectionString.split(",")));
			archiveProcessedSelection.addAll(currentSelection);
		}

		// HashSet has no fixed order, so the stored ids may come out in any order.
		final StringBuilder newSelectionString = new StringBuilder();
		for (final String selection : archiveProcessedSelection) {
			if (newSelectionString.length() > 0) {
				newSelectionString.append(",");
			}

			newSelectionString.append(selection);
		}

		if (excludeSelected) {
			if (newSelectionString.length() > 0) {
				PreferenceHelper.setStringPreference(this,
						"archive_conversations_not_backed_up_exclude", newSelectionString.toString());
			} else {
				PreferenceHelper.removePreference(this,
						"archive_conversations_not_backed_up_exclude");
			}
		} else if (newSelectionString.length() > 0) {
			PreferenceHelper.setStringPreference(this, "archive_conversations_not_backed_up",
					newSelectionString.toString());
		} else {
			PreferenceHelper.removePreference(this, "archive_conversations_not_backed_up");
		}
	}

	/**
	 * Same steps as setArchiveSelectionChanges, but applied to the two incremental keys.
	 */
	private void setIncrementalSelectionChanges(final Set<String> currentSelection, final boolean excludeSelected) {
		final Set<String> incrementalProcessedSelection = new HashSet<>();
		final String existingBackedupSelectionString =
				PreferenceHelper.getStringPreference(this, excludeSelected
						? "incremental_conversations_not_backed_up_exclude"
						: "incremental_conversations_not_backed_up");

		if (!TextUtils.isEmpty(existingBackedupSelectionString)) {
			incrementalProcessedSelection.addAll(Arrays.asList(existingBackedupSelectionString.split(",")));
		}

		final String previousSelectionString;
		if (excludeSelected || !PreferenceHelper.getBooleanPreference(this,
				"exclude_selected_conversations")) {
			previousSelectionString =
					PreferenceHelper.getStringPreference(this, "Selected Conversations");
		} else {
			previousSelectionString = "";
		}

		if (excludeSelected) {
			incrementalProcessedSelection.addAll(Arrays.asList(previousSelectionString.split(",")));

			incrementalProcessedSelection.removeAll(currentSelection);
		} else {
			final Iterator<String> iterator = incrementalProcessedSelection.iterator();
			while (iterator.hasNext()) {
				final String item = iterator.next();

				if (!currentSelection.contains(item)) {
					iterator.remove();
				}
			}

			currentSelection.removeAll(Arrays.asList(previousSelectionString.split(",")));
			incrementalProcessedSelection.addAll(currentSelection);
		}

		final StringBuilder newSelectionString = new StringBuilder();
		for (final String selection : incrementalProcessedSelection) {
			if (newSelectionString.length() > 0) {
				newSelectionString.append(",");
			}

			newSelectionString.append(selection);
		}

		if (excludeSelected) {
			if (newSelectionString.length() > 0) {
				PreferenceHelper.setStringPreference(this,
						"incremental_conversations_not_backed_up_exclude", newSelectionString.toString());
			} else {
				PreferenceHelper.removePreference(this,
						"incremental_conversations_not_backed_up_exclude");
			}
		} else if (newSelectionString.length() > 0) {
			PreferenceHelper.setStringPreference(this, "incremental_conversations_not_backed_up",
					newSelectionString.toString());
		} else {
			PreferenceHelper.removePreference(this, "incremental_conversations_not_backed_up");
		}
	}

	/**
	 * Binds each conversation to a row and keeps the ListView's checked state matched to the model
	 * flags.
	 */
	private class ConversationAdapter extends ArrayAdapter<Conversation> {
		private final LayoutInflater mInflater;
		private final int mRowResourceId;
		private final DateFormat mDateFormat;

		ConversationAdapter(final Context context, final int resource, final ArrayList<Conversation> items) {
			super(context, resource, items);
			mInflater = LayoutInflater.from(context);
			mRowResourceId = resource;
			mDateFormat = Common.getDateTimeFormatToUse(context);
		}

		@Override
		@NonNull
		public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
			View rowView = convertView;
			// Reuse the recycled row view and its holder when there is one
			ViewHolder holder;
			// New rows are inflated once and given a holder; recycled rows reuse the holder found
			// in their tag.
			if (rowView == null) {
				rowView = mInflater.inflate(mRowResourceId, null);
				holder = new ViewHolder();
				rowView.setTag(holder);
				holder.mDateTextView = rowView.findViewById(R.id.conversation_date);
				holder.mNameTextView = rowView.findViewById(R.id.conversation_name);
				holder.mBodyTextView = rowView.findViewById(R.id.conversation_body);
				holder.mCountTextView = rowView.findViewById(R.id.conversation_count);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			final Conversation conversation = getItem(position);
			if (conversation != null) {
				holder.mBodyTextView.setText(conversation.getBody());
				holder.mNameTextView.setText(conversation.getDisplayName());
				final int messageCount = conversation.getMessageCount();
				holder.mCountTextView.setText(ConversationListActivity.this.getResources()
						.getQuantityString(R.plurals.number_of_messages, messageCount, messageCount));

				holder.mDateTextView.setText(mDateFormat.format(conversation.getDate()));

				// Checked state is tied to positions, so it is set again from the model on every
				// bind; otherwise a filtered or recycled row could show another conversation's
				// check.
				final ListView listView = (ListView) parent;
				listView.setItemChecked(position, conversation.isSelected());
			}

			return rowView;
		}

		/**
		 * Caches the row's text views so they are not looked up again on each bind.
		 */
		private class ViewHolder {
			private TextView mDateTextView;
			private TextView mNameTextView;
			private TextView mBodyTextView;
			private TextView mCountTextView;
		}
	}

}
