/*
 * Shows the contacts whose calls appear in a backup file as a filterable list, each row giving
 * name and number, call count, and the date and type of the latest call. Data flows from
 * loadDataFromProvider into mAllContacts, and setupDataInAdapter then sorts that list and copies
 * it into the adapter while summing the call counts for the action bar subtitle. The filter box
 * rebuilds the adapter from mAllContacts on every text change. Tapping a row opens that contact's
 * calls or, in print mode, prints them, and a long press offers restore, removal, number actions
 * and print. A wrong encryption password brings up a password dialog: its input is stored and the
 * file is reloaded, and its negative button closes the screen.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.DownloadService;
import com.mirazo.SMSBackupRestore.tasks.RemoveConversationsTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IBackupRestoreServiceClient;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PrintHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.RestoreServiceHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Allows displaying summary of backup as a list of summary of contacts for calls stored in a backup XML file
 */
public class CallsSummaryActivity extends ProtectedListActivity implements IBackupRestoreServiceClient,
		DialogFragmentCommon.IEditTextDialogOnClickHandler {
	/**
	 * Tag that ties the password dialog to the dialog callbacks; onDialogNegativeClick and the
	 * text variant of onDialogPositiveClick act only on dialogs shown with this tag.
	 */
	private static final String TAG_PASSWORD_DIALOG = "PasswordDialogTag";
	/**
	 * Bundle key for the first visible row, written in onSaveInstanceState and read back in
	 * onCreate so setupDataInAdapter can scroll to it.
	 */
	private static final String ScrollPositionBundleName = "CallsSummaryActivityScrollPosition";

	/**
	 * Action bar search box, assigned in onCreateOptionsMenu; onOptionsItemSelected uses it, which
	 * relies on the menu having been inflated first.
	 */
	SearchView mSearchView;
	/**
	 * Full, unfiltered contact list read from the backup; null until loadDataFromProvider runs.
	 * The adapter holds only a filtered copy, so narrowing the filter never loses entries from
	 * this list.
	 */
	private List<CallContactNumbers> mAllContacts = null;
	private ContactAdapter mAdapter;
	private BackupFile mBackupFile;
	/**
	 * One of the FileOperation constants; FileOperation.Print switches the title, row taps and
	 * long-press menu to printing.
	 */
	private int mFileOperation;
	/**
	 * Stays -1 when nothing was saved; setupDataInAdapter applies only values above zero, because
	 * row 0 is where a new list starts anyway.
	 */
	private int mLastScrollPosition = -1;
	/**
	 * Created on the first restore in startRestore, so every lifecycle method checks it for null
	 * before forwarding to it.
	 */
	private RestoreServiceHelper mRestoreServiceHelper;
	/**
	 * Set when the user confirms removing a conversation. From then on, each setupDataInAdapter
	 * pass writes the new call total into the backup file and sets a result carrying the updated
	 * file.
	 */
	private boolean mRecordsRemoved = false;
	/**
	 * True when the backup file is a temporary download. It hides the remove option and makes
	 * onDestroy delete the file.
	 */
	private boolean mDeleteFileOnDestroy = false;

	/**
	 * Builds the long-press menu for a row. When the file operation is FileOperation.Print the
	 * only option is viewing the conversation; otherwise restore and print are always offered,
	 * and the number actions only for numbers that are not unknown.
	 */
	private final View.OnCreateContextMenuListener mCallsSummaryListOnCreateContextMenuListener =
			(menu, v, menuInfo) -> {
		// A position of -1 or below means the press was not on a row, so no menu is built.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (acmi.position > -1) {
			menu.setHeaderTitle(R.string.conversation_options);

			if (mFileOperation == FileOperation.Print) {
				menu.add(Menu.NONE, R.string.menu_view_conversation, Menu.NONE, R.string.menu_view_conversation);
			} else {
				menu.add(Menu.NONE, R.string.menu_restore_conversation, Menu.NONE, R.string.menu_restore_conversation);

				// Removal is not offered for a temporary download, because onDestroy deletes that
				// file.
				if (!mDeleteFileOnDestroy) {
					menu.add(Menu.NONE, R.string.menu_remove_conversation, Menu.NONE,
							R.string.menu_remove_conversation);
				}

				// The row is looked up only to test its number; unknown numbers get no dial,
				// message, share or copy options.
				CallContactNumbers selectedContact =
						(CallContactNumbers) getListView().getItemAtPosition(acmi.position);
				if (!Common.isUnknownNumber(selectedContact.getNumber())) {
					menu.add(Menu.NONE, R.string.menu_dial_number, Menu.NONE, R.string.menu_dial_number);
					menu.add(Menu.NONE, R.string.menu_send_message, Menu.NONE, R.string.menu_send_message);
					menu.add(Menu.NONE, R.string.menu_share, Menu.NONE, R.string.menu_share);
					menu.add(Menu.NONE, R.string.menu_clipboard, Menu.NONE, R.string.menu_clipboard);
				}

				menu.add(Menu.NONE, R.string.menu_print, Menu.NONE, R.string.menu_print);
			}
		}
	};

	/**
	 * Runs the chosen long-press action on the row at the menu's position. Each menu item uses a
	 * string resource id as its item id, so every branch compares against the same id the context
	 * menu listener added. If the menu info is not an AdapterContextMenuInfo, the error is logged
	 * and the item is reported as not handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		/* implementation for ContextMenu on list item */
		AdapterView.AdapterContextMenuInfo acmi;
		try {
			acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			LogHelper.logError(this, "Bad menuInfo", e);
			return false;
		}

		final CallContactNumbers detail = (CallContactNumbers) getListView().getItemAtPosition(acmi.position);

		int itemID = item.getItemId();
		if (itemID == R.string.menu_restore_conversation) {
			startRestore(detail);
		} else if (itemID == R.string.menu_remove_conversation) {
			AlertDialogHelper.DisplayMessage(this, getString(R.string.confirm_remove_conversation),
					R.string.button_yes, (dialog, which) -> {
						// The flag is set on confirmation, so any later setupDataInAdapter pass
						// stores the new record count and sets the result.
						mRecordsRemoved = true;
						RemoveConversationsTask removeConversationsTask =
								new RemoveConversationsTask(this, mBackupFile, detail);
						removeConversationsTask.execute();
					}, R.string.button_no, null);
		} else if (itemID == R.string.menu_dial_number) {
			Common.startDialer(this, detail.getNumber());
		} else if (itemID == R.string.menu_send_message) {
			Common.startMessaging(this, detail.getNumber());
		} else if (itemID == R.string.menu_share) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, detail.getNumber());
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, getText(R.string.menu_share)));
		} else if (itemID == R.string.menu_clipboard) {
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager != null) {
				// The clip has no label and holds only the number.
				clipboardManager.setPrimaryClip(ClipData.newPlainText(null, detail.getNumber()));
				Toast.makeText(this, getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
			}
		} else if (itemID == R.string.menu_print) {
			printConversation(detail);
		} else if (itemID == R.string.menu_view_conversation) {
			openConversation(detail);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Reads the backup file, delete flag and file operation, builds the list with an empty
	 * adapter, wires the filter box, and starts loading with refreshView. mBackupFile must be set
	 * by either the saved state or the intent, because the messages button reads it right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the backup file, delete flag, file operation and scroll position come from
		// saved state; the intent is read only on a fresh start.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("CurrentBackupFile")) {
				mBackupFile = (BackupFile) savedInstanceState.getSerializable("CurrentBackupFile");
			}
			mDeleteFileOnDestroy = savedInstanceState.getBoolean("delete_after_processing_finished");
			mFileOperation = savedInstanceState.getInt("FileOperation", FileOperation.View);

			if (savedInstanceState.containsKey(ScrollPositionBundleName)) {
				mLastScrollPosition = savedInstanceState.getInt(ScrollPositionBundleName);
			}
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra("CurrentBackupFile")) {
					mBackupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
				}
				mDeleteFileOnDestroy =
						intent.getBooleanExtra("delete_after_processing_finished", false);
				// Without an extra the file operation is FileOperation.View, which takes the
				// restore/view branches rather than the FileOperation.Print ones.
				mFileOperation = intent.getIntExtra("FileOperation", FileOperation.View);
				if (mRestoreServiceHelper != null) {
					mRestoreServiceHelper.processNotificationIntent(intent);
				}
			}
		}

		setContentView(R.layout.calls_summary_list);
		if (mFileOperation == FileOperation.Print) {
			setTitle(R.string.select_a_conversation);
		} else {
			setTitle(R.string.view_call_logs);
		}

		Button viewMessagesButton = findViewById(R.id.calls_summary_list_view_messages_button);
		// Finishing returns to the screen that opened this one; the button is shown only when the
		// backup also contains messages.
		viewMessagesButton.setOnClickListener(v -> finish());
		viewMessagesButton.setVisibility(mBackupFile.hasMessages() ? View.VISIBLE : View.GONE);

		// The adapter starts empty; rows arrive only when setupDataInAdapter or the filter adds
		// them.
		List<CallContactNumbers> contactSummaries = new ArrayList<>();
		mAdapter = new ContactAdapter(this, R.layout.calls_summary_row, contactSummaries);
		setListAdapter(mAdapter);

		SearchView filterText = findViewById(R.id.calls_summary_list_filter_searchView);
		filterText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Rebuilds the adapter from the sorted full list, so the filtered rows keep their
				// sorted order. The number is matched case-sensitively against the raw text, and
				// the name in lower case using the default locale. For example, "ann" matches a
				// contact named "Joanna". A contact whose number matches skips the name test, so
				// it is added at most once. Empty text matches every contact with a non-null
				// number or name.
				if ((mAllContacts != null) && (mAllContacts.size() > 0)) {
					mAdapter.clear();

					Locale currentLocale = Locale.getDefault();
					String textLowerCase = newText.toLowerCase(currentLocale);

					int count = mAllContacts.size();
					for (int i = 0; i < count; i++) {
						CallContactNumbers contact = mAllContacts.get(i);

						String address = contact.getNumber();
						if ((address != null) && address.contains(newText)) {
							mAdapter.add(contact);
						} else {
							String name = contact.getName();
							if ((name != null) && name.toLowerCase(currentLocale).contains(textLowerCase)) {
								mAdapter.add(contact);
							}
						}
					}
				}

				return true;
			}
		});

		// The list stays empty until loading finishes; the context menu listener is attached to
		// the same list view afterwards.
		refreshView();
		getListView().setOnCreateContextMenuListener(mCallsSummaryListOnCreateContextMenuListener);
	}

	/**
	 * The action bar search box does not filter this list. Submitting a query opens a separate
	 * search activity through startSearch, while text changes are left to the default handling.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_list, menu);

		MenuItem searchItem = menu.findItem(R.id.menu_contact_list_search);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setQueryHint(getText(R.string.enter_search_text));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				startSearch(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDialogCancel(String dialogTag, DialogInterface dialog) {
	}

	@Override
	public void onDialogDismiss(String dialogTag, DialogInterface dialog) {
	}

	@Override
	public void onDialogNegativeClick(String dialogTag, DialogInterface dialog, int which) {
		if (TAG_PASSWORD_DIALOG.equals(dialogTag)) {
			finish();
		}
	}

	@Override
	public void onDialogNeutralClick(String dialogTag, DialogInterface dialog, int which) {
	}

	@Override
	public void onDialogPositiveClick(String dialogTag, DialogInterface dialog, int which) {
	}

	/**
	 * Only the text-returning variant handles the password dialog. The typed password is stored as
	 * the current temporary password, and refreshView reloads the file so that
	 * loadDataFromProvider retries with it.
	 */
	@Override
	public void onDialogPositiveClick(String dialogTag, DialogInterface dialog, String input) {
		if (TAG_PASSWORD_DIALOG.equals(dialogTag)) {
			dialog.dismiss();

			ProductHelper.setCurrentTemporaryPassword(input);
			refreshView();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_contact_list_search) {
			mSearchView.setIconified(false);
			mSearchView.requestFocusFromTouch();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mRestoreServiceHelper != null) {
			mRestoreServiceHelper.onResume();
		}
	}

	@Override
	protected String getWaitMessage() {
		return getString(R.string.analysing_file);
	}

	/**
	 * A wrong encryption password is reported as handled after the password dialog is shown; any
	 * other exception goes to the base class.
	 */
	@Override
	protected boolean handleDataLoadingException(Exception ex) {
		if (ex instanceof IncorrectEncryptionPasswordException) {
			showDialogSafely(Common.createIncorrectPasswordDialog(this, mBackupFile.getFileName()),
					TAG_PASSWORD_DIALOG);
			return true;
		} else {
			return super.handleDataLoadingException(ex);
		}
	}

	/**
	 * Replaces mAllContacts with the contact list read from the backup file. The adapter is not
	 * touched here; setupDataInAdapter copies the list into it.
	 */
	@Override
	protected void loadDataFromProvider() throws CustomException {
		BackupContentHelper backupContentHelper = BackupContentHelper.instance();
		mAllContacts = backupContentHelper.getCallContactList(this, mBackupFile).Contacts;
	}

	// Called on UI Thread
	@Override
	protected void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRestoreServiceHelper != null) {
			mRestoreServiceHelper.onDestroy();
		}

		// A temporary downloaded file is removed from disk and from the downloaded-files list, unless
		// the screen is only being recreated. A failed delete is only logged.
		if (mDeleteFileOnDestroy && !isChangingConfigurations()) {
			// This is when we have opened a temporary downloaded file - lets delete it
			try {
				BackupFileHelper.Instance().deleteFile(this, mBackupFile.getFullPath());
				DownloadService.removeFileFromDownloadedFilesList(mBackupFile.getFullPath());
			} catch (IOException e) {
				LogHelper.logError(this, "Could not delete file on finishing view", e);
			}
		}
	}

	// Called on UI Thread when clicked on the list item
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		CallContactNumbers clickedCallContact = (CallContactNumbers) getListView().getItemAtPosition(position);
		// When the file operation is FileOperation.Print, tapping a row prints that conversation
		// instead of opening it.
		if (mFileOperation == FileOperation.Print) {
			printConversation(clickedCallContact);
		} else {
			openConversation(clickedCallContact);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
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

	/**
	 * Saves the same keys that onCreate reads, so a recreated screen takes its state from here
	 * rather than from the intent. The scroll value is the first visible row.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("CurrentBackupFile", mBackupFile);
		outState.putBoolean("delete_after_processing_finished", mDeleteFileOnDestroy);
		outState.putInt("FileOperation", mFileOperation);
		outState.putInt(ScrollPositionBundleName, getListView().getFirstVisiblePosition());

		if (mRestoreServiceHelper != null) {
			mRestoreServiceHelper.onInstanceStateSaved();
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean performActionsBeforeShowingResult(OperationResult operationResult) {
		// Let result be shown
		return true;
	}

	/**
	 * After the restore result is closed, the follow-up UI work is left to RestoreProcessor, with
	 * null passed as its third argument.
	 */
	@Override
	public void performActionsOnResultClose(OperationResult operationResult) {
		RestoreProcessor.performUiOperationsAfterRestoreCompletion(this, operationResult, null);
	}


	/**
	 * Sorts the full list by the natural order of CallContactNumbers and copies it into the
	 * adapter, ignoring any text in the filter box. It also sums the call counts. For example,
	 * contacts with 3, 5 and 1 calls give a subtitle for 9 calls. An empty or null list leaves the
	 * adapter empty, and the subtitle shows 0 calls.
	 */
	@Override
	protected void setupDataInAdapter() {
		mAdapter.clear();
		int totalCalls = 0;
		if ((mAllContacts != null) && (mAllContacts.size() > 0)) {
			Collections.sort(mAllContacts);

			int count = mAllContacts.size();
			for (int i = 0; i < count; i++) {
				CallContactNumbers detail = mAllContacts.get(i);
				mAdapter.add(detail);
				totalCalls += detail.getCount();
			}

			mAdapter.notifyDataSetChanged();
			// The saved position is applied on every pass, not just the first one after
			// recreation.
			if (mLastScrollPosition > 0) {
				getListView().setSelection(mLastScrollPosition);
			}
		}

		// After a removal, the summed total is the file's new record count; the result intent lets
		// the caller refresh its copy of the backup file.
		if (mRecordsRemoved) {
			mBackupFile.updateRecordCount(this, totalCalls);
			setResult(Activity.RESULT_OK,
					new Intent("action_backup_record_count_changed").putExtra("CurrentBackupFile",
							mBackupFile));
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(
					getResources().getQuantityString(R.plurals.number_of_calls, totalCalls, totalCalls));
		}
	}

	/**
	 * Opens the calls list for one contact, passing the contact and backup file as extras; any
	 * failure is only logged.
	 */
	private void openConversation(CallContactNumbers detail) {
		try {
			Intent intent = new Intent(this, CallsListActivity.class);
			intent.putExtra("CallContactNumbers", detail);
			intent.putExtra("CurrentBackupFile", mBackupFile);
			startActivity(intent);
		} catch (Exception ex) {
			LogHelper.logError(this, "Could not open conversation", ex);
		}
	}

	/**
	 * Loads and formats one contact's calls on a background thread and prints the HTML on the UI
	 * thread. preparePartialMatches runs before getCallList. The finally block closes the progress
	 * dialog after both success and failure. Errors are logged and shown in a message that
	 * includes the exception text.
	 */
	private void printConversation(final CallContactNumbers detail) {
		showProgressDialog();

		final Activity activity = this;
		Runnable printTask = () -> {
			try {
				detail.preparePartialMatches();
				ArrayList<CallDetail> callList =
						BackupContentHelper.instance().getCallList(activity, mBackupFile, detail);
				final StringBuilder callLogHtml = BackupContentHelper.instance()
						.getCallListToPrint(activity, callList, detail.getNameAndNumberForHeader());
				runOnUiThread(() -> PrintHelper.print(getContextForPrinting(), callLogHtml,
						mBackupFile.getFileNameWithoutExtension()));
			} catch (final Exception ex) {
				Context appContext = getApplicationContext();
				LogHelper.logError(appContext, "Could not start print", ex);
				runOnUiThread(() -> AlertDialogHelper.DisplayMessage(activity,
						String.format(getString(R.string.print_failed), ex.getMessage())));
			} finally {
				closeProgressDialog();
			}
		};

		//noinspection SpellCheckingInspection,ConstantConditions
		new Thread(null, printTask, "printloaderBackground").start();
	}

	/**
	 * Starts a background restore of only this contact's call logs, with media and SMS turned off
	 * and duplicate checking turned on. A null contact does nothing. If prepareRestoreStart
	 * refuses, a message asks the user to try again later and the service is not started.
	 */
	private void startRestore(final CallContactNumbers detail) {
		if (detail != null) {
			if (mRestoreServiceHelper == null) {
				mRestoreServiceHelper = new RestoreServiceHelper(this, this);
			}

			// Start restore in background
			RestoreOptions restoreOptions = new RestoreOptions();
			restoreOptions.Media = false;
			restoreOptions.Sms = false;
			restoreOptions.CallLogs = true;
			restoreOptions.CheckDuplicates = true;
			restoreOptions.ConversationToRestore = detail;

			String startMessage = getString(R.string.restoring);
			if (mRestoreServiceHelper.prepareRestoreStart(startMessage, false)) {
				BackupRestoreService.startRestore(this, mBackupFile, null, restoreOptions);
			} else {
				AlertDialogHelper.DisplayMessage(this, getString(R.string.backup_restore_in_progress_try_later));
			}
		}
	}

	// Starts the search activity to show records matching the searched text
	private void startSearch(String searchText) {
		// Empty or null text does nothing. The file is handed over through the shared selection in
		// BackupFileHelper, not through the intent, so the search activity reads it from there.
		if (TextUtils.isEmpty(searchText)) {
			return;
		}

		// Set current file in BackupFileHelper for use in the search activity
		List<BackupFile> selectedFiles = new ArrayList<>();
		selectedFiles.add(mBackupFile);
		BackupFileHelper.Instance().setSelectedFiles(selectedFiles);

		// Start search activity
		Intent searchIntent = new Intent(this, CallsSearchResultActivity.class);
		searchIntent.putExtra("SearchText", searchText);
		startActivity(searchIntent);
	}

	/**
	 * Adapter that draws one row per contact. The three call-type icons are loaded once when the
	 * adapter is created and reused for every row.
	 */
	private class ContactAdapter extends OptionedArrayAdapter<CallContactNumbers> {

		private final DateFormat mDateFormat;
		@SuppressLint("UseCompatLoadingForDrawables")
		private final Drawable mDrawableIncoming =
				CallsSummaryActivity.this.getResources().getDrawable(R.drawable.ic_call_received_black);

		@SuppressLint("UseCompatLoadingForDrawables")
		private final Drawable mDrawableOutgoing =
				CallsSummaryActivity.this.getResources().getDrawable(R.drawable.ic_call_made_black);

		@SuppressLint("UseCompatLoadingForDrawables")
		private final Drawable mDrawableMissed =
				CallsSummaryActivity.this.getResources().getDrawable(R.drawable.ic_call_missed_black);

		ContactAdapter(Context context, int textViewResourceId, List<CallContactNumbers> items) {
			super(context, textViewResourceId, items);
			// The date format is chosen once, when the adapter is built.
			mDateFormat = Common.getDateTimeFormatToUse(context);
		}

		// Called on UI Thread
		@Override
		protected void populateRowView(View rowView, CallContactNumbers item, int position) {
			// The view lookups are cached in the row's tag. A null tag means a new row, so the
			// views are found once and stored; a reused row takes them from its tag.
			ViewHolder holder;
			Object rowViewTag = rowView.getTag();
			if (rowViewTag == null) {
				holder = new ViewHolder();
				rowView.setTag(holder);
				holder.NameTextView = rowView.findViewById(R.id.calls_summary_contact_name_textview);
				holder.CountTextView = rowView.findViewById(R.id.calls_summary_contact_call_count_textview);
				holder.DateTextView = rowView.findViewById(R.id.calls_summary_contact_call_date_textview);
				holder.CallTypeImageView = rowView.findViewById(R.id.calls_summary_contact_call_type_imageview);
			} else {
				holder = (ViewHolder) rowViewTag;
			}

			holder.NameTextView.setText(item.getNameAndNumberForDisplay(CallsSummaryActivity.this));

			holder.CountTextView.setText(
					CallsSummaryActivity.this.getResources().getQuantityString(R.plurals.number_of_calls,
							item.getCount(), item.getCount()));

			// The date and icon come from the contact's most recent call, so getLastCallDetail
			// must return a call for every listed contact.
			CallDetail recentDetail = item.getLastCallDetail();
			holder.DateTextView.setText(mDateFormat.format(recentDetail.getDate()));

			switch (recentDetail.getCallType()) {
				case CallLog.Calls.INCOMING_TYPE:
					holder.CallTypeImageView.setImageDrawable(mDrawableIncoming);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					holder.CallTypeImageView.setImageDrawable(mDrawableOutgoing);
					break;
				case CallLog.Calls.MISSED_TYPE:
					holder.CallTypeImageView.setImageDrawable(mDrawableMissed);
					break;
			}
		}

		/**
		 * Holds the row's child views so that populateRowView does not call findViewById each time
		 * a row is reused.
		 */
		private class ViewHolder {
			ImageView CallTypeImageView;
			TextView NameTextView;
			TextView CountTextView;
			TextView DateTextView;
		}
	}
}
