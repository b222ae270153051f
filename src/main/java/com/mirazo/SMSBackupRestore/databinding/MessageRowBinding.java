/*
 * Holds typed references to the five text views of the message_row layout and to its
 * RelativeLayout root, so callers reach them without repeated lookups. Either inflate overload
 * builds the layout and hands the resulting view to bind. bind can also take a view that was
 * inflated elsewhere. bind checks each required child in a fixed order and fails on the first one
 * that is absent, so a binding it returns never holds a null reference.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class MessageRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView messageBodyTextView;

  @NonNull
  public final TextView messageDateTextView;

  @NonNull
  public final TextView messageFileTextView;

  @NonNull
  public final TextView messageMmsTapTextView;

  @NonNull
  public final TextView messageSenderTextView;

  /**
   * Private, so each instance comes from bind, which has already confirmed that every argument was
   * found.
   */
  private MessageRowBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView messageBodyTextView, @NonNull TextView messageDateTextView,
      @NonNull TextView messageFileTextView, @NonNull TextView messageMmsTapTextView,
      @NonNull TextView messageSenderTextView) {
    this.rootView = rootView;
    this.messageBodyTextView = messageBodyTextView;
    this.messageDateTextView = messageDateTextView;
    this.messageFileTextView = messageFileTextView;
    this.messageMmsTapTextView = messageMmsTapTextView;
    this.messageSenderTextView = messageSenderTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching; parent only supplies layout parameters, and
    // attaching is done below by addView. When attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.message_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.message_body_textView;
      TextView messageBodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageBodyTextView == null) {
        break missingId;
      }

      id = R.id.message_date_textView;
      TextView messageDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageDateTextView == null) {
        break missingId;
      }

      id = R.id.message_file_textView;
      TextView messageFileTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageFileTextView == null) {
        break missingId;
      }

      id = R.id.message_mms_tap_textView;
      TextView messageMmsTapTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageMmsTapTextView == null) {
        break missingId;
      }

      id = R.id.message_sender_textView;
      TextView messageSenderTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageSenderTextView == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout; any other root type throws
      // ClassCastException here, even after all five children were found.
      return new MessageRowBinding((RelativeLayout) rootView, messageBodyTextView,
          messageDateTextView, messageFileTextView, messageMmsTapTextView, messageSenderTextView);
    }
    // Reached only through a break, so id holds the lookup that failed. For example, if the body
    // view is found but the date view is not, the message names message_date_textView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
