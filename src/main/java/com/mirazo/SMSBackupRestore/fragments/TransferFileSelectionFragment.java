/*
 * Lets the user choose what to send to another device over Wi-Fi Direct: either a new backup of
 * the current messages and call logs, or the newest existing backup files in the default folder.
 * At creation a background task finds the newest calls and messages files and stores the result in
 * mMostRecentBackupFiles, which then enables the most-recent radio button and switches, whether
 * the view exists yet or not. On the transfer button, getFileSelection turns the radio button and
 * switch states into one of four selection strings. Existing files are sent directly; otherwise a
 * backup service runs, and its completion callback hands the new files to the same transfer
 * routine. Transfers run on their own thread and report through a progress dialog, then a
 * completion dialog whose positive button finishes the activity.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Each override handles only its own dialog or task tags and passes every other tag to
 * TransferFragment unchanged.
 */
public class TransferFileSelectionFragment extends TransferFragment {

    /**
     * Taken from the holder once in onAttach; if the holder has none it stays null, and onCreate
     * then skips registering the receiver and starting the search.
     */
    private WifiDirectHelper mWifiDirectHelper;

    /**
     * Set only by markTransferFailed, so the cancelled result of the backup it cancels dismisses
     * the progress dialog without finishing the activity.
     */
    private boolean mDoNotFinishOnCancel;

    /**
     * Disabled when the search found no messages file; its checked state decides whether the
     * newest messages file is sent.
     */
    private Switch mMessagesSwitch;

    /**
     * Disabled when the search found no calls file; its checked state decides whether the newest
     * calls file is sent.
     */
    private Switch mCallsSwitch;

    /**
     * Checked when the view is created; while checked, getFileSelection returns CURRENT_STATE
     * whatever the switches say.
     */
    private RadioButton mCurrentStateRadioButton;

    /**
     * Kept disabled while no search result is stored or while the search task runs.
     */
    private RadioButton mMostRecentRadioButton;

    // Most recent backup files found in the default folder.
    private BackupFileListResult mMostRecentBackupFiles;

    /**
     * Selection values returned by getFileSelection and matched in onTransferButtonClicked; each
     * MOST_RECENT value names which existing files to send.
     */
    public static final String MOST_RECENT_CALLS = "most_recent_calls";
    public static final String MOST_RECENT_MESSAGES = "most_recent_messages";
    public static final String MOST_RECENT_MESSAGES_CALLS = "most_recent_messages_calls";
    public static final String CURRENT_STATE = "current_state";

    /**
     * These tags tell the progress dialog, the search task and the completion dialog apart in the
     * shared dialog and task callbacks.
     */
    private static final String TAG_TRANSFER_SEND_PROGRESS_DIALOG_FRAGMENT = "transfer_send_progress_dialog_fragment";
    private static final String TAG_FIND_BACKUP_FILES_TASK = "find_backup_files";
    private static final String TAG_TRANSFER_COMPLETE = "transfer_complete";

    @Retention(RetentionPolicy.SOURCE)
    @interface TransferFileSelection {}

    /**
     * Only a CURRENT_STATE selection can have a backup running, so only then is it cancelled; the
     * flag is set before the broadcast so handleBackupRestoreComplete sees it when the cancelled
     * result arrives.
     */
    @Override
    public void markTransferFailed(final String transferErrorMessage, final Intent intent) {
        // Cancel the running backup without finishing the activity.
        if (CURRENT_STATE.equals(getFileSelection())) {
            mDoNotFinishOnCancel = true;
            sendCancelBroadcast();
        }

        super.markTransferFailed(transferErrorMessage, intent);
    }

