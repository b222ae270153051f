/*
 * Binds the file_list_fragment layout, a LinearLayout root, to typed fields for a ListView, an
 * empty-state layout, a zero-state layout, a configure area with its text and button, and an OK
 * button. Two lookups use the framework ids android.R.id.list and android.R.id.empty; the rest use
 * the app's own R.id values. The flow matches the other bindings: inflate without attaching,
 * optionally call addView, then bind. bind throws a NullPointerException naming the first required
 * view it cannot find.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class FileListFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by the framework id android.R.id.empty, so an error about it reports the resource name
   * under the android package.
   */
  @NonNull
  public final LinearLayout empty;

  /**
   * Uses the same R.id value that FileListActivityBinding looks up. Each binding searches only
   * beneath its own root, so the shared id resolves to this layout's button.
   */
  @NonNull
  public final Button fileListActivityOkButton;

  @NonNull
  public final Button fileListConfigureButton;

  @NonNull
  public final LinearLayout fileListConfigureLayout;

  @NonNull
  public final TextView fileListConfigureTextView;

  @NonNull
  public final TextView fileListEmptyTextView;

  @NonNull
  public final LinearLayout fileListFragmentTopLayout;

  @NonNull
  public final LinearLayout fileListMainLayout;

  /**
   * Found by the framework id android.R.id.list, not an app id.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout zeroStateLayout;

  private FileListFragmentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout empty,
      @NonNull Button fileListActivityOkButton, @NonNull Button fileListConfigureButton,
      @NonNull LinearLayout fileListConfigureLayout, @NonNull TextView fileListConfigureTextView,
      @NonNull TextView fileListEmptyTextView, @NonNull LinearLayout fileListFragmentTopLayout,
      @NonNull LinearLayout fileListMainLayout, @NonNull ListView list,
      @NonNull LinearLayout zeroStateLayout) {
    this.rootView = rootView;
    this.empty = empty;
    this.fileListActivityOkButton = fileListActivityOkButton;
    this.fileListConfigureButton = fileListConfigureButton;
    this.fileListConfigureLayout = fileListConfigureLayout;
    this.fileListConfigureTextView = fileListConfigureTextView;
    this.fileListEmptyTextView = fileListEmptyTextView;
    this.fileListFragmentTopLayout = fileListFragmentTopLayout;
    this.fileListMainLayout = fileListMainLayout;
    this.list = list;
    this.zeroStateLayout = zeroStateLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so no layout params are derived from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root, not the parent, is returned. The parent only shapes the
    // root's layout params.
    View root = inflater.inflate(R.layout.file_list_fragment, parent, false);
    // parent must be non-null here, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileListFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The first failing lookup exits the block with id still holding the id it searched for;
    // lookups run in field declaration order.
    missingId: {
      id = android.R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.file_list_activity_ok_button;
      Button fileListActivityOkButton = ViewBindings.findChildViewById(rootView, id);
      if (fileListActivityOkButton == null) {
        break missingId;
      }

      id = R.id.file_list_configure_button;
      Button fileListConfigureButton = ViewBindings.findChildViewById(rootView, id);
      if (fileListConfigureButton == null) {
        break missingId;
      }

      id = R.id.file_list_configure_layout;
      LinearLayout fileListConfigureLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListConfigureLayout == null) {
        break missingId;
      }

      id = R.id.file_list_configure_textView;
      TextView fileListConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (fileListConfigureTextView == null) {
        break missingId;
      }

      id = R.id.file_list_empty_textView;
      TextView fileListEmptyTextView = ViewBindings.findChildViewById(rootView, id);
      if (fileListEmptyTextView == null) {
        break missingId;
      }

      // The root is cast, not searched for, so this field and rootView are the same LinearLayout.
      // A different root type throws ClassCastException here.
      LinearLayout fileListFragmentTopLayout = (LinearLayout) rootView;

      id = R.id.file_list_main_layout;
      LinearLayout fileListMainLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListMainLayout == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.zero_state_layout;
      LinearLayout zeroStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (zeroStateLayout == null) {
        break missingId;
      }

      return new FileListFragmentBinding((LinearLayout) rootView, empty, fileListActivityOkButton,
          fileListConfigureButton, fileListConfigureLayout, fileListConfigureTextView,
          fileListEmptyTextView, fileListFragmentTopLayout, fileListMainLayout, list,
          zeroStateLayout);
    }
    // Example: if empty and the OK button resolve but file_list_configure_button does not, the
    // message names that id, and the later configure, list and zero-state lookups are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
