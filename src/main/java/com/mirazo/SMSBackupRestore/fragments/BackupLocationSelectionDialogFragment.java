/*
 * Lets the user choose where local backups are kept: an app-internal folder, a legacy default
 * folder, or a custom folder from the system document-tree picker, with an in-app folder browser
 * as fallback. Pressing OK checks write access, then compares the choice with the stored "Backup
 * Folder" preference. If the folder changed and the old one holds files, a usage task measures
 * them and the user is asked whether to move them, and a change-folder task does the move. Async
 * task callbacks and child alert dialog clicks come back through tag strings. Pickers are launched
 * from the parent fragment or activity, so that host must pass their results to
 * processActivityResult.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.tasks.ChangeBackupFolderTask;
import com.mirazo.SMSBackupRestore.tasks.GetBackupFileUsageTask;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.io.File;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class BackupLocationSelectionDialogFragment extends
        DialogFragmentCommon implements DialogFragmentCommon.IAlertDialogClickHandler, AsyncTaskFragment.IAsyncTaskCallBacks {
    /**
     * Saved-state key, separate from the arguments bundle, so that a selection made but not yet
     * committed survives recreation of the dialog.
     */
    private static final String BACKUP_FOLDER_BUNDLE_NAME = "backup_folder";
    
    /**
     * Read by initializeDialogComponents. When it is absent, mBackupFolder starts null and
     * initializeLocalOptions falls back to the stored preference.
     */
    private static final String ARGS_BACKUP_FOLDER = "backup_folder";
    /**
     * initializeDialogComponents reads this with a default of true, so arguments without it behave
     * like the no-argument factory.
     */
    private static final String ARGS_ENABLE_LOCATION_ON_SAVE = "enable_location_on_save";
    public static final String DEFAULT_INSTANCE_TAG = "backup_location_selection_dialog_fragment";

    /**
     * Request codes for the in-app browser (3) and the system tree picker (7);
     * processActivityResult ignores every other code.
     */
    private static final int FOLDER_REQUEST_CODE = 3;
    /**
     * Return values of getFolderWriteResult; any value other than SUCCESSFUL is treated as no
     * write access.
     */
    private static final int FOLDER_WRITE_RESULT_SUCCESSFUL = 0;
    private static final int FOLDER_WRITE_RESULT_FAILED = 1;

    private static final int SYSTEM_STORAGE_REQUEST_CODE = 7;

    /**
     * Tags for the child alert dialogs; the positive and negative click handlers switch on these
     * to decide the next step.
     */
    private static final String EXTERNAL_STORAGE_WARNING_DIALOG_TAG = "external_storage_warning";
    private static final String ERROR_FETCHING_BACKUP_FILE_USAGE_TAG = "error_fetching_backup_file_usage";
    private static final String MOVE_FILES_CONFIRMATION_DIALOG_TAG = "move_files_confirmation_dialog";
    private static final String NO_RETENTION_TRACKING_CONFIRMATION_DIALOG_TAG = "no_retention_tracking_confirmation_dialog";
    private static final String UNABLE_TO_MOVE_FILES_DIALOG_TAG = "unable_to_move_files_dialog";
    private static final String START_FOLDER_PICKER_DIALOG_TAG = "start_folder_picker";

    /**
     * Created in onAsyncTaskPreExecute for the two tasks and dismissed in onAsyncTaskPostExecute.
     */
    ProgressDialogFragment mProgressDialog = null;

    private String mBackupFolder;
    /**
     * Set by the custom radio button's checked listener and used only to pick the error text when
     * a plain folder can't be created.
     */
    private boolean mUsingCustomFolder;
    /**
     * Text shown for a custom folder: the document name for picker results, otherwise the raw
     * path.
     */
    private String mBackupFolderDisplayName;
    private AlertDialog mBackupLocationSelectionDialog;
    private TextView mInternalWarningTextView;
    private TextView mCustomLocalFolderTextView;

    private TextView mDefaultLocationNotSupportedTextView;
    private View mPrimaryLocalRadioButtonOptions;

    /**
     * Set in setupParentHandler and cleared in removeParentHandler. Pickers launch from mFragment
     * when it is set, otherwise from mActivity, so results reach whichever host launched them.
     */
    private Fragment mFragment;
    private Activity mActivity;
    private IBackupLocationSelectionHandler mBackupLocationSelectionHandler;
    private boolean mEnableLocationOnSave;

    /**
     * Implemented by the parent fragment or activity. The tag passed is this dialog's own tag, and
     * enableLocalBackups mirrors the enableLocationOnSave argument.
     */
    public interface IBackupLocationSelectionHandler {
        void onBackupLocationSelected(String dialogTag, String backupFolder, boolean enableLocalBackups);
        void onBackupLocationSelectionDialogCancelled(String tag);
    }

    /**
     * Shorthand that also turns on local backups ("keep_backups_locally") when a selection is
     * saved.
     */
    public static BackupLocationSelectionDialogFragment createLocalBackupOptionsDialog() {
        return createLocalBackupOptionsDialog(true);
    }

    /**
     * Passes only the enable flag. No initial folder is put in the arguments, so the dialog starts
     * from the stored preference.
     */
    public static BackupLocationSelectionDialogFragment createLocalBackupOptionsDialog(boolean enableLocationOnSave) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGS_ENABLE_LOCATION_ON_SAVE, enableLocationOnSave);

        BackupLocationSelectionDialogFragment dialog = new BackupLocationSelectionDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAsyncTaskPostExecute(String taskTag, Object result) {
        // The progress dialog is dismissed only while the host activity is alive and not
        // finishing.
        if (mProgressDialog != null && mActivity != null && !mActivity.isFinishing()) {
            dismissDialogSafely(mProgressDialog);
        }

        // A BackupFileUsage result from the usage task means the old folder holds files that may
        // need moving.
        if ("get_backup_file_usage_task".equals(taskTag)) {
            if (result != null) {
                BackupFileHelper.BackupFileUsage usage = (BackupFileHelper.BackupFileUsage) result;
                // Free space is measured at the new folder. For example, 40 MB of backups with 100
                // MB free offers the move, while 40 MB with 30 MB free shows the not-enough-space
                // dialog.
                long availableSpace = StorageHelper.getAvailableStorage(getContext(), mBackupFolder);
                if (availableSpace >= usage.getTotalBytes()) {
                    showMoveFilesDialog(usage, availableSpace);
                }
                else {
                    showNotEnoughSpaceDialog(usage, availableSpace);
                }
            }
            else {
                // A null usage result shows an error whose second button, handled in
                // onDialogNegativeClick, sends logs.
                showDialogSafely(AlertDialogFragment.newInstance(null,
                                getString(R.string.something_went_wrong_send_logs),
                                getString(R.string.button_ok), getString(R.string.send_log)),
                        ERROR_FETCHING_BACKUP_FILE_USAGE_TAG);
            }
        }
        else if ("change_backup_folder_task".equals(taskTag)) {
            // The change-folder task signals success with null. Any other result is shown as text,
            // and the selection is not committed, so the main dialog stays open.
            if (result == null) {
                handleBackupLocationSelectionResult();
            }
            else {
                showDialogSafely(AlertDialogFragment.newInstance(result.toString()), null);
            }
        }
    }

    @Override
    public void onAsyncTaskPreExecute(String taskTag) {
        // Only these two tasks get a progress dialog; the tag strings must match those passed to
        // addFragmentSafely.
        if ("change_backup_folder_task".equals(taskTag) || "get_backup_file_usage_task".equals(taskTag)) {
            Context context = getContext();
            // With no context (the fragment is detached), no progress dialog is created, and
            // onAsyncTaskPostExecute skips dismissal because mProgressDialog stays null or stale.
            if (context == null) {
                return;
            }

            mProgressDialog = new ProgressDialogFragment.Builder(context)
                    .setMessage(getString(R.string.please_wait)).build();
            showDialogSafely(mProgressDialog, null);
        }
    }

    @Override
    public void onAsyncTaskProgressUpdate(String taskTag, Integer... progressDetails) {
        // no-op
    }

    @Override
    public void onAsyncTaskCancelled(String taskTag, Object result) {
        // no-op
    }

    /**
     * Handler for dialog cancellation.
     *
     * @param dialog  Dialog which was cancelled.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reports with this fragment's tag so the handler can tell which selection dialog was
        // cancelled.
        if (mBackupLocationSelectionHandler != null) {
            mBackupLocationSelectionHandler.onBackupLocationSelectionDialogCancelled(this.getTag());
        }
    }

    @Override
    public void onDialogCancel(String dialogInstanceTag, DialogInterface dialog) {
        // Cancelling any child alert dialog also counts as cancelling the whole selection;
        // dialogInstanceTag is ignored.
        if (mBackupLocationSelectionHandler != null) {
            mBackupLocationSelectionHandler.onBackupLocationSelectionDialogCancelled(this.getTag());
        }
    }

    @Override
    public void onDialogDismiss(String dialogInstanceTag, DialogInterface dialog) {
        // No-op
    }

    /**
     * Handler for Dialog negative button click events.
     *
     * @param dialogTag  Dialog tag in case there are multiple dialogs shown from this class.
     * @param dialog  Dialog which triggered the event.
     * @param which  Button which was clicked.
     */
    @Override
    public void onDialogNegativeClick(String dialogTag, DialogInterface dialog, int which) {
        // Dialogs shown with a null tag, such as plain error messages, take no follow-up action.
        if (TextUtils.isEmpty(dialogTag)) {
            return;
        }
        switch (dialogTag) {
            case MOVE_FILES_CONFIRMATION_DIALOG_TAG:
                // Declining the move does not commit yet. It asks whether to use the new folder
                // without retention tracking, and Yes there commits through onDialogPositiveClick.
                showDialogSafely(AlertDialogFragment.newInstance(null,
                        getString(R.string.no_retention_tracking_for_new_folder), getString(R.string.button_yes),
                        getString(R.string.button_no)), NO_RETENTION_TRACKING_CONFIRMATION_DIALOG_TAG);
                break;
            case ERROR_FETCHING_BACKUP_FILE_USAGE_TAG:
                LogHelper.sendLogs(getContext(), ERROR_FETCHING_BACKUP_FILE_USAGE_TAG);
                break;
        }
    }

    /**
     * Handler for Dialog neutral button click events.
     *
     * @param dialogTag  Dialog tag in case there are multiple dialogs shown from this class.
     * @param dialog  Dialog which triggered the event.
     * @param which  Button which was clicked.
     */
    @Override
    public void onDialogNeutralClick(String dialogTag, DialogInterface dialog, int which) {
        // No-op
    }

    /**
     * Handler for Dialog positive button click events.
     *
     * @param dialogTag  Dialog tag in case there are multiple dialogs shown from this class.
     * @param dialog  Dialog which triggered the event.
     * @param which  Button which was clicked.
     */
    @Override
    public void onDialogPositiveClick(String dialogTag, DialogInterface dialog, int which) {
        if (TextUtils.isEmpty(dialogTag)) {
            return;
        }
        switch (dialogTag) {
            case MOVE_FILES_CONFIRMATION_DIALOG_TAG:
                // The preference still holds the old folder, because it is overwritten only after
                // a successful commit; the task moves files from it into mBackupFolder.
                String oldBackupFolder = PreferenceHelper.getStringPreference(getContext(), "Backup Folder");
                addFragmentSafely(ChangeBackupFolderTask.newInstance(oldBackupFolder, mBackupFolder),
                        "change_backup_folder_task");
                break;
            // Follows the no-write-access dialog from checkContentProviderPermissionsForFolder, so
            // OK re-opens the picker for a new grant.
            case START_FOLDER_PICKER_DIALOG_TAG:
                startSystemFolderPicker();
                break;
            // Each of these confirmations commits the selection without moving files. For the
            // not-enough-space dialog, No has no case in the negative handler, so the main dialog
            // simply stays open.
            case UNABLE_TO_MOVE_FILES_DIALOG_TAG:
            case NO_RETENTION_TRACKING_CONFIRMATION_DIALOG_TAG:
            case EXTERNAL_STORAGE_WARNING_DIALOG_TAG:
                handleBackupLocationSelectionResult();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BACKUP_FOLDER_BUNDLE_NAME, mBackupFolder);
    }

    /**
     * The host's activity-result handler must call this. Results for other request codes pass
     * through untouched.
     */
    public void processActivityResult(int request, int result, Intent data, Context context) {
        if (request == FOLDER_REQUEST_CODE || request == SYSTEM_STORAGE_REQUEST_CODE) {
            handleStorageRequestCodeResult(request, result, data, context);
        }
    }

    @Override
    protected AlertDialog createAlertDialog(Context context, Bundle savedInstanceState) {
        // A saved selection replaces any argument value before initializeLocalOptions reads
        // mBackupFolder below.
        if (savedInstanceState != null)  {
            mBackupFolder = savedInstanceState.getString(BACKUP_FOLDER_BUNDLE_NAME);
        }

        mBackupLocationSelectionDialog = new MaterialAlertDialogBuilder(context).create();
        mBackupLocationSelectionDialog.setTitle(R.string.configure_local_backup_location);

        View localBackupLayout = LayoutInflater.from(context).inflate(R.layout.backup_location_selection_dialog, null);
        mPrimaryLocalRadioButtonOptions = localBackupLayout.findViewById(R.id.local_backup_location_options_radioGroup);
        mInternalWarningTextView = localBackupLayout.findViewById(R.id.backup_folder_dialog_primary_internal_warning_textView);
        mCustomLocalFolderTextView = localBackupLayout.findViewById(R.id.backup_folder_dialog_folder_textView);
        mDefaultLocationNotSupportedTextView = localBackupLayout.findViewById(R.id.backup_folder_dialog_default_not_supported_textView);
        mBackupLocationSelectionDialog.setView(localBackupLayout);

        // Placeholder listeners only make the buttons exist. The real handlers are attached in
        // onShow directly on the Button views, which replaces the default auto-dismiss, so a
        // failed validation leaves the dialog open.
        mBackupLocationSelectionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok), (dialog, which) -> { });
        mBackupLocationSelectionDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_browse), (dialog, which) -> { });

        mBackupLocationSelectionDialog.setOnShowListener(dialogInterface -> {
            final AlertDialog dialog =  (AlertDialog) dialogInterface;
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                // An empty selection falls back to the current default folder before validation.
                if (TextUtils.isEmpty(mBackupFolder)) {
                    mBackupFolder = BackupFileHelper.Instance().getDefaultBackupFolder(context);
                }
                processLocalFolderSelections();
            });

            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(view -> {
                startSystemFolderPicker();
            });
        });

        // Runs after the layout views are bound, because it updates the radio buttons and text
        // views found above.
        initializeLocalOptions(context);
        mPrimaryLocalRadioButtonOptions.setVisibility(View.VISIBLE);

        // Button views may not exist before the dialog is shown, so this can be null; the onShow
        // listener handles the neutral button once it exists.
        Button neutralButton = mBackupLocationSelectionDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setEnabled(true);
            neutralButton.setText(R.string.button_browse);
        }
        return mBackupLocationSelectionDialog;
    }

    @Override
    protected void initializeDialogComponents(Bundle arguments) {
        // May be null; initializeLocalOptions then reads the stored preference.
        mBackupFolder = arguments.getString(ARGS_BACKUP_FOLDER);
        mEnableLocationOnSave = arguments.getBoolean(ARGS_ENABLE_LOCATION_ON_SAVE, true);
    }

    @Override
    protected void removeParentHandler() {
        mFragment = null;
        mActivity = null;
        mBackupLocationSelectionHandler = null;
    }

    @Override
    protected void setupParentHandler(Context context) {
        // A parent fragment implementing the handler interface takes priority over the activity.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            mFragment = fragment;
        }

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

        if (mFragment != null && mFragment instanceof IBackupLocationSelectionHandler){
            mBackupLocationSelectionHandler = (IBackupLocationSelectionHandler) mFragment;
        }
        else if (mActivity != null && mActivity instanceof IBackupLocationSelectionHandler){
            mBackupLocationSelectionHandler = (IBackupLocationSelectionHandler) mActivity;
        }
    }

    /**
     * Returns true only if a persisted grant with write permission covers mBackupFolder and the
     * resolved document is writable. Otherwise it shows a dialog whose OK re-opens the picker.
     */
    private boolean checkContentProviderPermissionsForFolder() {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        boolean haveWriteAccess = false;
        List<UriPermission> permissionUris = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : permissionUris) {
            // Prefix match, so a folder string built under a granted tree URI (longer than the
            // tree URI itself) still matches that grant.
            if (mBackupFolder.startsWith(uriPermission.getUri().toString())) {
                LogHelper.logDebug("Found matching Uri for custom folder in getPersistedUriPermissions");
                if (uriPermission.isWritePermission()) {
                    // Stops at the first matching write grant. Read-only matches are logged and
                    // the search continues.
                    haveWriteAccess = true;
                    break;
                }
                else {
                    LogHelper.logError(getContext(), uriPermission.getUri() + " does not have Write permissions");
                }
            }
        }

        if (!haveWriteAccess) {
            showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.no_write_access_to_folder)),
                    START_FOLDER_PICKER_DIALOG_TAG);
            return false;
        }

        // Even with a grant, the folder document itself must report writable, for example after it
        // was deleted or its storage was removed.
        DocumentFile documentFile = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, mBackupFolder);
        if (!documentFile.canWrite()) {
            showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.no_write_access_to_folder)),
                    START_FOLDER_PICKER_DIALOG_TAG);
            return false;
        }
        return true;
    }

    /**
     * Decides whether a move is needed. Same folder or an empty old folder commits directly;
     * otherwise the usage task starts, and its result comes back through onAsyncTaskPostExecute.
     */
    private void confirmAndMoveFiles(String oldBackupFolder) {
        Context context = getContext();

        String newFolderCompareString = mBackupFolder;
        String oldFolderCompareString = oldBackupFolder;
        boolean oldFolderSupportsContentResolver = BackupFileHelper.pathUsesDocumentProvider(oldBackupFolder);
        boolean newFolderSupportsContentResolver = BackupFileHelper.pathUsesDocumentProvider(mBackupFolder);

        // If one is using Document Provider and the other isn't, we need to get the real file paths for both for compare
        if (oldFolderSupportsContentResolver != newFolderSupportsContentResolver) {
            if (oldFolderSupportsContentResolver) {
                oldFolderCompareString = BackupFileHelper.Instance().getDirectFolderPath(context, oldBackupFolder);
            }
            if (newFolderSupportsContentResolver) {
                newFolderCompareString = BackupFileHelper.Instance().getDirectFolderPath(context, mBackupFolder);
            }
        }
        // The strings are now comparable. For example, an old plain path and a new tree URI that
        // resolves to that same path count as equal and skip the move.
        if (oldFolderCompareString.equals(newFolderCompareString)) {
            LogHelper.logDebug("Source and target folders are the same, no need to move files");
            handleBackupLocationSelectionResult();
        }
        else if (BackupFileHelper.Instance().folderContainsFiles(getContext(), oldBackupFolder)) {
            // The task tag must match the one checked in onAsyncTaskPreExecute and
            // onAsyncTaskPostExecute.
            addFragmentSafely(GetBackupFileUsageTask.newInstance(), "get_backup_file_usage_task");
        }
        else {
            handleBackupLocationSelectionResult();
        }
    }

    private String getDisplayNameForSystemBrowserPath() {
        return BackupFileHelper.Instance().getFolderDisplayName(getContext(), mBackupFolder);
    }

    /**
     * Creates a temporary file and deletes it again. Only an exception counts as failure, so
     * createNewFile returning false because the file already exists still passes. The finally
     * block cleans up even when the catch returns FAILED.
     */
    private static int getFolderWriteResult(Context context, String folderPath) {
        LogHelper.logDebug("Checking if " + folderPath + " is writable.");
        // Create a test file to see whether we have write access
        File testFile = new File(folderPath + File.separatorChar + "_backup_restore_temp_file.txt");
        try {
            testFile.createNewFile();
        }
        catch (Exception e) {
            LogHelper.logError(context, "Error Creating Test File directly", e);
            return FOLDER_WRITE_RESULT_FAILED;
        }
        finally {
            try {
                if(testFile.exists())
                    testFile.delete();
            }
            catch (Exception e) {
                LogHelper.logDebug("Couldn't delete temp file:" + testFile.getAbsolutePath(), e);
            }
        }
        return FOLDER_WRITE_RESULT_SUCCESSFUL;
    }

    /**
     * This is the only place a selection is committed, the main dialog dismissed and the handler
     * told (with this dialog's tag first). Every accepted path ends here. "keep_backups_locally"
     * is switched on only when the dialog was created with enableLocationOnSave.
     */
    private void handleBackupLocationSelectionResult() {
        Context context = getContext();
        // Without this flag the folder is saved but "keep_backups_locally" is left as it was.
        if (mEnableLocationOnSave) {
            PreferenceHelper.setBooleanPreference(context, "keep_backups_locally", true);
        }
        PreferenceHelper.setStringPreference(context, "Backup Folder", mBackupFolder);
        // The main dialog is dismissed before the handler is told, so the handler sees a closed
        // dialog.
        mBackupLocationSelectionDialog.dismiss();
        if (mBackupLocationSelectionHandler != null) {
            mBackupLocationSelectionHandler.onBackupLocationSelected(getTag(), mBackupFolder, mEnableLocationOnSave);
        }
    }

    /**
     * Applies a folder returned by either picker to mBackupFolder and refreshes the radio options.
     * A cancelled or empty result keeps the previous selection.
     */
    private void handleStorageRequestCodeResult(int request, int result, Intent data, Context context) {
        String tempBackupFolder = null;
        // Used when the user picks a storage root, so backups go into a named subfolder rather
        // than the root itself.
        String folderName = BackupFileHelper.Instance().getDefaultBackupFolderName();

        if (request == FOLDER_REQUEST_CODE) {
            if(result == Activity.RESULT_OK) {
                // The in-app browser returns a BackupFolder whose id is used as the folder path.
                BackupFolder selectedFolder = (BackupFolder) data.getSerializableExtra("BackupFolder");
                if (selectedFolder != null) {
                    tempBackupFolder = selectedFolder.getId();
                }
            }

            if (!TextUtils.isEmpty(tempBackupFolder)) {
                mBackupFolder = tempBackupFolder;
            }
            initializeLocalOptions(context);
        }
        else if (request == SYSTEM_STORAGE_REQUEST_CODE) {
            if(result == Activity.RESULT_OK) {
                Uri treeUri = data.getData();
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
                LogHelper.logDebug("processActivityResult got folder: " + documentFile.getName() + " with Uri: " + treeUri);

                // Takes a persistable read and write grant so access survives restarts;
                // checkContentProviderPermissionsForFolder later looks for exactly this grant.
                int takeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                tempBackupFolder = treeUri.toString();
                mBackupFolderDisplayName = documentFile.getName();
                // A tree URI ending in the percent-encoded colon has nothing after the volume
                // prefix, meaning a storage root was picked.
                if (tempBackupFolder.endsWith("%3A")) {
                    DocumentFile[] files = documentFile.listFiles();
                    boolean matchFound = false;
                    // The first writable entry with the default name decides. If it is a file
                    // rather than a directory, the root stays selected and no folder is created.
                    for (DocumentFile file : files) {
                        if (file.canWrite() && file.getName().equals(folderName)) {
                            matchFound = true;
                            if (file.isDirectory()) {
                                tempBackupFolder = new BackupFile(treeUri.toString(), folderName, 0, true).getFullPath();
                                mBackupFolderDisplayName = folderName;
                            }
                            break;
                        }
                    }
                    // With no match, the default-named folder is created under the root. If that
                    // throws, the error is logged and the root URI is kept.
                    if (!matchFound) {
                        try {
                            DocumentFile newFolder = documentFile.createDirectory(folderName);
                            tempBackupFolder = new BackupFile(treeUri.toString(), folderName, 0, true).getFullPath();
                            mBackupFolderDisplayName = newFolder.getName();
                        }
                        catch (Exception e) {
                            LogHelper.logError(context,"Could not create a folder, using storage root", e);
                        }
                    }
                }
            }
            // Shared by both branches: only a non-empty result replaces the selection, and
            // initializeLocalOptions then re-syncs the radio buttons and text.
            if (!TextUtils.isEmpty(tempBackupFolder)) {
                mBackupFolder = tempBackupFolder;
            }
            initializeLocalOptions(context);
        }
    }

    /**
     * A non-null list counts as having an SD card; this only changes the default option's label.
     */
    private boolean hasExternalSdCard() {
        return (StorageHelper.getExternalStorageCardPaths(getContext()) != null);
    }

    /**
     * Attaches the radio listeners first and then checks the button that matches mBackupFolder.
     * Checking a button fires its listener, so choosing the internal option also writes
     * internalAppFolder into mBackupFolder.
     */
    private void initializeLocalOptions(Context context) {
        String defaultBackupFolder = BackupFileHelper.Instance().getLegacyDefaultBackupFolder();
        String internalAppFolder = BackupFileHelper.Instance().getInternalAppFolder(context);

        final RadioButton internalLocationRadioButton = mPrimaryLocalRadioButtonOptions.findViewById(R.id.backup_folder_dialog_internal_app_folder_radioButton);
        final RadioButton defaultLocationRadioButton = mPrimaryLocalRadioButtonOptions.findViewById(R.id.backup_folder_dialog_default_location_radioButton);

        if (hasExternalSdCard()) {
            defaultLocationRadioButton.setText(R.string.default_app_folder_on_phone);
        }
        final RadioButton customLocationRadioButton = mPrimaryLocalRadioButtonOptions.findViewById(R.id.backup_folder_dialog_custom_location_radioButton);

        internalLocationRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Selecting the internal folder shows a warning, which is hidden again when
                // another option is picked.
                mCustomLocalFolderTextView.setText(internalAppFolder);
                mBackupFolder = internalAppFolder;
                mInternalWarningTextView.setVisibility(View.VISIBLE);
            }
            else {
                mInternalWarningTextView.setVisibility(View.GONE);
            }
        });

        defaultLocationRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mCustomLocalFolderTextView.setText(defaultBackupFolder);
                mBackupFolder = defaultBackupFolder;
            }
        });

        // Checking the custom option only records a flag; the folder itself comes from the picker
        // via processActivityResult.
        customLocationRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> mUsingCustomFolder = isChecked);

        // Every click, even on an already checked button, opens the system picker.
        customLocationRadioButton.setOnClickListener(view -> startSystemFolderPicker());

        // With no argument, saved-state value or earlier pick, the stored preference is the
        // starting selection.
        if (TextUtils.isEmpty(mBackupFolder)) {
            mBackupFolder = PreferenceHelper.getStringPreference(getContext(), "Backup Folder");
        }
        // Empty or internal selects the internal option. The legacy default option is hidden
        // whenever it isn't the current folder.
        if (TextUtils.isEmpty(mBackupFolder) || mBackupFolder.equals(internalAppFolder)) {
            internalLocationRadioButton.setChecked(true);
            defaultLocationRadioButton.setVisibility(View.GONE);
            mDefaultLocationNotSupportedTextView.setVisibility(View.GONE);
        }
        else if (mBackupFolder.equals(defaultBackupFolder)){
            defaultLocationRadioButton.setChecked(true);

            if (SdkHelper.hasAndroid11()) {
                defaultLocationRadioButton.setEnabled(false);
                mDefaultLocationNotSupportedTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Anything else is a custom folder: content URIs show a resolved display name, and
            // plain paths show as-is.
            if (isCurrentBackupFolderFromSystemBrowser()) {
                mBackupFolderDisplayName = getDisplayNameForSystemBrowserPath();
            }
            else {
                mBackupFolderDisplayName = mBackupFolder;
            }
            mCustomLocalFolderTextView.setText(mBackupFolderDisplayName);
            customLocationRadioButton.setChecked(true);
            defaultLocationRadioButton.setVisibility(View.GONE);
            mDefaultLocationNotSupportedTextView.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentBackupFolderFromSystemBrowser() {
        return !TextUtils.isEmpty(mBackupFolder) && mBackupFolder.startsWith("content://");
    }

    /**
     * Validates the selection on OK and stops at the first failure, leaving the dialog open with
     * an error. It then commits directly or goes through the move flow.
     */
    private void processLocalFolderSelections() {
        if (isCurrentBackupFolderFromSystemBrowser()) {
            if (!checkContentProviderPermissionsForFolder()) {
                return;
            }
        }
        else {
            // A trailing separator is appended, for example "/storage/Backups" becomes
            // "/storage/Backups/", before the folder is created, tested and compared with the
            // stored preference.
            if (!mBackupFolder.endsWith("/")) {
                mBackupFolder += "/";
            }
            File file = new File(mBackupFolder);

            if (!file.exists()) {
                if (!file.mkdirs()) {
                    LogHelper.logError(getContext(), "Failed to create folder " + mBackupFolder);
                    AlertDialogFragment dialogFragment;
                    // A failed mkdirs on a user-chosen folder is reported as no write access, and
                    // on a built-in option as a creation failure.
                    if (mUsingCustomFolder) {
                        dialogFragment = AlertDialogFragment.newInstance(getString(R.string.no_write_access_to_folder));
                    }
                    else {
                        dialogFragment = AlertDialogFragment.newInstance(getString(R.string.could_not_create_folder));
                    }
                    showDialogSafely(dialogFragment, null);
                    return;
                }
            }

            if (getFolderWriteResult(getContext(), mBackupFolder) != FOLDER_WRITE_RESULT_SUCCESSFUL) {
                showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.no_write_access_to_folder)), null);
                return;
            }
        }

        String oldBackupFolder = PreferenceHelper.getStringPreference(getContext(), "Backup Folder");
        // With no stored folder (first setup) the choice is committed directly; a differing folder
        // goes through the move check first.
        if (!TextUtils.isEmpty(oldBackupFolder) && !mBackupFolder.equals(oldBackupFolder)) {
            confirmAndMoveFiles(oldBackupFolder);
        }
        else {
            handleBackupLocationSelectionResult();
        }
    }

    /**
     * Yes starts the change-folder task, and No leads to the no-retention-tracking question.
     */
    private void showMoveFilesDialog(BackupFileHelper.BackupFileUsage usage, long availableBytes) {
        int count = usage.getNumFiles();
        String message = getString(R.string.confirm_move_backup_files_to_new_folder,
                getResources().getQuantityString(R.plurals.number_of_backup_files, count, count),
                StorageHelper.getSizeDisplay(usage.getTotalBytes()),
                StorageHelper.getSizeDisplay(availableBytes));
        showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.confirm_files_move_title,
                        getResources().getQuantityString(R.plurals.files, count, count)), Common.fromHtml(message),
                        getString(R.string.button_yes), getString(R.string.button_no)),
                MOVE_FILES_CONFIRMATION_DIALOG_TAG);
    }

    /**
     * Shown when free space is below the backup size. Yes commits the new folder without moving
     * anything.
     */
    private void showNotEnoughSpaceDialog(BackupFileHelper.BackupFileUsage usage, long availableBytes) {
        int count = usage.getNumFiles();
        String message = getString(R.string.cant_move_backup_files_to_new_folder,
                getResources().getQuantityString(R.plurals.number_of_backup_files, count, count),
                StorageHelper.getSizeDisplay(usage.getTotalBytes()),
                StorageHelper.getSizeDisplay(availableBytes),
                getResources().getQuantityString(R.plurals.the_files, count, count));
        showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.unable_to_move_files_title,
                        getResources().getQuantityString(R.plurals.files, count, count)), Common.fromHtml(message),
                        getString(R.string.button_yes), getString(R.string.button_no)),
                UNABLE_TO_MOVE_FILES_DIALOG_TAG);
    }

    /**
     * Fallback browser used when no system tree picker exists. It starts at the given folder, or
     * the default folder when none is given, and reports back under FOLDER_REQUEST_CODE.
     */
    private void startSelectFileActivityToSelectFolder(String initialFolderLocation) {
        if (TextUtils.isEmpty(initialFolderLocation)) {
            initialFolderLocation = BackupFileHelper.Instance().getDefaultBackupFolder(getContext());
        }
        Intent intent = new Intent(getContext(), SelectFileActivity.class);
        intent.putExtra("FileOperation", FileOperation.SelectFolder)
                .putExtra("InitialFolder", new BackupFolder(initialFolderLocation, initialFolderLocation));
        // Launched from the host so the result goes to its handler, which must forward it to
        // processActivityResult.
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, FOLDER_REQUEST_CODE);
        }
        else {
            mActivity.startActivityForResult(intent, FOLDER_REQUEST_CODE);
        }
    }

    private void startSystemFolderPicker() {
        try {
            if (mFragment != null) {
                mFragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SYSTEM_STORAGE_REQUEST_CODE);
            }
            else {
                mActivity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SYSTEM_STORAGE_REQUEST_CODE);
            }

            // Wait briefly before showing the folder selection hint
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                LogHelper.logError(getContext(), "Could not sleep", e);
            }
            // The hint toast appears only if the picker launched without an exception.
            Toast.makeText(getContext(), R.string.folder_selection_hint_2, Toast.LENGTH_SHORT).show();
        }
        catch (ActivityNotFoundException e) {
            String currentLocation = mBackupFolder;
            LogHelper.logError(getContext(), "Could not start system folder picker, trying old version now", e);
            if (currentLocation.startsWith("content://")) {
                currentLocation = BackupFileHelper.Instance().getDefaultBackupFolder(getContext());
            }
            startSelectFileActivityToSelectFolder(currentLocation);
        }
    }
}