    @Override
    public void onAsyncTaskPostExecute(final String asyncTaskFragmentTag, final Object asyncTaskResponse) {
        // The stored result is kept even without a view, because onCreateView reads it later.
        if (TAG_FIND_BACKUP_FILES_TASK.equals(asyncTaskFragmentTag)) {
            mMostRecentBackupFiles = (BackupFileListResult) asyncTaskResponse;
            // Without a view, onCreateView applies the stored result once the view exists.
            final View rootView = getView();
            if (rootView != null) {
                updateMostRecentBackupSwitches(rootView);

                // The radio button is enabled only if at least one switch is still enabled after
                // the update, that is, at least one kind of backup file was found.
                if (mCallsSwitch.isEnabled() || mMessagesSwitch.isEnabled()) {
                    mMostRecentRadioButton.setEnabled(true);
                }
            }
        } else {
            super.onAsyncTaskPostExecute(asyncTaskFragmentTag, asyncTaskResponse);
        }
    }

    @Override
    public void onAsyncTaskPreExecute(final String asyncTaskFragmentTag) {
        // The null check covers a search that starts before onCreateView has assigned the radio
        // button.
        if (TAG_FIND_BACKUP_FILES_TASK.equals(asyncTaskFragmentTag)) {
            if (mMostRecentRadioButton != null) {
                mMostRecentRadioButton.setEnabled(false);
            }
        } else {
            super.onAsyncTaskPreExecute(asyncTaskFragmentTag);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Runs the lookup only once, so a second attach keeps the helper already held.
        if (mWifiDirectHelper == null) {
            mWifiDirectHelper = getTransferFragmentHolder().getWifiDirectHelper();

            // mWifiDirectHelper can be null in case the system killed the activity but not the process.
            if (mWifiDirectHelper == null) {
                LogHelper.logError(context, "TransferFragmentHolder doesn't have a reference to WifiDirectHelper. System must have killed resources. Marking process as failed");
                markTransferFailed(context.getString(R.string.unexpected_error_try_again_later), null);
            } else {
                // Passes this fragment and its context to the helper only when the reference
                // exists.
                mWifiDirectHelper.updateConsumer(this, getContext());
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so the helper has already been resolved here; without it
        // neither the receiver nor the search task is started.
        if (mWifiDirectHelper != null) {
            mWifiDirectHelper.registerReceiver();
            initializeStep();
        } else {
            LogHelper.logError(getContext(), "Reference to WifiDirectHelper is null. Should've been assigned in onAttach. System must have killed resources. Not proceeding.");
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.transfer_file_selection, container, false);

        mCurrentStateRadioButton = rootView.findViewById(R.id.transfer_file_selection_current_state_radioButton);
        if (mCurrentStateRadioButton != null) {
            mCurrentStateRadioButton.setChecked(true);
        }

        mMostRecentRadioButton = rootView.findViewById(R.id.transfer_file_selection_most_recent_radioButton);

        if (mMostRecentRadioButton != null) {
            // Checking most-recent shows its details layout and checks both switches, so both
            // kinds are selected by default; unchecking only hides the layout.
            mMostRecentRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                View layout = rootView.findViewById(R.id.transfer_file_selection_most_recent_layout);
                if (layout != null) {
                    layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }

                if (isChecked) {
                    mCallsSwitch.setChecked(true);
                    mMessagesSwitch.setChecked(true);
                }
            });

            // If a result is already stored, the button is left in its layout state here and the
            // switches are set below.
            if (mMostRecentBackupFiles == null) {
                // Enable this when the find backup files task completed in on AsyncTaskPostExecute
                mMostRecentRadioButton.setEnabled(false);
            }
        }

        // Both switches must be assigned before updateMostRecentBackupSwitches, which uses them
        // whenever a search result is stored.
        mMessagesSwitch = rootView.findViewById(R.id.transfer_file_selection_messages_switch);
        mCallsSwitch = rootView.findViewById(R.id.transfer_file_selection_calls_switch);

        // This might be called after on AsyncTaskPostExecute
        updateMostRecentBackupSwitches(rootView);

        // Turning a switch off falls back to the current-state option once the other switch is
        // also off; turning one on does nothing here.
        mMessagesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                toggleLayoutVisibility(false, mCallsSwitch.isChecked());
            }
        });

        mCallsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                toggleLayoutVisibility(mMessagesSwitch.isChecked(), false);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Connections are closed on destroy with the same true argument used on cancel and on a
        // busy service.
        if (mWifiDirectHelper != null) {
            mWifiDirectHelper.closeConnections(true);
        }
    }

    @Override
    public void onDialogCancel(final String dialogTag, final DialogInterface dialogInterface) {
        // Cancelling the progress dialog stops any running backup and closes the connection;
        // mDoNotFinishOnCancel stays false here, so the cancelled result finishes the activity.
        if (TAG_TRANSFER_SEND_PROGRESS_DIALOG_FRAGMENT.equals(dialogTag)) {
            sendCancelBroadcast();
            mWifiDirectHelper.closeConnections(true);
        } else {
            super.onDialogCancel(dialogTag, dialogInterface);
        }
    }

    @Override
    public void onDialogPositiveClick(final String dialogTag, final DialogInterface dialogInterface, final int position) {
        if (TAG_TRANSFER_COMPLETE.equals(dialogTag)) {
            // The completion dialog is shown after both successful and empty transfers, so either
            // one ends the activity here.
            getActivity().finish();
        } else {
            super.onDialogPositiveClick(dialogTag, dialogInterface, position);
        }
    }

    /**
     * The progress dialog is shown before either path starts so both can report into it. For
     * example, with current state unchecked, messages on and calls off, the selection is
     * MOST_RECENT_MESSAGES and transferBackupFiles gets a null calls file and the stored messages
     * file.
     */
    public void onTransferButtonClicked() {
        String fileSelected = getFileSelection();

        // Show the progress dialog fragment with a cancel button
        showTransferProgressDialogFragment(new ProgressDialogFragment.Builder(getContext())
                        .setShowCancelButton(true).build(),
                TAG_TRANSFER_SEND_PROGRESS_DIALOG_FRAGMENT);

        switch (fileSelected) {
            case MOST_RECENT_CALLS:
            case MOST_RECENT_MESSAGES_CALLS:
            case MOST_RECENT_MESSAGES:
                // For existing files, media transfer follows the enable_media_backup preference;
                // freshly created backups always pass true in handleBackupRestoreComplete.
                transferBackupFiles(
                        MOST_RECENT_CALLS.equals(fileSelected) || MOST_RECENT_MESSAGES_CALLS.equals(fileSelected) ?
                                mMostRecentBackupFiles.getCallsBackupFile() : null,
                        MOST_RECENT_MESSAGES.equals(fileSelected) || MOST_RECENT_MESSAGES_CALLS.equals(fileSelected) ?
                                mMostRecentBackupFiles.getMessagesBackupFile() : null,
                        PreferenceHelper.getBooleanPreference(getContext(), "enable_media_backup"));
                break;

            case CURRENT_STATE:
            default:
                // Create new backup files from SMS / MMS & Call logs.
                createNewBackupForTransfer();
                break;
        }
    }

    @Override
    protected void handleBackupRestoreComplete(OperationResult result, BackupFile callsBackupFile, BackupFile messagesBackupFile) {
        if (result != null) {
            if (result.isCancelled()) {
                dismissTransferProgressDialogFragment();

                if (!mDoNotFinishOnCancel) {
                    getActivity().finish();
                }
            } else {
                String connectionError = result.getExceptionMessage();
                if (connectionError != null) {
                    markTransferFailed(connectionError, null);
                } else {
                    transferBackupFiles(callsBackupFile, messagesBackupFile, true);
                }
            }
        } else {
            markTransferFailed(getString(R.string.unexpected_error_try_again_later), null);
        }
    }

    @Override
    protected void initializeStep() {
        // The task is added under the same tag that onAsyncTaskPreExecute and
        // onAsyncTaskPostExecute match on.
        addFragmentSafely(new FindBackupFilesTask(), TAG_FIND_BACKUP_FILES_TASK);
    }

    /**
     * Both new files go to the storage location with the most space, named by getNewBackupFileName
     * with "calls" and "sms". If another backup or restore is running, the transfer fails and the
     * connection closes without starting the service.
     */
    private void createNewBackupForTransfer() {
        Context context = getContext();

        String storageLocation = StorageHelper.findLocationWithMostSpace(context);
        BackupFile transferCallsBackupFile = new BackupFile(storageLocation,
                BackupFileHelper.getNewBackupFileName(context, "calls", true));
        BackupFile transferMessagesBackupFile = new BackupFile(storageLocation,
                BackupFileHelper.getNewBackupFileName(context, "sms", true));

        if (BackupRestoreService.isOperationInProgress()) {
            markTransferFailed(getString(R.string.backup_restore_in_progress_try_later), null);
            mWifiDirectHelper.closeConnections(true);
        } else {
            // Registering before starting the service means the completion update that leads to
            // handleBackupRestoreComplete is not missed.
            registerForBackupRestoreBroadcastUpdates();
            BackupRestoreService.startBackupForTransfer(getContext(), transferCallsBackupFile,
                    transferMessagesBackupFile, getTransferFragmentHolder().getTransferSetId(), mWifiDirectHelper.getRemoteDeviceName());
        }
    }

    /**
     * Returns CURRENT_STATE when its radio button is checked, when there is no view to read the
     * switches from, or when both switches are off. Otherwise the two switch states pick one
     * MOST_RECENT value: both on gives MOST_RECENT_MESSAGES_CALLS, only calls gives
     * MOST_RECENT_CALLS.
     */
    private String getFileSelection() {
        String fileSelected;

        if (mCurrentStateRadioButton != null && mCurrentStateRadioButton.isChecked()) {
            fileSelected = CURRENT_STATE;
        } else if (getView() == null) {
            fileSelected = CURRENT_STATE;
        } else {
            if (mMessagesSwitch.isChecked() && mCallsSwitch.isChecked()) {
                fileSelected = MOST_RECENT_MESSAGES_CALLS;
            } else if (mMessagesSwitch.isChecked() && !mCallsSwitch.isChecked()) {
                fileSelected = MOST_RECENT_MESSAGES;
            } else if (!mMessagesSwitch.isChecked() && mCallsSwitch.isChecked()) {
                fileSelected = MOST_RECENT_CALLS;
            } else {
                fileSelected = CURRENT_STATE;
            }
        }
        return fileSelected;
    }

    /**
     * Only the case where both kinds are off acts, checking the current-state radio button so a
     * selection always remains.
     */
    private void toggleLayoutVisibility(final boolean messageChecked, final boolean callsChecked) {
        if (!messageChecked && !callsChecked) {
            mCurrentStateRadioButton.setChecked(true);
        }
    }

    private void transferBackupFiles(BackupFile callsBackupFile, BackupFile messagesBackupFile, final boolean enableMediaTransfer) {

        // Null files are skipped, so the list holds zero to two files, calls first.
        final List<BackupFile> backupFiles = new ArrayList<>();
        if (callsBackupFile != null) {
            backupFiles.add(callsBackupFile);
        }

        if (messagesBackupFile != null) {
            backupFiles.add(messagesBackupFile);
        }

        // Transfer the files on a background thread.
        final Thread t = new Thread(() -> {
            // transferFiles runs off the UI thread; only when it returns true is the UI touched,
            // through postRunnableToUiThread. When it returns false nothing more happens here.
            if (mWifiDirectHelper.transferFiles(backupFiles, getTransferProgressDialogFragment())) {
                postRunnableToUiThread(() -> {
                    dismissTransferProgressDialogFragment();

                    AlertDialogFragment dialogFragment;

                    // An empty list means neither file existed, so the user is told no records
                    // were found instead of being shown a success message.
                    if (backupFiles.isEmpty()) {
                        dialogFragment = AlertDialogFragment.newInstance(getString(R.string.could_not_find_records));
                    } else {
                        dialogFragment = AlertDialogFragment.newInstance(
                                String.format(getString(R.string.operation_completed), getString(R.string.transfer)),
                                getString(R.string.check_receiving_phone));
                    }

                    showDialogSafely(dialogFragment, TAG_TRANSFER_COMPLETE);
                });
            }
        });

        t.start();
    }

    /**
     * Does nothing until a search result is stored. For each kind found, it checks the switch and
     * shows the backup date; for each kind missing, it disables the switch and leaves it as it
     * was.
     */
    private void updateMostRecentBackupSwitches(final View rootView) {
        if (mMostRecentBackupFiles != null) {
            Context context = getContext();

            BackupFile messagesBackupFile = mMostRecentBackupFiles.getMessagesBackupFile();
            BackupFile callsBackupFile = mMostRecentBackupFiles.getCallsBackupFile();

            if (messagesBackupFile != null) {
                mMessagesSwitch.setChecked(true);
                TextView messagesTimestampTextView = rootView.findViewById(R.id.transfer_file_selection_messages_timestamp_textView);
                messagesTimestampTextView.setText(
                        Common.getDateTimeFormattedForDisplay(context, messagesBackupFile.getBackupDate()));
            } else {
                LogHelper.logDebug("Disabling messages switch since we didn't find a messages file");
                mMessagesSwitch.setEnabled(false);
            }

            if (callsBackupFile != null) {
                mCallsSwitch.setChecked(true);
                TextView callsTimestampTextView = rootView.findViewById(R.id.transfer_file_selection_calls_timestamp_textView);
                callsTimestampTextView.setText(
                        Common.getDateTimeFormattedForDisplay(context, callsBackupFile.getBackupDate()));
            } else {
                LogHelper.logDebug("Disabling calls switch since we didn't find a calls file");
                mCallsSwitch.setEnabled(false);
            }
        }
    }

    /**
     * Static so the task holds no reference to a fragment instance that may be recreated while it
     * runs.
     */
    public static class FindBackupFilesTask extends AsyncTaskFragment {

        @Override
        protected BackupFileListResult doInBackground(final Object... params) {
            LogHelper.logDebug("Starting search for backup files...");

            BackupFileListResult backupFileListResult = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(getContext(), false);
            BackupFile messagesBackupFile = null;
            BackupFile callsBackupFile = null;

            if (backupFileListResult.HasFiles) {
                for (final BackupFile backupFile : backupFileListResult.Files) {
                    if (backupFile.hasCalls()) {
                        if (callsBackupFile == null
                                || callsBackupFile.getBackupDate() < backupFile.getBackupDate()) {
                            callsBackupFile = backupFile;
                        }
                    } else if (backupFile.hasMessages()) {
                        if (messagesBackupFile == null
                                || messagesBackupFile.getBackupDate() < backupFile.getBackupDate()) {
                            messagesBackupFile = backupFile;
                        }
                    }
                }

                // Look up sizes that weren't loaded; drop a file whose size is still 0.
                if (callsBackupFile != null && callsBackupFile.getSizeBytes() == 0) {
                    // A size of 0 may only mean it was not loaded yet, so it is read from the file
                    // before the file is judged empty.
                    callsBackupFile.setSize(BackupFileHelper.Instance().getFileSizeBytes(getContext(), callsBackupFile.getFullPath()));

                    // A lookup that still gives 0 or less drops the file, so its switch is
                    // disabled later.
                    if (callsBackupFile.getSizeBytes() <= 0) {
                        LogHelper.logWarn("Not setting calls backup file as the size is 0");
                        callsBackupFile = null;
                    }
                }

                if (messagesBackupFile != null && messagesBackupFile.getSizeBytes() == 0) {
                    messagesBackupFile.setSize(BackupFileHelper.Instance().getFileSizeBytes(getContext(), messagesBackupFile.getFullPath()));

                    if (messagesBackupFile.getSizeBytes() <= 0) {
                        LogHelper.logWarn("Not setting messages backup file as the size is 0");
                        messagesBackupFile = null;
                    }
                }
            }

            // The returned result holds at most one calls file and one messages file. HasFiles is
            // true only if one of them survived, and setBackupFilesFromList runs after Files is
            // set so it works from this filtered list.
            BackupFileListResult filteredResult = new BackupFileListResult();
            List<BackupFile> files = new ArrayList<>();

            if (callsBackupFile != null) {
                files.add(callsBackupFile);
            }

            if (messagesBackupFile != null) {
                files.add(messagesBackupFile);
            }

            filteredResult.Files = files;
            filteredResult.HasFiles = !files.isEmpty();
            filteredResult.setBackupFilesFromList();
            return filteredResult;
        }
    }
}
