/*
 * Wraps a row layout whose LinearLayout root holds an image view and a ViewStub that can later be
 * inflated into further content. Both inflate methods hand the inflated root to bind, which finds
 * the two children in order and builds the binding only when both exist.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class OptionedRowLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView optionedListRowContextMenuImageView;

  /**
   * This holds the stub itself, not its content. After ViewStub.inflate() the stub is removed from
   * the hierarchy and replaced, so this field no longer points at anything shown, and a second
   * inflate on it throws IllegalStateException.
   */
  @NonNull
  public final ViewStub optionedListRowViewstub;

  private OptionedRowLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView optionedListRowContextMenuImageView,
      @NonNull ViewStub optionedListRowViewstub) {
    this.rootView = rootView;
    this.optionedListRowContextMenuImageView = optionedListRowContextMenuImageView;
    this.optionedListRowViewstub = optionedListRowViewstub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionedRowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionedRowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true the caller must pass a non-null
    // parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.optioned_row_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionedRowLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.optioned_list_row_context_menu_imageView;
      ImageView optionedListRowContextMenuImageView = ViewBindings.findChildViewById(rootView, id);
      if (optionedListRowContextMenuImageView == null) {
        break missingId;
      }

      id = R.id.optioned_list_row_viewstub;
      // This lookup runs after the image view's, so if both are missing only the image view's id
      // is reported.
      ViewStub optionedListRowViewstub = ViewBindings.findChildViewById(rootView, id);
      if (optionedListRowViewstub == null) {
        break missingId;
      }

      // Throws ClassCastException if the root handed to bind is not a LinearLayout.
      return new OptionedRowLayoutBinding((LinearLayout) rootView,
          optionedListRowContextMenuImageView, optionedListRowViewstub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
