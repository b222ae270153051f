/*
 * Drives the app's home screen: it decides which status cards are visible from the backup/restore
 * service state and stored preferences, and turns card, dialog and async-task callbacks into
 * backups, restores, settings screens and confirmation dialogs. onCreate creates the helpers,
 * binds the views in setupView and then runs performStartupActions once; onResume rebuilds all
 * card visibility in updateCardLayout because onPause hides every card and unregisters the
 * broadcast receivers. Dialog results come back through shared callbacks and are routed by their
 * tag strings. Pending restore options, the chosen restore files and the startup flag are kept
 * across recreation through the saved-instance bundle.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.CustomCardView;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.EditTextDialogFragment;
import com.mirazo.SMSBackupRestore.controls.ErrorCardView;
import com.mirazo.SMSBackupRestore.controls.InProgressCardView;
import com.mirazo.SMSBackupRestore.controls.MessagesMissingCardView;
import com.mirazo.SMSBackupRestore.controls.PendingUploadsCardView;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.controls.ScheduledBackupCardView;
import com.mirazo.SMSBackupRestore.controls.SteadyStateCardView;
import com.mirazo.SMSBackupRestore.controls.StorageManagementCardView;
import com.mirazo.SMSBackupRestore.controls.UnsafeLocationCardView;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationSelectionDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.tasks.LoadFilesDetailsTask;
import com.mirazo.SMSBackupRestore.utilities.AdsHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.FilesPasswordHolder;
import com.mirazo.SMSBackupRestore.utilities.IBackupRestoreServiceClient;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.RestoreServiceHelper;
import com.mirazo.SMSBackupRestore.utilities.ScheduleBackupRecommender;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.AddOnHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

/**
 * Every card, dialog, location picker and file-verification task shown here calls back into this
 * one activity through these interfaces, so the tag or operation code each callback carries is
 * what picks the action.
 */
