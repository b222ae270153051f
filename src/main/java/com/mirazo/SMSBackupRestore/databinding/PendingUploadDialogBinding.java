/*
 * Holds direct references to the views of the pending upload dialog layout, whose root is a
 * ScrollView with ten children: seven text views, two image views and a divider. Callers get an
 * instance from inflate, which builds the layout and hands its root to bind, or from bind on a
 * view tree that already exists. bind finds each child by id once, so later code reads the public
 * fields instead of searching the tree. It either returns a complete binding or throws; it never
 * returns a partly filled one.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

/**
 * Instances cannot change once built: every field is final and is set only by the private
 * constructor, which only bind calls.
 */
public final class PendingUploadDialogBinding implements ViewBinding {
  /**
   * The dialog's outermost view. getRoot returns it typed as ScrollView, so callers can use scroll
   * methods without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView pendingUploadDetails2TextView;

  @NonNull
  public final TextView pendingUploadDetailsTextView;

  @NonNull
  public final View pendingUploadDividerView;

  @NonNull
  public final TextView pendingUploadErrorTextView;

  @NonNull
  public final ImageView pendingUploadErrorTypeImageView;

  @NonNull
  public final TextView pendingUploadFileDetailsTextView;

  @NonNull
  public final ImageView pendingUploadImageView;

  @NonNull
  public final TextView pendingUploadSaveTextView;

  @NonNull
  public final TextView pendingUploadSubtitleTextView;

  @NonNull
  public final TextView pendingUploadTitleTextView;

  /**
   * Private, so the only way to get a binding is through bind, which has already checked that none
   * of these arguments is null.
   */
  private PendingUploadDialogBinding(@NonNull ScrollView rootView,
      @NonNull TextView pendingUploadDetails2TextView,
      @NonNull TextView pendingUploadDetailsTextView, @NonNull View pendingUploadDividerView,
      @NonNull TextView pendingUploadErrorTextView,
      @NonNull ImageView pendingUploadErrorTypeImageView,
      @NonNull TextView pendingUploadFileDetailsTextView, @NonNull ImageView pendingUploadImageView,
      @NonNull TextView pendingUploadSaveTextView, @NonNull TextView pendingUploadSubtitleTextView,
      @NonNull TextView pendingUploadTitleTextView) {
    this.rootView = rootView;
    this.pendingUploadDetails2TextView = pendingUploadDetails2TextView;
    this.pendingUploadDetailsTextView = pendingUploadDetailsTextView;
    this.pendingUploadDividerView = pendingUploadDividerView;
    this.pendingUploadErrorTextView = pendingUploadErrorTextView;
    this.pendingUploadErrorTypeImageView = pendingUploadErrorTypeImageView;
    this.pendingUploadFileDetailsTextView = pendingUploadFileDetailsTextView;
    this.pendingUploadImageView = pendingUploadImageView;
    this.pendingUploadSaveTextView = pendingUploadSaveTextView;
    this.pendingUploadSubtitleTextView = pendingUploadSubtitleTextView;
    this.pendingUploadTitleTextView = pendingUploadTitleTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PendingUploadDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, it only supplies layout params during inflation. Attaching happens
   * afterwards through addView, and only when attachToParent is true, which then needs a non-null
   * parent.
   */
  @NonNull
  public static PendingUploadDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching. The returned view is then the layout's own
    // root rather than the parent, and bind needs that root for its cast.
    View root = inflater.inflate(R.layout.pending_upload_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view tree inflated elsewhere. The root must be a ScrollView; otherwise every
   * lookup can pass and the cast at the end throws ClassCastException.
   */
  @NonNull
  public static PendingUploadDialogBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // id is reassigned before each lookup, so after a break it still holds the id that failed. For
    // example, if only the title text view is absent, the nine earlier lookups pass and the
    // message names the title id. If several views are absent, only the first in this order is
    // reported.
    missingId: {
      id = R.id.pending_upload_details2_textView;
      TextView pendingUploadDetails2TextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadDetails2TextView == null) {
        break missingId;
      }

      id = R.id.pending_upload_details_textView;
      TextView pendingUploadDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadDetailsTextView == null) {
        break missingId;
      }

      id = R.id.pending_upload_divider_View;
      View pendingUploadDividerView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadDividerView == null) {
        break missingId;
      }

      id = R.id.pending_upload_error_textView;
      TextView pendingUploadErrorTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadErrorTextView == null) {
        break missingId;
      }

      id = R.id.pending_upload_error_type_imageView;
      ImageView pendingUploadErrorTypeImageView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadErrorTypeImageView == null) {
        break missingId;
      }

      id = R.id.pending_upload_file_details_textView;
      TextView pendingUploadFileDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadFileDetailsTextView == null) {
        break missingId;
      }

      id = R.id.pending_upload_imageView;
      ImageView pendingUploadImageView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadImageView == null) {
        break missingId;
      }

      id = R.id.pending_upload_save_textView;
      TextView pendingUploadSaveTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadSaveTextView == null) {
        break missingId;
      }

      id = R.id.pending_upload_subtitle_textView;
      TextView pendingUploadSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.pending_upload_title_textView;
      TextView pendingUploadTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadTitleTextView == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned non-null views.
      return new PendingUploadDialogBinding((ScrollView) rootView, pendingUploadDetails2TextView,
          pendingUploadDetailsTextView, pendingUploadDividerView, pendingUploadErrorTextView,
          pendingUploadErrorTypeImageView, pendingUploadFileDetailsTextView,
          pendingUploadImageView, pendingUploadSaveTextView, pendingUploadSubtitleTextView,
          pendingUploadTitleTextView);
    }
    // getResourceName turns the numeric id into its package:type/entry name for a readable
    // message. It throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
