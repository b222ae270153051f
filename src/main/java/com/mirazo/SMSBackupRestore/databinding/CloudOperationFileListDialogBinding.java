/*
 * Binds the cloud_operation_file_list_dialog layout: a LinearLayout root with a TextView, a
 * ListView and a ProgressBar inside it. Both inflate overloads inflate the layout and pass its
 * root to bind. bind looks each child up by id, casts the root in between, and calls the private
 * constructor only when every step succeeds. Callers then use the public fields instead of their
 * own lookups.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class CloudOperationFileListDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cloudOperationDetailsTextView;

  /**
   * The root view itself, set from the same cast as rootView rather than found by id.
   */
  @NonNull
  public final LinearLayout cloudOperationFileListTopLayout;

  @NonNull
  public final ListView cloudOperationListView;

  @NonNull
  public final ProgressBar cloudOperationProgressBar;

  private CloudOperationFileListDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView cloudOperationDetailsTextView,
      @NonNull LinearLayout cloudOperationFileListTopLayout,
      @NonNull ListView cloudOperationListView, @NonNull ProgressBar cloudOperationProgressBar) {
    this.rootView = rootView;
    this.cloudOperationDetailsTextView = cloudOperationDetailsTextView;
    this.cloudOperationFileListTopLayout = cloudOperationFileListTopLayout;
    this.cloudOperationListView = cloudOperationListView;
    this.cloudOperationProgressBar = cloudOperationProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root; ViewBinding declares View, and the narrower type spares
    // callers a cast.
    return rootView;
  }

  @NonNull
  public static CloudOperationFileListDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CloudOperationFileListDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this layout's root and parent only provides
    // layout parameters; a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.cloud_operation_file_list_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CloudOperationFileListDialogBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.cloud_operation_details_textView;
      TextView cloudOperationDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (cloudOperationDetailsTextView == null) {
        break missingId;
      }

      // The root cast sits after the details TextView lookup but before the list and progress bar
      // lookups. A non-LinearLayout root therefore throws ClassCastException before those two ids
      // are checked.
      LinearLayout cloudOperationFileListTopLayout = (LinearLayout) rootView;

      id = R.id.cloud_operation_listView;
      ListView cloudOperationListView = ViewBindings.findChildViewById(rootView, id);
      if (cloudOperationListView == null) {
        break missingId;
      }

      id = R.id.cloud_operation_progressBar;
      ProgressBar cloudOperationProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (cloudOperationProgressBar == null) {
        break missingId;
      }

      return new CloudOperationFileListDialogBinding((LinearLayout) rootView,
          cloudOperationDetailsTextView, cloudOperationFileListTopLayout, cloudOperationListView,
          cloudOperationProgressBar);
    }
    // id holds the first id whose lookup returned null; for example, a missing ProgressBar gives a
    // message ending in a package:id/cloud_operation_progressBar style name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
