/*
 * Binds the WebDAV setup screen and exposes its views as final fields. The root is a linear layout
 * whose descendants include a scroll view, body and button layouts, four edit texts, eight text
 * views, a switch, a spinner and two buttons. The inflate overloads create the tree from its
 * layout resource and delegate to bind. bind makes nineteen child lookups in a fixed order and
 * stops at the first missing child, throwing with its name. Otherwise it passes every found view
 * plus the root to the private constructor. Nothing here reads or changes what the views display.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class WebdavSetupActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat webdavCertificateSwitch;

  @NonNull
  public final Spinner webdavDeleteOldFilesSpinner;

  @NonNull
  public final EditText webdavFolderEditText;

  @NonNull
  public final TextView webdavFolderTextView;

  @NonNull
  public final TextView webdavHistoryTextView;

  @NonNull
  public final EditText webdavPasswordEditText;

  @NonNull
  public final TextView webdavPasswordTextView;

  @NonNull
  public final TextView webdavRetentionDescriptionTextView;

  @NonNull
  public final Button webdavSaveButton;

  @NonNull
  public final TextView webdavSelectFolderTextView;

  @NonNull
  public final EditText webdavServerEditText;

  @NonNull
  public final TextView webdavServerTextView;

  @NonNull
  public final LinearLayout webdavSetupActivityBodyLayout;

  @NonNull
  public final LinearLayout webdavSetupActivityButtonsLayout;

  /**
   * Not looked up as a child: bind fills this with the root view itself.
   */
  @NonNull
  public final LinearLayout webdavSetupActivityTopLayout;

  /**
   * Found among the root's descendants, so the scrolling area sits inside the top linear layout
   * rather than being the root.
   */
  @NonNull
  public final ScrollView webdavSetupActivityTopScrollView;

  @NonNull
  public final TextView webdavShowHistoryTextView;

  @NonNull
  public final Button webdavTestButton;

  @NonNull
  public final EditText webdavUsernameEditText;

  @NonNull
  public final TextView webdavUsernameTextView;

  /**
   * Parameters arrive by position only. Swapping two of the same type, such as two TextViews,
   * would still compile but would put views in the wrong fields, so keep this order matched with
   * the call in bind.
   */
  private WebdavSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchCompat webdavCertificateSwitch,
      @NonNull Spinner webdavDeleteOldFilesSpinner, @NonNull EditText webdavFolderEditText,
      @NonNull TextView webdavFolderTextView, @NonNull TextView webdavHistoryTextView,
      @NonNull EditText webdavPasswordEditText, @NonNull TextView webdavPasswordTextView,
      @NonNull TextView webdavRetentionDescriptionTextView, @NonNull Button webdavSaveButton,
      @NonNull TextView webdavSelectFolderTextView, @NonNull EditText webdavServerEditText,
      @NonNull TextView webdavServerTextView, @NonNull LinearLayout webdavSetupActivityBodyLayout,
      @NonNull LinearLayout webdavSetupActivityButtonsLayout,
      @NonNull LinearLayout webdavSetupActivityTopLayout,
      @NonNull ScrollView webdavSetupActivityTopScrollView,
      @NonNull TextView webdavShowHistoryTextView, @NonNull Button webdavTestButton,
      @NonNull EditText webdavUsernameEditText, @NonNull TextView webdavUsernameTextView) {
    this.rootView = rootView;
    this.webdavCertificateSwitch = webdavCertificateSwitch;
    this.webdavDeleteOldFilesSpinner = webdavDeleteOldFilesSpinner;
    this.webdavFolderEditText = webdavFolderEditText;
    this.webdavFolderTextView = webdavFolderTextView;
    this.webdavHistoryTextView = webdavHistoryTextView;
    this.webdavPasswordEditText = webdavPasswordEditText;
    this.webdavPasswordTextView = webdavPasswordTextView;
    this.webdavRetentionDescriptionTextView = webdavRetentionDescriptionTextView;
    this.webdavSaveButton = webdavSaveButton;
    this.webdavSelectFolderTextView = webdavSelectFolderTextView;
    this.webdavServerEditText = webdavServerEditText;
    this.webdavServerTextView = webdavServerTextView;
    this.webdavSetupActivityBodyLayout = webdavSetupActivityBodyLayout;
    this.webdavSetupActivityButtonsLayout = webdavSetupActivityButtonsLayout;
    this.webdavSetupActivityTopLayout = webdavSetupActivityTopLayout;
    this.webdavSetupActivityTopScrollView = webdavSetupActivityTopScrollView;
    this.webdavShowHistoryTextView = webdavShowHistoryTextView;
    this.webdavTestButton = webdavTestButton;
    this.webdavUsernameEditText = webdavUsernameEditText;
    this.webdavUsernameTextView = webdavUsernameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebdavSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: there is no parent and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebdavSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root as the returned view, with parent used only for layout
    // params. Attachment happens separately below.
    View root = inflater.inflate(R.layout.webdav_setup_activity, parent, false);
    // A true attachToParent needs a non-null parent before addView can be called.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebdavSetupActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in this order, and the first absent view ends the bind. If both the spinner
      // and the save button were missing, the message would name the spinner's id.
      id = R.id.webdav_certificate_switch;
      SwitchCompat webdavCertificateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (webdavCertificateSwitch == null) {
        break missingId;
      }

      id = R.id.webdav_delete_old_files_spinner;
      Spinner webdavDeleteOldFilesSpinner = ViewBindings.findChildViewById(rootView, id);
      if (webdavDeleteOldFilesSpinner == null) {
        break missingId;
      }

      // Folder, password, server and username each come as an EditText plus a separate TextView.
      // Both halves are required, so losing either one fails the whole bind.
      id = R.id.webdav_folder_editText;
      EditText webdavFolderEditText = ViewBindings.findChildViewById(rootView, id);
      if (webdavFolderEditText == null) {
        break missingId;
      }

      id = R.id.webdav_folder_textView;
      TextView webdavFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavFolderTextView == null) {
        break missingId;
      }

      id = R.id.webdav_history_textView;
      TextView webdavHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavHistoryTextView == null) {
        break missingId;
      }

      id = R.id.webdav_password_editText;
      EditText webdavPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (webdavPasswordEditText == null) {
        break missingId;
      }

      id = R.id.webdav_password_textView;
      TextView webdavPasswordTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavPasswordTextView == null) {
        break missingId;
      }

      id = R.id.webdav_retention_description_textView;
      TextView webdavRetentionDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavRetentionDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.webdav_save_button;
      Button webdavSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (webdavSaveButton == null) {
        break missingId;
      }

      id = R.id.webdav_select_folder_textView;
      TextView webdavSelectFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavSelectFolderTextView == null) {
        break missingId;
      }

      id = R.id.webdav_server_editText;
      EditText webdavServerEditText = ViewBindings.findChildViewById(rootView, id);
      if (webdavServerEditText == null) {
        break missingId;
      }

      id = R.id.webdav_server_textView;
      TextView webdavServerTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavServerTextView == null) {
        break missingId;
      }

      // The body and button containers are required just like leaf views. A layout change that
      // drops or renames either container also breaks binding.
      id = R.id.webdav_setup_activity_body_layout;
      LinearLayout webdavSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (webdavSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.webdav_setup_activity_buttons_layout;
      LinearLayout webdavSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (webdavSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // This step has no break because it does not search. It still throws ClassCastException if
      // the root is not a LinearLayout, and that happens before the remaining lookups run.
      LinearLayout webdavSetupActivityTopLayout = (LinearLayout) rootView;

      // The scroll view is required, and the save, test and show-history views after it are
      // checked only once it is found.
      id = R.id.webdav_setup_activity_top_scrollView;
      ScrollView webdavSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (webdavSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.webdav_show_history_textView;
      TextView webdavShowHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavShowHistoryTextView == null) {
        break missingId;
      }

      id = R.id.webdav_test_button;
      Button webdavTestButton = ViewBindings.findChildViewById(rootView, id);
      if (webdavTestButton == null) {
        break missingId;
      }

      id = R.id.webdav_username_editText;
      EditText webdavUsernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (webdavUsernameEditText == null) {
        break missingId;
      }

      id = R.id.webdav_username_textView;
      TextView webdavUsernameTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavUsernameTextView == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so it and webdavSetupActivityTopLayout hold
      // the same object.
      return new WebdavSetupActivityBinding((LinearLayout) rootView, webdavCertificateSwitch,
          webdavDeleteOldFilesSpinner, webdavFolderEditText, webdavFolderTextView,
          webdavHistoryTextView, webdavPasswordEditText, webdavPasswordTextView,
          webdavRetentionDescriptionTextView, webdavSaveButton, webdavSelectFolderTextView,
          webdavServerEditText, webdavServerTextView, webdavSetupActivityBodyLayout,
          webdavSetupActivityButtonsLayout, webdavSetupActivityTopLayout,
          webdavSetupActivityTopScrollView, webdavShowHistoryTextView, webdavTestButton,
          webdavUsernameEditText, webdavUsernameTextView);
    }
    // Reached only through a break, with id holding the first absent child. The message carries
    // its full resource name rather than the bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
