/*
 * Binds the cloud_access_type_dialog layout, whose root is a RadioGroup holding two RadioButtons
 * and a TextView. inflate creates the tree and passes it to bind, which finds the three children
 * by id and casts the root before building the binding. Any missing child raises a
 * NullPointerException naming its resource, so a binding that is returned has every field set.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class CloudAccessTypeDialogBinding implements ViewBinding {
  @NonNull
  private final RadioGroup rootView;

  @NonNull
  public final RadioButton cloudAccessTypeFolderRadio;

  @NonNull
  public final TextView cloudAccessTypeFolderTextView;

  @NonNull
  public final RadioButton cloudAccessTypeFullRadio;

  /**
   * Same object as rootView: bind casts the root once and passes it for both parameters.
   */
  @NonNull
  public final RadioGroup cloudAccessTypeRadioGroup;

  private CloudAccessTypeDialogBinding(@NonNull RadioGroup rootView,
      @NonNull RadioButton cloudAccessTypeFolderRadio,
      @NonNull TextView cloudAccessTypeFolderTextView,
      @NonNull RadioButton cloudAccessTypeFullRadio,
      @NonNull RadioGroup cloudAccessTypeRadioGroup) {
    this.rootView = rootView;
    this.cloudAccessTypeFolderRadio = cloudAccessTypeFolderRadio;
    this.cloudAccessTypeFolderTextView = cloudAccessTypeFolderTextView;
    this.cloudAccessTypeFullRadio = cloudAccessTypeFullRadio;
    this.cloudAccessTypeRadioGroup = cloudAccessTypeRadioGroup;
  }

  @Override
  @NonNull
  public RadioGroup getRoot() {
    // Typed as RadioGroup, so callers can use group methods such as getCheckedRadioButtonId on the
    // root directly.
    return rootView;
  }

  @NonNull
  public static CloudAccessTypeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CloudAccessTypeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that it, not parent, is returned; parent only supplies
    // layout parameters. addView then attaches it on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.cloud_access_type_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CloudAccessTypeDialogBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.cloud_access_type_folder_radio;
      RadioButton cloudAccessTypeFolderRadio = ViewBindings.findChildViewById(rootView, id);
      if (cloudAccessTypeFolderRadio == null) {
        break missingId;
      }

      id = R.id.cloud_access_type_folder_textView;
      TextView cloudAccessTypeFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (cloudAccessTypeFolderTextView == null) {
        break missingId;
      }

      id = R.id.cloud_access_type_full_radio;
      RadioButton cloudAccessTypeFullRadio = ViewBindings.findChildViewById(rootView, id);
      if (cloudAccessTypeFullRadio == null) {
        break missingId;
      }

      // This cast runs last, after the three child lookups; a root that is not a RadioGroup throws
      // ClassCastException here.
      RadioGroup cloudAccessTypeRadioGroup = (RadioGroup) rootView;

      return new CloudAccessTypeDialogBinding((RadioGroup) rootView, cloudAccessTypeFolderRadio,
          cloudAccessTypeFolderTextView, cloudAccessTypeFullRadio, cloudAccessTypeRadioGroup);
    }
    // Only reached through a break, so id is the first missing child; if the folder radio is
    // absent the message names cloud_access_type_folder_radio even when other views are also
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
