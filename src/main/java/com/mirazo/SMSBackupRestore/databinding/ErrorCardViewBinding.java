/*
 * Binds the error_card_view layout. inflate builds the tree, and bind fetches eight required views
 * below the LinearLayout root and returns them in a holder whose fields are final and non-null.
 * The first missing id stops binding with a NullPointerException that names that id, so the layout
 * must keep all eight.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class ErrorCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout errorContentLayout;

  /**
   * This field is declared as a plain View, so the layout may use any view class under
   * error_filler_layout without the assignment in bind failing with ClassCastException.
   */
  @NonNull
  public final View errorFillerLayout;

  @NonNull
  public final TextView errorLine2TextView;

  @NonNull
  public final TextView errorLine3TextView;

  @NonNull
  public final TextView errorLine4TextView;

  @NonNull
  public final TextView errorPrimaryActionTextView;

  @NonNull
  public final TextView errorSecondaryActionTextView;

  @NonNull
  public final TextView errorTitleTextView;

  /**
   * The constructor is private, so instances come only from bind after every argument has passed
   * its null check.
   */
  private ErrorCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout errorContentLayout, @NonNull View errorFillerLayout,
      @NonNull TextView errorLine2TextView, @NonNull TextView errorLine3TextView,
      @NonNull TextView errorLine4TextView, @NonNull TextView errorPrimaryActionTextView,
      @NonNull TextView errorSecondaryActionTextView, @NonNull TextView errorTitleTextView) {
    this.rootView = rootView;
    this.errorContentLayout = errorContentLayout;
    this.errorFillerLayout = errorFillerLayout;
    this.errorLine2TextView = errorLine2TextView;
    this.errorLine3TextView = errorLine3TextView;
    this.errorLine4TextView = errorLine4TextView;
    this.errorPrimaryActionTextView = errorPrimaryActionTextView;
    this.errorSecondaryActionTextView = errorSecondaryActionTextView;
    this.errorTitleTextView = errorTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the root itself rather than parent. Attaching
    // happens next only when asked, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.error_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorCardViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A break leaves this labeled block for the throw below, carrying the id that failed; success
    // returns from inside.
    missingId: {
      // The lookups run in alphabetical order of their ids, and the first absent one ends the
      // search. For example, if both error_line_3_textView and error_title_textView were missing,
      // only error_line_3_textView would be reported.
      id = R.id.error_content_layout;
      LinearLayout errorContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorContentLayout == null) {
        break missingId;
      }

      id = R.id.error_filler_layout;
      View errorFillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorFillerLayout == null) {
        break missingId;
      }

      id = R.id.error_line_2_textView;
      TextView errorLine2TextView = ViewBindings.findChildViewById(rootView, id);
      if (errorLine2TextView == null) {
        break missingId;
      }

      id = R.id.error_line_3_textView;
      TextView errorLine3TextView = ViewBindings.findChildViewById(rootView, id);
      if (errorLine3TextView == null) {
        break missingId;
      }

      id = R.id.error_line_4_textView;
      TextView errorLine4TextView = ViewBindings.findChildViewById(rootView, id);
      if (errorLine4TextView == null) {
        break missingId;
      }

      id = R.id.error_primary_action_textView;
      TextView errorPrimaryActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorPrimaryActionTextView == null) {
        break missingId;
      }

      id = R.id.error_secondary_action_textView;
      TextView errorSecondaryActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorSecondaryActionTextView == null) {
        break missingId;
      }

      id = R.id.error_title_textView;
      TextView errorTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTitleTextView == null) {
        break missingId;
      }

      // Here the root is cast only after all eight lookups succeed. A root that is not a
      // LinearLayout but has every id therefore throws ClassCastException at this point rather
      // than NullPointerException.
      return new ErrorCardViewBinding((LinearLayout) rootView, errorContentLayout, errorFillerLayout,
          errorLine2TextView, errorLine3TextView, errorLine4TextView, errorPrimaryActionTextView,
          errorSecondaryActionTextView, errorTitleTextView);
    }
    // getResourceName converts id into its package:type/name form, so the message names the absent
    // view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
