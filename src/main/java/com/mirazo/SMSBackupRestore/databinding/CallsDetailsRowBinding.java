/*
 * Holds typed references to the views of the calls_details_row layout: a RelativeLayout root with
 * four TextViews and one ImageView inside it. Both inflate overloads build the view tree and pass
 * its root to bind. bind finds every child by id, casts the root and only then calls the private
 * constructor. A returned binding therefore never has a null field; an absent child ends in a
 * NullPointerException naming its id.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class CallsDetailsRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView callDetailsDateTextView;

  @NonNull
  public final TextView callDetailsDurationTextView;

  @NonNull
  public final TextView callDetailsFileTextView;

  @NonNull
  public final TextView callDetailsNumberTextView;

  @NonNull
  public final ImageView callDetailsTypeImageView;

  /**
   * Same object as rootView, because bind passes the one cast root for both parameters; it is not
   * a separate child view.
   */
  @NonNull
  public final RelativeLayout callsDetailsRowTopLayout;

  private CallsDetailsRowBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView callDetailsDateTextView, @NonNull TextView callDetailsDurationTextView,
      @NonNull TextView callDetailsFileTextView, @NonNull TextView callDetailsNumberTextView,
      @NonNull ImageView callDetailsTypeImageView,
      @NonNull RelativeLayout callsDetailsRowTopLayout) {
    this.rootView = rootView;
    this.callDetailsDateTextView = callDetailsDateTextView;
    this.callDetailsDurationTextView = callDetailsDurationTextView;
    this.callDetailsFileTextView = callDetailsFileTextView;
    this.callDetailsNumberTextView = callDetailsNumberTextView;
    this.callDetailsTypeImageView = callDetailsTypeImageView;
    this.callsDetailsRowTopLayout = callsDetailsRowTopLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallsDetailsRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root stays detached and gets no layout parameters from a container; the
    // caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallsDetailsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the inflater still uses parent to build layout
    // parameters but returns the row's root rather than the parent; addView below then attaches
    // it. parent must be non-null whenever attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.calls_details_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallsDetailsRowBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.call_details_date_textView;
      TextView callDetailsDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (callDetailsDateTextView == null) {
        break missingId;
      }

      id = R.id.call_details_duration_textView;
      TextView callDetailsDurationTextView = ViewBindings.findChildViewById(rootView, id);
      if (callDetailsDurationTextView == null) {
        break missingId;
      }

      id = R.id.call_details_file_textView;
      TextView callDetailsFileTextView = ViewBindings.findChildViewById(rootView, id);
      if (callDetailsFileTextView == null) {
        break missingId;
      }

      id = R.id.call_details_number_textView;
      TextView callDetailsNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (callDetailsNumberTextView == null) {
        break missingId;
      }

      id = R.id.call_details_type_imageView;
      ImageView callDetailsTypeImageView = ViewBindings.findChildViewById(rootView, id);
      if (callDetailsTypeImageView == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails this cast with ClassCastException, and only
      // after all five lookups have succeeded.
      RelativeLayout callsDetailsRowTopLayout = (RelativeLayout) rootView;

      return new CallsDetailsRowBinding((RelativeLayout) rootView, callDetailsDateTextView,
          callDetailsDurationTextView, callDetailsFileTextView, callDetailsNumberTextView,
          callDetailsTypeImageView, callsDetailsRowTopLayout);
    }
    // Reached only through a break, so id holds the first absent child's id. For example, if the
    // date and duration views exist but call_details_file_textView does not, getResourceName
    // returns a package:id/call_details_file_textView style name and the message ends with it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
