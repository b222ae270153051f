/*
 * Wraps the inflated import settings layout and holds typed references to its ten views with ids,
 * so callers reach them as fields instead of looking them up. Either inflate overload loads the
 * layout and passes the root to bind, which finds every view and only then calls the private
 * constructor. bind can also be called directly on a view that was inflated elsewhere. A binding
 * is either complete or not made at all: a missing id throws rather than leaving a null field.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class ImportSettingsActivityBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and exposed through getRoot. bind casts the given view to
   * LinearLayout, so a root of any other class fails with a ClassCastException there.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is set once by the constructor from a lookup in bind that was already
   * checked for null, so none of them is null on a built binding.
   */
  @NonNull
  public final TextView importSettingsConfirmationTextView;

  @NonNull
  public final Button importSettingsDropboxButton;

  @NonNull
  public final Button importSettingsFolderButton;

  @NonNull
  public final Button importSettingsGmailButton;

  @NonNull
  public final Button importSettingsGoogleDriveButton;

  @NonNull
  public final LinearLayout importSettingsInitialLayout;

  @NonNull
  public final Button importSettingsOneDriveButton;

  @NonNull
  public final LinearLayout importSettingsResultLayout;

  @NonNull
  public final TextView importSettingsResultTextView;

  @NonNull
  public final Button importSettingsYesButton;

  /**
   * Private, so bind is the only way to build an instance. It stores its arguments as given.
   */
  private ImportSettingsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView importSettingsConfirmationTextView,
      @NonNull Button importSettingsDropboxButton, @NonNull Button importSettingsFolderButton,
      @NonNull Button importSettingsGmailButton, @NonNull Button importSettingsGoogleDriveButton,
      @NonNull LinearLayout importSettingsInitialLayout,
      @NonNull Button importSettingsOneDriveButton,
      @NonNull LinearLayout importSettingsResultLayout,
      @NonNull TextView importSettingsResultTextView,
      @NonNull Button importSettingsYesButton) {
    this.rootView = rootView;
    this.importSettingsConfirmationTextView = importSettingsConfirmationTextView;
    this.importSettingsDropboxButton = importSettingsDropboxButton;
    this.importSettingsFolderButton = importSettingsFolderButton;
    this.importSettingsGmailButton = importSettingsGmailButton;
    this.importSettingsGoogleDriveButton = importSettingsGoogleDriveButton;
    this.importSettingsInitialLayout = importSettingsInitialLayout;
    this.importSettingsOneDriveButton = importSettingsOneDriveButton;
    this.importSettingsResultLayout = importSettingsResultLayout;
    this.importSettingsResultTextView = importSettingsResultTextView;
    this.importSettingsYesButton = importSettingsYesButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Form without a parent: the root gets no layout parameters from a container and is attached to
   * nothing.
   */
  @NonNull
  public static ImportSettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportSettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can use it for the root's
    // layout parameters without adding the view; the add happens below, before bind runs. With
    // attachToParent true and a null parent, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.import_settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImportSettingsActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes its id into id before checking the result, so when a break leaves this
    // block, id still names the view that was not found. The lookups run in a fixed order, and
    // only the first missing one is reported.
    missingId: {
      id = R.id.import_settings_confirmation_textView;
      TextView importSettingsConfirmationTextView = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsConfirmationTextView == null) {
        break missingId;
      }

      id = R.id.import_settings_dropbox_button;
      Button importSettingsDropboxButton = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsDropboxButton == null) {
        break missingId;
      }

      id = R.id.import_settings_folder_button;
      Button importSettingsFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsFolderButton == null) {
        break missingId;
      }

      id = R.id.import_settings_gmail_button;
      Button importSettingsGmailButton = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsGmailButton == null) {
        break missingId;
      }

      id = R.id.import_settings_google_drive_button;
      Button importSettingsGoogleDriveButton = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsGoogleDriveButton == null) {
        break missingId;
      }

      id = R.id.import_settings_initial_layout;
      LinearLayout importSettingsInitialLayout = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsInitialLayout == null) {
        break missingId;
      }

      id = R.id.import_settings_one_drive_button;
      Button importSettingsOneDriveButton = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsOneDriveButton == null) {
        break missingId;
      }

      id = R.id.import_settings_result_layout;
      LinearLayout importSettingsResultLayout = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsResultLayout == null) {
        break missingId;
      }

      id = R.id.import_settings_result_textView;
      TextView importSettingsResultTextView = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsResultTextView == null) {
        break missingId;
      }

      id = R.id.import_settings_yes_button;
      Button importSettingsYesButton = ViewBindings.findChildViewById(rootView, id);
      if (importSettingsYesButton == null) {
        break missingId;
      }

      // Reached only when all ten lookups found a view.
      return new ImportSettingsActivityBinding((LinearLayout) rootView,
          importSettingsConfirmationTextView, importSettingsDropboxButton,
          importSettingsFolderButton, importSettingsGmailButton, importSettingsGoogleDriveButton,
          importSettingsInitialLayout, importSettingsOneDriveButton, importSettingsResultLayout,
          importSettingsResultTextView, importSettingsYesButton);
    }
    // getResourceName turns the numeric id into its resource name for the message. For example, a
    // missing yes button reports the name of import_settings_yes_button instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
