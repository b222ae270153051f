/*
 * Looks up fifteen views inside the schedule_backup_wizard_where_fragment layout and holds them,
 * with its LinearLayout root, in final fields. These are switches for local, Drive, Dropbox,
 * OneDrive, WebDAV, Wi-Fi and charging, the configure and title text views, an upload layout and a
 * divider. Both inflate overloads inflate the layout and pass the root to bind. bind looks up each
 * view in a fixed order. It throws at the first one it cannot find, and otherwise passes all of
 * them to the private constructor. Callers then read the public fields, and getRoot returns the
 * view to show.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class ScheduleBackupWizardWhereFragmentBinding implements ViewBinding {
  /**
   * Same object that bind received, cast to LinearLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once by the constructor from a lookup that bind has already checked
   * for null, so these references can be used without null checks.
   */
  @NonNull
  public final SwitchCompat scheduleBackupWhereChargingSwitch;

  @NonNull
  public final TextView scheduleBackupWhereDriveConfigureTextView;

  @NonNull
  public final SwitchCompat scheduleBackupWhereDriveSwitch;

  @NonNull
  public final TextView scheduleBackupWhereDropboxConfigureTextView;

  @NonNull
  public final SwitchCompat scheduleBackupWhereDropboxSwitch;

  @NonNull
  public final TextView scheduleBackupWhereLocalConfigureTextView;

  @NonNull
  public final SwitchCompat scheduleBackupWhereLocalSwitch;

  @NonNull
  public final TextView scheduleBackupWhereOneDriveConfigureTextView;

  @NonNull
  public final SwitchCompat scheduleBackupWhereOneDriveSwitch;

  @NonNull
  public final TextView scheduleBackupWhereTitleTextView;

  @NonNull
  public final LinearLayout scheduleBackupWhereUploadLayout;

  @NonNull
  public final TextView scheduleBackupWhereWebDavConfigureTextView;

  /**
   * Declared only as View, so bind accepts any widget class carrying this id.
   */
  @NonNull
  public final View scheduleBackupWhereWebDavDividerView;

  @NonNull
  public final SwitchCompat scheduleBackupWhereWebDavSwitch;

  @NonNull
  public final SwitchCompat scheduleBackupWhereWifiSwitch;

  /**
   * Private, so every instance comes from bind, which only calls this after all fifteen lookups
   * succeed.
   */
  private ScheduleBackupWizardWhereFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchCompat scheduleBackupWhereChargingSwitch,
      @NonNull TextView scheduleBackupWhereDriveConfigureTextView,
      @NonNull SwitchCompat scheduleBackupWhereDriveSwitch,
      @NonNull TextView scheduleBackupWhereDropboxConfigureTextView,
      @NonNull SwitchCompat scheduleBackupWhereDropboxSwitch,
      @NonNull TextView scheduleBackupWhereLocalConfigureTextView,
      @NonNull SwitchCompat scheduleBackupWhereLocalSwitch,
      @NonNull TextView scheduleBackupWhereOneDriveConfigureTextView,
      @NonNull SwitchCompat scheduleBackupWhereOneDriveSwitch,
      @NonNull TextView scheduleBackupWhereTitleTextView,
      @NonNull LinearLayout scheduleBackupWhereUploadLayout,
      @NonNull TextView scheduleBackupWhereWebDavConfigureTextView,
      @NonNull View scheduleBackupWhereWebDavDividerView,
      @NonNull SwitchCompat scheduleBackupWhereWebDavSwitch,
      @NonNull SwitchCompat scheduleBackupWhereWifiSwitch) {
    this.rootView = rootView;
    this.scheduleBackupWhereChargingSwitch = scheduleBackupWhereChargingSwitch;
    this.scheduleBackupWhereDriveConfigureTextView = scheduleBackupWhereDriveConfigureTextView;
    this.scheduleBackupWhereDriveSwitch = scheduleBackupWhereDriveSwitch;
    this.scheduleBackupWhereDropboxConfigureTextView = scheduleBackupWhereDropboxConfigureTextView;
    this.scheduleBackupWhereDropboxSwitch = scheduleBackupWhereDropboxSwitch;
    this.scheduleBackupWhereLocalConfigureTextView = scheduleBackupWhereLocalConfigureTextView;
    this.scheduleBackupWhereLocalSwitch = scheduleBackupWhereLocalSwitch;
    this.scheduleBackupWhereOneDriveConfigureTextView = scheduleBackupWhereOneDriveConfigureTextView;
    this.scheduleBackupWhereOneDriveSwitch = scheduleBackupWhereOneDriveSwitch;
    this.scheduleBackupWhereTitleTextView = scheduleBackupWhereTitleTextView;
    this.scheduleBackupWhereUploadLayout = scheduleBackupWhereUploadLayout;
    this.scheduleBackupWhereWebDavConfigureTextView = scheduleBackupWhereWebDavConfigureTextView;
    this.scheduleBackupWhereWebDavDividerView = scheduleBackupWhereWebDavDividerView;
    this.scheduleBackupWhereWebDavSwitch = scheduleBackupWhereWebDavSwitch;
    this.scheduleBackupWhereWifiSwitch = scheduleBackupWhereWifiSwitch;
  }

  /**
   * Narrowed to LinearLayout from the interface's View, so callers get layout methods without
   * casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to turn the root's layout attributes into layout
   * params, and the root comes back unattached.
   */
  @NonNull
  public static ScheduleBackupWizardWhereFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null because it is dereferenced.
   */
  @NonNull
  public static ScheduleBackupWizardWhereFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply the root's layout params
    // while leaving the adding to the step below.
    View root = inflater.inflate(R.layout.schedule_backup_wizard_where_fragment, parent, false);
    if (attachToParent) {
      // addView appends the root as the parent's last child.
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view still throws even though the root is already
    // inside parent.
    return bind(root);
  }

  @NonNull
  public static ScheduleBackupWizardWhereFragmentBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // failed, for the message below.
    int id;
    // A break at the first null skips the return and falls through to the throw. Only the first
    // absent view in this order is reported, even if several are missing.
    missingId: {
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when nothing matches. A match of the wrong class fails with ClassCastException at the
      // assignment instead of yielding null.
      id = R.id.schedule_backup_where_charging_switch;
      SwitchCompat scheduleBackupWhereChargingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereChargingSwitch == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_drive_configure_textView;
      TextView scheduleBackupWhereDriveConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereDriveConfigureTextView == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_drive_switch;
      SwitchCompat scheduleBackupWhereDriveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereDriveSwitch == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_dropbox_configure_textView;
      TextView scheduleBackupWhereDropboxConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereDropboxConfigureTextView == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_dropbox_switch;
      SwitchCompat scheduleBackupWhereDropboxSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereDropboxSwitch == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_local_configure_textView;
      TextView scheduleBackupWhereLocalConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereLocalConfigureTextView == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_local_switch;
      SwitchCompat scheduleBackupWhereLocalSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereLocalSwitch == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_one_drive_configure_textView;
      TextView scheduleBackupWhereOneDriveConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereOneDriveConfigureTextView == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_one_drive_switch;
      SwitchCompat scheduleBackupWhereOneDriveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereOneDriveSwitch == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_title_textView;
      TextView scheduleBackupWhereTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereTitleTextView == null) {
        break missingId;
      }

      // A nested LinearLayout is held as a whole; its children are not bound here.
      id = R.id.schedule_backup_where_upload_layout;
      LinearLayout scheduleBackupWhereUploadLayout = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereUploadLayout == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_web_dav_configure_textView;
      TextView scheduleBackupWhereWebDavConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereWebDavConfigureTextView == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_web_dav_divider_view;
      View scheduleBackupWhereWebDavDividerView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereWebDavDividerView == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_web_dav_switch;
      SwitchCompat scheduleBackupWhereWebDavSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereWebDavSwitch == null) {
        break missingId;
      }

      id = R.id.schedule_backup_where_wifi_switch;
      SwitchCompat scheduleBackupWhereWifiSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBackupWhereWifiSwitch == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed; a layout whose root is not a LinearLayout
      // throws ClassCastException at this point.
      return new ScheduleBackupWizardWhereFragmentBinding((LinearLayout) rootView,
          scheduleBackupWhereChargingSwitch, scheduleBackupWhereDriveConfigureTextView,
          scheduleBackupWhereDriveSwitch, scheduleBackupWhereDropboxConfigureTextView,
          scheduleBackupWhereDropboxSwitch, scheduleBackupWhereLocalConfigureTextView,
          scheduleBackupWhereLocalSwitch, scheduleBackupWhereOneDriveConfigureTextView,
          scheduleBackupWhereOneDriveSwitch, scheduleBackupWhereTitleTextView,
          scheduleBackupWhereUploadLayout, scheduleBackupWhereWebDavConfigureTextView,
          scheduleBackupWhereWebDavDividerView, scheduleBackupWhereWebDavSwitch,
          scheduleBackupWhereWifiSwitch);
    }
    // getResourceName gives package:type/entry form. For example, if only the Drive switch is
    // absent, the charging and Drive configure lookups pass, the break leaves id at
    // schedule_backup_where_drive_switch, and the message ends in
    // id/schedule_backup_where_drive_switch.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never hold a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
