/*
 * Binds the file_list_header layout, a LinearLayout row holding an up ImageButton, a
 * current-folder text view and a divider, to one object with a typed field for each. Callers reach
 * bind either directly or through an inflate overload. bind resolves the three children once and
 * throws a NullPointerException naming the first one absent.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class FileListHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fileListHeaderCurrentFolderTextView;

  /**
   * Typed only as View, so any view class carrying this id satisfies bind; only the id is checked
   * for the divider.
   */
  @NonNull
  public final View fileListHeaderDividerView;

  /**
   * The same object as rootView; bind takes it from the root by a cast rather than by a lookup.
   */
  @NonNull
  public final LinearLayout fileListHeaderLayout;

  @NonNull
  public final ImageButton fileListHeaderUpImageButton;

  private FileListHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fileListHeaderCurrentFolderTextView,
      @NonNull View fileListHeaderDividerView, @NonNull LinearLayout fileListHeaderLayout,
      @NonNull ImageButton fileListHeaderUpImageButton) {
    this.rootView = rootView;
    this.fileListHeaderCurrentFolderTextView = fileListHeaderCurrentFolderTextView;
    this.fileListHeaderDividerView = fileListHeaderDividerView;
    this.fileListHeaderLayout = fileListHeaderLayout;
    this.fileListHeaderUpImageButton = fileListHeaderUpImageButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the header root; the parent is used only for
    // layout params.
    View root = inflater.inflate(R.layout.file_list_header, parent, false);
    // True with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileListHeaderBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id holding the id just searched for, which the error path turns into a
    // resource name.
    missingId: {
      id = R.id.file_list_header_current_folder_textView;
      TextView fileListHeaderCurrentFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (fileListHeaderCurrentFolderTextView == null) {
        break missingId;
      }

      id = R.id.file_list_header_divider_view;
      View fileListHeaderDividerView = ViewBindings.findChildViewById(rootView, id);
      if (fileListHeaderDividerView == null) {
        break missingId;
      }

      // The root is cast here; a non-LinearLayout root throws ClassCastException instead of the
      // missing-view error.
      LinearLayout fileListHeaderLayout = (LinearLayout) rootView;

      id = R.id.file_list_header_up_imageButton;
      ImageButton fileListHeaderUpImageButton = ViewBindings.findChildViewById(rootView, id);
      if (fileListHeaderUpImageButton == null) {
        break missingId;
      }

      return new FileListHeaderBinding((LinearLayout) rootView,
          fileListHeaderCurrentFolderTextView, fileListHeaderDividerView, fileListHeaderLayout,
          fileListHeaderUpImageButton);
    }
    // Example: with the text view and divider present but no up button, id equals
    // file_list_header_up_imageButton, and the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
