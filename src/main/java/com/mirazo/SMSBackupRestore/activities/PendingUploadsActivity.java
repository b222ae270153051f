/*
 * Lists the pending upload queue as a multi-choice list and lets the user open one item in a
 * details dialog, remove checked items, start uploading them, or copy a queued file into the local
 * backup folder. The overridden hooks share mQueue: loadDataFromProvider replaces it from
 * PendingUploadService, setupDataInAdapter sorts it and copies it into the adapter, and
 * notifyDataSetChanged re-checks items kept in mCurrentSelections. A menu toggle switches between
 * tapping for details and checking rows for the delete and upload buttons. The service client
 * helper is created on the first confirmed upload, and lifecycle calls reach it only after that.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.UploadQueueItemListAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IPendingUploadServiceClient;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PendingUploadServiceClientHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PendingUploadsActivity extends ProtectedListActivity implements
    IPendingUploadServiceClient {

  /**
   * Replaced wholesale by loadDataFromProvider. Its order matches the list positions because
   * setupDataInAdapter sorts it in place and adds items in that order.
   */
  private List<UploadQueueItem> mQueue = new ArrayList<>();
  private UploadQueueItemListAdapter mAdapter;
  private PendingUploadServiceClientHelper mServiceClientHelper;
  /**
   * Items handed to the last upload. After a reload, notifyDataSetChanged checks the rows of any
   * that are still queued, then empties the list.
   */
  private List<UploadQueueItem> mCurrentSelections = new ArrayList<>();
  private boolean mSelectionMode = false;
  /**
   * Holds the most recent details dialog; each call to displayDetailsDialog replaces it.
   */
  AlertDialog mDetailsDialog;
  private ViewGroup mButtonsLayout;

  /**
   * Reads the ListView's checked positions and maps each to mQueue by index. Entries can be false
   * after unchecking, so valueAt is tested. For example, {0:true, 2:false, 3:true} returns
   * mQueue[0] and mQueue[3].
   */
  public List<UploadQueueItem> getSelectedFiles() {
    final List<UploadQueueItem> selectedFiles = new ArrayList<>();

    final ListView listView = getListView();

    if (listView != null) {
      final SparseBooleanArray checked = listView.getCheckedItemPositions();

      if (checked.size() > 0) {
        for (int i = 0; i < checked.size(); i++) {
          // See if this position is checked

          if (checked.valueAt(i)) {
            final int index = checked.keyAt(i);

            if (index >= 0) {
              selectedFiles.add(mQueue.get(index));
            }
          }
        }
      }
    }

    return selectedFiles;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // With an empty queue no menu is inflated, so neither the selection toggle nor the select
    // items appear.
    if (this.mQueue.isEmpty()) {
      return super.onCreateOptionsMenu(menu);
    }

    final MenuInflater inflater = getMenuInflater();

    // The select-all, unselect and invert items exist only while selection mode is on.
    if (this.mSelectionMode) {
      inflater.inflate(R.menu.select_list, menu);
    }

    inflater.inflate(R.menu.pending_uploads, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handle item selection
    int itemId = item.getItemId();
    if (itemId == R.id.menu_pending_uploads_toggle_selection) {
      // In selection mode rows show check state instead of error icons, and the delete and upload
      // buttons become visible. setupDataInAdapter clears all choices, so switching mode in either
      // direction drops existing checks.
      this.mSelectionMode = !this.mSelectionMode;

      this.mAdapter.setAllowSelection(this.mSelectionMode);
      this.mAdapter.setShowErrorTypeImage(!this.mSelectionMode);

      this.invalidateOptionsMenu();
      this.mButtonsLayout.setVisibility(!this.mSelectionMode ? View.GONE : View.VISIBLE);
      this.setupDataInAdapter();

      return true;
    } else if (itemId == R.id.menu_select_all) {
      // Select All, i.e. mark all items as checked

      final ListView listView = getListView();
      // After setupDataInAdapter the adapter count equals mQueue's size, so every queued row is
      // covered.
      final int count = listView.getAdapter().getCount();
      for (int i = 0; i < count; i++) {
        listView.setItemChecked(i, true);
      }

      // Redraws the rows so they show their new check state.
      this.mAdapter.notifyDataSetChanged();

      return true;
    } else if (itemId == R.id.menu_unselect_all) {
      // Unselect All, i.e. mark all items as unchecked

      final ListView listView = getListView();
      final int count = listView.getAdapter().getCount();
      for (int i = 0; i < count; i++) {
        listView.setItemChecked(i, false);
      }

      this.mAdapter.notifyDataSetChanged();

      return true;
    } else if (itemId == R.id.menu_invert_selection) {
      // Invert selection for all items

      final ListView listView = getListView();
      final int count = listView.getAdapter().getCount();
      for (int i = 0; i < count; i++) {
        // For example, with three rows and only row 0 checked, rows 1 and 2 end up checked and row
        // 0 unchecked.
        listView.setItemChecked(i, !listView.isItemChecked(i));
      }

      this.mAdapter.notifyDataSetChanged();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The helper stays null until an upload is confirmed, so before that the lifecycle calls are
    // not forwarded.
    if (this.mServiceClientHelper != null) {
      this.mServiceClientHelper.onResume();
    }
  }

  @Override
  public void performActionsOnPendingUploadsComplete(final CharSequence errorMessage) {
    if (!TextUtils.isEmpty(errorMessage)) {
      AlertDialogHelper.DisplayMessage(this, errorMessage.toString());
    }

    this.refreshView();
  }

  @Override
  public void performActionsOnPendingUploadsStarted() {
  }

  @Override
  protected String getWaitMessage() {
    return this.getString(R.string.please_wait);
  }

  @Override
  protected void loadDataFromProvider() throws CustomException {
    // Only the field changes here; the adapter is refilled later by setupDataInAdapter.
    this.mQueue = PendingUploadService.getCurrentQueue(this);

    LogHelper.logDebug("Queued files loaded: " + this.mQueue.size());
  }

  @Override
  protected void notifyDataSetChanged() {
    this.mAdapter.notifyDataSetChanged();

    // Rows are matched with contains, i.e. equals. For example, if A and B were uploaded and only
    // A is still queued after the reload, A's row is checked again. Clearing afterwards makes this
    // happen once per upload.
    if ((this.mCurrentSelections != null) && (!this.mCurrentSelections.isEmpty())) {
      final ListView listView = getListView();
      for (int i = 0; i < this.mQueue.size(); i++) {
        final UploadQueueItem item = this.mQueue.get(i);
        if (this.mCurrentSelections.contains(item)) {
          listView.setItemChecked(i, true);
        }
      }

      this.mCurrentSelections.clear();
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.pending_uploads_activity);

    this.mAdapter = new UploadQueueItemListAdapter(this, this.mQueue, false);
    setListAdapter(this.mAdapter);

    final ListView listView = getListView();
    // Multiple-choice mode makes the ListView track the checks that getSelectedFiles reads.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                              final long id) {
        // In selection mode the ListView has already toggled the row's check, so the details
        // dialog is not opened.
        if (mSelectionMode) {
          // In selection mode a click only toggles the item's check state
          return;
        }

        final UploadQueueItem selectedItem = mAdapter.getItem(position);

        if (selectedItem != null) {
          displayDetailsDialog(selectedItem);
        }
      }
    });

    this.refreshView();

    this.findViewById(R.id.pending_uploads_activity_delete_button).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(final View clickedView) {
            // The selection is captured when the button is clicked, and that same list is removed
            // if the user confirms.
            final List<UploadQueueItem> selectedFiles = getSelectedFiles();

            if (selectedFiles.isEmpty()) {
              AlertDialogHelper.DisplayMessage(PendingUploadsActivity.this,
                  PendingUploadsActivity.this.getString(R.string.select_at_least_one_file));
            } else {
              // The count serves twice: it picks the plural form and fills in the number.
              final int filesCount = selectedFiles.size();
              AlertDialogHelper.DisplayMessage(PendingUploadsActivity.this,
                  R.string.remove_confirmation,
                  PendingUploadsActivity.this.getString(R.string.confirm_remove_from_queue,
                      PendingUploadsActivity.this.getResources().getQuantityString(
                          R.plurals.number_of_files, filesCount, filesCount)),
                  R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                      removeSelectedFilesFromQueue(selectedFiles);
                    }
                  }, R.string.button_no, null);
            }
          }
        });

    this.findViewById(R.id.pending_uploads_activity_ok_button).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(final View clickedView) {
            final List<UploadQueueItem> selectedFiles = getSelectedFiles();

            if (selectedFiles.isEmpty()) {
              AlertDialogHelper.DisplayMessage(PendingUploadsActivity.this,
                  PendingUploadsActivity.this.getString(R.string.select_at_least_one_file));
            } else {
              // Network checks and confirmation happen inside uploadSelectedFilesFromQueue.
              uploadSelectedFilesFromQueue(selectedFiles);
            }
          }
        });

    this.mButtonsLayout =
        (ViewGroup) this.findViewById(R.id.pending_uploads_activity_button_layout);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (this.mServiceClientHelper != null) {
      this.mServiceClientHelper.onDestroy();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (this.mServiceClientHelper != null) {
      this.mServiceClientHelper.onPause();
    }
  }

  @Override
  protected void setupDataInAdapter() {
    final ListView listView = getListView();
    // Choices are cleared because the re-sort can move items to other positions, which would leave
    // checks on the wrong rows.
    listView.clearChoices();

    this.mAdapter.clear();

    // mQueue comes from the service; if it is null the adapter stays empty.
    if (this.mQueue != null) {
      // Sorts by UploadQueueItem's natural order. Sorting in place keeps mQueue indices equal to
      // adapter positions, which getSelectedFiles and notifyDataSetChanged both rely on.
      Collections.sort(this.mQueue);

      for (int i = 0, count = this.mQueue.size(); i < count; i++) {
        this.mAdapter.add(this.mQueue.get(i));
      }

      this.mAdapter.notifyDataSetChanged();
    }

    // Queue emptiness decides whether onCreateOptionsMenu inflates anything, so the menu is
    // rebuilt.
    this.invalidateOptionsMenu();
  }

  /**
   * Copies on a background thread. The queued path is split into its parent folder and file name
   * to build the BackupFile, and BackupFileHelper copies it into the backup folder. An IOException
   * is logged, its message is kept for the UI thread, and the task returns false.
   */
  private void copyFileToLocalStorage(final UploadQueueItem selectedItem) {
    AsyncTask<Void, Void, Boolean> copyTask = new AsyncTask<Void, Void, Boolean>() {

      String mErrorMessage = null;

      @Override
      protected Boolean doInBackground(final Void... params) {
        final File zipFile = new File(selectedItem.getFilePath());

        final BackupFile backupFile =
            new BackupFile(zipFile.getParentFile().getAbsolutePath(), zipFile.getName());

        try {
          return BackupFileHelper.copyFile(PendingUploadsActivity.this, backupFile,
              BackupFileHelper.Instance().getBackupFolder(PendingUploadsActivity.this));
        } catch (IOException exception) {
          LogHelper.logError(getApplicationContext(), "Failed to copy file", exception);
          mErrorMessage = exception.getMessage();
        }

        return false;
      }

      @Override
      protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        // The activity may have closed while the copy ran, and then no dialog or toast is shown.
        if (PendingUploadsActivity.this.stillExists()) {
          PendingUploadsActivity.this.closeProgressDialog();

          if (result) {
            Toast
                .makeText(PendingUploadsActivity.this,
                    PendingUploadsActivity.this.getString(R.string.file_saved_to_local_storage),
                    Toast.LENGTH_SHORT)
                .show();
          } else {
            AlertDialogHelper.DisplayMessage(PendingUploadsActivity.this, this.mErrorMessage);
          }
        } else {
          LogHelper.logWarn("PendingUploadsActivity closed, not processing results");
        }
      }

      @Override
      protected void onPreExecute() {
        PendingUploadsActivity.this.showProgressDialog();
        super.onPreExecute();
      }
    };
    copyTask.execute();
  }

  /**
   * Builds the dialog from the item. Calls take precedence over messages for the icon and the
   * count text. Only the results "unknown" and "settings" show the error icon, the last-attempt
   * date and the error text. Any other state shows what the upload is waiting for, based on the
   * Wi-Fi and charging preferences.
   */
  private void displayDetailsDialog(final UploadQueueItem selectedItem) {
    final View rootDialogView =
        LayoutInflater.from(PendingUploadsActivity.this).inflate(R.layout.pending_upload_dialog,
            null);

    final DateFormat dateFormat =
        Common.getDateTimeFormatToUse(PendingUploadsActivity.this);

    TextView textView =
        rootDialogView.findViewById(R.id.pending_upload_title_textView);
    textView.setText(dateFormat.format(selectedItem.getDate()));

    textView =
        rootDialogView.findViewById(R.id.pending_upload_subtitle_textView);
    // Shows the file name only, e.g. "/storage/backups/file.xml" yields "file.xml".
    textView.setText(Uri.parse(selectedItem.getFilePath()).getLastPathSegment());

    final int records = selectedItem.getRecords();
    // type stays null when the item has neither calls nor messages. It is only used when records
    // is above zero.
    String type = null;
    if (selectedItem.hasCalls()) {
      final ImageView view =
          rootDialogView.findViewById(R.id.pending_upload_imageView);
      view.setImageResource(R.drawable.ic_calls_complete);
      type = this.getResources().getQuantityString(R.plurals.number_of_calls, records, records);
    } else if (selectedItem.hasMessages()) {
      final ImageView view =
          rootDialogView.findViewById(R.id.pending_upload_imageView);
      view.setImageResource(R.drawable.ic_messages_complete);
      type = this.getResources().getQuantityString(R.plurals.number_of_messages, records, records);
    }

    textView =
        rootDialogView.findViewById(R.id.pending_upload_file_details_textView);
    // With no records only the size appears. Otherwise the count and the size are joined, e.g. 12
    // records with calls gives the plural text for 12 calls followed by the size.
    if (records <= 0) {
      textView.setText(StorageHelper.getSizeDisplay(selectedItem.getSize()));
    } else {
      textView
          .setText(this.getString(R.string.one_dash_two, type,
              StorageHelper.getSizeDisplay(selectedItem.getSize())));
    }

    final String lastTryResult = selectedItem.getLastTryResult();
    final boolean showErrorImage;

    // A null result means no upload attempt has been recorded.
    if (lastTryResult == null) {
      // No upload attempt result recorded yet
      showErrorImage = false;

      final View view =
          rootDialogView.findViewById(R.id.pending_upload_error_type_imageView);
      view.setVisibility(View.GONE);
    } else if (lastTryResult.equals("unknown") || lastTryResult.equals("settings")) {
      showErrorImage = true;

      final ImageView view =
          rootDialogView.findViewById(R.id.pending_upload_error_type_imageView);
      view.setImageResource(Common.getThemeDrawable(this, R.attr.queueErrorIcon));
    } else {
      showErrorImage = false;

      final View view =
          rootDialogView.findViewById(R.id.pending_upload_error_type_imageView);
      view.setVisibility(View.GONE);
    }

    final String cloudType =
        Common.getBackupLocationNameForDisplay(this, selectedItem.getCloudType());

    textView = rootDialogView.findViewById(R.id.pending_upload_details_textView);
    textView.setText(this.getString(R.string.queued_to_cloud, cloudType));

    textView = rootDialogView.findViewById(R.id.pending_upload_details2_textView);
    final TextView errorTextView =
        rootDialogView.findViewById(R.id.pending_upload_error_textView);

    if (showErrorImage) {
      // Show failure status
      textView.setText(this.getString(R.string.last_attempted_on,
          dateFormat.format(selectedItem.getLastTryDate())));

      // With an empty message the error line is hidden, and only the last-attempt date is shown.
      if (TextUtils.isEmpty(selectedItem.getErrorMessage())) {
        errorTextView.setVisibility(View.GONE);
      } else {
        errorTextView.setText(this.getString(R.string.error_details,
            selectedItem.getErrorMessage()));
      }
    } else {
      // Show queue delayed status
      final boolean waitForWifi =
          PreferenceHelper.getBooleanPreference(this, "upload_wifi_only");
      final boolean waitForCharging =
          PreferenceHelper.getBooleanPreference(this, "upload_charging_only");

      // Both preferences give the Wi-Fi-and-charging text. Charging alone gives the
      // network-and-charging text, and neither gives the plain network text.
      if (waitForWifi && waitForCharging) {
        textView.setText(this.getString(R.string.waiting_for_wifi_and_charging));
      } else if (waitForWifi) {
        textView.setText(this.getString(R.string.waiting_for_wifi));
      } else if (waitForCharging) {
        textView.setText(this.getString(R.string.waiting_for_network_and_charging));
      } else {
        textView.setText(this.getString(R.string.waiting_for_network));
      }

      errorTextView.setVisibility(View.GONE);
    }

    final TextView saveTextView =
        rootDialogView.findViewById(R.id.pending_upload_save_textView);

    // When backups are already kept locally, the save-to-local action is hidden.
    if (PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")) {
      saveTextView.setVisibility(View.GONE);
    } else {
      saveTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          PendingUploadsActivity.this.copyFileToLocalStorage(selectedItem);
        }
      });
    }

    // The buttons get no listeners here; the item and this activity are passed to
    // DetailsDialogOnShowListener when the dialog is shown.
    final MaterialAlertDialogBuilder dialogBuilder =
        new MaterialAlertDialogBuilder(this).setView(rootDialogView)
            .setTitle(R.string.pending_file)
            .setNegativeButton(R.string.remove_from_queue, null)
            .setPositiveButton(R.string.upload_now, null);

    this.mDetailsDialog = dialogBuilder.create();
    this.mDetailsDialog.setOnShowListener(new DetailsDialogOnShowListener(this, selectedItem));
    this.mDetailsDialog.show();
  }

  /**
   * Removes each item through the service on a background thread. Back on the UI thread, it clears
   * remembered selections, reloads the list and closes the progress dialog, but only if the
   * activity still exists. The menu is rebuilt because the queue may now be empty.
   */
  final void removeSelectedFilesFromQueue(final List<UploadQueueItem> selectedFiles) {
    AsyncTask<Void, Void, Void> removeTask = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(final Void... params) {
        for (final UploadQueueItem queueItem : selectedFiles) {
          PendingUploadService.removeFromQueue(PendingUploadsActivity.this, queueItem);
        }
        return null;
      }

      @Override
      protected void onPostExecute(final Void result) {
        if (PendingUploadsActivity.this.stillExists()) {
          PendingUploadsActivity.this.mCurrentSelections.clear();
          PendingUploadsActivity.this.refreshView();

          PendingUploadsActivity.this.closeProgressDialog();

          PendingUploadsActivity.this.invalidateOptionsMenu();
        }
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();

        PendingUploadsActivity.this.showProgressDialog();
      }
    };
    removeTask.execute();
  }

  /**
   * Requires a network connection. It sums the sizes for the confirmation text, e.g. 1,000,000 and
   * 500,000 bytes give 1,500,000 bytes, shown through getSizeDisplay together with the current
   * network type.
   */
  final void uploadSelectedFilesFromQueue(final List<UploadQueueItem> selectedFiles) {
    if (UploadConditionHelper.isNetworkConnected(this)) {
      long totalSize = 0;
      for (final UploadQueueItem queueItem : selectedFiles) {
        totalSize += queueItem.getSize();
      }

      // A final copy so the anonymous listener can capture the sum.
      final long finalTotalSize = totalSize;

      AlertDialogHelper.DisplayMessage(this, this.getString(R.string.confirm_upload_network,
          StorageHelper.getSizeDisplay(finalTotalSize),
          UploadConditionHelper.getCurrentNetworkType(this)), R.string.button_yes,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              // The helper is created on the first confirmed upload and reused after that.
              if (PendingUploadsActivity.this.mServiceClientHelper == null) {
                PendingUploadsActivity.this.mServiceClientHelper =
                    new PendingUploadServiceClientHelper(PendingUploadsActivity.this,
                        PendingUploadsActivity.this);
              }

              PendingUploadsActivity.this.mServiceClientHelper
                  .prepareAndServiceStart(selectedFiles, finalTotalSize);

              // Replaces the remembered selections so the reload after completion re-checks these
              // rows if they are still queued.
              PendingUploadsActivity.this.mCurrentSelections.clear();
              PendingUploadsActivity.this.mCurrentSelections.addAll(selectedFiles);
            }
          }, R.string.button_no, null);
    } else {
      AlertDialogHelper.DisplayMessage(PendingUploadsActivity.this,
          this.getString(R.string.network_not_available));
    }
  }
}
