/*
 * Gives typed access to the views of one backup_list_row item: title, subtitle, details and
 * highlight texts, an image, a checked text view and the checkable root. inflate creates the row
 * and passes it to bind. bind finds each child by ID in a fixed order and casts the root to
 * CheckableRelativeLayout. The first missing child stops the lookup and ends in an exception
 * naming its ID. The root and backupListRowTopCheckableLayout are the same object.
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

public final class BackupListRowBinding implements ViewBinding {
  @NonNull
  private final CheckableRelativeLayout rootView;

  @NonNull
  public final TextView backupListRowDetailsTextView;

  @NonNull
  public final TextView backupListRowHighlightTextView;

  @NonNull
  public final ImageView backupListRowImageView;

  @NonNull
  public final TextView backupListRowSubtitleTextView;

  @NonNull
  public final TextView backupListRowTitleTextView;

  /**
   * Not looked up by ID; bind fills it with the root itself, so it equals getRoot().
   */
  @NonNull
  public final CheckableRelativeLayout backupListRowTopCheckableLayout;

  @NonNull
  public final CheckedTextView listItemCheckedTextView;

  private BackupListRowBinding(@NonNull CheckableRelativeLayout rootView,
      @NonNull TextView backupListRowDetailsTextView,
      @NonNull TextView backupListRowHighlightTextView, @NonNull ImageView backupListRowImageView,
      @NonNull TextView backupListRowSubtitleTextView, @NonNull TextView backupListRowTitleTextView,
      @NonNull CheckableRelativeLayout backupListRowTopCheckableLayout,
      @NonNull CheckedTextView listItemCheckedTextView) {
    this.rootView = rootView;
    this.backupListRowDetailsTextView = backupListRowDetailsTextView;
    this.backupListRowHighlightTextView = backupListRowHighlightTextView;
    this.backupListRowImageView = backupListRowImageView;
    this.backupListRowSubtitleTextView = backupListRowSubtitleTextView;
    this.backupListRowTitleTextView = backupListRowTitleTextView;
    this.backupListRowTopCheckableLayout = backupListRowTopCheckableLayout;
    this.listItemCheckedTextView = listItemCheckedTextView;
  }

  @Override
  @NonNull
  public CheckableRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackupListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflated unattached and then added by hand, so parent must be non-null whenever attachToParent
   * is true.
   */
  @NonNull
  public static BackupListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.backup_list_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackupListRowBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it still names the child that was missing.
    int id;
    // Lookups follow the order details, highlight, image, subtitle, title, checked text, so when
    // several children are missing only the first of these is reported.
    missingId: {
      id = R.id.backup_list_row_details_textView;
      TextView backupListRowDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (backupListRowDetailsTextView == null) {
        break missingId;
      }

      id = R.id.backup_list_row_highlight_textView;
      TextView backupListRowHighlightTextView = ViewBindings.findChildViewById(rootView, id);
      if (backupListRowHighlightTextView == null) {
        break missingId;
      }

      id = R.id.backup_list_row_imageView;
      ImageView backupListRowImageView = ViewBindings.findChildViewById(rootView, id);
      if (backupListRowImageView == null) {
        break missingId;
      }

      id = R.id.backup_list_row_subtitle_textView;
      TextView backupListRowSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (backupListRowSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.backup_list_row_title_textView;
      TextView backupListRowTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (backupListRowTitleTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the row's root is not a CheckableRelativeLayout; no ID lookup
      // is involved, so id is unchanged here.
      CheckableRelativeLayout backupListRowTopCheckableLayout = (CheckableRelativeLayout) rootView;

      id = R.id.list_item_checkedTextView;
      CheckedTextView listItemCheckedTextView = ViewBindings.findChildViewById(rootView, id);
      if (listItemCheckedTextView == null) {
        break missingId;
      }

      // The root is cast a second time, so rootView and backupListRowTopCheckableLayout refer to
      // the same view.
      return new BackupListRowBinding((CheckableRelativeLayout) rootView,
          backupListRowDetailsTextView, backupListRowHighlightTextView, backupListRowImageView,
          backupListRowSubtitleTextView, backupListRowTitleTextView,
          backupListRowTopCheckableLayout, listItemCheckedTextView);
    }
    // For example, if the image view is missing, the message names backup_list_row_imageView, and
    // the subtitle, title and checked text lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
