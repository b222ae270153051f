/*
 * Lists backup files in local storage and acts on the chosen one according to the fragment's file
 * operation: view or print, restore, select for restore, or email. A file comes either from the
 * list, handled by the base class and passed to processSelectedFile, or as a Uri returned by the
 * system document picker. ProcessIntentDataUriTask resolves that Uri and reports back through
 * onDataIntentUriProcessed. Both paths can call startFileVerification with the stored encryption
 * password, and onFilesDetailsLoaded then dispatches on the operation; a wrong-password failure
 * loops through the password dialog back into verification. When the default folder is empty while
 * viewing, a zero-state layout with buttons that switch to cloud-location tabs replaces the list.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.activities.SearchActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.tasks.ProcessIntentDataUriTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.FilesPasswordHolder;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements ProcessIntentDataUriTask.ITaskHolder so the Uri task can report its start and its
 * resolved BackupFile back to this fragment.
 */
public class LocalFileListFragment extends BackupFileListFragmentBase implements ProcessIntentDataUriTask.ITaskHolder {

    /**
     * Result action that onActivityResult checks on VIEW_FILE_REQUEST_CODE results; such a result
     * carries the updated BackupFile in the "CurrentBackupFile" extra, which replaces its entry in
     * the list.
     */
    public final static String ACTION_COUNT_CHANGED = "action_backup_record_count_changed";

    /**
     * Formatted into the email_instructions text that sendEmail puts in the body of every email it
     * builds.
     */
    private static final String EMAIL_INSTRUCTIONS_URL = "http://sms-backup.example/view-or-edit-sms-call-log-files-on-computer/";

    /**
     * mFileListView and mZeroStateView are looked up lazily by updateZeroScreenVisibility and
     * cleared in onViewCreated when the view is rebuilt, so they never point into a discarded
     * view.
     */
    private View mFileListView;
    /**
     * Set only when a Uri-delivered file is handled under FileOperation.View, so
     * onFilesDetailsLoaded finishes the activity right after starting the viewer.
     */
    private boolean mFinishActivityAfterStartingViewer;
    /**
     * Once a folder change has happened, the zero state is no longer offered for this fragment
     * instance.
     */
    private boolean mFolderChanged = false;
    /**
     * Kept so cancelTasks can stop the Uri task when the activity finishes.
     */
    private ProcessIntentDataUriTask mProcessIntentDataUriTask;
    /**
     * True only after setTemporaryFileDownloaded; it decides whether deleteInvalidTemporaryFile
     * removes a rejected file and is passed on to startViewer.
     */
    private boolean mShouldDeleteTemporaryFiles;
    /**
     * Last file chosen from the list or from a Uri; the password-dialog retry and
     * deleteInvalidTemporaryFile both act on it.
     */
    private BackupFile mSelectedBackupFile;
    /**
     * Returned by showListRelatedMenus; it is false only while the zero-state layout is showing.
     */
    private boolean mShowFileRelatedMenus = true;
    private View mZeroStateView;
    /**
     * Distinguishes the first onViewCreated from later ones where the cached views must be looked
     * up again.
     */
    private boolean mViewCreated = false;

