/*
 * Gives typed references to the views of the compression_activity layout. Its LinearLayout root
 * holds two Buttons, two EditTexts, two TextViews and two platform Switch views. inflate creates
 * the tree and passes it to bind, which finds all eight children by id and only then casts the
 * root and builds the binding. Unlike the other bindings here, no public field points at the root;
 * it is reached only through getRoot.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class CompressionActivityBinding implements ViewBinding {
  /**
   * The only handle on the root view, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button compressionCancelButton;

  @NonNull
  public final EditText compressionConfirmPasswordEditText;

  @NonNull
  public final TextView compressionConfirmPasswordTextView;

  /**
   * android.widget.Switch, the platform widget, not an AppCompat or Material switch; code that
   * expects another switch class will not accept this field.
   */
  @NonNull
  public final Switch compressionEncryptionSwitch;

  @NonNull
  public final EditText compressionPasswordEditText;

  @NonNull
  public final TextView compressionPasswordTextView;

  @NonNull
  public final Button compressionSaveButton;

  @NonNull
  public final Switch compressionSwitch;

  /**
   * Several parameters share a type (two Buttons, two EditTexts, two TextViews, two Switches), so
   * swapping two of the same type in a call still compiles but binds the wrong views; bind passes
   * them in lookup order.
   */
  private CompressionActivityBinding(@NonNull LinearLayout rootView,
      @NonNull Button compressionCancelButton,
      @NonNull EditText compressionConfirmPasswordEditText,
      @NonNull TextView compressionConfirmPasswordTextView,
      @NonNull Switch compressionEncryptionSwitch, @NonNull EditText compressionPasswordEditText,
      @NonNull TextView compressionPasswordTextView, @NonNull Button compressionSaveButton,
      @NonNull Switch compressionSwitch) {
    this.rootView = rootView;
    this.compressionCancelButton = compressionCancelButton;
    this.compressionConfirmPasswordEditText = compressionConfirmPasswordEditText;
    this.compressionConfirmPasswordTextView = compressionConfirmPasswordTextView;
    this.compressionEncryptionSwitch = compressionEncryptionSwitch;
    this.compressionPasswordEditText = compressionPasswordEditText;
    this.compressionPasswordTextView = compressionPasswordTextView;
    this.compressionSaveButton = compressionSaveButton;
    this.compressionSwitch = compressionSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root as a LinearLayout, the type the cast in bind requires.
    return rootView;
  }

  @NonNull
  public static CompressionActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompressionActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached, so this returns its root rather than parent; parent only
    // shapes layout parameters. When attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.compression_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompressionActivityBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one is reported below.
    int id;
    missingId: {
      // Lookups stop at the first absent id; if the cancel button is missing, none of the
      // remaining seven views are searched and only compression_cancel_button is reported.
      id = R.id.compression_cancel_button;
      Button compressionCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (compressionCancelButton == null) {
        break missingId;
      }

      id = R.id.compression_confirm_password_editText;
      EditText compressionConfirmPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (compressionConfirmPasswordEditText == null) {
        break missingId;
      }

      id = R.id.compression_confirm_password_textView;
      TextView compressionConfirmPasswordTextView = ViewBindings.findChildViewById(rootView, id);
      if (compressionConfirmPasswordTextView == null) {
        break missingId;
      }

      id = R.id.compression_encryption_switch;
      Switch compressionEncryptionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (compressionEncryptionSwitch == null) {
        break missingId;
      }

      id = R.id.compression_password_editText;
      EditText compressionPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (compressionPasswordEditText == null) {
        break missingId;
      }

      id = R.id.compression_password_textView;
      TextView compressionPasswordTextView = ViewBindings.findChildViewById(rootView, id);
      if (compressionPasswordTextView == null) {
        break missingId;
      }

      id = R.id.compression_save_button;
      Button compressionSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (compressionSaveButton == null) {
        break missingId;
      }

      id = R.id.compression_switch;
      Switch compressionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (compressionSwitch == null) {
        break missingId;
      }

      // The root is cast only after all eight lookups; a root that is not a LinearLayout throws
      // ClassCastException here instead of the missing-view exception.
      return new CompressionActivityBinding((LinearLayout) rootView, compressionCancelButton,
          compressionConfirmPasswordEditText, compressionConfirmPasswordTextView,
          compressionEncryptionSwitch, compressionPasswordEditText, compressionPasswordTextView,
          compressionSaveButton, compressionSwitch);
    }
    // Converts the id left by the failing lookup into its resource name, for example a
    // package:id/compression_switch style name when only the last view is missing, so the
    // exception text identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