public class MainActivity extends ProtectedActivity implements IRefreshView, IBackupRestoreServiceClient,
        BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler,
        DialogFragmentCommon.IAlertDialogClickHandler,
        DialogFragmentCommon.IEditTextDialogOnClickHandler, CustomCardView.ICardHolder,
        LoadFilesDetailsTask.ITaskHolder {
    /**
     * Intent extra read in performStartupActions into mCloseActivityOnResultClose; when true, the
     * activity finishes after the result dialog closes and the scheduled-backup recommendation
     * callback has run.
     */
    public static final String CLOSE_ACTIVITY_ON_RESULT_CLOSE = "close_activity_on_result_close";
    /**
     * Intent extra checked directly in onCreate, outside the once-only guard of
     * performStartupActions, to open the add-on info screen.
     */
    public static final String OPEN_ADD_ON_PLAY_STORE_KEY = "open_add_on_play_store";

    /**
     * Bundle key that carries mPerformedStartupTasks across recreation so that startup actions are
     * not repeated when the activity is rebuilt.
     */
    private static final String STARTUP_TASKS_PERFORMED_KEY = "startup_tasks_performed";

    /**
     * These tags double as routing keys: both onDialogPositiveClick overloads and
     * onDialogNegativeClick switch on them, so each value must stay unique and keep matching its
     * case.
     */
    private static final String TAG_CONFIRM_CANCEL_BACKUP_OPERATION = "confirm_cancel_backup_operation";
    private static final String TAG_PASSWORD_DIALOG = "PasswordDialogTag";
    private static final String TAG_OPERATION_IN_PROGRESS = "operation_in_progress";
    private static final String TAG_OPERATION_IN_PROGRESS_ENQUEUE_BACKUP = "operation_in_progress_enqueue_backup";
    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
    private static final String TAG_UPDATE_BACKUP_LOCATION = "update_backup_location";
    private static final String TAG_RECOVERY_DIALOG = "recovery_dialog";
    private static final String TAG_SCHEDULED_BACKUP_NOT_FINISHED = "scheduled_backup_not_finished";
    private static final String TAG_SELECT_BACKUP_LOCATION_DIALOG = "select_backup_location_dialog";
    private static final String TAG_STORAGE_POLICY_UPDATE = "storage_policy_update";
    private static final String TAG_CONFIRM_CANCEL_UPLOAD_OPERATION = "confirm_cancel_upload_operation";

    private AdsHelper mAdsHelper;
    private ViewGroup mCardsLayout;
    /**
     * Set only from the launching intent in performStartupActions and read only in
     * performActionsOnResultClose.
     */
    private boolean mCloseActivityOnResultClose = false;
    /**
     * Turned off in onCreate when an "uninstall_add_on" dialog fragment is already present, which
     * keeps performStartupActions from calling checkAndUninstallAddOn while that dialog is
     * showing.
     */
    private boolean mAllowAddOnUninstallMessage = true;

    /**
     * One-shot receiver that is created lazily and armed only while no backup is running. On a
     * backup_started broadcast it shows the in-progress card and then unregisters itself.
     */
    private BroadcastReceiver mBackupStartedReceiver;

    private TextView mNoBackupsCallsTextView;
    private TextView mNoBackupsMessagesTextView;
    private LocalBroadcastManager mLocalBroadcastManager;

    private PendingUploadsCardView mPendingUploadsCardView;
    /**
     * One-shot receiver for upload_started broadcasts. It shows the pending uploads card and then
     * unregisters itself, so it has to be registered again after each upload finishes.
     */
    private BroadcastReceiver mPendingUploadsBroadcastReceiver;

    private ErrorCardView mErrorCardView;
    private InProgressCardView mInProgressCardView;
    private MessagesMissingCardView mMessagesMissingCardView;
    private CustomCardView mPrivacyCardView;
    private CustomCardView mAutoRevokeCardView;

    /**
     * Options for a restore that is waiting on the default SMS app result. They are saved in the
     * bundle, consumed in performRestore through onActivityResult, and cleared by refreshView.
     */
    private RestoreOptions mRestoreOptions;
    private BackupLocationSelectionDialogFragment mBackupLocationSelectionDialogFragment;
    private ProgressDialogFragment mProgressDialog;

    private SteadyStateCardView mSteadyStateCardView;

    private UnsafeLocationCardView mUnsafeLocationCardView;
    private StorageManagementCardView mStorageManagementCardView;
    private ScheduledBackupCardView mScheduledBackupCardView;
    /**
     * Calls and messages files for the waiting restore. They survive recreation through the
     * bundle, and performRestore nulls them once the restore is handed off.
     */
    private BackupFileListResult mBackupFileListResult;

    /**
     * Set by showStorageUsageUpdate and consumed in onResume, which shows the storage dialog and
     * then clears the flag, so each request produces the dialog at most once.
     */
    private boolean mShowStorageUsageUpdateOnResume;
    /**
     * Once-only guard for performStartupActions. It is restored from the bundle, so startup work
     * also stays skipped after the activity is recreated.
     */
    private boolean mPerformedStartupTasks = false;
    private RestoreServiceHelper mRestoreServiceHelper;

    private TextView mPrivacyTextView;
    private ViewGroup mNoBackupsLayout;
    private ViewGroup mMoreOptionsLayout;
    private ViewGroup mImportSettingsLayout;

    @Override
    public void changeBackupLocation(boolean openAdvancedSettings) {
        // true opens the full location preferences screen. false shows the local-options picker,
        // and its reference is kept so that onActivityResult can forward results to it.
        if (openAdvancedSettings) {
            Intent intent = new Intent(this, BackupLocationPreferencesActivity.class);
            startActivity(intent);
        } else {
            mBackupLocationSelectionDialogFragment = BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(false);
            showDialogSafely(mBackupLocationSelectionDialogFragment, TAG_UPDATE_BACKUP_LOCATION);
        }
    }

    @Override
    public void dismissAutoRevokeCardView() {
        if (mAutoRevokeCardView != null) {
            mAutoRevokeCardView.setVisibility(View.GONE);
        }

        PreferenceHelper.setBooleanPreference(this, "show_auto_revoke_card", false);
    }

    @Override
    public void dismissMessagesMissingCardView() {
        if (mMessagesMissingCardView != null) {
            mMessagesMissingCardView.setVisibility(View.GONE);
        }

        PreferenceHelper.setBooleanPreference(this, "show_messages_missing_card", false);
    }

    @Override
    public void dismissPrivacyCardView() {
        if (mPrivacyCardView != null) {
            mPrivacyCardView.setVisibility(View.GONE);
        }

        // The sense is inverted here: true suppresses the card, and updateCardLayout hides the
        // privacy card whenever this flag is true.
        PreferenceHelper.setBooleanPreference(this, "suppress_privacy_card", true);
    }

    @Override
    public void dismissStorageManagementCard() {
        mStorageManagementCardView.setVisibility(View.GONE);
        PreferenceHelper.setBooleanPreference(this, "show_storage_management_card", false);
    }

    @Override
    public void dismissUnsafeLocationCard() {
        mUnsafeLocationCardView.setVisibility(View.GONE);
        // shouldShowUnsafeLocationCard reads this key with a default of true, so writing false
        // keeps the card hidden until the preference is changed again.
        PreferenceHelper.setBooleanPreference(this, "show_unsafe_location_card", false);
    }

    @Override
    public void getOldPasswordAndRetryArchiveModeBackup() {
        // The text the user enters comes back through the String overload of onDialogPositiveClick
        // under TAG_PASSWORD_DIALOG, and that overload starts file verification with it.
        final EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(null,
                getString(R.string.please_enter_old_archive_password),
                getString(R.string.button_ok),
                getString(R.string.button_cancel));
        showDialogSafely(dialog, TAG_PASSWORD_DIALOG);
    }

    @Override
    public void onBackupLocationSelected(String dialogTag, String newLocation, boolean wasChanged) {
        // Only the change-location picker uses this tag; it refreshes the steady-state card and
        // re-checks the unsafe-location card. A selection under any other tag goes on to
        // startBackup.
        if (TAG_UPDATE_BACKUP_LOCATION.equals(dialogTag)) {
            showSteadyStateView();
            if (shouldShowUnsafeLocationCard()) {
                showUnsafeLocationView();
            } else {
                mUnsafeLocationCardView.setVisibility(View.GONE);
            }
        } else {
            // startBackup re-reads backup_type and re-checks the location, so a location picked
            // here is used immediately.
            startBackup();
        }
    }

    @Override
    public void onCancelCurrentOperation(int operation) {
        String dialogTag;
        // FileOperation.Backup and FileOperation.Transfer share the backup-cancel confirmation
        // and FileOperation.Upload uses the upload one. Other codes are logged and dropped.
        switch (operation) {
            case FileOperation.Backup:
            case FileOperation.Transfer:
                dialogTag = TAG_CONFIRM_CANCEL_BACKUP_OPERATION;
                break;
            case FileOperation.Upload:
                dialogTag = TAG_CONFIRM_CANCEL_UPLOAD_OPERATION;
                break;
            default:
                LogHelper.logWarn("Unsupported cancel operation. Ignoring request");
                return;
        }
        // The confirmation dialog does not cancel anything by itself. A negative click broadcasts
        // the cancel action for the chosen tag, and a positive click only resets the card's cancel
        // button.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                null,
                getString(R.string.confirm_cancel_operation),
                getString(R.string.button_no),
                getString(R.string.button_yes));
        showDialogSafely(dialog, dialogTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helpers must exist before setupView and performStartupActions run, because setupView
        // calls mAdsHelper.showAds and startup uses mRestoreServiceHelper and mAdsHelper.
        super.onCreate(savedInstanceState);

        mAdsHelper = new AdsHelper();
        mRestoreServiceHelper = new RestoreServiceHelper(this, this);
        // With readAgain set to true, defaults from backup_preferences are applied on every
        // create, but values the user already holds are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.backup_preferences, true);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment fragment;

        // After recreation the FragmentManager restores the picker dialog, so the field is pointed
        // back at that instance and onActivityResult can keep forwarding results to it.
        fragment = supportFragmentManager.findFragmentByTag("backup_location_selection_dialog_fragment");
        if (fragment != null) {
            mBackupLocationSelectionDialogFragment = (BackupLocationSelectionDialogFragment) fragment;
        }

        fragment = supportFragmentManager.findFragmentByTag("uninstall_add_on");
        if (fragment != null) {
            mAllowAddOnUninstallMessage = false;
        }

        // The bundle is null on a fresh launch. In that case the fields keep their defaults and
        // the startup tasks run.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("restore_options")) {
                mRestoreOptions = (RestoreOptions) savedInstanceState.getSerializable("restore_options");
            }

            if (savedInstanceState.containsKey("backup_file_list_result")) {
                mBackupFileListResult = (BackupFileListResult) savedInstanceState.getSerializable(
                        "backup_file_list_result");
            }

            mPerformedStartupTasks = savedInstanceState.getBoolean(STARTUP_TASKS_PERFORMED_KEY, false);
            // The restored progress dialog is reattached so that dismissProgressDialog can close
            // the instance that is actually showing instead of building a new one.
            Fragment progressDialogFragment = supportFragmentManager.findFragmentByTag(TAG_PROGRESS_DIALOG);
            if (progressDialogFragment != null) {
                mProgressDialog = (ProgressDialogFragment) progressDialogFragment;
            }
        }

        // The views must be bound before performStartupActions, because startBackup and the
        // dialogs it can trigger use the card and layout fields.
        setupView();
        setDrawerMenuItem(R.id.drawer_home_menu);
        performStartupActions();

        // Open the add-on info screen if the launching intent asks for it
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra(OPEN_ADD_ON_PLAY_STORE_KEY, false)) {
                AddOnHelper.openAddOnInfoScreen(this);
            }
        }
    }

    @Override
    public void onDialogCancel(String dialogTag, DialogInterface dialog) {
        // This method is intentionally kept blank
    }

    @Override
    public void onDialogDismiss(String dialogTag, DialogInterface dialog) {
        // This method is intentionally kept blank
    }

    @Override
    public void onDialogNegativeClick(String dialogTag, DialogInterface dialog, int which) {
        if (dialogTag == null) {
            return;
        }
        switch (dialogTag) {
            // A negative answer to the "have existing backups" prompt records an analytics event
            // and shows a plain message that a restore needs existing backups.
            case TAG_RECOVERY_DIALOG:
                ((AnalyticsApplication) getApplication()).sendEvent("UserAction", "Restore deleted but no existing backups");
                AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
                        getText(R.string.app_needs_existing_backups));
                showDialogSafely(alertDialog, null);
                break;
            case TAG_CONFIRM_CANCEL_BACKUP_OPERATION:
                Intent cancelIntent = new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel");
                // sendBroadcastSync delivers the intent to matching local receivers before it
                // returns, so the service receives the cancel request before this callback
                // finishes.
                getLocalBroadcastManager().sendBroadcastSync(cancelIntent);
                break;
            case TAG_SCHEDULED_BACKUP_NOT_FINISHED:
                Common.openHelp(this);
                break;
            case TAG_CONFIRM_CANCEL_UPLOAD_OPERATION:
                Intent cancelUpload = new Intent("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.cancel_operation");
                getLocalBroadcastManager().sendBroadcastSync(cancelUpload);
                break;
        }
    }

    @Override
    public void onDialogNeutralClick(String dialogTag, DialogInterface dialog, int which) {
        // This method is intentionally kept blank
    }

    @Override
    public void onDialogPositiveClick(String dialogTag, DialogInterface dialog, int which) {
        if (dialogTag == null) {
            return;
        }

        switch (dialogTag) {
            case TAG_STORAGE_POLICY_UPDATE:
                startActivity(new Intent(this, PhoneStorageActivity.class));
                break;
            case "change_sms_app":
                DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null);
                break;
            case "uninstall_add_on":
                AddOnHelper.openAddOnInfoScreen(this);
                break;
            case TAG_OPERATION_IN_PROGRESS_ENQUEUE_BACKUP:
                // This uses the same split as prepareArchiveOrIncrementalBackup: backup_type 2
                // starts an archive-mode backup and any other value starts an incremental one. The
                // user accepted queuing behind the running operation.
                boolean isArchiveBackup = PreferenceHelper.getIntPreference(
                        MainActivity.this, "backup_type") == 2;
                if (isArchiveBackup) {
                    Common.startArchiveModeBackup(MainActivity.this);
                } else {
                    Common.startIncrementalBackup(MainActivity.this);
                }
                break;
            case TAG_SELECT_BACKUP_LOCATION_DIALOG:
                Intent configurationIntent = new Intent(this, BackupLocationPreferencesActivity.class);
                startActivity(configurationIntent);
                break;
            case TAG_RECOVERY_DIALOG:
                Intent intent = new Intent(this, RestoreActivity.class);
                startActivity(intent);
                break;
            case TAG_CONFIRM_CANCEL_BACKUP_OPERATION:
                if (mInProgressCardView != null) {
                    mInProgressCardView.resetCancelButton();
                }
                break;
            case TAG_CONFIRM_CANCEL_UPLOAD_OPERATION:
                if (mPendingUploadsCardView != null) {
                    mPendingUploadsCardView.resetCancelButton();
                }
                break;
        }
    }

    @Override
    public void onDialogPositiveClick(String dialogTag, DialogInterface dialog, String data) {
        if (TAG_PASSWORD_DIALOG.equals(dialogTag)) {
            dialog.dismiss();
            showProgressDialog();
            // The typed password is stored as the temporary password before verification, so it is
            // available to whatever code reads it during the retried archive backup.
            ProductHelper.setCurrentTemporaryPassword(data);
            // The messages archive file is tried first, and only when text-message backup is
            // enabled. Otherwise the calls archive file is used, so the variable can hold either
            // kind despite its name.
            BackupFile callsBackupFile = PreferenceHelper.getBooleanPreference(this,
                    "backup_text_messages")
                    ? BackupFileHelper.Instance().getExistingArchiveBackupFile(this, "sms")
                    : null;
            if (callsBackupFile == null) {
                callsBackupFile = BackupFileHelper.Instance().getExistingArchiveBackupFile(this, "calls");
            }
            startFileVerification(data, callsBackupFile);
        }
    }

    @Override
    public void onFilesDetailsLoaded(boolean backupsValid, FilesPasswordHolder holder) {
        if (!stillExists() || isFinishing()) {
            return;
        }
        dismissProgressDialog();
        // A valid file restarts startBackup. A wrong password reopens the password prompt, so the
        // prompt, verification and this check form a loop that repeats until the password matches
        // or the user cancels.
        if (backupsValid) {
            startBackup();
        } else {
            BackupFile callsBackupFile = holder.getFile();
            if (callsBackupFile.hasWrongPassword()) {
                getOldPasswordAndRetryArchiveModeBackup();
            } else {
                LogHelper.logError(this, "File verification failed for file " + callsBackupFile.getFullPath());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrawerLayout drawer = getDrawerLayout();
            if (drawer == null || !drawer.isDrawerOpen(GravityCompat.START)) {
                if (!processBackButtonPress(this)) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onOperationComplete(final OperationResult result) {
        // Operation finished; update displayed values as needed

        // If no files were written and we have a message, display the toast directly
        if (result.getTotalSuccessfulCount() == 0 && !TextUtils.isEmpty(result.getMessage())) {
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // The error card is shown when this result has errors or when the stored
        // last_backup_had_errors flag is set with no operation running. Otherwise the steady-state
        // card returns only when no other operation is still in progress.
        boolean failedOperation = result.hasErrors() || shouldShowFailedOperation();
        if (failedOperation) {
            showErrorView();
        } else if (!BackupRestoreService.isOperationInProgress()) {
            mErrorCardView.setVisibility(View.GONE);
            showSteadyStateView();
        }

        switch (result.getFileOperation()) {
            case FileOperation.Restore:
                // The result is attached to the alert dialog, which lets the result-dialog flow
                // call performActionsBeforeShowingResult and performActionsOnResultClose for it.
                AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
                        getString(R.string.operation_completed, getString(R.string.restore)));
                alertDialog.setOperationResult(result);
                alertDialog.show(getSupportFragmentManager(), null);

                mInProgressCardView.setVisibility(View.GONE);
                mSteadyStateCardView.updateDisplay();
                // The upload_started receiver unregisters itself after it fires, so it is re-armed
                // here and after uploads and transfers so the card can reappear on the next
                // upload.
                registerPendingUploadStartNotification();
                break;
            case FileOperation.Backup:
                mInProgressCardView.setVisibility(View.GONE);
                if (!failedOperation) {
                    // A cancelled backup falls back to the no-backups view only when no backup has
                    // ever completed (last_backup_date <= 0) and scheduled backups are off.
                    if (result.isCancelled()) {
                        if (PreferenceHelper.getLongPreference(
                                this, "last_backup_date") <= 0
                                && !PreferenceHelper.getBooleanPreference(this,
                                "Use Scheduled Backups")) {
                            showNoBackupsView();
                        }
                    } else if (!result.hasFailed()) {
                        // After a successful backup, a last_backup_date still at or below 0 means
                        // there is nothing to summarise, so the no-backups view is shown.
                        // Otherwise the steady-state card is told a backup completed.
                        if (PreferenceHelper.getLongPreference(
                                this, "last_backup_date") <= 0) {
                            showNoBackupsView();
                        } else {
                            mSteadyStateCardView.onBackupCompleted();
                        }
                    }
                }

                if (shouldShowUnsafeLocationCard()) {
                    showUnsafeLocationView();
                }

                updateScheduledBackupView();

                // A queued backup may already be running. In that case its progress is shown;
                // otherwise the backup_started receiver is armed so the next backup switches the
                // screen automatically.
                if (BackupRestoreService.isOperationInProgress()) {
                    showInProgressView();
                } else {
                    registerBackupStartedReceiver();
                }

                break;
            case FileOperation.Upload:
                mPendingUploadsCardView.setVisibility(View.GONE);
                mSteadyStateCardView.updateDisplay();
                registerPendingUploadStartNotification();
                break;
            case FileOperation.Transfer:
                mInProgressCardView.setVisibility(View.GONE);
                mSteadyStateCardView.updateDisplay();
                registerPendingUploadStartNotification();
                break;
        }

        // This is evaluated after the switch because the error card visibility set above feeds
        // shouldShowPendingUploadCard.
        if (shouldShowPendingUploadCard()) {
            showPendingBackupsView();
        } else {
            mPendingUploadsCardView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the theme preference no longer matches, the activity is recreated and the rest of
        // the resume work is skipped, because the recreated instance repeats it.
        if (checkForThemeUpdatesAndRecreate()) {
            return;
        }

        mRestoreServiceHelper.onResume();

        // onPause hides every card, so the full layout has to be rebuilt here on each resume.
        updateCardLayout();
        if (mShowStorageUsageUpdateOnResume) {
            final String message = getString(R.string.schedule_storage_update_description);
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    getString(R.string.schedule_storage_update),
                    Common.fromHtml(message),
                    getString(R.string.set_phone_storage_threshold));
            // The flag is cleared after showDialogSafely, so the storage threshold prompt appears
            // once for each showStorageUsageUpdate call.
            dialog.setCanceledOnTouchOutside(true);

            showDialogSafely(dialog, TAG_STORAGE_POLICY_UPDATE);
            mShowStorageUsageUpdateOnResume = false;
        }
    }

    @Override
    public void onViewBackupDetails() {
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("FileOperation", FileOperation.View);
        startActivity(intent);
    }

    @Override
    public void openAutoRevokeSettings() {
        Intent intent = Common.createSettingsIntent(this);
        startActivity(intent);
    }

    @Override
    public void openCloudSettings(String cloudProvider) {
        Intent intent;
        switch (cloudProvider) {
            case "GoogleDrive":
                intent = new Intent(this, DriveSetupActivity.class);
                break;
            case "Dropbox":
                intent = new Intent(this, DropboxSetupActivity.class);
                break;
            case "OneDrive":
                intent = new Intent(this, OneDriveSetupActivity.class);
                break;
            case "WebDAV":
                intent = ProductHelper.getWebDavActivityIntent(this);
                break;
            case "Email":
                intent = new Intent(this, EmailSetupActivity.class);
                break;
            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    public void openPendingUploadsActivity() {
        try {
            Intent intent = new Intent(this, PendingUploadsActivity.class);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(this, "Could not start PendingUploadsActivity", e);
        }
    }

    @Override
    public void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean performActionsBeforeShowingResult(OperationResult result) {
        if (result.restoreNeedsDefaultSmsApp()) {
            DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore));
            return false;
        }

        return true;
    }

    @Override
    public void performActionsOnResultClose(OperationResult result) {
        if (result.getFileOperation() == FileOperation.Restore) {
            // Restores get their follow-up UI work from RestoreProcessor. Other operations only
            // refresh this view.
            RestoreProcessor.performUiOperationsAfterRestoreCompletion(this, result, null);
        } else {
            refreshView();
        }

        // The finish happens inside the recommender callback, so any scheduled-backup
        // recommendation is handled before an activity launched with
        // CLOSE_ACTIVITY_ON_RESULT_CLOSE closes.
        ScheduleBackupRecommender.recommendScheduledBackups(this, () -> {
            if (mCloseActivityOnResultClose) {
                finish();
            }
        });
    }

    @Override
    public void refreshView() {
        if (mRestoreOptions != null) {
            mRestoreOptions = null;
        }
    }

    @Override
    public void showStorageUsageUpdate() {
        mShowStorageUsageUpdateOnResume = true;
    }

    @Override
    public void startBackup() {
        int backupType = PreferenceHelper.getIntPreference(this, "backup_type");
        switch (backupType) {
            case 2:
                if (!Common.isBackupLocationSet(this)) {
                    AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
                            null,
                            getString(R.string.select_backup_location_before_backup),
                            getString(R.string.button_ok));
                    showDialogSafely(alertDialog, TAG_SELECT_BACKUP_LOCATION_DIALOG);
                } else {
                    // When an old archive file exists for calls or messages, the flow switches to
                    // ArchiveBackupActivity, which also finishes this activity, instead of
                    // starting the backup directly.
                    if (BackupFileHelper.Instance().oldArchiveBackupFileFound(this, "calls")
                            || BackupFileHelper.Instance().oldArchiveBackupFileFound(this, "sms")) {
                        startArchiveBackupActivity();
                    } else {
                        prepareArchiveOrIncrementalBackup(backupType);
                    }
                }

                break;
            case 3:
                if (!Common.isBackupLocationSet(this)) {
                    AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
                            null,
                            getString(R.string.select_backup_location_before_backup),
                            getString(R.string.button_ok));
                    showDialogSafely(alertDialog, TAG_SELECT_BACKUP_LOCATION_DIALOG);
                } else {
                    prepareArchiveOrIncrementalBackup(backupType);
                }

                break;
            default:
                Intent intent = new Intent(MainActivity.this, CreateBackupActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void startScheduleProcess() {
        if (PreferenceHelper.getBooleanPreference(this, "Use Scheduled Backups")) {
            Intent intent = new Intent(this, ScheduleSettingsActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ScheduleBackupWizardActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The manager is created lazily because receivers can be registered or unregistered before any
     * other code has fetched it.
     */
    protected LocalBroadcastManager getLocalBroadcastManager() {
        if (mLocalBroadcastManager == null) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        return mLocalBroadcastManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 5000) {
            if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode)) {
                if (mRestoreOptions != null) {
                    performRestore();
                }
            }
        } else {
            if (mBackupLocationSelectionDialogFragment != null) {
                mBackupLocationSelectionDialogFragment.processActivityResult(requestCode, resultCode, intent, this);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released after the superclass teardown, so it is not used again once the
        // activity is destroyed.
        mRestoreServiceHelper.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent. performStartupActions does not
        // run again, so only mRestoreServiceHelper reacts to it here.
        setIntent(intent);

        mRestoreServiceHelper.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mRestoreServiceHelper.onPause();

        if (mPendingUploadsBroadcastReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(mPendingUploadsBroadcastReceiver);
        }

        if (mBackupStartedReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(mBackupStartedReceiver);
        }

        if (mErrorCardView != null) {
            mErrorCardView.setVisibility(View.GONE);
        }

        if (mInProgressCardView != null) {
            mInProgressCardView.setVisibility(View.GONE);
        }

        if (mSteadyStateCardView != null) {
            mSteadyStateCardView.setVisibility(View.GONE);
        }

        if (mScheduledBackupCardView != null) {
            mScheduledBackupCardView.setVisibility(View.GONE);
        }

        if (mMessagesMissingCardView != null) {
            mMessagesMissingCardView.setVisibility(View.GONE);
        }

        if (mPendingUploadsCardView != null) {
            mPendingUploadsCardView.setVisibility(View.GONE);
        }

        if (mUnsafeLocationCardView != null) {
            mUnsafeLocationCardView.setVisibility(View.GONE);
        }

        if (mStorageManagementCardView != null) {
            mStorageManagementCardView.setVisibility(View.GONE);
        }

        if (mPrivacyCardView != null) {
            mPrivacyCardView.setVisibility(View.GONE);
        }

        if (mAutoRevokeCardView != null) {
            mAutoRevokeCardView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mRestoreOptions != null) {
            outState.putSerializable("restore_options", mRestoreOptions);
        }

        if (mBackupFileListResult != null) {
            outState.putSerializable("backup_file_list_result", mBackupFileListResult);
        }

        outState.putBoolean(STARTUP_TASKS_PERFORMED_KEY, mPerformedStartupTasks);
        if (mRestoreServiceHelper != null) {
            mRestoreServiceHelper.onInstanceStateSaved();
        }
    }

    protected void performStartupActions() {
        // Runs at most once per activity, including across recreation, because the flag is set
        // before any step that could start a backup or show a dialog.
        if (mPerformedStartupTasks) {
            return;
        }

        mPerformedStartupTasks = true;

        if (mAllowAddOnUninstallMessage) {
            AddOnHelper.checkAndUninstallAddOn(this);
        }

        // If "Scheduled Backup Started" is still set while no operation is running, the last
        // scheduled backup did not finish and the user is told so. The flag is cleared either way,
        // so the notice is not repeated.
        if (PreferenceHelper.getBooleanPreference(this,
                "Scheduled Backup Started")) {
            if (!BackupRestoreService.isOperationInProgress()) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                        null, getString(R.string.scheduled_backup_did_not_complete),
                        getString(R.string.button_ok),
                        getString(R.string.button_help));
                showDialogSafely(alertDialogFragment, TAG_SCHEDULED_BACKUP_NOT_FINISHED);
            }

            PreferenceHelper.setBooleanPreference(
                    this, "Scheduled Backup Started", false);
        }

        AlarmProcessor.addBackupReminder(this);

        // Process the intent if any
        Intent intent = getIntent();
        if (intent != null) {
            // The close-on-result flag is read from the launching intent here;
            // performActionsOnResultClose later uses it to decide whether to finish.
            mCloseActivityOnResultClose = intent.getBooleanExtra(
                    CLOSE_ACTIVITY_ON_RESULT_CLOSE, false);
            mRestoreServiceHelper.processNotificationIntent(intent);

            String action = intent.getAction();
            // A launch from any of the three reminder actions goes straight into startBackup,
            // using the same routing as a manual backup.
            if ("com.mirazo.SMSBackupRestore.reminders.action.backups_2_days".equals(action)
                    || "com.mirazo.SMSBackupRestore.reminders.action.backups_1_month".equals(action)
                    || "com.mirazo.SMSBackupRestore.reminders.action.backups_1_week".equals(action)) {
                startBackup();
            }
        }

        // The flag is set only the first time it is found unset, so later launches leave it
        // unchanged.
        if (!PreferenceHelper.getBooleanPreference(this, "initial_preference_event_sent")) {
            PreferenceHelper.setBooleanPreference(this, "initial_preference_event_sent",
                    true);
        }

        // Queued uploads are checked and started only on Marshmallow or later, as
        // SdkHelper.hasMarshmallow reports.
        if (SdkHelper.hasMarshmallow()) {
            PendingUploadService.checkConditionsAndStartUpload(this);
        }

        mAdsHelper.initialize(this);
    }

    protected boolean processBackButtonPress(Context context) {
        // Every intercepted back press logs the password session out first. The
        // DefaultSmsAppHelper result then decides whether the press proceeds.
        PasswordHelper.logOut(this);
        return DefaultSmsAppHelper.notifyAboutDefaultSmsApp(context, this);
    }

    protected void startFileVerification(String password, BackupFile callsBackupFile) {
        // The wrong-password flag is cleared before the task starts, so hasWrongPassword in
        // onFilesDetailsLoaded reflects only this attempt.
        AsyncTask<FilesPasswordHolder, Void, Boolean> task = new LoadFilesDetailsTask(this);
        callsBackupFile.setWrongPassword(false);
        FilesPasswordHolder holder = new FilesPasswordHolder(callsBackupFile, password);
        task.execute(holder);
    }

    private boolean checkForThemeUpdatesAndRecreate() {
        // Check if theme preferences changed
        // If they did, recreate the activity
        // Also see recreateActivity() method
        if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme")) {
            if (getThemeId() != R.style.BackupRestoreAppThemeDark) {
                recreateActivity();
                return true;
            }
        } else if (getThemeId() != R.style.BackupRestoreAppThemeLight) {
            recreateActivity();
            return true;
        }

        return false;
    }

    private void dismissProgressDialog() {
        // Any exception from dismissing is logged and swallowed, so a dialog that cannot be
        // dismissed does not stop the verification result from being handled.
        try {
            if (mProgressDialog != null) {
                dismissDialogSafely(mProgressDialog);
            }
        } catch (Exception e) {
            LogHelper.logError(this, "Could not dismiss ProgressDialog", e);
        }
    }

    /**
     * hideNoBackupsView and showNoBackupsView switch the same layouts in opposite directions; the
     * import-settings layout is hidden in both.
     */
    private void hideNoBackupsView() {
        mNoBackupsLayout.setVisibility(View.GONE);
        mMoreOptionsLayout.setVisibility(View.GONE);
        mImportSettingsLayout.setVisibility(View.GONE);
        mPrivacyTextView.setVisibility(View.GONE);
        mCardsLayout.setVisibility(View.VISIBLE);
    }

    private void performRestore() {
        // A restore starts only when the stored result has files. The result is then cleared, so a
        // repeated activity result cannot start the same restore twice.
        if (mBackupFileListResult != null && mBackupFileListResult.HasFiles) {
            startRestore(
                    mBackupFileListResult.getCallsBackupFile(),
                    mBackupFileListResult.getMessagesBackupFile(),
                    mRestoreOptions);
            mBackupFileListResult = null;
        }
    }

    private void prepareArchiveOrIncrementalBackup(int backupType) {
        // When an operation is running, the user is asked to queue the backup, and the positive
        // click on TAG_OPERATION_IN_PROGRESS_ENQUEUE_BACKUP starts it. Otherwise 2 starts archive
        // mode and other types start incremental.
        if (BackupRestoreService.isOperationInProgress()) {
            AlertDialogFragment alertDialog =
                    AlertDialogFragment.newInstance(null,
                            getString(R.string.backup_restore_in_progress_adding_to_queue, getString(R.string.backup)),
                            getString(R.string.button_ok),
                            getString(R.string.button_cancel));
            showDialogSafely(alertDialog, TAG_OPERATION_IN_PROGRESS_ENQUEUE_BACKUP);
        } else {
            if (backupType == 2) {
                Common.startArchiveModeBackup(this);
            } else {
                Common.startIncrementalBackup(this);
            }
        }
    }

    private void recreateActivity() {
        // On Nougat and later, recreate is called directly. On older versions it is posted to the
        // main looper, so it runs after the current callback has returned.
        if (SdkHelper.hasNougat()) {
            recreate();
        } else {
            // Defer recreation to a later message on older versions
            new Handler().post(this::recreate);
        }
    }

    private void registerBackupStartedReceiver() {
        // A single receiver instance is reused. Because it unregisters itself after the first
        // backup_started broadcast, onOperationComplete and updateCardLayout call this again to
        // re-arm it.
        if (mBackupStartedReceiver == null) {
            mBackupStartedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started".equals(intent.getAction())) {
                        runOnUiThread(MainActivity.this::showInProgressView);
                        getLocalBroadcastManager().unregisterReceiver(mBackupStartedReceiver);
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started");
        getLocalBroadcastManager().registerReceiver(mBackupStartedReceiver, intentFilter);
    }

    private void registerPendingUploadStartNotification() {
        if (mPendingUploadsBroadcastReceiver == null) {
            // The action is not checked here because the filter registered below admits only
            // upload_started.
            mPendingUploadsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(MainActivity.this::showPendingBackupsView);
                    getLocalBroadcastManager().unregisterReceiver(mPendingUploadsBroadcastReceiver);
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_started");
        getLocalBroadcastManager().registerReceiver(mPendingUploadsBroadcastReceiver, intentFilter);
    }

    private void setupView() {
        // Binds every card and layout field that later code uses without null checks, so this must
        // run before updateCardLayout or any show method.
        setContentView(R.layout.main);

        mInProgressCardView = findViewById(R.id.main_in_progress_cardView);
        mPendingUploadsCardView = findViewById(R.id.pending_backup_cardView);
        mErrorCardView = findViewById(R.id.main_error_cardView);
        mSteadyStateCardView = findViewById(R.id.main_steady_state_cardView);
        mUnsafeLocationCardView = findViewById(R.id.main_unsafe_location_cardView);
        mStorageManagementCardView = findViewById(R.id.main_storage_management_cardView);
        mScheduledBackupCardView = findViewById(R.id.main_scheduled_backup_cardView);
        mMessagesMissingCardView = findViewById(R.id.main_messages_missing_cardView);
        mCardsLayout = findViewById(R.id.main_cards_layout);
        ViewGroup adsViewLayout = findViewById(R.id.main_ads_layout);

        mNoBackupsLayout = findViewById(R.id.main_no_backups_layout);
        mNoBackupsCallsTextView = findViewById(R.id.main_no_backups_calls_textView);
        mNoBackupsMessagesTextView = findViewById(R.id.main_no_backups_messages_textView);

        mPrivacyCardView = findViewById(R.id.main_privacy_cardView);
        mAutoRevokeCardView = findViewById(R.id.main_auto_revoke_cardView);

        TextView noBackupsSetup = findViewById(R.id.main_no_backups_setup_textView);
        noBackupsSetup.setOnClickListener(v -> startScheduleProcess());

        TextView noBackupsMore = findViewById(R.id.main_more_options_textView);
        noBackupsMore.setOnClickListener(v -> {
            DrawerLayout drawer = getDrawerLayout();
            if (drawer != null) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        mMoreOptionsLayout = findViewById(R.id.main_more_options_layout);
        mImportSettingsLayout = findViewById(R.id.main_import_settings_layout);

        TextView backupAppNameTextView = findViewById(R.id.main_import_settings_label_textView);
        TextView importSettingsTextView = findViewById(R.id.main_import_settings_textView);

        // The label names the app that settings can be imported from, filled into the
        // import_settings_from_app format.
        backupAppNameTextView.setText(getString(R.string.import_settings_from_app, getString(R.string.free_app_name)));

        importSettingsTextView.setOnClickListener(v -> {
            Intent intent = ProductHelper.getImportSettingsActivityIntent(MainActivity.this);
            startActivity(intent);
        });

        TextView noBackupsRestore = findViewById(R.id.main_no_backups_restore_textView);
        // The restore button asks whether backups exist. The positive answer opens RestoreActivity
        // and the negative one explains that backups are needed, both through TAG_RECOVERY_DIALOG.
        noBackupsRestore.setOnClickListener(v -> {
            ((AnalyticsApplication) getApplication()).sendEvent("UserAction", "Restore deleted button pressed");

            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
                    null, getText(R.string.have_existing_backups),
                    getString(R.string.button_yes),
                    getString(R.string.button_no));
            showDialogSafely(dialogFragment, TAG_RECOVERY_DIALOG);
        });

        mPrivacyTextView = findViewById(R.id.main_privacy_policy_textView);
        mPrivacyTextView.setOnClickListener(v -> openPrivacyPolicy());

        // The ad container is handed to AdsHelper here, and mAdsHelper.initialize runs later in
        // performStartupActions.
        mAdsHelper.showAds(this, adsViewLayout);

        setDrawerEnabled(true);
    }

    /**
     * The stored error flag counts only while no operation is running, so a new operation that is
     * in progress hides an old failure.
     */
    private boolean shouldShowFailedOperation() {
        return !BackupRestoreService.isOperationInProgress()
                && PreferenceHelper.getBooleanPreference(this,
                "last_backup_had_errors");
    }

    private boolean shouldShowMessagesMissingCard() {
        return PreferenceHelper.getBooleanPreference(this, "show_messages_missing_card");
    }

    /**
     * Shown only when files are queued and either the error card is visible without its queue
     * action or the last backup did not record queued files. For example, queued files with the
     * error card hidden and last_backup_had_files_queued true give false.
     */
    private boolean shouldShowPendingUploadCard() {
        return (PendingUploadService.hasFilesQueued(this)
                && ((mErrorCardView != null
                && mErrorCardView.getVisibility() == View.VISIBLE
                && !mErrorCardView.isShowingQueueAction())
                || !PreferenceHelper.getBooleanPreference(this,
                "last_backup_had_files_queued")));
    }

    /**
     * All four must hold: local copies kept, no cloud upload, the card not dismissed (default
     * true), and no operation running.
     */
    private boolean shouldShowUnsafeLocationCard() {
        return PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")
                && !Common.isCloudUploadEnabled(this)
                && PreferenceHelper.getBooleanPreference(this, "show_unsafe_location_card", true)
                && !BackupRestoreService.isOperationInProgress();
    }

    private void showErrorView() {
        // Cards are initialised lazily the first time they are shown. A card that is already
        // visible is refreshed instead of being shown again.
        if (!mErrorCardView.isInitialized()) {
            mErrorCardView.initialize();
        }

        if (mErrorCardView.getVisibility() != View.VISIBLE) {
            mErrorCardView.setVisibility(View.VISIBLE);
        } else {
            mErrorCardView.updateDisplay();
        }

        // The error and steady-state cards take the same place, so showing the error hides the
        // summary.
        mSteadyStateCardView.setVisibility(View.GONE);
    }

    private void showInProgressView() {
        // The in-progress card replaces both the steady-state and error cards and forces the cards
        // layout in place of the no-backups view. The unsafe-location card is hidden while the
        // operation runs.
        if (!mInProgressCardView.isInitialized()) {
            mInProgressCardView.initialize();
        }

        mInProgressCardView.setVisibility(View.VISIBLE);
        mSteadyStateCardView.setVisibility(View.GONE);
        mErrorCardView.setVisibility(View.GONE);
        updateScheduledBackupView();
        hideNoBackupsView();

        if (mUnsafeLocationCardView != null && mUnsafeLocationCardView.getVisibility() == View.VISIBLE) {
            mUnsafeLocationCardView.setVisibility(View.GONE);
        }
    }

    private void showNoBackupsView() {
        // The counts of records still waiting for a backup are shown only when at least one is
        // positive. For example, 0 calls and 12 messages shows both fields as "0" and "12", while
        // 0 and 0 hides both.
        int callsPendingBackup = BackupProcessor.getRecordsPendingBackup(this, "calls", 0);
        int textMessagesPendingBackup = BackupProcessor.getRecordsPendingBackup(this, "sms", 0);

        if (callsPendingBackup > 0 || textMessagesPendingBackup > 0) {
            mNoBackupsCallsTextView.setText(String.valueOf(callsPendingBackup));
            mNoBackupsMessagesTextView.setText(String.valueOf(textMessagesPendingBackup));
            mNoBackupsCallsTextView.setVisibility(View.VISIBLE);
            mNoBackupsMessagesTextView.setVisibility(View.VISIBLE);
        } else {
            mNoBackupsCallsTextView.setVisibility(View.GONE);
            mNoBackupsMessagesTextView.setVisibility(View.GONE);
        }

        mImportSettingsLayout.setVisibility(View.GONE);
        mMoreOptionsLayout.setVisibility(View.VISIBLE);
        mPrivacyTextView.setVisibility(View.VISIBLE);
        mNoBackupsLayout.setVisibility(View.VISIBLE);
        mCardsLayout.setVisibility(View.GONE);
    }

    private void showPendingBackupsView() {
        if (!mPendingUploadsCardView.isInitialized()) {
            mPendingUploadsCardView.initialize();
        }

        if (mPendingUploadsCardView.getVisibility() == View.VISIBLE) {
            mPendingUploadsCardView.updateDisplay();
        } else {
            mPendingUploadsCardView.setVisibility(View.VISIBLE);
        }
    }

    private void showAutoRevokeCardView() {
        if (!mAutoRevokeCardView.isInitialized()) {
            mAutoRevokeCardView.initialize();
        }

        mAutoRevokeCardView.setVisibility(View.VISIBLE);
    }

    private void showProgressDialog() {
        // A single progress dialog instance is reused. The isAdded check stops the same fragment
        // from being shown twice, and isFinishing stops it from showing on a closing activity.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogFragment.Builder(this)
                    .setMessage(getString(R.string.please_wait))
                    .setIndeterminate(true)
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .setShowCancelButton(false)
                    .setConfirmCancel(false)
                    .build();
        }

        if (!mProgressDialog.isAdded() && !isFinishing()) {
            showDialogSafely(mProgressDialog, TAG_PROGRESS_DIALOG);
        }
    }

    private void showSteadyStateView() {
        if (!mSteadyStateCardView.isInitialized()) {
            mSteadyStateCardView.initialize();
        }

        mSteadyStateCardView.setVisibility(View.VISIBLE);
    }

    private void showStorageManagementView() {
        if (!mStorageManagementCardView.isInitialized()) {
            mStorageManagementCardView.initialize();
        }

        mStorageManagementCardView.setVisibility(View.VISIBLE);
    }

    private void showUnsafeLocationView() {
        if (!mUnsafeLocationCardView.isInitialized()) {
            mUnsafeLocationCardView.initialize();
        }

        mUnsafeLocationCardView.setVisibility(View.VISIBLE);
    }

    private void startArchiveBackupActivity() {
        // The extra marks that an old archive file was found. This activity then finishes, so
        // control does not return to the home screen behind it.
        Intent intent = new Intent(this, ArchiveBackupActivity.class);
        intent.putExtra("old_archive_backup_found", true);
        startActivity(intent);
        finish();
    }

    private void startRestore(final BackupFile callsBackupFile, final BackupFile messagesBackupFile,
                              final RestoreOptions options) {
        // A restore is full only with no single conversation and no positive minimum date. For
        // example, null and 0 gives a full restore, while any MinimumDate above 0 gives a partial
        // one.
        boolean isFullRestore = options.ConversationToRestore == null && options.MinimumDate <= 0;
        // When the helper refuses to start, another operation is treated as running and the user
        // is asked to try later instead.
        boolean restoreStarted = mRestoreServiceHelper.prepareRestoreStart(getString(R.string.restoring), isFullRestore);
        if (restoreStarted) {
            BackupRestoreService.startRestore(this, callsBackupFile, messagesBackupFile, options);
        } else {
            AlertDialogFragment errorDialog = AlertDialogFragment.newInstance(
                    null, getString(R.string.backup_restore_in_progress_try_later));
            showDialogSafely(errorDialog, TAG_OPERATION_IN_PROGRESS);
        }
    }

    /**
     * Rebuilds the card state from the service and preferences. Any status card sets
     * displayStatusCards; if none is set, the no-backups view replaces the cards. The
     * unsafe-location, storage and schedule cards do not count toward that decision.
     */
    private void updateCardLayout() {
        mCardsLayout.setVisibility(View.VISIBLE);

        boolean displayStatusCards = false;

        if (BackupRestoreService.isOperationInProgress()) {
            displayStatusCards = true;
            showInProgressView();
        } else {
            if (shouldShowFailedOperation()) {
                displayStatusCards = true;
                showErrorView();
            } else {
                mErrorCardView.setVisibility(View.GONE);

                if (PreferenceHelper.getLongPreference(
                        this, "last_backup_date") > 0
                        || PreferenceHelper.getBooleanPreference(this,
                        "Use Scheduled Backups")) {
                    displayStatusCards = true;
                    showSteadyStateView();
                }
            }

            // With no operation running, the backup_started receiver is armed so a backup that
            // starts while the screen is visible switches to the in-progress card.
            registerBackupStartedReceiver();
            mInProgressCardView.setVisibility(View.GONE);
        }

        if (PendingUploadService.isUploadInProgress()) {
            displayStatusCards = true;
            showPendingBackupsView();
        } else {
            // The upload receiver is armed before the queue check, so an upload that starts later
            // still brings up the card even when nothing is queued now.
            registerPendingUploadStartNotification();
            if (!shouldShowPendingUploadCard()) {
                mPendingUploadsCardView.setVisibility(View.GONE);
            } else {
                displayStatusCards = true;
                showPendingBackupsView();
            }
        }

        if (shouldShowMessagesMissingCard()) {
            displayStatusCards = true;
            mMessagesMissingCardView.setVisibility(View.VISIBLE);
        } else {
            mMessagesMissingCardView.setVisibility(View.GONE);
        }

        if (shouldShowUnsafeLocationCard()) {
            showUnsafeLocationView();
        } else {
            mUnsafeLocationCardView.setVisibility(View.GONE);
        }

        if (StorageHelper.shouldShowStorageManagementCard(MainActivity.this)) {
            showStorageManagementView();
        } else {
            mStorageManagementCardView.setVisibility(View.GONE);
        }

        updateScheduledBackupView();

        if (displayStatusCards) {
            hideNoBackupsView();
            // Whenever any status card is shown, the steady-state card is shown too, even
            // alongside the in-progress card set above.
            showSteadyStateView();

            if (PreferenceHelper.getBooleanPreference(this, "suppress_privacy_card")) {
                mPrivacyCardView.setVisibility(View.GONE);
            } else {
                if (!mPrivacyCardView.isInitialized()) {
                    mPrivacyCardView.initialize();
                }

                mPrivacyCardView.setVisibility(View.VISIBLE);
            }

            // The auto-revoke card appears only on Android 11 or later, when it has not been
            // dismissed (default true), and when the package is not exempt from permission
            // auto-revoke.
            if (SdkHelper.hasAndroid11()
                    && PreferenceHelper.getBooleanPreference(this, "show_auto_revoke_card", true)
                    && !getPackageManager().isAutoRevokeWhitelisted()) {
                showAutoRevokeCardView();
            } else {
                mAutoRevokeCardView.setVisibility(View.GONE);
            }
        } else {
            showNoBackupsView();
        }
    }

    /**
     * The scheduled backup card is always shown. A card that is already visible is refreshed
     * instead of having its visibility set again.
     */
    private void updateScheduledBackupView() {
        if (!mScheduledBackupCardView.isInitialized()) {
            mScheduledBackupCardView.initialize();
        }

        if (mScheduledBackupCardView.getVisibility() == View.GONE) {
            mScheduledBackupCardView.setVisibility(View.VISIBLE);
        } else {
            mScheduledBackupCardView.updateDisplay();
        }
    }

    @Override
    public Context getHolderContext() {
        return this;
    }

    @Override
    public void onBackupLocationSelectionDialogCancelled(String dialogTag) {
        // Blank
    }
}