    @Override
    public IFileListProvider getFileListProvider() {
        // The local list comes from the BackupFileHelper singleton.
        return BackupFileHelper.Instance();
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.local);
    }

    public static LocalFileListFragment newInstance(int operation, BackupFolder initialFolder, String initialFile, BackupFileListResult filesToRestore) {
        LocalFileListFragment fragment = new LocalFileListFragment();
        // All four values are handed to the base class's createArguments.
        fragment.createArguments(operation, initialFolder, initialFile, filesToRestore);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cleared before any branch, so a flag left over from an earlier pick cannot cause a later
        // file to be deleted; it becomes true again only through setTemporaryFileDownloaded.
        mShouldDeleteTemporaryFiles = false;

        if (resultCode == Activity.RESULT_OK && resultData != null) {
            String action = resultData.getAction();

            // Viewer results with the count-changed action update one list entry; any other OK
            // result that carries a data Uri, such as one from the document picker, falls to the
            // else branch.
            if (action != null && requestCode == VIEW_FILE_REQUEST_CODE
                    && action.equals(ACTION_COUNT_CHANGED)
                    && resultData.hasExtra("CurrentBackupFile")) {

                BackupFile backupFile = (BackupFile) resultData.getSerializableExtra("CurrentBackupFile");
                if (backupFile != null) {
                    updateFileInList(backupFile);
                }
            } else {
                Uri uri = resultData.getData();

                if (uri != null) {
                    LogHelper.logDebug("Received Uri: " + uri + " as result");
                    // The progress dialog stays up until onDataIntentUriProcessed fails or
                    // onFilesDetailsLoaded finishes verification.
                    showProgressDialog(getString(R.string.loading));
                    mProcessIntentDataUriTask = new ProcessIntentDataUriTask(this);
                    //noinspection unchecked
                    mProcessIntentDataUriTask.execute(uri);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int operation = getFileOperation();

        // The select-file menu is added only for FileOperation.RestoreSelect,
        // FileOperation.Restore and FileOperation.View. The base menu is added for all
        // operations.
        if (operation == FileOperation.RestoreSelect ||
                operation == FileOperation.Restore ||
                operation == FileOperation.View) {
            inflater.inflate(R.menu.select_file_list, menu);
        }

        // The base menu is inflated after the select-file menu, so the select-file items come
        // first.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout holds both file_list_main_layout and zero_state_layout, which
        // updateZeroScreenVisibility toggles between.
        return inflater.inflate(R.layout.file_list_fragment, container, false);
    }

    @Override
    public void onDataIntentUriProcessed(BackupFile backupFile) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // A null file means the Uri could not be resolved: the message is shown and its OK
            // closes the activity.
            if (backupFile == null) {
                // We could not retrieve the file from the intent Uri
                AlertDialogHelper.DisplayMessage(activity, getString(R.string.could_not_retrieve_attachment),
                        (dialog, which) -> activity.finish());

                dismissProgressDialog();
            } else {
                mSelectedBackupFile = backupFile;

                // Make this the default directory, so that they can select
                // other files from there
                setInitialFile(backupFile.getFileName());

                // Only FileOperation.View closes the activity after the viewer starts.
                // FileOperation.Print keeps it open.
                if (getFileOperation() == FileOperation.View) {
                    mFinishActivityAfterStartingViewer = true;
                }

                // Verification uses the saved encryption password; its outcome arrives in
                // onFilesDetailsLoaded.
                startFileVerification(BackupFileHelper.getEncryptionPassword(getContext()), mSelectedBackupFile);
            }
        }
    }

    @Override
    public void onDestroy() {
        FragmentActivity activity = getActivity();

        // Tasks are cancelled only when the activity is really finishing, so a destroy caused by
        // recreation leaves them running.
        if (activity != null && activity.isFinishing()) {
            cancelTasks();
        }

        super.onDestroy();
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, String userText) {
        // This tag belongs to the incorrect-password dialog shown by onFilesDetailsLoaded; the
        // typed text is stored as the temporary password and verification is retried on the same
        // mSelectedBackupFile.
        if ("PasswordDialogTag".equals(tag)) {
            dialog.dismiss();
            showProgressDialog(getString(R.string.loading));
            ProductHelper.setCurrentTemporaryPassword(userText);
            startFileVerification(userText, mSelectedBackupFile);
        } else {
            super.onDialogPositiveClick(tag, dialog, userText);
        }
    }

    @Override
    public void onFilesDetailsLoaded(boolean success, FilesPasswordHolder result) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Dismisses the progress dialog opened by the Uri handling or by the password retry
            // before any result dialog appears.
            dismissProgressDialog();

            int operation = getFileOperation();
            BackupFile file = result.getFile();

            if (success) {
                if (operation == FileOperation.View ||
                        operation == FileOperation.Print) {

                    // The temporary-file flag goes to the viewer, and a file that arrived by Uri
                    // under View then closes the activity.
                    startViewer(file, mShouldDeleteTemporaryFiles);
                    if (mFinishActivityAfterStartingViewer) {
                        activity.finish();
                    }
                } else if (operation == FileOperation.Restore) {
                    startRestore(file);
                } else if (operation == FileOperation.RestoreSelect) {
                    // Under RestoreSelect the file's backup mode must equal the fragment's; a
                    // mismatch deletes the temporary copy, explains why, and closes the activity
                    // on OK.
                    if (getBackupMode().equals(file.getBackupMode())) {
                        sendFileForRestoreSelection(file);
                    } else {
                        deleteInvalidTemporaryFile();
                        AlertDialogHelper.DisplayMessage(activity,
                                String.format(getString(R.string.invalid_backup_file),
                                        file.getFileName(), getString(R.string.app_name)), (dialog, which) -> {

                                    // Close activity
                                    activity.finish();
                                });
                    }
                }
            } else if (!activity.isFinishing()) {
                // A wrong password opens the password dialog, whose positive click is handled in
                // onDialogPositiveClick and restarts verification.
                if (file.hasWrongPassword()) {
                    showDialogSafely(Common.createIncorrectPasswordDialog(activity, file.getFileName()),
                            "PasswordDialogTag");
                } else {
                    deleteInvalidTemporaryFile();
                    AlertDialogHelper.DisplayMessage(activity, String.format(
                            getString(R.string.invalid_backup_file), file.getFileName(),
                            getString(R.string.app_name)), (dialog, which) -> {
                                // The OK and cancel listeners apply the same rule.
                                // FileOperation.View and FileOperation.Restore keep the activity
                                // open so another file can be picked, and every other operation
                                // closes it.
                                boolean shouldFinishActivity = operation != FileOperation.View
                                        && operation != FileOperation.Restore;

                                if (shouldFinishActivity) {
                                    // Close activity
                                    activity.finish();
                                }
                            }, dialog -> {
                                boolean shouldFinishActivity = operation != FileOperation.View
                                        && operation != FileOperation.Restore;

                                if (shouldFinishActivity) {
                                    // Close activity
                                    activity.finish();
                                }
                            });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity activity = getActivity();
        // Assumes the fragment is attached and the application is an AnalyticsApplication, since
        // both are used without checks.
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();

        int itemId = item.getItemId();

        if (itemId == R.id.select_file_menu_search) {
            application.sendEvent("UserAction", "Search button pressed");

            Intent searchIntent = new Intent(activity, SearchActivity.class)
                    .putExtra("InitialFolder", getCurrentBackupFolder());

            startActivity(searchIntent);

            return true;
        }

        if (itemId == R.id.select_file_menu_email) {
            application.sendEvent("UserAction", "Restore from Email pressed");

            // The email item only shows a description dialog; it does not pick a file.
            AlertDialogFragment dialog =
                    AlertDialogFragment.newInstance(
                            getString(R.string.load_from_email_description,
                                    getString(R.string.app_name)));

            showDialogSafely(dialog, null);

            return true;
        }

        if (itemId == R.id.select_file_menu_system_browser) {
            startSystemBrowser();

            return true;
        }

        if (itemId == R.id.select_file_menu_send) {
            // FileOperation.Email is the one processSelectedFile handles by sending the file
            // through sendEmail.
            Intent settingsIntent = new Intent(activity, SelectFileActivity.class)
                    .putExtra("FileOperation", FileOperation.Email)
                    .putExtra("InitialFolder", getCurrentBackupFolder());

            startActivity(settingsIntent);

            return true;
        }

        // Items not handled here go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPreProcessIntentDataUriTaskExecute() {
        // Creates the progress dialog, with no message, before the Uri task runs.
        createProgressDialog(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A rebuilt view starts with no temporary file pending deletion.
        mShouldDeleteTemporaryFiles = false;

        final Activity activity = getActivity();

        Button button = view.findViewById(R.id.restore_file_list_empty_login_to_google_drive_button);

        if (button != null) {
            GoogleDriveHelper googleDriveHelper = GoogleDriveHelper.getInstance();

            // Each cloud button shows the plain provider name when its settings are valid and a
            // "log in to" label otherwise.
            if (googleDriveHelper.areSettingsValid(activity)) {
                button.setText(getString(R.string.google_drive));
            } else {
                button.setText(String.format(getString(R.string.log_in_to), getString(R.string.google_drive)));
            }

            button.setOnClickListener(view1 -> {
                if (activity instanceof IBackupLocationsSwitcher) {
                    GoogleDriveHelper innerGoogleDriveHelper = GoogleDriveHelper.getInstance();

                    ((IBackupLocationsSwitcher) activity).switchBackupLocationTab(1, !innerGoogleDriveHelper.areSettingsValid(activity));
                }
            });
        }

        button = view.findViewById(R.id.restore_file_list_empty_login_to_dropbox_button);

        if (button != null) {
            DropboxHelper dropboxHelper = DropboxHelper.getInstance();

            if (dropboxHelper.areSettingsValid(activity)) {
                button.setText(getString(R.string.dropbox));
            } else {
                button.setText(String.format(getString(R.string.log_in_to), getString(R.string.dropbox)));
            }

            button.setOnClickListener(view1 -> {
                if (activity instanceof IBackupLocationsSwitcher) {
                    DropboxHelper innerDropboxHelper = DropboxHelper.getInstance();

                    ((IBackupLocationsSwitcher) activity).switchBackupLocationTab(2, !innerDropboxHelper.areSettingsValid(activity));
                }
            });
        }

        button = view.findViewById(R.id.restore_file_list_empty_login_to_one_drive_button);

        if (button != null) {
            OneDriveHelper oneDriveHelper = OneDriveHelper.getInstance();

            if (oneDriveHelper.areSettingsValid(activity)) {
                button.setText(getString(R.string.one_drive));
            } else {
                button.setText(String.format(getString(R.string.log_in_to), getString(R.string.one_drive)));
            }

            button.setOnClickListener(view1 -> {
                if (activity instanceof IBackupLocationsSwitcher) {
                    ((IBackupLocationsSwitcher) activity).switchBackupLocationTab(3, !oneDriveHelper.areSettingsValid(activity));
                }
            });
        }

        button = view.findViewById(R.id.restore_file_list_empty_login_to_web_dav_button);

        if (button != null) {
            // The WebDav entry is hidden in this layout.
            button.setVisibility(View.GONE);
        }

        View localFolderView = view.findViewById(R.id.button_local_folder);

        if (localFolderView != null) {
            // The local-folder button opens the system document picker, like the system-browser
            // menu item.
            localFolderView.setOnClickListener(view1 -> startSystemBrowser());
        }

        if (mViewCreated) {
            // If we are coming back from another activity, the view reference in the views and buttons in the
            // fragment change, so we have to reinitialize them.
            mZeroStateView = mFileListView = null;
            // Clearing both references makes updateZeroScreenVisibility find the views in the new
            // layout.
            updateZeroScreenVisibility();
        }

        mViewCreated = true;
    }

    private static void switchToWebDavBackupLocation(Activity activity, WebDavHelper webDavHelper, View view1) {
        // Does nothing when the hosting activity cannot switch tabs; otherwise it opens tab 3 and
        // asks for configuration when the WebDav settings are invalid.
        if (activity instanceof IBackupLocationsSwitcher) {
            ((IBackupLocationsSwitcher)activity).switchBackupLocationTab(3, !webDavHelper.areSettingsValid(activity));
        }
    }

    @Override
    protected boolean providerNeedsConfiguration(Context context) {
        // Local storage needs no setup, so startProviderConfiguration below has nothing to do.
        return false;
    }

    @Override
    protected void startProviderConfiguration(Activity activity) {

    }

    @Override
    public void setTemporaryFileDownloaded() {
        // Marks the selected file as a temporary copy, so a failed verification deletes it and the
        // viewer receives true.
        mShouldDeleteTemporaryFiles = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the page becomes visible, labels only change to the plain name for providers that
        // are now configured; a "log in to" label is not restored here.
        if (isVisibleToUser) {
            View view = getView();
            final FragmentActivity activity = getActivity();

            if (view != null) {
                Button button = view.findViewById(R.id.restore_file_list_empty_login_to_google_drive_button);

                if (button != null) {
                    GoogleDriveHelper googleDriveHelper = GoogleDriveHelper.getInstance();

                    if (googleDriveHelper.areSettingsValid(activity)) {
                        button.setText(getString(R.string.google_drive));
                    }
                }

                button = view.findViewById(R.id.restore_file_list_empty_login_to_dropbox_button);

                if (button != null) {
                    DropboxHelper dropboxHelper = DropboxHelper.getInstance();

                    if (dropboxHelper.areSettingsValid(activity)) {
                        button.setText(getString(R.string.dropbox));
                    }
                }
            }
        }
    }

    @Override
    protected String getWaitMessage() {
        return getString(R.string.searching_for_backup_files);
    }

    @Override
    protected void processFolderSelect(BackupFile backupFile) {
        // Setting this before delegating prevents the zero state from showing again after the user
        // has moved to another folder.
        mFolderChanged = true;

        super.processFolderSelect(backupFile);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    protected void processSelectedFile(BackupFile backupFile) {
        mSelectedBackupFile = backupFile;

        FragmentActivity activity = getActivity();

        if (activity != null) {
            int operation = getFileOperation();

            // A null file is only logged; nothing is opened.
            if (mSelectedBackupFile == null) {
                LogHelper.logError(getContext(), "Can't process selected File. mFileOperation=" + operation);
            } else {
                switch (operation) {
                    case FileOperation.Email:
                        sendEmail(mSelectedBackupFile);

                        break;

                    case FileOperation.View:
                    case FileOperation.Print:
                        // Files flagged with a wrong password are verified again before viewing.
                        // Operations other than FileOperation.Email, FileOperation.View and
                        // FileOperation.Print do nothing here.
                        if (mSelectedBackupFile.hasWrongPassword()) {
                            startFileVerification(BackupFileHelper.getEncryptionPassword(activity),
                                    mSelectedBackupFile);
                        } else {
                            // Files picked from the list are not temporary copies, so the viewer
                            // gets false.
                            startViewer(mSelectedBackupFile, false);
                        }

                        break;
                }
            }
        }
    }

    @Override
    protected void setupDataInAdapter() {
        super.setupDataInAdapter();
        // The zero state is re-evaluated each time new list data is set, since the list may now be
        // empty or non-empty.
        updateZeroScreenVisibility();
    }

    @Override
    protected boolean showListRelatedMenus() {
        return mShowFileRelatedMenus;
    }

    @Override
    protected boolean showSearchMenu() {
        // The search menu is offered only for FileOperation.View.
        return getFileOperation() == FileOperation.View;
    }

    /**
     * Returns a one-file BackupFileListResult and its backup mode to the calling activity as
     * RESULT_OK, then finishes.
     */
    protected void sendFileForRestoreSelection(BackupFile file) {
        Activity activity = getActivity();

        if (activity != null) {
            BackupFileListResult result = new BackupFileListResult();
            result.Files.add(file);

            Intent intent = new Intent()
                    .putExtra("files_to_restore", result)
                    .putExtra("BackupMode", file.getBackupMode());

            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    private void cancelTasks() {
        cancelFileVerification();
        cancelFileLoad();

        if (mProcessIntentDataUriTask != null) {
            // Only a task that is neither finished nor already cancelled is cancelled, and
            // cancel(false) does not interrupt a running background thread.
            if (mProcessIntentDataUriTask.getStatus() != AsyncTask.Status.FINISHED &&
                    !mProcessIntentDataUriTask.isCancelled()) {
                mProcessIntentDataUriTask.cancel(false);
            }
        }
    }

    private void deleteInvalidTemporaryFile() {
        // Only files flagged as temporary are deleted; an IOException is logged and not rethrown.
        if (mShouldDeleteTemporaryFiles && mSelectedBackupFile != null) {
            try {
                FragmentActivity activity = getActivity();
                BackupFileHelper.Instance().deleteFile(activity, mSelectedBackupFile.getFullPath());
            } catch (IOException e) {
                LogHelper.logDebug("Could not delete temporary file", e);
            }
        }
    }

    private Uri getFileProviderUri(String path) {
        Uri uri;

        // On Nougat and newer the Uri comes from FileProvider with the authority "<package
        // name>.provider". A path outside the provider's configured roots throws
        // IllegalArgumentException, and the method returns null so the caller can show an error.
        if (SdkHelper.hasNougat()) {
            try {
                uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".provider",
                        new File(path));
            }
            catch (IllegalArgumentException exception) {
                LogHelper.logError(getContext(), "Failed to get Uri for path " + path, exception);
                return null;
            }
        } else {
            uri = Uri.parse("file://" + path);
        }

        return uri;
    }

    private boolean isCurrentFolderDefault() {
        // False when there is no current folder or its id does not match the "Backup Folder"
        // preference; a missing preference also gives false, because String.equals(null) is false.
        boolean isDefault = false;
        BackupFolder currentBackupFolder = getCurrentBackupFolder();

        if (currentBackupFolder != null) {
            String defaultFolderId = PreferenceHelper.getStringPreference(
                    getActivity(), "Backup Folder");

            isDefault = currentBackupFolder.getId().equals(defaultFolderId);
        }

        return isDefault;
    }

    private void sendEmail(BackupFile backupFile) {
        final Activity activity = getActivity();

        // ACTION_SEND_MULTIPLE is used with a one-element EXTRA_STREAM list.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

        String fullPath = backupFile.getFullPath();
        Uri uri;
        ArrayList<Uri> uris = new ArrayList<>();

        String type = BackupFileHelper.getMimeTypeFromFileName(backupFile.getFileName());

        emailIntent.setType(type);

        // Document-provider paths are already content Uris, so they are parsed directly and read
        // permission is granted to the receiving app; other paths go through FileProvider.
        if (BackupFileHelper.pathUsesDocumentProvider(fullPath)) {
            uri = Uri.parse(fullPath);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = getFileProviderUri(fullPath);
            // Without a Uri there is nothing to attach, so an error is shown and no email is sent.
            if (uri == null) {
                AlertDialogHelper.DisplayMessage(activity, getString(R.string.unknown_error));
                return;
            }
        }

        uris.add(uri);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        long fileSize = BackupFileHelper.Instance().getFileSizeBytes(getActivity(), fullPath);

        // The threshold is 20 × 1024 × 1024 = 20,971,520 bytes; for example, a 25,000,000-byte
        // file gets the large-file note before the instructions, while a file of exactly the
        // threshold does not.
        if (fileSize > 1024 * 1024 * 20) {
            String message = getString(R.string.large_email_check_info, "\"" + backupFile.getFileName() + "\"");
            emailIntent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" +
                    getString(R.string.email_instructions, EMAIL_INSTRUCTIONS_URL));

            // When the user has disabled the warning, the email is sent at once; otherwise the
            // dialog's checkbox can store that choice, OK sends, and cancel has no listener, so
            // nothing is sent.
            if (PreferenceHelper.getBooleanPreference(activity, "disable_large_file_warning")) {
                sendIntent(emailIntent);
            } else {
                AlertDialogHelper.DisplayMessageWithCheckBox(activity, message, R.string.button_ok,
                        (dialog, which, checked) -> {
                            if (checked) {
                                PreferenceHelper.setBooleanPreference(activity,
                                        "disable_large_file_warning", Boolean.TRUE);
                            }
                            sendIntent(emailIntent);
                        }, R.string.button_cancel, null, R.string.do_not_remind, false);
            }
        } else {
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_instructions, EMAIL_INSTRUCTIONS_URL));

            sendIntent(emailIntent);
        }
    }

    private void sendIntent(Intent emailIntent) {
        try {
            // Wrapping the intent in a chooser lets the user pick the sending app; a missing
            // handler is only logged.
            Intent backupIntent = Intent.createChooser(emailIntent, getText(R.string.menu_send));

            startActivity(backupIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            LogHelper.logError(getContext(), "Could not create chooser", ex);
        }
    }

    private void startRestore(BackupFile backupFile) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Restore runs in RestoreActivity with a one-file list, and this activity finishes
            // after starting it.
            Intent restoreIntent = new Intent(activity, RestoreActivity.class);

            BackupFileListResult filesToRestore = new BackupFileListResult();
            filesToRestore.Files.add(backupFile);

            restoreIntent.putExtra("files_to_restore", filesToRestore);

            startActivity(restoreIntent);
            activity.finish();
        }
    }

    private void startSystemBrowser() {
        // The picker is limited to text/xml, and the file operation value serves as the request
        // code; the picked Uri returns through the else branch of onActivityResult.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("text/xml");

        Context context = getContext();

        try {
            startActivityForResult(i, getFileOperation());

            try {
                // Waits one second on the calling thread before showing the hint toast.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogHelper.logError(context, "Could not sleep", e);
            }

            Toast.makeText(
                    context,
                    R.string.folder_selection_hint_2,
                    Toast.LENGTH_SHORT).show();

        } catch (ActivityNotFoundException ex) {
            LogHelper.logError(getContext(), "Could not start system browser", ex);
        }
    }

    private void updateZeroScreenVisibility() {
        // The views are looked up only while either cached reference is missing.
        if (mFileListView == null || mZeroStateView == null) {
            View view = getView();

            if (view != null) {
                mFileListView = view.findViewById(R.id.file_list_main_layout);
                mZeroStateView = view.findViewById(R.id.zero_state_layout);
            }
        }

        // Reset to true before the early return, so list menus stay enabled when the views are not
        // available yet.
        mShowFileRelatedMenus = true;

        if (mFileListView == null || mZeroStateView == null) {
            // Not yet initialized
            return;
        }

        // The zero state shows only for FileOperation.View in the default folder with an empty
        // list, and only before the user has moved to another folder.
        if ((getFileOperation() == FileOperation.View) &&
                !mFolderChanged && isBackupFileListEmpty() && isCurrentFolderDefault()) {
            TextView textView = mZeroStateView.findViewById(R.id.file_list_header_current_folder_textView);
            // getCurrentBackupFolder cannot be null here, because isCurrentFolderDefault returns
            // true only for a non-null folder.
            textView.setText(getCurrentBackupFolder().getName());

            View upView = mZeroStateView.findViewById(R.id.file_list_header_up_imageButton);
            if (upView != null) {
                // The zero-state layout has its own header, so the up button is wired here to the
                // base class's listener.
                upView.setOnClickListener(getUpFolderClickListener());
            }

            mFileListView.setVisibility(View.GONE);
            mZeroStateView.setVisibility(View.VISIBLE);

            mShowFileRelatedMenus = false;

            // Hides the list-related menu items while only the zero state is visible.
            setListRelatedMenuItemsVisible(false);
        } else if (mZeroStateView.getVisibility() == View.VISIBLE && mFileListView.getVisibility() == View.GONE) {
            mFileListView.setVisibility(View.VISIBLE);
            mZeroStateView.setVisibility(View.GONE);

            setListRelatedMenuItemsVisible(true);
        }
    }

    // Activities implementing this can switch to another backup location tab
    public interface IBackupLocationsSwitcher {
        /**
         * Callers in this file pass 1 for Google Drive, 2 for Dropbox and 3 for OneDrive, with
         * startConfiguration true when that provider's settings are not yet valid.
         */
        void switchBackupLocationTab(int tabIndex, boolean startConfiguration);
    }
}
