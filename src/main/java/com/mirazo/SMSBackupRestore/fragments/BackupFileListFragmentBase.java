/*
 * Shows a browsable list of backup files and folders from a storage provider that subclasses
 * supply, and lets the user pick files, pick a folder, create a folder or open a backup in a
 * viewer. The list is first loaded when the fragment becomes visible and the provider needs no
 * login: setupView sets the current folder, which starts a FileLoadTask whose onFilesLoaded result
 * is sorted and placed into the adapter by setupDataInAdapter. Opening a file goes through a
 * download service, then an optional password verification task, then a message or call log viewer
 * activity. A downloaded file that cannot be shown yet is kept in mDownloadedFilePendingView until
 * onResume or the password dialog handles it. The list has one header row, so list positions are
 * always one more than adapter positions.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.adapters.BackupFileListAdapter;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.EditTextDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileComparer;
import com.mirazo.SMSBackupRestore.models.BackupFileComparerForSelection;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.tasks.CreateFolderTask;
import com.mirazo.SMSBackupRestore.tasks.FileLoadTask;
import com.mirazo.SMSBackupRestore.tasks.LoadFilesDetailsTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DownloadServiceClientHelper;
import com.mirazo.SMSBackupRestore.utilities.FilesPasswordHolder;
import com.mirazo.SMSBackupRestore.utilities.IDownloadServiceClient;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.text.StringsKt;

public abstract class BackupFileListFragmentBase extends ListFragmentBase implements IDownloadServiceClient,
                                                                                     FileLoadTask.IFileLoadTaskHolder, DialogFragmentCommon.IEditTextDialogOnClickHandler,
                                                                                     CreateFolderTask.ICreateFolderTaskHolder, LoadFilesDetailsTask.ITaskHolder {
    /**
     * Tag shared by the incorrect password dialog and its click callbacks, so positive and
     * negative clicks can be told apart from folder creation.
     */
    protected static final String TAG_PASSWORD_DIALOG = "PasswordDialogTag";
    private static final String TAG_CREATE_FOLDER = "create_folder_dialog";
    /**
     * Bundle keys written by createArguments and read back in onCreate.
     */
    private static final String ARG_BACKUP_MODE = "backup_mode";
    private static final String ARG_FILE_OPERATION = "file_operation";
    private static final String ARG_INITIAL_FOLDER = "initial_folder";
    private static final String ARG_SELECTED_FILES = "selected_files";
    protected static final int VIEW_FILE_REQUEST_CODE = 6001;

    /**
     * One of the FileOperation constants; it decides selection mode, which menu items show, what a
     * row click does and whether the OK button is used.
     */
    private int mFileOperation;
    private BackupFolder mInitialFolder;
    /**
     * File name to preselect when the list is filled outside RestoreSelect; only the first row
     * with an equal name is checked.
     */
    private String mInitialFile;
    private boolean mVisibleToUser;
    /**
     * Set once the list has been set up for a configured provider, so later visibility changes do
     * not reload the initial folder again.
     */
    private boolean mLoaded = false;

    private TextView mCurrentFolderTextView;
    private TextView mCurrentFolderInEmptyTextView;

    private BackupFileListAdapter mAdapter;
    /**
     * Folder whose contents are listed; it is replaced by setCurrentFolder, by the load result and
     * by navigation.
     */
    private BackupFolder mCurrentBackupFolder;
    private FileLoadTask mFileLoadTask;
    /**
     * Result of the last file load; its Files list backs the adapter created in setupFileList.
     */
    private BackupFileListResult mBackupFiles;
    private Menu mMenu;
    private boolean mShouldStartConfiguration;
    private DownloadServiceClientHelper mDownloadServiceClientHelper;
    private LoadFilesDetailsTask mFileVerifierTask;

    // Downloaded file that is waiting to be opened in a viewer
    private BackupFile mDownloadedFilePendingView;
    /**
     * Files to preselect in RestoreSelect mode, kept sorted with mComparerForSelection so
     * binarySearch can be used while filling the list.
     */
    private List<BackupFile> mSelectedFiles;
    private String mBackupMode;

    /**
     * Same comparer is used both for sorting mSelectedFiles and for searching in it; binarySearch
     * gives a valid answer only when both orders agree.
     */
    private final BackupFileComparerForSelection mComparerForSelection = new BackupFileComparerForSelection();

    /**
     * Options menu is enabled at construction so onCreateOptionsMenu is called for every instance.
     */
    public BackupFileListFragmentBase() {
        setHasOptionsMenu(true);
    }

    @Override
    public Context getHolderContext() {
        return getActivity();
    }

    /**
     * @return Returns list of Files Selected in the List
     */
    public List<BackupFile> getSelectedFiles() {
        // Collects only checked rows that are files; checked folders and the header row are
        // skipped, and an empty list is returned when the list has no choice mode.
        List<BackupFile> selectedFiles = new ArrayList<>();
        final ListView listview = getListView();

        if (listview.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            SparseBooleanArray checkedItems = listview.getCheckedItemPositions();

            if (checkedItems.size() > 0) {
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        int key = checkedItems.keyAt(i);

                        // Ignore Index 0 since it is header
                        if ((key - 1) >= 0) {
                            BackupFile file = mAdapter.getItem((key - 1));
                            if (file != null && !file.isFolder())
                                selectedFiles.add(file);
                        }
                    }
                }
            }
        }

        return selectedFiles;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure that this instance is retained across screen rotations
        setRetainInstance(true);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Missing keys fall back to the Bundle defaults of 0 or null.
            mFileOperation = bundle.getInt(ARG_FILE_OPERATION);
            mInitialFolder = (BackupFolder) bundle.getSerializable(ARG_INITIAL_FOLDER);
            mBackupMode = bundle.getString(ARG_BACKUP_MODE);

            BackupFileListResult selectedFiles = (BackupFileListResult) bundle.getSerializable(ARG_SELECTED_FILES);

            if (selectedFiles != null) {
                // Sort so that we can do binary search
                mSelectedFiles = selectedFiles.Files;
                // Sorting happens in place on the list read from the bundle.
                Collections.sort(mSelectedFiles, mComparerForSelection);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Menu is kept so setListRelatedMenuItemsVisible can change item visibility later, when
        // the layout switches between login and list.
        menuInflater.inflate(R.menu.file_list, menu);

        this.mMenu = menu;

        // Hide the list related menu items while the provider still needs configuration
        setListRelatedMenuItemsVisible(showListRelatedMenus());

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Helper exists only after a file was opened, so each lifecycle callback checks for null
        // before forwarding.
        if (mDownloadServiceClientHelper != null) {
            mDownloadServiceClientHelper.onDestroy();
        }
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        // Cancelling the password prompt gives up on the pending download, so the temporary
        // downloaded copy is deleted; a failed delete is only logged and leaves the pending file
        // set.
        if (TAG_PASSWORD_DIALOG.equals(tag)) {
            if (mDownloadedFilePendingView != null) {
                try {
                    // Clear Downloaded File
                    BackupFileHelper.Instance().deleteFile(getContext(), mDownloadedFilePendingView);
                    mDownloadedFilePendingView = null;
                } catch (IOException e) {
                    LogHelper.logError(getContext(), "Could not delete downloaded temporary file.", e);
                }
            }
        }
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, String value) {
        // Typed password is stored as the current temporary password and used to verify the
        // pending download; the result returns through onFilesDetailsLoaded.
        if (TAG_PASSWORD_DIALOG.equals(tag)) {
            dialog.dismiss();
            showProgressDialog(getString(R.string.loading));
            ProductHelper.setCurrentTemporaryPassword(value);
            startFileVerification(value, mDownloadedFilePendingView);
        } else if (TAG_CREATE_FOLDER.equals(tag)) {

            // Names that are empty or contain a slash are refused because folder display names are
            // built by joining names with a slash.
            if (TextUtils.isEmpty(value) || value.contains("/")) {
                Toast.makeText(getActivity(), R.string.please_enter_valid_folder_name, Toast.LENGTH_SHORT).show();
            } else {
                dialog.dismiss();
                // Result comes back through onFolderCreated, which opens the new folder inside the
                // current one.
                CreateFolderTask task = new CreateFolderTask(getActivity(), getFileListProvider(), this, mCurrentBackupFolder, value);
                task.execute();
            }
        }
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onErrorOccurred(Exception ex) {
        // Uses the exception text, or its toString when the message is empty, and then finishes
        // the load the same way a successful load does.
        if (ex != null) {
            setErrorMessage(TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
        }

        mDataLoadResultProcessor.run();
    }

    @Override
    public void onFilesDetailsLoaded(boolean succeeded, FilesPasswordHolder filesPasswordHolder) {
        // Without an attached activity nothing is done, not even dismissing the progress dialog.
        Activity activity = getActivity();

        if (activity != null) {
            dismissProgressDialog();

            BackupFile backupFile = filesPasswordHolder.getFile();

            // On success the downloaded file is opened and deleted after viewing; on a wrong
            // password the prompt is shown again under the same tag, so the loop repeats until the
            // user enters the right one or cancels.
            if (succeeded) {
                startViewer(backupFile, true);
            } else if (!activity.isFinishing() && backupFile != null) {
                if (backupFile.hasWrongPassword()) {
                    showDialogSafely(Common.createIncorrectPasswordDialog(getContext(), backupFile.getFileName()), TAG_PASSWORD_DIALOG);
                } else {
                    AlertDialogHelper.DisplayMessage(activity,
                            String.format(getString(R.string.invalid_backup_file), backupFile.getFileName(), getString(R.string.app_name)));
                }
            }
        }
    }

    @Override
    public void onFilesLoaded(BackupFileListResult result, BackupFolder backupFolder) {
        // Both folder and files come from the task result, so a provider can return a different
        // folder object than the one requested.
        mBackupFiles = result;
        mCurrentBackupFolder = backupFolder;

        mDataLoadResultProcessor.run();
    }

    @Override
    public void onFolderCreated(BackupFolder folder) {
        if (folder != null) {
            processFolderSelect(folder);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item toggles between its ascending and descending value, and a change from the
        // other kind starts at ascending; for example sort order 4 plus the name item gives 1.
        final int sortOrder = PreferenceHelper.getIntPreference(getActivity(), "backup_file_sort_order");
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.select_file_menu_sort_date) {
            // 3 = date ascending, 4 = date descending
            if (sortOrder == 3) {
                changeSortOrder(4);
            } else {
                changeSortOrder(3);
            }

            return true;
        } else if (menuItemId == R.id.select_file_menu_sort_alphabetically) {
            // 1 = name ascending, 2 = name descending
            if (sortOrder == 1) {
                changeSortOrder(2);
            } else {
                changeSortOrder(1);
            }

            return true;
        } else if (menuItemId == R.id.menu_select_all) {
            final ListView listview = getListView();

            // Count is taken from the list's own adapter, which includes the header row, so the
            // header position is also checked or unchecked.
            final int len = listview.getAdapter().getCount();
            for (int i = 0; i < len; i++)
                listview.setItemChecked(i, true);

            mAdapter.notifyDataSetChanged();
            return true;
        } else if (menuItemId == R.id.menu_unselect_all) {
            final ListView listview = getListView();

            final int len = listview.getAdapter().getCount();
            for (int i = 0; i < len; i++)
                listview.setItemChecked(i, false);

            mAdapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.menu_invert_selection) {
            final ListView listview = getListView();

            final int len = listview.getAdapter().getCount();
            for (int i = 0; i < len; i++)
                listview.setItemChecked(i, !listview.isItemChecked(i));

            mAdapter.notifyDataSetChanged();
            return true;
        } else if (menuItemId == R.id.select_file_menu_refresh_list) {
            refreshView();
            return true;
        } else if (menuItemId == R.id.select_file_menu_create_folder) {
            // Create folder falls through to the final return, which reports every item as
            // handled.
            showCreateFolderDialog();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDownloadServiceClientHelper != null) {
            mDownloadServiceClientHelper.onPause();
        }
    }

    @Override
    public void onPreExecute() {
        showProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDownloadServiceClientHelper != null) {
            mDownloadServiceClientHelper.onResume();
        }

        // A download that finished while the fragment was not resumed is opened now; the field is
        // cleared first because verifyAndStartViewer may set it again.
        if (mDownloadedFilePendingView != null) {
            BackupFile pendingFile = mDownloadedFilePendingView;
            mDownloadedFilePendingView = null;
            verifyAndStartViewer(pendingFile);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupView may do nothing here if the fragment is not yet marked visible;
        // setUserVisibleHint calls it again later.
        setupView();
        setupFileList();
        updateFolderNameDisplay();
        Button okButton = view.findViewById(R.id.file_list_activity_ok_button);

        // OK button is used only for folder selection; for every other operation it is hidden, and
        // its handler logs an error if still clicked.
        if (mFileOperation == FileOperation.SelectFolder) {
            okButton.setText(R.string.use_folder);
        } else {
            okButton.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mFileOperation == FileOperation.SelectFolder) {

                    if (mCurrentBackupFolder != null) {
                        Activity activity = getActivity();
                        Intent i = new Intent();
                        // Chosen folder is returned to the calling activity as the "BackupFolder"
                        // extra; nothing happens when no folder has been loaded yet.
                        i.putExtra("BackupFolder", mCurrentBackupFolder);
                        activity.setResult(Activity.RESULT_OK, i);
                        activity.finish();
                    }
                } else {
                    LogHelper.logError(getContext(),
                                       "No action configured for the ok button with file operation " + mFileOperation);
                }
            }
        });
    }

    @Override
    public void performActionsOnDownloadComplete(CharSequence errorMessage, BackupFileListResult resultData) {
        // Priority is error message, then empty result, then opening; only the first downloaded
        // file is used, and when the fragment is hidden or paused it waits in
        // mDownloadedFilePendingView for onResume.
        if (!TextUtils.isEmpty(errorMessage)) {
            AlertDialogHelper.DisplayMessage(getActivity(), errorMessage.toString());
        } else if (resultData == null || resultData.Files == null || resultData.Files.isEmpty()) {
            LogHelper.logDebug("Download completed but returned no files");
        } else if (isVisible() && isResumed()) {
            verifyAndStartViewer(resultData.Files.get(0));
        } else
            mDownloadedFilePendingView = resultData.Files.get(0);
    }

    /**
     * Refreshes the list view
     */
    @Override
    public void refreshView() {
        // A load already running is left alone instead of starting a second one, so the refresh
        // request is dropped.
        if (mFileLoadTask == null || mFileLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
            reloadFiles();
        }
    }

    public void setShouldStartConfiguration(boolean shouldStartConfiguration) {
        mShouldStartConfiguration = shouldStartConfiguration;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        mVisibleToUser = isVisibleToUser;
        // Visibility changes drive the first load, because setupView only loads while the fragment
        // is visible.
        setupView();
    }

    protected void cancelFileLoad() {
        // Both the provider's search and the load task are cancelled, the task with interruption;
        // this is hooked to cancelling the progress dialog.
        IFileListProvider provider = getFileListProvider();

        if (provider != null)
            provider.cancelSearch();

        if (mFileLoadTask != null) {
            mFileLoadTask.cancel(true);
        }
    }

    protected void cancelFileVerification() {
        // Verification is cancelled without interruption and only if it is still pending or
        // running.
        if (mFileVerifierTask != null && mFileVerifierTask.getStatus() != AsyncTask.Status.FINISHED && !mFileVerifierTask.isCancelled()) {
            mFileVerifierTask.cancel(false);
        }
    }

    /**
     * Subclasses build their arguments here; onCreate reads the same keys back.
     */
    protected void createArguments(int fileOperation, BackupFolder initialFolder, String backupMode, BackupFileListResult selectedBackupFiles) {
        Bundle bundle = new Bundle();

        bundle.putInt(ARG_FILE_OPERATION, fileOperation);
        bundle.putSerializable(ARG_INITIAL_FOLDER, initialFolder);
        bundle.putString(ARG_BACKUP_MODE, backupMode);
        bundle.putSerializable(ARG_SELECTED_FILES, selectedBackupFiles);

        setArguments(bundle);
    }

    protected String getBackupMode() {
        return mBackupMode;
    }

    protected BackupFolder getCurrentBackupFolder() {
        return mCurrentBackupFolder;
    }

    protected int getFileOperation() {
        return mFileOperation;
    }

    @SuppressLint("SwitchIntDef")
    protected int getSelectionMode() {
        // DeleteBackups and RestoreSelect allow many checked rows, SelectFolder disables selection
        // and all other operations allow one.
        switch (getFileOperation()) {
            case FileOperation.DeleteBackups:
            case FileOperation.RestoreSelect:
                return BackupFileListAdapter.MULTIPLE;
            case FileOperation.SelectFolder:
                return BackupFileListAdapter.DISABLED;
            default:
                return BackupFileListAdapter.SINGLE;
        }
    }

    protected View.OnClickListener getUpFolderClickListener() {
        return mUpFolderClickListener;
    }

    protected boolean isBackupFileListEmpty() {
        // True when nothing has been loaded yet, when Files is null or when the folder has no
        // entries.
        return mBackupFiles == null || mBackupFiles.Files == null || mBackupFiles.Files.isEmpty();
    }

    protected boolean isViewLoaded() {
        return mLoaded;
    }

    public abstract IFileListProvider getFileListProvider();

    public abstract String getProviderName(Context context);

    protected abstract boolean providerNeedsConfiguration(Context context);

    protected boolean isVisibleToUser() {
        return mVisibleToUser;
    }

    @Override
    protected void loadDataFromProvider() {
    }

    @Override
    protected void notifyDataSetChanged() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Folder rows are turned into a child of the current folder; the cloud id is used as the
     * folder id, falling back to the full path for local files.
     */
    protected void processFolderSelect(BackupFile file) {
        BackupFolder folder = new BackupFolder();
        folder.setParent(mCurrentBackupFolder);

        String id = file.getCloudId();

        if (TextUtils.isEmpty(id)) {
            id = file.getFullPath();
        }

        folder.setId(id);
        // Display name is the current folder name, a slash and the row name, so "Backups" and
        // "Old" give "Backups/Old".
        folder.setName(StringsKt.trimEnd(mCurrentBackupFolder.getName(), new char[]{}) + "/" + file.getFileName());

        setCurrentFolder(folder);
    }

    /**
     * Used for newly created folders; the given folder is changed in place and then loaded.
     */
    protected void processFolderSelect(BackupFolder folder) {
        folder.setParent(mCurrentBackupFolder);
        folder.setName(StringsKt.trimEnd(mCurrentBackupFolder.getName(), new char[]{}) + "/" + folder.getName());

        setCurrentFolder(folder);
    }

    protected void processSelectedFile(BackupFile file) {
        // Rows that are files always start a download first; subclasses can override this step.
        startDownloadService(file);
    }

    protected void setCurrentFolder(String folderPath) {
        // Folder built from a bare path gets the path as both id and name and has no parent, so
        // going up from it has to derive the parent from the id.
        BackupFolder backupFolder = new BackupFolder();
        backupFolder.setId(folderPath);
        backupFolder.setName(folderPath);

        setCurrentFolder(backupFolder);
    }

    protected void setInitialFile(String fileName) {
        mInitialFile = fileName;
    }

    protected void setListRelatedMenuItemsVisible(boolean visible) {
        // Before onCreateOptionsMenu the menu is null and this does nothing; onCreateOptionsMenu
        // applies the visibility itself.
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.select_file_menu_refresh_list);
            if (item != null) {
                item.setVisible(visible);
            }

            item = mMenu.findItem(R.id.select_file_menu_sort_alphabetically);
            if (item != null) {
                item.setVisible(visible);
            }

            item = mMenu.findItem(R.id.select_file_menu_sort_date);
            if (item != null) {
                item.setVisible(visible);
            }

            item = mMenu.findItem(R.id.select_file_menu_system_browser);
            if (item != null) {
                item.setVisible(visible);
            }

            item = mMenu.findItem(R.id.select_file_menu_search);
            if (item != null) {
                // Search and create folder also depend on subclass checks, and send is hidden
                // while picking files to restore.
                item.setVisible(visible && showSearchMenu());
            }

            item = mMenu.findItem(R.id.select_file_menu_send);
            if (item != null) {
                item.setVisible(visible && getFileOperation() != FileOperation.RestoreSelect);
            }

            item = mMenu.findItem(R.id.select_file_menu_create_folder);
            if (item != null) {
                item.setVisible(visible && showCreateFolderMenu());
            }
        }
    }

    @Override
    protected void setupDataInAdapter() {
        // Rebuilds the rows from mBackupFiles after each load and each sort change; all checks are
        // cleared first and then set again from selectedIndices.
        if (mAdapter != null) {
            List<Integer> selectedIndices = new ArrayList<>();

            // Clear the Adapter
            mAdapter.clear();

            final ListView listview = getListView();
            listview.clearChoices();

            int latestFilePosition = -1;
            Activity activity = getActivity();

            // Set the retrieved data in Adapter
            if (mBackupFiles != null && mBackupFiles.Files != null && !mBackupFiles.Files.isEmpty()) {
                // Sort the file based on the Sort order set in Preference
                Collections.sort(mBackupFiles.Files,
                                 new BackupFileComparer(PreferenceHelper.getIntPreference(activity, "backup_file_sort_order"),
                                                        mFileOperation == FileOperation.SelectFolder));

                // Restore selection filters rows by backup mode; every other operation shows all
                // entries.
                if (mFileOperation == FileOperation.RestoreSelect) {
                    latestFilePosition = processFilesForEncryptOrDecryptOperation(selectedIndices);
                } else {
                    latestFilePosition = 0;
                    for (BackupFile file : mBackupFiles.Files) {
                        mAdapter.add(file);

                        // For files a, b and c with mInitialFile "b", b is at loop position 1 and
                        // list index 2 is checked.
                        if (selectedIndices.size() == 0 && file.getFileName().equals(mInitialFile)) {
                            // Add one since header occupies the first position
                            selectedIndices.add(latestFilePosition + 1);
                        }

                        latestFilePosition++;
                    }
                }
            }

            // A first load that showed rows but has no folder switches to the app's backup folder,
            // which starts another load.
            if (latestFilePosition >= 0 && mCurrentBackupFolder == null)
                setCurrentFolder(BackupFileHelper.Instance().getBackupFolder(activity));

            mAdapter.notifyDataSetChanged();

            // Checks are applied after notifyDataSetChanged so the indices match the new rows;
            // each checked row is also scrolled to.
            if (mAdapter.getCount() > 0) {
                for (Integer index : selectedIndices) {
                    listview.setItemChecked(index, true);
                    listview.setSelection(index);
                }
            }
        }
    }

    protected void setupView() {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        // Runs the first load only while visible and not yet loaded; if the provider needs
        // configuration mLoaded stays false so a later call tries again.
        if (mVisibleToUser && !mLoaded) {
            if (providerNeedsConfiguration(activity)) {
                showConfigurationLayout();
            } else {
                mLoaded = true;
                showFileListLayout();
                // Cancelling the progress dialog stops both a running file load and a running
                // password verification.
                createProgressDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelFileLoad();
                        cancelFileVerification();
                    }
                });

                // Provider's initial folder is used only when no folder was passed in the
                // arguments, and it is kept for later calls.
                if (mInitialFolder == null) {
                    mInitialFolder = getFileListProvider().getInitialFolder(activity);
                }

                setCurrentFolder(mInitialFolder);
            }
        }
    }

    protected boolean shouldStartConfiguration() {
        return mShouldStartConfiguration;
    }

    protected void showConfigurationLayout() {
        final View view = getView();

        if (view != null) {
            // Login layout replaces the file list, and list menu items are hidden because there is
            // nothing to act on.
            View configureView = view.findViewById(R.id.file_list_configure_layout);
            configureView.setVisibility(View.VISIBLE);

            View contentView = view.findViewById(R.id.file_list_main_layout);
            contentView.setVisibility(View.GONE);

            setListRelatedMenuItemsVisible(false);

            TextView textView = view.findViewById(R.id.file_list_configure_textView);
            String productName = getProviderName(getActivity());
            textView.setText(String.format(getString(R.string.log_in_to_access_files), productName));

            Button configureButton;
            configureButton = view.findViewById(R.id.file_list_configure_button);
            configureButton.setText(String.format(getString(R.string.log_in_to), productName));
            configureButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Login flow itself is left to the subclass.
                    startProviderConfiguration(getActivity());
                }
            });
        }
    }

    protected abstract boolean showSearchMenu();

    protected boolean showCreateFolderMenu() {
        // Create folder is offered only while picking a folder and only when the provider supports
        // creating folders.
        return (mFileOperation == FileOperation.SelectFolder && getFileListProvider().isFolderCreationSupported());
    }

    protected void showFileListLayout() {
        final View view = getView();

        if (view != null) {
            View configureView = view.findViewById(R.id.file_list_configure_layout);
            configureView.setVisibility(View.GONE);

            View contentView = view.findViewById(R.id.file_list_main_layout);
            contentView.setVisibility(View.VISIBLE);

            setListRelatedMenuItemsVisible(true);
        }
    }

    protected boolean showListRelatedMenus() {
        // List menus show only once the provider needs no more configuration.
        return !providerNeedsConfiguration(getActivity());
    }

    protected abstract void startProviderConfiguration(Activity activity);

    protected void startFileVerification(String password, BackupFile file) {
        // A new task is created on each attempt; the wrong password flag is cleared first so the
        // result reflects only this password.
        mFileVerifierTask = new LoadFilesDetailsTask(this);
        file.setWrongPassword(false);

        mFileVerifierTask.execute(new FilesPasswordHolder(file, password));
    }

    protected void startViewer(BackupFile backupFile, boolean shouldDelete) {
        // Messages take priority over calls; a file with neither opens no viewer and leaves any
        // pending file as it was.
        if (backupFile.hasMessages()) {
            mDownloadedFilePendingView = null;
            startMessageViewer(backupFile, shouldDelete);
        } else if (backupFile.hasCalls()) {
            mDownloadedFilePendingView = null;
            startCallLogsViewer(backupFile, shouldDelete);
        }
    }

    protected void updateFileInList(BackupFile resultData) {
        // Only the first file with an equal name is updated, and the adapter is refreshed for that
        // one change.
        List<BackupFile> selectedFiles = mBackupFiles.Files;
        String fileName = resultData.getFileName();

        for (BackupFile file : selectedFiles) {
            if (file.getFileName().equals(fileName)) {
                file.updateRecordCount(getActivity(), resultData.getRecordCount());
                notifyDataSetChanged();
                break;
            }
        }
    }

    protected void updateFolderNameDisplay() {
        // Nothing is shown before a folder is set; the same display text goes to the header and to
        // the empty view.
        if (mCurrentBackupFolder == null)
            return;

        IFileListProvider provider = getFileListProvider();
        String result = provider.getFolderForDisplay(getActivity(), mCurrentBackupFolder.getName(), null);

        if (mCurrentFolderTextView != null)
            mCurrentFolderTextView.setText(result);

        if (mCurrentFolderInEmptyTextView != null)
            mCurrentFolderInEmptyTextView.setText(result);

        View view = getView();

        if (view != null) {
            TextView noBackupsFoundDescriptionBody = view.findViewById(R.id.no_backups_found_description_body);

            if (noBackupsFoundDescriptionBody != null) {

                // Empty-state text differs only between Restore and every other operation.
                if (getFileOperation() == FileOperation.Restore) {
                    noBackupsFoundDescriptionBody.setText(R.string.zero_state_text_restore);
                } else {
                    noBackupsFoundDescriptionBody.setText(R.string.zero_state_text_view);
                }
            }
        }
    }

    /**
     * Fills the adapter for restore selection: folders are always added, files only if their
     * backup mode matches this fragment's, they are marked as having a wrong password, or their
     * mode is "none" and they have a cloud id.
     */
    private int processFilesForEncryptOrDecryptOperation(List<Integer> selectedIndices) {
        int currentPosition = -1;
        int latestFilePosition = -1;
        // Start value of 0 means a file only becomes the latest when its backup date is greater
        // than 0.
        long latestFileBackupDate = 0;

        for (BackupFile file : mBackupFiles.Files) {
            if (file.isFolder()) {
                mAdapter.add(file);
                currentPosition++;
                continue;
            }

            String backupMode = file.getBackupMode();
            boolean shouldAddFile_AsReadable = mBackupMode.equals(backupMode) || file.hasWrongPassword();
            if (!shouldAddFile_AsReadable && ("none".equals(backupMode) && !TextUtils.isEmpty(file.getCloudId()))) {
                shouldAddFile_AsReadable = true;
            }

            if (shouldAddFile_AsReadable) {
                mAdapter.add(file);
                currentPosition++;

                // Newest file wins and ties keep the earlier row; for folder F, file X dated 100
                // and file Z dated 200, Z at position 2 becomes the latest.
                if (file.getBackupDate() > latestFileBackupDate) {
                    latestFileBackupDate = file.getBackupDate();
                    latestFilePosition = currentPosition;
                }

                if (mSelectedFiles != null && Collections.binarySearch(mSelectedFiles, file, mComparerForSelection) >= 0) {
                    // Matches are checked through binary search on the sorted preselection list,
                    // shifted by one for the header.
                    selectedIndices.add(currentPosition + 1);
                }
            }
        }

        // Returns the last adapter position, which is the row count minus one, or -1 when nothing
        // was added.
        mAdapter.setLatestFilePosition(latestFilePosition);
        return currentPosition;
    }

    private void changeSortOrder(int sortOption) {
        final ListView listview = getListView();
        // Checks are cleared because rows move after resorting; setupDataInAdapter then sets the
        // preselected ones again.
        listview.clearChoices();

        PreferenceHelper.setIntPreference(getActivity(), "backup_file_sort_order", sortOption);

        int messageResourceId = 0;

        switch (sortOption) {
            case 3:
                messageResourceId = R.string.sorting_date_ascending;
                break;
            case 4:
                messageResourceId = R.string.sorting_date_descending;
                break;
            case 1:
                messageResourceId = R.string.sorting_name_ascending;
                break;
            case 2:
                messageResourceId = R.string.sorting_name_descending;
                break;
            default:
                break;
        }

        Toast.makeText(getActivity(), messageResourceId, Toast.LENGTH_SHORT).show();

        // Resorts the rows already loaded without asking the provider again.
        setupDataInAdapter();
    }

    private void reloadFiles() {
        // Load result arrives through onFilesLoaded or onErrorOccurred; the folder label is
        // updated at once with the requested folder.
        mFileLoadTask = new FileLoadTask(getFileListProvider(), this, mCurrentBackupFolder, true);
        mFileLoadTask.execute();
        updateFolderNameDisplay();
    }

    private void setCurrentFolder(BackupFolder folder) {
        mCurrentBackupFolder = folder;
        reloadFiles();
    }

    private void setupFileList() {
        if (mAdapter == null) {
            // Adapter and empty result are created once; with a retained instance later view
            // creations reuse them and only rebuild the header.
            mBackupFiles = new BackupFileListResult();
            // Create a new Adapter
            mAdapter = new BackupFileListAdapter(getActivity(),
                                                 R.layout.backup_list_row,
                                                 mBackupFiles.Files,
                                                 getSelectionMode(),
                                                 mFileOperation == FileOperation.RestoreSelect,
                                                 false);
        }

        final ListView listview = getListView();
        View newHead = LayoutInflater.from(getActivity()).inflate(R.layout.file_list_header, null);

        mCurrentFolderTextView = newHead.findViewById(R.id.file_list_header_current_folder_textView);
        ImageButton upButton = newHead.findViewById(R.id.file_list_header_up_imageButton);

        if (upButton != null) {
            upButton.setOnClickListener(mUpFolderClickListener);
        }

        // Header is added before setListAdapter, and its presence is why list positions are one
        // higher than adapter positions.
        listview.addHeaderView(newHead);

        // Empty view has its own folder label and up button, so navigation still works in an empty
        // folder.
        View emptyView = listview.getEmptyView();
        mCurrentFolderInEmptyTextView = emptyView.findViewById(R.id.file_list_header_current_folder_textView);
        upButton = emptyView.findViewById(R.id.file_list_header_up_imageButton);

        if (upButton != null) {
            upButton.setOnClickListener(mUpFolderClickListener);
        }

        setListAdapter(mAdapter);
        // DISABLED is mapped to single choice here, like SINGLE.
        listview.setChoiceMode(getSelectionMode() == BackupFileListAdapter.MULTIPLE ? ListView.CHOICE_MODE_MULTIPLE
                                       : ListView.CHOICE_MODE_SINGLE);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Position is shifted back by one for the header row.
                final BackupFile backupFile = mAdapter.getItem(position - 1);

                if (backupFile != null) {
                    // Folders always open; files open only for operations without check-based
                    // selection, where a click just toggles the check.
                    if (backupFile.isFolder()) {
                        processFolderSelect(backupFile);
                    } else if (mFileOperation != FileOperation.SelectFolder &&
                            mFileOperation != FileOperation.DeleteBackups &&
                            mFileOperation != FileOperation.RestoreSelect) {
                        processSelectedFile(backupFile);
                    }
                }
            }
        });
    }

    private void showCreateFolderDialog() {
        // Result comes back through onDialogPositiveClick under the create folder tag.
        EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(null,
                                                                           getString(R.string.enter_folder_name),
                                                                           getString(R.string.button_ok),
                                                                           getString(R.string.button_cancel));
        showDialogSafely(dialog, TAG_CREATE_FOLDER);
    }

    private void startCallLogsViewer(BackupFile backupFile, boolean shouldDelete) {
        try {
            Intent i = new Intent(getActivity(), CallsSummaryActivity.class);
            // Viewer is told whether to delete the file after processing and which operation
            // opened it; results come back with VIEW_FILE_REQUEST_CODE.
            i.putExtra("CurrentBackupFile", backupFile);
            i.putExtra("delete_after_processing_finished", shouldDelete);
            i.putExtra("FileOperation", mFileOperation);
            startActivityForResult(i, VIEW_FILE_REQUEST_CODE);
        } catch (Exception e) {
            LogHelper.logError(getContext(), "Could not open ContactView", e);
        }
    }

    private void startDownloadService(BackupFile file) {
        // Any older pending file is dropped before the new download; the helper is created once
        // and reused for later downloads.
        mDownloadedFilePendingView = null;

        if (mDownloadServiceClientHelper == null) {
            mDownloadServiceClientHelper = new DownloadServiceClientHelper(getActivity(), this);
        }

        BackupFileListResult selectedBackupFiles = new BackupFileListResult();
        selectedBackupFiles.Files = new ArrayList<>();
        selectedBackupFiles.Files.add(file);
        mDownloadServiceClientHelper.prepareAndServiceStart(selectedBackupFiles);
    }

    private void startMessageViewer(BackupFile backupFile, boolean shouldDelete) {
        try {
            Intent i = new Intent(getActivity(), ContactListActivity.class);
            i.putExtra("CurrentBackupFile", backupFile);
            i.putExtra("delete_after_processing_finished", shouldDelete);
            i.putExtra("FileOperation", mFileOperation);
            startActivityForResult(i, VIEW_FILE_REQUEST_CODE);
        } catch (Exception e) {
            LogHelper.logError(getContext(), "Could not open ContactView", e);
        }
    }

    private void verifyAndStartViewer(BackupFile file) {
        // Zip backups and files with no known backup mode are verified with the stored encryption
        // password before viewing, and stay pending so a password prompt can use them; others open
        // straight away.
        if (file.getFileName().endsWith(".xml.zip") || file.getBackupMode() == null) {
            mDownloadedFilePendingView = file;
            startFileVerification(BackupFileHelper.getEncryptionPassword(getContext()), file);
        } else {
            startViewer(file, true);
        }
    }

    private final View.OnClickListener mUpFolderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Going up first uses the stored parent; folders made from a bare path have none, so
            // the parent is derived from the id.
            if (mCurrentBackupFolder == null)
                return;

            BackupFolder backupFolder = mCurrentBackupFolder.getParent();

            if (backupFolder != null) {
                setCurrentFolder(backupFolder);
            } else {
                String currentPath = mCurrentBackupFolder.getId();

                if (TextUtils.isEmpty(currentPath)) {
                    LogHelper.logWarn("Folder id is empty");
                    return;
                }

                if (BackupFileHelper.pathUsesDocumentProvider(currentPath)) {
                    // Cut the id at the last separator to get the parent folder
                    int index = currentPath.lastIndexOf("");

                    if (index < 0) {
                        index = currentPath.lastIndexOf("");

                        if (index > 0)
                            index = index + 3;
                    }

                    if (index > 0) {
                        String parentFolderPath = currentPath.substring(0, index);

                        try {
                            // Switching happens only when a document can be resolved for the
                            // derived path; failures are logged and the folder stays the same.
                            if (BackupFileHelper.Instance().getDocumentFileFromTreeUri(getActivity(), parentFolderPath) != null) {
                                setCurrentFolder(parentFolderPath);
                            }
                        } catch (Exception ex) {
                            LogHelper.logError(getContext(), "Could not switch to folder: " + parentFolderPath, ex);
                        }
                    }
                } else {
                    // Local paths go to their parent directory; at the file system root
                    // getParentFile returns null and the folder does not change.
                    File file = new File(currentPath).getParentFile();

                    if (file != null) {
                        setCurrentFolder(file.getPath());
                    }
                }
            }
        }
    };
}
