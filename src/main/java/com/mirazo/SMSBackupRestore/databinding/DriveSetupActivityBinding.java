/*
 * Holds typed references to the drive setup screen's views: text views, a retention spinner, a
 * SwitchCompat, save and test buttons, and the layouts and scroll view around them. inflate
 * creates the tree and passes it to bind. bind resolves each child in a fixed order, stops at the
 * first absent id and throws a NullPointerException naming it. The top layout is not looked up but
 * is the root itself, so two fields point at one LinearLayout. Besides these final references the
 * class keeps no state.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class DriveSetupActivityBinding implements ViewBinding {
  /**
   * This is the same object as driveSetupActivityTopLayout; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView driveAccessTextView;

  @NonNull
  public final TextView driveAuthenticateTextView;

  @NonNull
  public final TextView driveAuthenticationStatusTextView;

  @NonNull
  public final TextView driveChangeFolderTextView;

  @NonNull
  public final Spinner driveDeleteOldFilesSpinner;

  /**
   * The field is declared as SwitchCompat, so the view with this id in the layout must be that
   * class or a subclass, or the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SwitchCompat driveDeletePermanentlyCheckbox;

  @NonNull
  public final TextView driveFolderTextView;

  @NonNull
  public final TextView driveHistoryTextView;

  @NonNull
  public final TextView driveRetentionDescriptionTextView;

  @NonNull
  public final Button driveSaveButton;

  @NonNull
  public final LinearLayout driveSetupActivityBodyLayout;

  @NonNull
  public final LinearLayout driveSetupActivityButtonsLayout;

  /**
   * bind sets this from the root rather than from a child lookup, so it never refers to a separate
   * view below the root.
   */
  @NonNull
  public final LinearLayout driveSetupActivityTopLayout;

  @NonNull
  public final ScrollView driveSetupActivityTopScrollView;

  @NonNull
  public final TextView driveShowHistoryTextView;

  @NonNull
  public final Button driveTestButton;

  @NonNull
  public final TextView driveUserTextView;

  /**
   * bind is the only caller and has already checked every view it passes, so the constructor only
   * assigns.
   */
  private DriveSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView driveAccessTextView, @NonNull TextView driveAuthenticateTextView,
      @NonNull TextView driveAuthenticationStatusTextView,
      @NonNull TextView driveChangeFolderTextView, @NonNull Spinner driveDeleteOldFilesSpinner,
      @NonNull SwitchCompat driveDeletePermanentlyCheckbox, @NonNull TextView driveFolderTextView,
      @NonNull TextView driveHistoryTextView, @NonNull TextView driveRetentionDescriptionTextView,
      @NonNull Button driveSaveButton, @NonNull LinearLayout driveSetupActivityBodyLayout,
      @NonNull LinearLayout driveSetupActivityButtonsLayout,
      @NonNull LinearLayout driveSetupActivityTopLayout,
      @NonNull ScrollView driveSetupActivityTopScrollView,
      @NonNull TextView driveShowHistoryTextView, @NonNull Button driveTestButton,
      @NonNull TextView driveUserTextView) {
    this.rootView = rootView;
    this.driveAccessTextView = driveAccessTextView;
    this.driveAuthenticateTextView = driveAuthenticateTextView;
    this.driveAuthenticationStatusTextView = driveAuthenticationStatusTextView;
    this.driveChangeFolderTextView = driveChangeFolderTextView;
    this.driveDeleteOldFilesSpinner = driveDeleteOldFilesSpinner;
    this.driveDeletePermanentlyCheckbox = driveDeletePermanentlyCheckbox;
    this.driveFolderTextView = driveFolderTextView;
    this.driveHistoryTextView = driveHistoryTextView;
    this.driveRetentionDescriptionTextView = driveRetentionDescriptionTextView;
    this.driveSaveButton = driveSaveButton;
    this.driveSetupActivityBodyLayout = driveSetupActivityBodyLayout;
    this.driveSetupActivityButtonsLayout = driveSetupActivityButtonsLayout;
    this.driveSetupActivityTopLayout = driveSetupActivityTopLayout;
    this.driveSetupActivityTopScrollView = driveSetupActivityTopScrollView;
    this.driveShowHistoryTextView = driveShowHistoryTextView;
    this.driveTestButton = driveTestButton;
    this.driveUserTextView = driveUserTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DriveSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root comes back detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DriveSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build layout params for the root; attaching is
    // left to addView.
    View root = inflater.inflate(R.layout.drive_setup_activity, parent, false);
    if (attachToParent) {
      // addView is called on parent, so attachToParent true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DriveSetupActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which the error below reports.
    int id;
    // Lookups run in declaration order. When several ids are missing, the first in this order,
    // starting with drive_access_textView, is the one reported.
    missingId: {
      id = R.id.drive_access_textView;
      TextView driveAccessTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveAccessTextView == null) {
        break missingId;
      }

      id = R.id.drive_authenticate_textView;
      TextView driveAuthenticateTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveAuthenticateTextView == null) {
        break missingId;
      }

      id = R.id.drive_authentication_status_textView;
      TextView driveAuthenticationStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveAuthenticationStatusTextView == null) {
        break missingId;
      }

      id = R.id.drive_change_folder_textView;
      TextView driveChangeFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveChangeFolderTextView == null) {
        break missingId;
      }

      id = R.id.drive_delete_old_files_spinner;
      // The generic result is cast to the local's type, so a view with this id that is not a
      // Spinner throws ClassCastException here instead of breaking out.
      Spinner driveDeleteOldFilesSpinner = ViewBindings.findChildViewById(rootView, id);
      if (driveDeleteOldFilesSpinner == null) {
        break missingId;
      }

      id = R.id.drive_delete_permanently_checkbox;
      SwitchCompat driveDeletePermanentlyCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (driveDeletePermanentlyCheckbox == null) {
        break missingId;
      }

      id = R.id.drive_folder_textView;
      TextView driveFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveFolderTextView == null) {
        break missingId;
      }

      id = R.id.drive_history_textView;
      TextView driveHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveHistoryTextView == null) {
        break missingId;
      }

      id = R.id.drive_retention_description_textView;
      TextView driveRetentionDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveRetentionDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.drive_save_button;
      Button driveSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (driveSaveButton == null) {
        break missingId;
      }

      id = R.id.drive_setup_activity_body_layout;
      LinearLayout driveSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (driveSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.drive_setup_activity_buttons_layout;
      LinearLayout driveSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (driveSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // findChildViewById does not match the root, so the top layout is the cast root. This cast
      // runs after twelve lookups have succeeded, so a root that is not a LinearLayout fails with
      // ClassCastException only once those twelve views were found.
      LinearLayout driveSetupActivityTopLayout = (LinearLayout) rootView;

      id = R.id.drive_setup_activity_top_scrollView;
      ScrollView driveSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (driveSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.drive_show_history_textView;
      TextView driveShowHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveShowHistoryTextView == null) {
        break missingId;
      }

      id = R.id.drive_test_button;
      Button driveTestButton = ViewBindings.findChildViewById(rootView, id);
      if (driveTestButton == null) {
        break missingId;
      }

      id = R.id.drive_user_textView;
      TextView driveUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveUserTextView == null) {
        break missingId;
      }

      // The root is cast again here, so rootView and driveSetupActivityTopLayout receive the same
      // object.
      return new DriveSetupActivityBinding((LinearLayout) rootView, driveAccessTextView,
          driveAuthenticateTextView, driveAuthenticationStatusTextView, driveChangeFolderTextView,
          driveDeleteOldFilesSpinner, driveDeletePermanentlyCheckbox, driveFolderTextView,
          driveHistoryTextView, driveRetentionDescriptionTextView, driveSaveButton,
          driveSetupActivityBodyLayout, driveSetupActivityButtonsLayout,
          driveSetupActivityTopLayout, driveSetupActivityTopScrollView, driveShowHistoryTextView,
          driveTestButton, driveUserTextView);
    }
    // getResourceName gives the full name for the id left by the break, so the message points at
    // the one view that stopped the lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
