/*
 * Gives typed access to the dropbox setup layout's views: text views for status, folder and
 * history, a retention spinner, save and test buttons, and the layouts and scroll view that frame
 * them. An instance comes only from inflate or bind. bind fetches each child by id in declaration
 * order and aborts at the first missing one with a NullPointerException that carries that id's
 * resource name. The top layout field is the root view itself, so it and rootView share one
 * LinearLayout.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class DropboxSetupActivityBinding implements ViewBinding {
  /**
   * The same object as dropboxSetupActivityTopLayout; getRoot hands it out.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dropboxAuthenticateTextView;

  @NonNull
  public final TextView dropboxAuthenticationStatusTextView;

  @NonNull
  public final TextView dropboxChangeFolderTextView;

  /**
   * The field is typed as Spinner, so the view bound to this id in the layout must be a Spinner or
   * bind throws ClassCastException on assignment.
   */
  @NonNull
  public final Spinner dropboxDeleteOldFilesSpinner;

  @NonNull
  public final TextView dropboxFolderTextView;

  @NonNull
  public final TextView dropboxHistoryTextView;

  @NonNull
  public final TextView dropboxRetentionDescriptionTextView;

  @NonNull
  public final Button dropboxSaveButton;

  @NonNull
  public final LinearLayout dropboxSetupActivityBodyLayout;

  @NonNull
  public final LinearLayout dropboxSetupActivityButtonsLayout;

  /**
   * bind fills this by casting the root, not by a child lookup.
   */
  @NonNull
  public final LinearLayout dropboxSetupActivityTopLayout;

  @NonNull
  public final ScrollView dropboxSetupActivityTopScrollView;

  @NonNull
  public final TextView dropboxShowHistoryTextView;

  @NonNull
  public final Button dropboxTestButton;

  @NonNull
  public final TextView dropboxUserTextView;

  /**
   * Only bind calls this, after confirming every argument is non-null, so no checks are repeated
   * here.
   */
  private DropboxSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dropboxAuthenticateTextView,
      @NonNull TextView dropboxAuthenticationStatusTextView,
      @NonNull TextView dropboxChangeFolderTextView,
      @NonNull Spinner dropboxDeleteOldFilesSpinner, @NonNull TextView dropboxFolderTextView,
      @NonNull TextView dropboxHistoryTextView,
      @NonNull TextView dropboxRetentionDescriptionTextView, @NonNull Button dropboxSaveButton,
      @NonNull LinearLayout dropboxSetupActivityBodyLayout,
      @NonNull LinearLayout dropboxSetupActivityButtonsLayout,
      @NonNull LinearLayout dropboxSetupActivityTopLayout,
      @NonNull ScrollView dropboxSetupActivityTopScrollView,
      @NonNull TextView dropboxShowHistoryTextView, @NonNull Button dropboxTestButton,
      @NonNull TextView dropboxUserTextView) {
    this.rootView = rootView;
    this.dropboxAuthenticateTextView = dropboxAuthenticateTextView;
    this.dropboxAuthenticationStatusTextView = dropboxAuthenticationStatusTextView;
    this.dropboxChangeFolderTextView = dropboxChangeFolderTextView;
    this.dropboxDeleteOldFilesSpinner = dropboxDeleteOldFilesSpinner;
    this.dropboxFolderTextView = dropboxFolderTextView;
    this.dropboxHistoryTextView = dropboxHistoryTextView;
    this.dropboxRetentionDescriptionTextView = dropboxRetentionDescriptionTextView;
    this.dropboxSaveButton = dropboxSaveButton;
    this.dropboxSetupActivityBodyLayout = dropboxSetupActivityBodyLayout;
    this.dropboxSetupActivityButtonsLayout = dropboxSetupActivityButtonsLayout;
    this.dropboxSetupActivityTopLayout = dropboxSetupActivityTopLayout;
    this.dropboxSetupActivityTopScrollView = dropboxSetupActivityTopScrollView;
    this.dropboxShowHistoryTextView = dropboxShowHistoryTextView;
    this.dropboxTestButton = dropboxTestButton;
    this.dropboxUserTextView = dropboxUserTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropboxSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with attachToParent false yields a detached root with no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropboxSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent only to create the root's layout params; attachToRoot stays
    // false so that attaching happens once, through addView below.
    View root = inflater.inflate(R.layout.dropbox_setup_activity, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is invoked on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropboxSetupActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which the error below reports.
    int id;
    // Each step stores the id before the lookup, so after a break id still holds the view that was
    // not found; with several missing, the earliest in this order wins.
    missingId: {
      id = R.id.dropbox_authenticate_textView;
      TextView dropboxAuthenticateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxAuthenticateTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_authentication_status_textView;
      TextView dropboxAuthenticationStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxAuthenticationStatusTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_change_folder_textView;
      TextView dropboxChangeFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxChangeFolderTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_delete_old_files_spinner;
      // The typed local forces a cast of the generic result, so a wrong widget type under this id
      // surfaces as ClassCastException, not as the missing-view error.
      Spinner dropboxDeleteOldFilesSpinner = ViewBindings.findChildViewById(rootView, id);
      if (dropboxDeleteOldFilesSpinner == null) {
        break missingId;
      }

      id = R.id.dropbox_folder_textView;
      TextView dropboxFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxFolderTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_history_textView;
      TextView dropboxHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxHistoryTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_retention_description_textView;
      TextView dropboxRetentionDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxRetentionDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_save_button;
      Button dropboxSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (dropboxSaveButton == null) {
        break missingId;
      }

      id = R.id.dropbox_setup_activity_body_layout;
      LinearLayout dropboxSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (dropboxSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.dropbox_setup_activity_buttons_layout;
      LinearLayout dropboxSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dropboxSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // The root cannot be found by findChildViewById, so it is cast here instead. Ten lookups
      // precede this cast, so a non-LinearLayout root fails only after those ten succeed.
      LinearLayout dropboxSetupActivityTopLayout = (LinearLayout) rootView;

      id = R.id.dropbox_setup_activity_top_scrollView;
      ScrollView dropboxSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.dropbox_show_history_textView;
      TextView dropboxShowHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxShowHistoryTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_test_button;
      Button dropboxTestButton = ViewBindings.findChildViewById(rootView, id);
      if (dropboxTestButton == null) {
        break missingId;
      }

      id = R.id.dropbox_user_textView;
      TextView dropboxUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxUserTextView == null) {
        break missingId;
      }

      // This cast repeats the earlier one on the same view, so rootView and the top-layout field
      // are identical.
      return new DropboxSetupActivityBinding((LinearLayout) rootView, dropboxAuthenticateTextView,
          dropboxAuthenticationStatusTextView, dropboxChangeFolderTextView,
          dropboxDeleteOldFilesSpinner, dropboxFolderTextView, dropboxHistoryTextView,
          dropboxRetentionDescriptionTextView, dropboxSaveButton, dropboxSetupActivityBodyLayout,
          dropboxSetupActivityButtonsLayout, dropboxSetupActivityTopLayout,
          dropboxSetupActivityTopScrollView, dropboxShowHistoryTextView, dropboxTestButton,
          dropboxUserTextView);
    }
    // Turning the id into its resource name makes the error show which view was not found rather
    // than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
