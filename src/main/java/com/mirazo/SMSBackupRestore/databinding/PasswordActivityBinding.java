/*
 * Wraps the password screen's layout: a LinearLayout root with a password edit field and an OK
 * button. Both inflate methods hand the inflated root to bind. bind returns a binding only when
 * both views are found and otherwise throws with the missing view's resource name.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class PasswordActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button passwordActivityOkButton;

  @NonNull
  public final EditText passwordActivityPasswordEditText;

  private PasswordActivityBinding(@NonNull LinearLayout rootView,
      @NonNull Button passwordActivityOkButton,
      @NonNull EditText passwordActivityPasswordEditText) {
    this.rootView = rootView;
    this.passwordActivityOkButton = passwordActivityOkButton;
    this.passwordActivityPasswordEditText = passwordActivityPasswordEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PasswordActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasswordActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, so the value handed to bind is always the inflated
    // root; the inflater would return the parent instead if it attached.
    View root = inflater.inflate(R.layout.password_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasswordActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // The button is looked up before the edit text, so a layout missing both reports the
      // button's id.
      id = R.id.password_activity_ok_button;
      Button passwordActivityOkButton = ViewBindings.findChildViewById(rootView, id);
      if (passwordActivityOkButton == null) {
        break missingId;
      }

      id = R.id.password_activity_password_editText;
      EditText passwordActivityPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordActivityPasswordEditText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view passed to bind is not a LinearLayout.
      return new PasswordActivityBinding((LinearLayout) rootView, passwordActivityOkButton,
          passwordActivityPasswordEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
