/*
 * Gives the one_drive_setup_activity screen typed access to its sixteen named views: nine text
 * views, a spinner, two buttons, a scroll view and three linear layouts, one of which is the root
 * itself. inflate builds the view tree from the layout resource and forwards its root to bind,
 * which can also wrap a tree created some other way. bind looks up fifteen children one at a time
 * in a fixed order, breaking out at the first missing one so the trailing code can name it in a
 * NullPointerException. Because nothing is returned until every lookup succeeds, every reference
 * in a returned binding is non-null.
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

public final class OneDriveSetupActivityBinding implements ViewBinding {
  /**
   * Holds the same object as oneDriveSetupActivityTopLayout, because bind passes the root view for
   * both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView oneDriveAccessTextView;

  @NonNull
  public final TextView oneDriveAuthenticateTextView;

  @NonNull
  public final TextView oneDriveAuthenticationStatusTextView;

  @NonNull
  public final TextView oneDriveChangeFolderTextView;

  @NonNull
  public final Spinner oneDriveDeleteOldFilesSpinner;

  @NonNull
  public final TextView oneDriveFolderTextView;

  @NonNull
  public final TextView oneDriveHistoryTextView;

  @NonNull
  public final TextView oneDriveRetentionDescriptionTextView;

  @NonNull
  public final Button oneDriveSaveButton;

  @NonNull
  public final LinearLayout oneDriveSetupActivityBodyLayout;

  @NonNull
  public final LinearLayout oneDriveSetupActivityButtonsLayout;

  /**
   * Not looked up by id: bind sets it to the root view cast to LinearLayout, so it is the object
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout oneDriveSetupActivityTopLayout;

  @NonNull
  public final ScrollView oneDriveSetupActivityTopScrollView;

  @NonNull
  public final TextView oneDriveShowHistoryTextView;

  @NonNull
  public final Button oneDriveTestButton;

  @NonNull
  public final TextView oneDriveUserTextView;

  /**
   * Private, so an instance can only be obtained through bind or inflate, after every reference
   * has been checked.
   */
  private OneDriveSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView oneDriveAccessTextView, @NonNull TextView oneDriveAuthenticateTextView,
      @NonNull TextView oneDriveAuthenticationStatusTextView,
      @NonNull TextView oneDriveChangeFolderTextView,
      @NonNull Spinner oneDriveDeleteOldFilesSpinner, @NonNull TextView oneDriveFolderTextView,
      @NonNull TextView oneDriveHistoryTextView,
      @NonNull TextView oneDriveRetentionDescriptionTextView, @NonNull Button oneDriveSaveButton,
      @NonNull LinearLayout oneDriveSetupActivityBodyLayout,
      @NonNull LinearLayout oneDriveSetupActivityButtonsLayout,
      @NonNull LinearLayout oneDriveSetupActivityTopLayout,
      @NonNull ScrollView oneDriveSetupActivityTopScrollView,
      @NonNull TextView oneDriveShowHistoryTextView, @NonNull Button oneDriveTestButton,
      @NonNull TextView oneDriveUserTextView) {
    this.rootView = rootView;
    this.oneDriveAccessTextView = oneDriveAccessTextView;
    this.oneDriveAuthenticateTextView = oneDriveAuthenticateTextView;
    this.oneDriveAuthenticationStatusTextView = oneDriveAuthenticationStatusTextView;
    this.oneDriveChangeFolderTextView = oneDriveChangeFolderTextView;
    this.oneDriveDeleteOldFilesSpinner = oneDriveDeleteOldFilesSpinner;
    this.oneDriveFolderTextView = oneDriveFolderTextView;
    this.oneDriveHistoryTextView = oneDriveHistoryTextView;
    this.oneDriveRetentionDescriptionTextView = oneDriveRetentionDescriptionTextView;
    this.oneDriveSaveButton = oneDriveSaveButton;
    this.oneDriveSetupActivityBodyLayout = oneDriveSetupActivityBodyLayout;
    this.oneDriveSetupActivityButtonsLayout = oneDriveSetupActivityButtonsLayout;
    this.oneDriveSetupActivityTopLayout = oneDriveSetupActivityTopLayout;
    this.oneDriveSetupActivityTopScrollView = oneDriveSetupActivityTopScrollView;
    this.oneDriveShowHistoryTextView = oneDriveShowHistoryTextView;
    this.oneDriveTestButton = oneDriveTestButton;
    this.oneDriveUserTextView = oneDriveUserTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OneDriveSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout parameters are not resolved against a container,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OneDriveSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below rather than done by the inflater. When attachToParent is
    // true, a null parent makes that call throw NullPointerException.
    View root = inflater.inflate(R.layout.one_drive_setup_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OneDriveSetupActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The order below only decides which id is reported when several views are missing: the first
    // absent one in this sequence wins, and nothing after it is searched.
    missingId: {
      id = R.id.one_drive_access_textView;
      TextView oneDriveAccessTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveAccessTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_authenticate_textView;
      TextView oneDriveAuthenticateTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveAuthenticateTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_authentication_status_textView;
      TextView oneDriveAuthenticationStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveAuthenticationStatusTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_change_folder_textView;
      TextView oneDriveChangeFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveChangeFolderTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_delete_old_files_spinner;
      Spinner oneDriveDeleteOldFilesSpinner = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveDeleteOldFilesSpinner == null) {
        break missingId;
      }

      id = R.id.one_drive_folder_textView;
      TextView oneDriveFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveFolderTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_history_textView;
      TextView oneDriveHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveHistoryTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_retention_description_textView;
      TextView oneDriveRetentionDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveRetentionDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_save_button;
      Button oneDriveSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveSaveButton == null) {
        break missingId;
      }

      id = R.id.one_drive_setup_activity_body_layout;
      LinearLayout oneDriveSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.one_drive_setup_activity_buttons_layout;
      LinearLayout oneDriveSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // The top layout is the root view itself, so it needs no search and can never be the cause
      // of a missing-id error. The cast throws ClassCastException if the root is not a
      // LinearLayout, even when every earlier lookup succeeded.
      LinearLayout oneDriveSetupActivityTopLayout = (LinearLayout) rootView;

      id = R.id.one_drive_setup_activity_top_scrollView;
      ScrollView oneDriveSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.one_drive_show_history_textView;
      TextView oneDriveShowHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveShowHistoryTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_test_button;
      Button oneDriveTestButton = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveTestButton == null) {
        break missingId;
      }

      id = R.id.one_drive_user_textView;
      TextView oneDriveUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveUserTextView == null) {
        break missingId;
      }

      // The root is cast again here and passed twice, once as rootView and once as the top layout,
      // in the constructor's parameter order.
      return new OneDriveSetupActivityBinding((LinearLayout) rootView, oneDriveAccessTextView,
          oneDriveAuthenticateTextView, oneDriveAuthenticationStatusTextView,
          oneDriveChangeFolderTextView, oneDriveDeleteOldFilesSpinner, oneDriveFolderTextView,
          oneDriveHistoryTextView, oneDriveRetentionDescriptionTextView, oneDriveSaveButton,
          oneDriveSetupActivityBodyLayout, oneDriveSetupActivityButtonsLayout,
          oneDriveSetupActivityTopLayout, oneDriveSetupActivityTopScrollView,
          oneDriveShowHistoryTextView, oneDriveTestButton, oneDriveUserTextView);
    }
    // id still holds the failing lookup. For instance, if every view up to the save button is
    // found but the body layout is not, the message names one_drive_setup_activity_body_layout.
    // The top layout never appears here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
