/*
 * Gives typed access to six required views of the unsafe_location_card_view layout: TextViews, an
 * ImageView, a LinearLayout and one view held only as View. Both inflate overloads pass the
 * inflated root to bind. bind looks the views up in field order, writing each id into a shared
 * local before the lookup. It calls the private constructor only after all six are found. The
 * first absent view ends the checks with a NullPointerException that names it.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class UnsafeLocationCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView unsafeLocationActionTextView;

  @NonNull
  public final LinearLayout unsafeLocationContentLayout;

  /**
   * Typed as plain View, so a view of any class with this id passes the check.
   */
  @NonNull
  public final View unsafeLocationFillerLayout;

  @NonNull
  public final TextView unsafeLocationLineTextView;

  @NonNull
  public final ImageView unsafeLocationPopupMenuImageView;

  @NonNull
  public final TextView unsafeLocationTitleTextView;

  private UnsafeLocationCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView unsafeLocationActionTextView,
      @NonNull LinearLayout unsafeLocationContentLayout, @NonNull View unsafeLocationFillerLayout,
      @NonNull TextView unsafeLocationLineTextView,
      @NonNull ImageView unsafeLocationPopupMenuImageView,
      @NonNull TextView unsafeLocationTitleTextView) {
    this.rootView = rootView;
    this.unsafeLocationActionTextView = unsafeLocationActionTextView;
    this.unsafeLocationContentLayout = unsafeLocationContentLayout;
    this.unsafeLocationFillerLayout = unsafeLocationFillerLayout;
    this.unsafeLocationLineTextView = unsafeLocationLineTextView;
    this.unsafeLocationPopupMenuImageView = unsafeLocationPopupMenuImageView;
    this.unsafeLocationTitleTextView = unsafeLocationTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnsafeLocationCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the root gets default layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnsafeLocationCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; a given parent only informs the layout params, and the manual
    // addView below throws if parent is null.
    View root = inflater.inflate(R.layout.unsafe_location_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // When attachToParent is true, the root is already added before bind runs, so a failing bind
    // leaves it in parent.
    return bind(root);
  }

  @NonNull
  public static UnsafeLocationCardViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // The generic result is cast to TextView on assignment, so a view with this id but another
      // class throws ClassCastException instead of being reported missing.
      id = R.id.unsafe_location_action_textView;
      TextView unsafeLocationActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (unsafeLocationActionTextView == null) {
        break missingId;
      }

      id = R.id.unsafe_location_content_layout;
      LinearLayout unsafeLocationContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (unsafeLocationContentLayout == null) {
        break missingId;
      }

      // No cast applies here because the target type is View, so only a missing id fails this
      // check.
      id = R.id.unsafe_location_filler_layout;
      View unsafeLocationFillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (unsafeLocationFillerLayout == null) {
        break missingId;
      }

      id = R.id.unsafe_location_line_textView;
      TextView unsafeLocationLineTextView = ViewBindings.findChildViewById(rootView, id);
      if (unsafeLocationLineTextView == null) {
        break missingId;
      }

      id = R.id.unsafe_location_popup_menu_imageView;
      ImageView unsafeLocationPopupMenuImageView = ViewBindings.findChildViewById(rootView, id);
      if (unsafeLocationPopupMenuImageView == null) {
        break missingId;
      }

      id = R.id.unsafe_location_title_textView;
      TextView unsafeLocationTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (unsafeLocationTitleTextView == null) {
        break missingId;
      }

      // Argument order follows the constructor's parameter order; the cast throws
      // ClassCastException unless rootView is a LinearLayout.
      return new UnsafeLocationCardViewBinding((LinearLayout) rootView,
          unsafeLocationActionTextView, unsafeLocationContentLayout, unsafeLocationFillerLayout,
          unsafeLocationLineTextView, unsafeLocationPopupMenuImageView, unsafeLocationTitleTextView);
    }
    // With both the filler view and the title TextView missing, only unsafe_location_filler_layout
    // is named, since its check runs first and later checks never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
