/*
 * Wraps one inflated upload queue row so callers reach each child through a final field instead of
 * repeated id lookups. The row is a checkable relative layout holding a checked text view, four
 * text views and two image views. Either inflate overload builds the row from its layout resource
 * and hands it to bind. bind finds every child, fails on the first absent one, and otherwise
 * passes them all to the private constructor. An instance holds nothing but these view references.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.CheckableRelativeLayout;

public final class UploadQueueItemRowBinding implements ViewBinding {
  /**
   * Same object as uploadQueueItemRowTopCheckableLayout, because bind passes the root view for
   * both parameters.
   */
  @NonNull private final CheckableRelativeLayout rootView;

  @NonNull public final CheckedTextView listItemCheckedTextView;

  @NonNull public final TextView uploadQueueItemRowCloudTextView;

  @NonNull public final TextView uploadQueueItemRowDetailsTextView;

  @NonNull public final ImageView uploadQueueItemRowErrorTypeImageView;

  @NonNull public final ImageView uploadQueueItemRowImageView;

  @NonNull public final TextView uploadQueueItemRowSubtitleTextView;

  @NonNull public final TextView uploadQueueItemRowTitleTextView;

  @NonNull public final CheckableRelativeLayout uploadQueueItemRowTopCheckableLayout;

  private UploadQueueItemRowBinding(@NonNull CheckableRelativeLayout rootView,
      @NonNull CheckedTextView listItemCheckedTextView,
      @NonNull TextView uploadQueueItemRowCloudTextView,
      @NonNull TextView uploadQueueItemRowDetailsTextView,
      @NonNull ImageView uploadQueueItemRowErrorTypeImageView,
      @NonNull ImageView uploadQueueItemRowImageView,
      @NonNull TextView uploadQueueItemRowSubtitleTextView,
      @NonNull TextView uploadQueueItemRowTitleTextView,
      @NonNull CheckableRelativeLayout uploadQueueItemRowTopCheckableLayout) {
    this.rootView = rootView;
    this.listItemCheckedTextView = listItemCheckedTextView;
    this.uploadQueueItemRowCloudTextView = uploadQueueItemRowCloudTextView;
    this.uploadQueueItemRowDetailsTextView = uploadQueueItemRowDetailsTextView;
    this.uploadQueueItemRowErrorTypeImageView = uploadQueueItemRowErrorTypeImageView;
    this.uploadQueueItemRowImageView = uploadQueueItemRowImageView;
    this.uploadQueueItemRowSubtitleTextView = uploadQueueItemRowSubtitleTextView;
    this.uploadQueueItemRowTitleTextView = uploadQueueItemRowTitleTextView;
    this.uploadQueueItemRowTopCheckableLayout = uploadQueueItemRowTopCheckableLayout;
  }

  @Override
  @NonNull
  public CheckableRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UploadQueueItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached row: with a null parent, no container supplies layout params and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploadQueueItemRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here even when attaching, so the inflater uses parent only to build layout
    // params and returns the inflated row itself. Attaching is then done by addView below.
    View root = inflater.inflate(R.layout.upload_queue_item_row, parent, false);
    // A true attachToParent requires a non-null parent. The one-argument overload always passes
    // null and false, so it skips this branch.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UploadQueueItemRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Children are checked in this fixed order, and id is overwritten before each lookup. When
      // several views are absent the error names the first in this order: a row lacking both the
      // cloud and title views reports the cloud id.
      id = R.id.list_item_checkedTextView;
      CheckedTextView listItemCheckedTextView = ViewBindings.findChildViewById(rootView, id);
      if (listItemCheckedTextView == null) {
        break missingId;
      }

      id = R.id.upload_queue_item_row_cloud_textView;
      TextView uploadQueueItemRowCloudTextView = ViewBindings.findChildViewById(rootView, id);
      if (uploadQueueItemRowCloudTextView == null) {
        break missingId;
      }

      id = R.id.upload_queue_item_row_details_textView;
      TextView uploadQueueItemRowDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (uploadQueueItemRowDetailsTextView == null) {
        break missingId;
      }

      id = R.id.upload_queue_item_row_error_type_imageView;
      ImageView uploadQueueItemRowErrorTypeImageView = ViewBindings.findChildViewById(rootView, id);
      if (uploadQueueItemRowErrorTypeImageView == null) {
        break missingId;
      }

      id = R.id.upload_queue_item_row_imageView;
      ImageView uploadQueueItemRowImageView = ViewBindings.findChildViewById(rootView, id);
      if (uploadQueueItemRowImageView == null) {
        break missingId;
      }

      id = R.id.upload_queue_item_row_subtitle_textView;
      TextView uploadQueueItemRowSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (uploadQueueItemRowSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.upload_queue_item_row_title_textView;
      TextView uploadQueueItemRowTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (uploadQueueItemRowTitleTextView == null) {
        break missingId;
      }

      // This layout is the root view itself, so it is taken by cast rather than looked up among
      // the children. A root of any other type throws ClassCastException here.
      CheckableRelativeLayout uploadQueueItemRowTopCheckableLayout = (CheckableRelativeLayout) rootView;

      return new UploadQueueItemRowBinding((CheckableRelativeLayout) rootView,
          listItemCheckedTextView, uploadQueueItemRowCloudTextView,
          uploadQueueItemRowDetailsTextView, uploadQueueItemRowErrorTypeImageView,
          uploadQueueItemRowImageView, uploadQueueItemRowSubtitleTextView,
          uploadQueueItemRowTitleTextView, uploadQueueItemRowTopCheckableLayout);
    }
    // Reached only through a break, so id holds the first missing child. getResourceName turns the
    // numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
