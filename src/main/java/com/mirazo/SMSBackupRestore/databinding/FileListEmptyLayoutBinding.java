/*
 * Binds the file_list_empty_layout layout, whose root is a ScrollView, to an object with a typed
 * field for each of fourteen views. These are heading and body texts, a top text area, a
 * local-copies section with a local-folder button, and a cloud-copies section with four login
 * buttons. bind finds thirteen of them by id beneath the root and takes the fourteenth, the top
 * scroll view, from the root itself. Every view is required: the first one missing stops the
 * binding with a NullPointerException naming its id. The inflate overloads only produce the root
 * view and delegate to bind, so binding an existing view and inflating a new one follow the same
 * checks.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class FileListEmptyLayoutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonLocalFolder;

  @NonNull
  public final LinearLayout fileListEmptyLayoutCloudCopiesLayout;

  @NonNull
  public final LinearLayout fileListEmptyLayoutLocalCopiesLayout;

  /**
   * A LinearLayout found inside the root by its own id; it is distinct from the root ScrollView.
   */
  @NonNull
  public final LinearLayout fileListEmptyLayoutTopLayout;

  /**
   * The root ScrollView itself, identical to rootView and getRoot().
   */
  @NonNull
  public final ScrollView fileListEmptyLayoutTopScrollView;

  @NonNull
  public final LinearLayout fileListEmptyLayoutTopTextLayout;

  @NonNull
  public final TextView noBackupsFoundDescriptionBody;

  @NonNull
  public final TextView noBackupsFoundDescriptionHeading;

  /**
   * The four restoreFileListEmptyLoginTo... buttons are all required; any layout variant that
   * omits one of them makes bind throw.
   */
  @NonNull
  public final Button restoreFileListEmptyLoginToDropboxButton;

  @NonNull
  public final Button restoreFileListEmptyLoginToGoogleDriveButton;

  @NonNull
  public final Button restoreFileListEmptyLoginToOneDriveButton;

  @NonNull
  public final Button restoreFileListEmptyLoginToWebDavButton;

  @NonNull
  public final TextView textCloudCopies;

  /**
   * The last view checked in bind, so it is looked up only after every other id has already
   * resolved.
   */
  @NonNull
  public final TextView textLocalOrSdCopies;

  private FileListEmptyLayoutBinding(@NonNull ScrollView rootView,
      @NonNull Button buttonLocalFolder,
      @NonNull LinearLayout fileListEmptyLayoutCloudCopiesLayout,
      @NonNull LinearLayout fileListEmptyLayoutLocalCopiesLayout,
      @NonNull LinearLayout fileListEmptyLayoutTopLayout,
      @NonNull ScrollView fileListEmptyLayoutTopScrollView,
      @NonNull LinearLayout fileListEmptyLayoutTopTextLayout,
      @NonNull TextView noBackupsFoundDescriptionBody,
      @NonNull TextView noBackupsFoundDescriptionHeading,
      @NonNull Button restoreFileListEmptyLoginToDropboxButton,
      @NonNull Button restoreFileListEmptyLoginToGoogleDriveButton,
      @NonNull Button restoreFileListEmptyLoginToOneDriveButton,
      @NonNull Button restoreFileListEmptyLoginToWebDavButton, @NonNull TextView textCloudCopies,
      @NonNull TextView textLocalOrSdCopies) {
    this.rootView = rootView;
    this.buttonLocalFolder = buttonLocalFolder;
    this.fileListEmptyLayoutCloudCopiesLayout = fileListEmptyLayoutCloudCopiesLayout;
    this.fileListEmptyLayoutLocalCopiesLayout = fileListEmptyLayoutLocalCopiesLayout;
    this.fileListEmptyLayoutTopLayout = fileListEmptyLayoutTopLayout;
    this.fileListEmptyLayoutTopScrollView = fileListEmptyLayoutTopScrollView;
    this.fileListEmptyLayoutTopTextLayout = fileListEmptyLayoutTopTextLayout;
    this.noBackupsFoundDescriptionBody = noBackupsFoundDescriptionBody;
    this.noBackupsFoundDescriptionHeading = noBackupsFoundDescriptionHeading;
    this.restoreFileListEmptyLoginToDropboxButton = restoreFileListEmptyLoginToDropboxButton;
    this.restoreFileListEmptyLoginToGoogleDriveButton = restoreFileListEmptyLoginToGoogleDriveButton;
    this.restoreFileListEmptyLoginToOneDriveButton = restoreFileListEmptyLoginToOneDriveButton;
    this.restoreFileListEmptyLoginToWebDavButton = restoreFileListEmptyLoginToWebDavButton;
    this.textCloudCopies = textCloudCopies;
    this.textLocalOrSdCopies = textLocalOrSdCopies;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FileListEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the ScrollView root gets no parent-specific layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileListEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the ScrollView root rather than the parent;
    // the optional attach happens on the next lines.
    View root = inflater.inflate(R.layout.file_list_empty_layout, parent, false);
    // Requires a non-null parent when true; a null parent makes addView throw
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileListEmptyLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each check writes the current id to id before searching, so a break leaves id naming exactly
    // the view that was absent.
    missingId: {
      // Lookups follow the declaration order of the fields, which is alphabetical by field name.
      // That order decides which id the error reports when several views are absent.
      id = R.id.button_local_folder;
      Button buttonLocalFolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonLocalFolder == null) {
        break missingId;
      }

      id = R.id.file_list_empty_layout_cloud_copies_layout;
      LinearLayout fileListEmptyLayoutCloudCopiesLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListEmptyLayoutCloudCopiesLayout == null) {
        break missingId;
      }

      id = R.id.file_list_empty_layout_local_copies_layout;
      LinearLayout fileListEmptyLayoutLocalCopiesLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListEmptyLayoutLocalCopiesLayout == null) {
        break missingId;
      }

      id = R.id.file_list_empty_layout_top_layout;
      LinearLayout fileListEmptyLayoutTopLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListEmptyLayoutTopLayout == null) {
        break missingId;
      }

      // No lookup here; the root is cast and stored. A non-ScrollView root throws
      // ClassCastException at this cast, after the first four lookups have already succeeded.
      ScrollView fileListEmptyLayoutTopScrollView = (ScrollView) rootView;

      id = R.id.file_list_empty_layout_top_text_layout;
      LinearLayout fileListEmptyLayoutTopTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListEmptyLayoutTopTextLayout == null) {
        break missingId;
      }

      id = R.id.no_backups_found_description_body;
      TextView noBackupsFoundDescriptionBody = ViewBindings.findChildViewById(rootView, id);
      if (noBackupsFoundDescriptionBody == null) {
        break missingId;
      }

      id = R.id.no_backups_found_description_heading;
      TextView noBackupsFoundDescriptionHeading = ViewBindings.findChildViewById(rootView, id);
      if (noBackupsFoundDescriptionHeading == null) {
        break missingId;
      }

      id = R.id.restore_file_list_empty_login_to_dropbox_button;
      Button restoreFileListEmptyLoginToDropboxButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreFileListEmptyLoginToDropboxButton == null) {
        break missingId;
      }

      id = R.id.restore_file_list_empty_login_to_google_drive_button;
      Button restoreFileListEmptyLoginToGoogleDriveButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreFileListEmptyLoginToGoogleDriveButton == null) {
        break missingId;
      }

      id = R.id.restore_file_list_empty_login_to_one_drive_button;
      Button restoreFileListEmptyLoginToOneDriveButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreFileListEmptyLoginToOneDriveButton == null) {
        break missingId;
      }

      id = R.id.restore_file_list_empty_login_to_web_dav_button;
      Button restoreFileListEmptyLoginToWebDavButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreFileListEmptyLoginToWebDavButton == null) {
        break missingId;
      }

      id = R.id.text_cloud_copies;
      TextView textCloudCopies = ViewBindings.findChildViewById(rootView, id);
      if (textCloudCopies == null) {
        break missingId;
      }

      id = R.id.text_local_or_sd_copies;
      TextView textLocalOrSdCopies = ViewBindings.findChildViewById(rootView, id);
      if (textLocalOrSdCopies == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as fileListEmptyLayoutTopScrollView,
      // so both fields hold the same object.
      return new FileListEmptyLayoutBinding((ScrollView) rootView, buttonLocalFolder,
          fileListEmptyLayoutCloudCopiesLayout, fileListEmptyLayoutLocalCopiesLayout,
          fileListEmptyLayoutTopLayout, fileListEmptyLayoutTopScrollView,
          fileListEmptyLayoutTopTextLayout, noBackupsFoundDescriptionBody,
          noBackupsFoundDescriptionHeading, restoreFileListEmptyLoginToDropboxButton,
          restoreFileListEmptyLoginToGoogleDriveButton, restoreFileListEmptyLoginToOneDriveButton,
          restoreFileListEmptyLoginToWebDavButton, textCloudCopies, textLocalOrSdCopies);
    }
    // Example: if both the heading and the body texts are absent, the body is checked first
    // because its field sorts earlier. The message therefore names
    // no_backups_found_description_body, and the heading is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
