/*
 * Drives the backup-destination step of the scheduled-backup wizard, where the user switches
 * Google Drive, Dropbox, OneDrive, WebDav and local storage on or off and sets the Wi-Fi-only and
 * charging-only upload options. initializeStep copies the shared ScheduleBackupWizardData into the
 * switches, and storeSelection copies the switches back before the wizard moves, before a
 * configure link opens another screen, and when state is saved. Switch listeners keep the Next
 * button in step with the selection and request cloud-upload permission or open a setup screen.
 * They do this only once mProcessSelectionChangeEvents is true, so switches set by code during
 * initialization launch nothing. A permission request carries a per-service code, and
 * onPermissionGranted and onRetryPermissionRequest use that code to pick the matching setup
 * screen.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.DriveSetupActivity;
import com.mirazo.SMSBackupRestore.activities.DropboxSetupActivity;
import com.mirazo.SMSBackupRestore.activities.OneDriveSetupActivity;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupLocationValidationHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

import java.util.Locale;

public class ScheduleBackupWizardWhereFragment extends WizardStepBaseFragment
    implements
      BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler,
      DialogFragmentCommon.ICheckBoxDialogOnClickHandler {
  /**
   * Request codes tag each cloud permission request with the service that asked for it;
   * onPermissionGranted and onRetryPermissionRequest switch on them, so the four values must stay
   * distinct.
   */
  private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_GOOGLE_DRIVE = 91;
  private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX = 97;
  private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE = 99;
  private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV = 98;

  private TextView mTitleTextView;

  private SwitchCompat mGoogleDriveSwitch;
  private TextView mGoogleDriveConfigureTextView;

  private SwitchCompat mOneDriveSwitch;
  private SwitchCompat mDropboxSwitch;
  private TextView mOneDriveConfigureTextView;
  private TextView mDropboxConfigureTextView;

  private SwitchCompat mWebDavSwitch;
  private TextView mWebDavConfigureTextView;

  private SwitchCompat mLocalSwitch;
  private TextView mLocalConfigureTextView;

  /**
   * Container for the Wi-Fi-only and charging-only switches; visible only while at least one cloud
   * switch is on.
   */
  private View mOnlyUploadLayout;
  private SwitchCompat mOnlyUploadWhileChargingSwitch;
  private SwitchCompat mOnlyUploadOverWifiSwitch;

  /**
   * Set in initializeStep; storeSelection writes into it, so initializeStep must run before any
   * path that calls storeSelection.
   */
  private ScheduleBackupWizardData mWizardData;
  /**
   * Becomes true at the end of onCreateView; onSaveInstanceState checks it so it never reads
   * switches that have not been bound yet.
   */
  private boolean mViewCreated = false;

  /**
   * Local-folder dialog last shown by startLocalFolderSetup, or found again by tag in onCreate
   * after recreation; onActivityResult forwards results to it.
   */
  private BackupLocationSelectionDialogFragment mBackupLocationSelectionDialogFragment;

  /**
   * Once true, validateAndWarn gets false as its last argument on later Next presses; the value
   * survives recreation through the saved-state bundle.
   */
  private boolean mConfirmedLocalOnly;

  /**
   * False on creation and after leaving the step; initializeStep sets it true only after it has
   * set every switch, so the switch changes it makes itself open no setup screen and request no
   * permission.
   */
  private boolean mProcessSelectionChangeEvents = false;

  private static final String CONFIRMED_LOCAL_ONLY_BUNDLE_NAME = "confirmed_local_only";

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Every result is passed to the local-location dialog with the host activity, but only if one
    // has been shown or restored; the default handling runs afterwards in all cases.
    if (mBackupLocationSelectionDialogFragment != null) {
      mBackupLocationSelectionDialogFragment.processActivityResult(
          requestCode, resultCode, intent, this.getActivity());
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * The chosen folder is not stored by this step; the local switch keeps whatever state the user
   * gave it.
   */
  @Override
  public void onBackupLocationSelected(
      String backupLocation, String backupLocationName, boolean isLocalLocation) {
    // Not interested
  }

  @Override
  public void onBackupLocationSelectionDialogCancelled(String dialogTag) {
    // If we don't have permissions then the local backup option should be unchecked
    String backupFolder = BackupFileHelper.Instance().getBackupFolder(this.getContext());

    // Checks the folder BackupFileHelper reports, not the stored preference; unchecking fires the
    // local listener, which turns Next off if no other switch is on.
    if (!(PermissionManager.checkPermissionsForLocalStorage(this.getContext(), backupFolder))) {
      mLocalSwitch.setChecked(false);
    }
  }

  @Override
  public boolean onBeforeNextStep() {
    // Any result other than 1 keeps the wizard on this step. For example, with only local on and
    // no earlier confirmation, a result of 2 returns false but sets mConfirmedLocalOnly, so the
    // next press passes false as the last argument.
    int validationResult =
        BackupLocationValidationHelper.validateAndWarn(
            null,
            this,
            mGoogleDriveSwitch.isChecked(),
            mDropboxSwitch.isChecked(),
            mOneDriveSwitch.isChecked(),
            mWebDavSwitch.isChecked(),
            null,
            mLocalSwitch.isChecked(),
            !mConfirmedLocalOnly);

    // 1: validation passed
    boolean canWeProceed = validationResult == 1;

    if (!mConfirmedLocalOnly) {
      // Check if we got confirmation after validation from the prompt (2: confirmed local only)
      mConfirmedLocalOnly = validationResult == 2;
    }

    // Runs whether or not validation passed, so the wizard data matches the switches even when the
    // step stays open.
    storeSelection();

    // Events are switched off only when the wizard really moves on; after a failed attempt,
    // toggling a switch still opens setup screens.
    if (validationResult == 1) {
      // Moving on to the next step, so block change events
      // till this step initializes again.
      mProcessSelectionChangeEvents = false;
    }

    return canWeProceed;
  }

  @Override
  public boolean onBeforePreviousStep() {
    // Going back needs no validation, but the selection is saved first so that initializeStep can
    // restore it when the user returns.
    storeSelection();
    mProcessSelectionChangeEvents = false;

    return true;
  }

  @Override
  public void onCheckBoxDialogButtonClick(
      String dialogTag, DialogInterface dialog, int button, boolean isChecked) {
    /* Callback for local-only warning prompt */
    if ("confirm_local_only".equals(dialogTag)) {
      // The "don't show again" preference is saved whichever button was pressed; only the positive
      // button advances the wizard, using the wizard controller directly because onBeforeNextStep
      // has already returned.
      if (isChecked) {
        // "don't show again" was checked, so keep preference ON
        PreferenceHelper.setBooleanPreference(
            this.getContext(), "disable_local_only_backup_warning", true);
      }

      if (button == DialogInterface.BUTTON_POSITIVE) {
        // Proceed if confirmed yes. Otherwise, don't do anything
        this.getWizardController().showNextStep();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restores the local-only confirmation so that a rotation does not bring back the warning the
    // user already accepted.
    if (savedInstanceState != null) {
      mConfirmedLocalOnly = savedInstanceState.getBoolean(CONFIRMED_LOCAL_ONLY_BUNDLE_NAME);
    }

    // Find the backup location selection fragment (if it exists).
    Fragment dialogFragment =
        getChildFragmentManager()
            .findFragmentByTag("backup_location_selection_dialog_fragment");

    if (dialogFragment != null) {
      mBackupLocationSelectionDialogFragment = (BackupLocationSelectionDialogFragment) dialogFragment;
    }
  }

  /**
   * Binds the views and attaches all listeners; the switches get their values only later, in
   * initializeStep.
   */
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(
        R.layout.schedule_backup_wizard_where_fragment, container, false);

    mTitleTextView = view.findViewById(R.id.schedule_backup_where_title_textView);

    // Google Drive
    mGoogleDriveSwitch = view.findViewById(R.id.schedule_backup_where_drive_switch);
    mGoogleDriveConfigureTextView = view.findViewById(R.id.schedule_backup_where_drive_configure_textView);

    // Get UI for OneDrive backup switch
    mOneDriveSwitch = view.findViewById(R.id.schedule_backup_where_one_drive_switch);
    mOneDriveConfigureTextView = view.findViewById(R.id.schedule_backup_where_one_drive_configure_textView);

    // Get UI for WebDav backup switch
    mWebDavSwitch = view.findViewById(R.id.schedule_backup_where_web_dav_switch);
    mWebDavConfigureTextView = view.findViewById(R.id.schedule_backup_where_web_dav_configure_textView);
    // Hide WebDav backup
    mWebDavSwitch.setVisibility(View.GONE);
    mWebDavConfigureTextView.setVisibility(View.GONE);
    View webDavDividerView = view.findViewById(R.id.schedule_backup_where_web_dav_divider_view);
    webDavDividerView.setVisibility(View.GONE);

    // Get UI for Dropbox backup switch
    mDropboxSwitch = view.findViewById(R.id.schedule_backup_where_dropbox_switch);
    mDropboxConfigureTextView =
        view.findViewById(R.id.schedule_backup_where_dropbox_configure_textView);

    // Get UI for local backup switch
    mLocalSwitch = view.findViewById(R.id.schedule_backup_where_local_switch);
    mLocalConfigureTextView = view.findViewById(R.id.schedule_backup_where_local_configure_textView);

    // Get UI for online-only backup options
    mOnlyUploadLayout = view.findViewById(R.id.schedule_backup_where_upload_layout);
    mOnlyUploadOverWifiSwitch = view.findViewById(R.id.schedule_backup_where_wifi_switch);
    mOnlyUploadWhileChargingSwitch = view.findViewById(R.id.schedule_backup_where_charging_switch);

    // Captured once and shared by all the switch and configure-link listeners below.
    final PermissionManager permissionManager = this.getPermissionManager();

    // Handle Google Drive switch value changed
    mGoogleDriveSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      if (isChecked) {
        FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();
        mGoogleDriveConfigureTextView.setVisibility(View.VISIBLE);

        if (PermissionManager.checkPermissionsForCloudUpload(fragmentActivity)) {
          setNextState(true);

          if (mProcessSelectionChangeEvents
              && !GoogleDriveHelper.getInstance().areSettingsValid(fragmentActivity)) {
            // Launch setup screen to ask user for credentials
            Intent intent = new Intent(fragmentActivity, DriveSetupActivity.class);
            ScheduleBackupWizardWhereFragment.this.startActivity(intent);
          }
        } else if (mProcessSelectionChangeEvents && !permissionManager.isAwaitingPermissionResult()) {
          permissionManager.requestCloudUploadPermissions(
              ScheduleBackupWizardWhereFragment.PERMISSION_REQUEST_CLOUD_UPLOAD_GOOGLE_DRIVE);
        }
      } else {
        // INVISIBLE rather than GONE keeps the link's space in the layout; Next goes off only when
        // every other destination switch is also off.
        mGoogleDriveConfigureTextView.setVisibility(View.INVISIBLE);

        if (!mDropboxSwitch.isChecked() && !mOneDriveSwitch.isChecked()
            && !mWebDavSwitch.isChecked() && !mLocalSwitch.isChecked()) {
          setNextState(false);
        }
      }

      // Passes this switch's new value together with the current state of the other switches; the
      // local switch does not affect the upload options.
      toggleOnlyUploadLayoutVisibility(isChecked, mDropboxSwitch.isChecked(),
          mOneDriveSwitch.isChecked(), mWebDavSwitch.isChecked());
    });

    // Handle Dropbox switch value changed
    mDropboxSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      if (isChecked) {
        FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();
        mDropboxConfigureTextView.setVisibility(View.VISIBLE);

        if (PermissionManager.checkPermissionsForCloudUpload(fragmentActivity)) {
          setNextState(true);

          if (mProcessSelectionChangeEvents
              && !DropboxHelper.getInstance().areSettingsValid(fragmentActivity)) {
            // Launch setup screen to ask user for credentials
            Intent intent = new Intent(fragmentActivity, DropboxSetupActivity.class);
            ScheduleBackupWizardWhereFragment.this.startActivity(intent);
          }
        } else if (mProcessSelectionChangeEvents && !permissionManager.isAwaitingPermissionResult()) {
          permissionManager.requestCloudUploadPermissions(
              ScheduleBackupWizardWhereFragment.PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX);
        }
      } else {
        mDropboxConfigureTextView.setVisibility(View.INVISIBLE);

        if (!mGoogleDriveSwitch.isChecked() && !mOneDriveSwitch.isChecked()
            && !mWebDavSwitch.isChecked() && !mLocalSwitch.isChecked()) {
          setNextState(false);
        }
      }

      toggleOnlyUploadLayoutVisibility(mGoogleDriveSwitch.isChecked(), isChecked,
          mOneDriveSwitch.isChecked(), mWebDavSwitch.isChecked());
    });

    // Handle OneDrive switch value changed
    mOneDriveSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      if (isChecked) {
        FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();
        mOneDriveConfigureTextView.setVisibility(View.VISIBLE);

        if (PermissionManager.checkPermissionsForCloudUpload(fragmentActivity)) {
          setNextState(true);

          if (mProcessSelectionChangeEvents
              && !OneDriveHelper.getInstance().areSettingsValid(fragmentActivity)) {
            // Launch setup screen to ask user for credentials
            Intent intent = new Intent(fragmentActivity, OneDriveSetupActivity.class);
            ScheduleBackupWizardWhereFragment.this.startActivity(intent);
          }
        } else if (mProcessSelectionChangeEvents && !permissionManager.isAwaitingPermissionResult()) {
          permissionManager.requestCloudUploadPermissions(
              ScheduleBackupWizardWhereFragment.PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE);
        }
      } else {
        mOneDriveConfigureTextView.setVisibility(View.INVISIBLE);

        if (!mGoogleDriveSwitch.isChecked() && !mDropboxSwitch.isChecked()
            && !mWebDavSwitch.isChecked() && !mLocalSwitch.isChecked()) {
          setNextState(false);
        }
      }

      toggleOnlyUploadLayoutVisibility(mGoogleDriveSwitch.isChecked(),
          mDropboxSwitch.isChecked(), isChecked, mWebDavSwitch.isChecked());
    });

    // Handle WebDav switch value changed
    mWebDavSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      if (isChecked) {
        FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();
        mWebDavConfigureTextView.setVisibility(View.VISIBLE);

        if (PermissionManager.checkPermissionsForCloudUpload(fragmentActivity)) {
          setNextState(true);

          if (mProcessSelectionChangeEvents
              && !WebDavHelper.INSTANCE.areSettingsValid(fragmentActivity)) {
            // Launch setup screen to ask user for credentials
            Intent intent = ProductHelper.getWebDavActivityIntent(fragmentActivity);
            ScheduleBackupWizardWhereFragment.this.startActivity(intent);
          }
        } else if (mProcessSelectionChangeEvents && !permissionManager.isAwaitingPermissionResult()) {
          permissionManager.requestCloudUploadPermissions(
              ScheduleBackupWizardWhereFragment.PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV);
        }
      } else {
        mWebDavConfigureTextView.setVisibility(View.INVISIBLE);

        if (!mGoogleDriveSwitch.isChecked() && !mDropboxSwitch.isChecked()
            && !mOneDriveSwitch.isChecked() && !mLocalSwitch.isChecked()) {
          setNextState(false);
        }
      }

      toggleOnlyUploadLayoutVisibility(mGoogleDriveSwitch.isChecked(),
          mDropboxSwitch.isChecked(), mOneDriveSwitch.isChecked(), isChecked);
    });

    // Handle Local switch value changed
    mLocalSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      if (isChecked) {
        FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();
        mLocalConfigureTextView.setVisibility(View.VISIBLE);
        setNextState(true);

        if (mProcessSelectionChangeEvents) {
          // Check if a folder is set and permissions have been granted
          String backupFolder = PreferenceHelper.getStringPreference(
              fragmentActivity, "Backup Folder");

          // Opens the folder dialog when no "Backup Folder" preference is stored, or when storage
          // permission is missing for the folder BackupFileHelper reports; if that dialog is
          // cancelled without permission, onBackupLocationSelectionDialogCancelled unchecks the
          // switch.
          if (TextUtils.isEmpty(backupFolder)
              || !PermissionManager.checkPermissionsForLocalStorage(fragmentActivity,
              BackupFileHelper.Instance().getBackupFolder(fragmentActivity))) {
            ScheduleBackupWizardWhereFragment.this.startLocalFolderSetup();
          }
        }
      } else {
        mLocalConfigureTextView.setVisibility(View.INVISIBLE);

        if (!mGoogleDriveSwitch.isChecked() && !mOneDriveSwitch.isChecked() &&
            !mWebDavSwitch.isChecked() && !mDropboxSwitch.isChecked()) {
          setNextState(false);
        }
      }
    });

    // Configure links work whether or not their switch is on, and regardless of
    // mProcessSelectionChangeEvents; each one saves the current switches into the wizard data
    // before another screen takes over.
    mGoogleDriveConfigureTextView.setOnClickListener((View v) -> {
      storeSelection();
      FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();

      // Verify if permissions have been granted or not
      if (PermissionManager.checkPermissionsForCloudUpload(fragmentActivity)) {
        Intent intent = new Intent(fragmentActivity, DriveSetupActivity.class);
        ScheduleBackupWizardWhereFragment.this.startActivity(intent);
      } else if (!permissionManager.isAwaitingPermissionResult()) {
        permissionManager.requestCloudUploadPermissions(
            ScheduleBackupWizardWhereFragment.PERMISSION_REQUEST_CLOUD_UPLOAD_GOOGLE_DRIVE);
      }
    });

    mOneDriveConfigureTextView.setOnClickListener((View v) -> {
      storeSelection();
      FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();

      if (PermissionManager.checkPermissionsForCloudUpload(fragmentActivity)) {
        Intent intent = new Intent(fragmentActivity, OneDriveSetupActivity.class);
        ScheduleBackupWizardWhereFragment.this.startActivity(intent);
      } else if (!permissionManager.isAwaitingPermissionResult()) {
        permissionManager.requestCloudUploadPermissions(
            ScheduleBackupWizardWhereFragment.PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE);
      }
    });

    mWebDavConfigureTextView.setOnClickListener((View v) -> {
      storeSelection();
      FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();

      if (PermissionManager.checkPermissionsForCloudUpload(fragmentActivity)) {
        Intent intent = ProductHelper.getWebDavActivityIntent(fragmentActivity);
        ScheduleBackupWizardWhereFragment.this.startActivity(intent);
      } else if (!permissionManager.isAwaitingPermissionResult()) {
        permissionManager.requestCloudUploadPermissions(
            ScheduleBackupWizardWhereFragment.PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV);
      }
    });

    mDropboxConfigureTextView.setOnClickListener((View v) -> {
      storeSelection();
      FragmentActivity fragmentActivity = ScheduleBackupWizardWhereFragment.this.getActivity();

      if (PermissionManager.checkPermissionsForCloudUpload(fragmentActivity)) {
        Intent intent = new Intent(fragmentActivity, DropboxSetupActivity.class);
        ScheduleBackupWizardWhereFragment.this.startActivity(intent);
      } else if (!permissionManager.isAwaitingPermissionResult()) {
        permissionManager.requestCloudUploadPermissions(
            ScheduleBackupWizardWhereFragment.PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX);
      }
    });

    // Always opens the folder dialog, even when a folder is already set.
    mLocalConfigureTextView.setOnClickListener((View v) -> {
      storeSelection();
      startLocalFolderSetup();
    });

    mViewCreated = true;

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The confirmation flag is always saved; the switches are copied only once they exist.
    outState.putBoolean(CONFIRMED_LOCAL_ONLY_BUNDLE_NAME, mConfirmedLocalOnly);

    if (mViewCreated) {
      // Store values so that when the user navigates back, we have all selections ready
      this.storeSelection();
    }
  }

  @Override
  protected void initializeStep() {
    // Retrieve wizard data instance
    mWizardData = (ScheduleBackupWizardData) this.getWizardData("schedule_backup_wizard_data");

    // Builds the subject of the title. With both enabled it formats one_and_two with calls and
    // messages; with calls only it uses calls; otherwise, including when neither is enabled, it
    // uses messages.
    String messages = mWizardData.MessagesEnabled && mWizardData.CallsEnabled ?
        getString(R.string.one_and_two, getString(R.string.calls), getString(R.string.messages)) :
        mWizardData.CallsEnabled ? getString(R.string.calls) : getString(R.string.messages);

    // Render current selections
    mGoogleDriveSwitch.setChecked(mWizardData.GoogleDriveEnabled);
    mDropboxSwitch.setChecked(mWizardData.DropboxEnabled);
    mOneDriveSwitch.setChecked(mWizardData.OneDriveEnabled);
    mWebDavSwitch.setChecked(mWizardData.WebDavEnabled);
    mLocalSwitch.setChecked(mWizardData.LocalEnabled);

    mOnlyUploadOverWifiSwitch.setChecked(mWizardData.WifiOnly);
    mOnlyUploadWhileChargingSwitch.setChecked(mWizardData.ChargingOnly);
    toggleOnlyUploadLayoutVisibility(mWizardData.GoogleDriveEnabled,
        mWizardData.DropboxEnabled, mWizardData.OneDriveEnabled, mWizardData.WebDavEnabled);

    // Enable next button if any backup location is selected
    this.setNextState(mWizardData.GoogleDriveEnabled || mWizardData.DropboxEnabled
        || mWizardData.OneDriveEnabled || mWizardData.LocalEnabled || mWizardData.WebDavEnabled);

    mTitleTextView.setText(getString(
        R.string.where_do_you_want_to_store, messages.toLowerCase(Locale.getDefault())));

    // User is back on this step so validations should be enabled
    mProcessSelectionChangeEvents = true;
  }

  @Override
  protected void onPermissionGranted(int permissionsRequestCode) {
    // Reached once a request made with one of this step's codes is granted: it shows the service's
    // configure link and opens its setup screen if saved settings are invalid.
    FragmentActivity fragmentActivity = this.getActivity();

    switch (permissionsRequestCode) {
      case PERMISSION_REQUEST_CLOUD_UPLOAD_GOOGLE_DRIVE:
        mGoogleDriveConfigureTextView.setVisibility(View.VISIBLE);
        if (!GoogleDriveHelper.getInstance().areSettingsValid(fragmentActivity)) {
          // Launch setup screen to ask user for credentials
          Intent intent = new Intent(fragmentActivity, DriveSetupActivity.class);
          this.startActivity(intent);
        }

        break;

      case PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE:
        mOneDriveConfigureTextView.setVisibility(View.VISIBLE);
        if (!OneDriveHelper.getInstance().areSettingsValid(fragmentActivity)) {
          // Launch setup screen to ask user for credentials
          Intent intent = new Intent(fragmentActivity, OneDriveSetupActivity.class);
          this.startActivity(intent);
        }

        break;

      case PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX:
        mDropboxConfigureTextView.setVisibility(View.VISIBLE);
        if (!DropboxHelper.getInstance().areSettingsValid(fragmentActivity)) {
          // Launch setup screen to ask user for credentials
          Intent intent = new Intent(fragmentActivity, DropboxSetupActivity.class);
          this.startActivity(intent);
        }

        break;

      case PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV:
        mWebDavConfigureTextView.setVisibility(View.VISIBLE);
        if (!WebDavHelper.INSTANCE.areSettingsValid(fragmentActivity)) {
          // Launch setup screen to ask user for credentials
          Intent intent = ProductHelper.getWebDavActivityIntent(fragmentActivity);
          this.startActivity(intent);
        }

        break;

      default:
        break;
    }

    // Permission was granted, toggle next button
    this.setNextState(true);
  }

  @Override
  protected void onPermissionRequestCancelled(int requestCode) {
    super.onPermissionRequestCancelled(requestCode);

    // Permission request was cancelled, disable the next button
    this.setNextState(false);
  }

  @Override
  protected void onRetryPermissionRequest(int requestCode, PermissionManager permissionManager) {
    // Retries repeat the request with the same code so a later grant reaches the right service;
    // any other code is ignored.
    switch (requestCode) {
      case PERMISSION_REQUEST_CLOUD_UPLOAD_GOOGLE_DRIVE:
      case PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE:
      case PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV:
      case PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX:
        // Retry cloud upload permission request
        permissionManager.requestCloudUploadPermissions(requestCode);
        break;
    }
  }

  /**
   * A new dialog is created on every call and replaces the previous reference; the tag must match
   * the lookup in onCreate.
   */
  private void startLocalFolderSetup() {
    // Launch dialog with backup folder options
    mBackupLocationSelectionDialogFragment =
        BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(false);
    this.showDialogSafely(mBackupLocationSelectionDialogFragment,
        "backup_location_selection_dialog_fragment");
  }

  /**
   * Copies all seven switches into the shared wizard data; the hidden WebDav switch is included.
   */
  private void storeSelection() {
    mWizardData.GoogleDriveEnabled = mGoogleDriveSwitch.isChecked();

    mWizardData.OneDriveEnabled = mOneDriveSwitch.isChecked();
    mWizardData.WebDavEnabled = mWebDavSwitch.isChecked();

    mWizardData.DropboxEnabled = mDropboxSwitch.isChecked();
    mWizardData.LocalEnabled = mLocalSwitch.isChecked();

    mWizardData.WifiOnly = mOnlyUploadOverWifiSwitch.isChecked();
    mWizardData.ChargingOnly = mOnlyUploadWhileChargingSwitch.isChecked();
  }

  /**
   * Only the four cloud flags count, because the Wi-Fi and charging options apply to uploads; GONE
   * removes the row's space entirely.
   */
  private void toggleOnlyUploadLayoutVisibility(boolean googleDriveChecked, boolean dropboxChecked,
      boolean oneDriveChecked, boolean webDAVChecked) {
    if (googleDriveChecked || dropboxChecked || oneDriveChecked || webDAVChecked) {
      // At least one of the primary upload options is enabled. Show secondary options
      mOnlyUploadLayout.setVisibility(View.VISIBLE);
    } else {
      // No upload options are enabled. Hide the secondary upload options.
      mOnlyUploadLayout.setVisibility(View.GONE);
    }
  }
}
