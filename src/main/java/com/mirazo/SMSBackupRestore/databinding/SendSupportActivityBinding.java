/*
 * Wraps the inflated send_support_activity layout in an object with typed references to its root
 * LinearLayout and four child views. Callers get an instance either by inflating the layout
 * through one of the inflate overloads or by passing an already inflated view to bind; both routes
 * end in bind. bind looks up each child by id and throws a NullPointerException naming the first
 * id it cannot find. The private constructor is reached only from bind, so every field is set once
 * and none is null.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class SendSupportActivityBinding implements ViewBinding {
  /**
   * Root of the layout, cast from the view given to bind and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout sendSupportButtonsLayout;

  @NonNull
  public final EditText sendSupportEditText;

  @NonNull
  public final Button sendSupportNextButton;

  @NonNull
  public final TextView sendSupportTextView;

  private SendSupportActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout sendSupportButtonsLayout, @NonNull EditText sendSupportEditText,
      @NonNull Button sendSupportNextButton, @NonNull TextView sendSupportTextView) {
    this.rootView = rootView;
    this.sendSupportButtonsLayout = sendSupportButtonsLayout;
    this.sendSupportEditText = sendSupportEditText;
    this.sendSupportNextButton = sendSupportNextButton;
    this.sendSupportTextView = sendSupportTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendSupportActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendSupportActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater can still use parent for layout
    // parameters while this method controls the attaching; with attachToParent true, a null parent
    // makes the addView call throw.
    View root = inflater.inflate(R.layout.send_support_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendSupportActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.send_support_buttons_layout;
      LinearLayout sendSupportButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (sendSupportButtonsLayout == null) {
        break missingId;
      }

      id = R.id.send_support_editText;
      EditText sendSupportEditText = ViewBindings.findChildViewById(rootView, id);
      if (sendSupportEditText == null) {
        break missingId;
      }

      id = R.id.send_support_next_button;
      Button sendSupportNextButton = ViewBindings.findChildViewById(rootView, id);
      if (sendSupportNextButton == null) {
        break missingId;
      }

      id = R.id.send_support_textView;
      TextView sendSupportTextView = ViewBindings.findChildViewById(rootView, id);
      if (sendSupportTextView == null) {
        break missingId;
      }

      // Reached only when all four lookups found a view; the cast throws ClassCastException if the
      // bound root is not a LinearLayout.
      return new SendSupportActivityBinding((LinearLayout) rootView, sendSupportButtonsLayout,
          sendSupportEditText, sendSupportNextButton, sendSupportTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
