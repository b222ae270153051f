/*
 * Binds the phone storage screen's layout to typed view references, so callers reach its usage
 * texts, the delete and do-not-delete radio choices, the size field and the unit spinner without
 * looking them up. Callers start from one of the inflate methods or call bind on a tree inflated
 * elsewhere. Both inflate methods build the tree from the layout resource and end in bind. bind
 * finds each required child by id and passes them all to the private constructor. A missing child
 * makes bind throw, so a returned binding holds a non-null reference for every field.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class PhoneStorageActivityBinding implements ViewBinding {
  /**
   * The inflated root that getRoot returns; it is the same object as phoneStorageRootView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView phoneStorageCurrentUsageNoteTextView;

  @NonNull
  public final TextView phoneStorageCurrentUsageTextView;

  @NonNull
  public final RadioButton phoneStorageDeleteRadioButton;

  @NonNull
  public final RadioGroup phoneStorageDeleteRadioGroup;

  @NonNull
  public final RadioButton phoneStorageDoNotDeleteRadioButton;

  /**
   * Holds the root itself: bind casts rootView instead of searching for it, so this field and
   * rootView always refer to one object.
   */
  @NonNull
  public final ScrollView phoneStorageRootView;

  @NonNull
  public final TextView phoneStorageSizeDescriptionTextView;

  @NonNull
  public final EditText phoneStorageSizeEditText;

  @NonNull
  public final Spinner phoneStorageUnitSpinner;

  /**
   * Only bind calls this, and only after every lookup succeeded, so each argument is non-null.
   */
  private PhoneStorageActivityBinding(@NonNull ScrollView rootView,
      @NonNull TextView phoneStorageCurrentUsageNoteTextView,
      @NonNull TextView phoneStorageCurrentUsageTextView,
      @NonNull RadioButton phoneStorageDeleteRadioButton,
      @NonNull RadioGroup phoneStorageDeleteRadioGroup,
      @NonNull RadioButton phoneStorageDoNotDeleteRadioButton,
      @NonNull ScrollView phoneStorageRootView,
      @NonNull TextView phoneStorageSizeDescriptionTextView,
      @NonNull EditText phoneStorageSizeEditText, @NonNull Spinner phoneStorageUnitSpinner) {
    this.rootView = rootView;
    this.phoneStorageCurrentUsageNoteTextView = phoneStorageCurrentUsageNoteTextView;
    this.phoneStorageCurrentUsageTextView = phoneStorageCurrentUsageTextView;
    this.phoneStorageDeleteRadioButton = phoneStorageDeleteRadioButton;
    this.phoneStorageDeleteRadioGroup = phoneStorageDeleteRadioGroup;
    this.phoneStorageDoNotDeleteRadioButton = phoneStorageDoNotDeleteRadioButton;
    this.phoneStorageRootView = phoneStorageRootView;
    this.phoneStorageSizeDescriptionTextView = phoneStorageSizeDescriptionTextView;
    this.phoneStorageSizeEditText = phoneStorageSizeEditText;
    this.phoneStorageUnitSpinner = phoneStorageUnitSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneStorageActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhoneStorageActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can build the root's layout
    // parameters from it, and attaching happens separately below. If attachToParent is true and
    // parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.phone_storage_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhoneStorageActivityBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming it.
    int id;
    missingId: {
      id = R.id.phone_storage_current_usage_note_textView;
      TextView phoneStorageCurrentUsageNoteTextView = ViewBindings.findChildViewById(rootView, id);
      if (phoneStorageCurrentUsageNoteTextView == null) {
        break missingId;
      }

      id = R.id.phone_storage_current_usage_textView;
      TextView phoneStorageCurrentUsageTextView = ViewBindings.findChildViewById(rootView, id);
      if (phoneStorageCurrentUsageTextView == null) {
        break missingId;
      }

      id = R.id.phone_storage_delete_radioButton;
      RadioButton phoneStorageDeleteRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneStorageDeleteRadioButton == null) {
        break missingId;
      }

      id = R.id.phone_storage_delete_radioGroup;
      RadioGroup phoneStorageDeleteRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (phoneStorageDeleteRadioGroup == null) {
        break missingId;
      }

      id = R.id.phone_storage_do_not_delete_radioButton;
      RadioButton phoneStorageDoNotDeleteRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneStorageDoNotDeleteRadioButton == null) {
        break missingId;
      }

      // No lookup here: the root itself is cast, which throws ClassCastException if the inflated
      // root is not a ScrollView.
      ScrollView phoneStorageRootView = (ScrollView) rootView;

      // The lookups run in alphabetical order of id name, not screen order, so when several views
      // are missing, the first one in this sequence is the one reported.
      id = R.id.phone_storage_size_description_textView;
      TextView phoneStorageSizeDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (phoneStorageSizeDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.phone_storage_size_editText;
      EditText phoneStorageSizeEditText = ViewBindings.findChildViewById(rootView, id);
      if (phoneStorageSizeEditText == null) {
        break missingId;
      }

      id = R.id.phone_storage_unit_spinner;
      Spinner phoneStorageUnitSpinner = ViewBindings.findChildViewById(rootView, id);
      if (phoneStorageUnitSpinner == null) {
        break missingId;
      }

      // The same root object is passed twice, once as the private root and once as
      // phoneStorageRootView.
      return new PhoneStorageActivityBinding((ScrollView) rootView,
          phoneStorageCurrentUsageNoteTextView, phoneStorageCurrentUsageTextView,
          phoneStorageDeleteRadioButton, phoneStorageDeleteRadioGroup,
          phoneStorageDoNotDeleteRadioButton, phoneStorageRootView,
          phoneStorageSizeDescriptionTextView, phoneStorageSizeEditText, phoneStorageUnitSpinner);
    }
    // For example, if only the delete radio button is absent, the two text view lookups pass and
    // id holds R.id.phone_storage_delete_radioButton. Its full resource name, in
    // package:type/entry form, then ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break. The NullPointerException carries the view's name instead of
    // failing later on a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
