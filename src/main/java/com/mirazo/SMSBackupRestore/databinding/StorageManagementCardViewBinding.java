/*
 * Binds the storage_management_card_view layout into an object with typed references to its
 * LinearLayout root, four text views and one plain View. Inflation through either inflate overload
 * ends in bind, which resolves the five ids in a fixed order. bind throws a NullPointerException
 * naming the first id that has no match; otherwise it builds the binding through the private
 * constructor, so a returned binding never has a null field.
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

public final class StorageManagementCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView storageManagementDescriptionTextView;

  @NonNull
  public final TextView storageManagementDismissTextView;

  /**
   * Typed as View, so the filler can be any view class in the layout; bind only checks that it is
   * present under the root.
   */
  @NonNull
  public final View storageManagementFillerLayout;

  @NonNull
  public final TextView storageManagementTitleTextView;

  @NonNull
  public final TextView storageManagementViewStorageTextView;

  private StorageManagementCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView storageManagementDescriptionTextView,
      @NonNull TextView storageManagementDismissTextView,
      @NonNull View storageManagementFillerLayout, @NonNull TextView storageManagementTitleTextView,
      @NonNull TextView storageManagementViewStorageTextView) {
    this.rootView = rootView;
    this.storageManagementDescriptionTextView = storageManagementDescriptionTextView;
    this.storageManagementDismissTextView = storageManagementDismissTextView;
    this.storageManagementFillerLayout = storageManagementFillerLayout;
    this.storageManagementTitleTextView = storageManagementTitleTextView;
    this.storageManagementViewStorageTextView = storageManagementViewStorageTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StorageManagementCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StorageManagementCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so parent only shapes layout parameters; if attachToParent
    // is true the view is added below, which throws when parent is null.
    View root = inflater.inflate(R.layout.storage_management_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StorageManagementCardViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the error.
    int id;
    missingId: {
      // Example: if only the dismiss text view is missing, this lookup succeeds, id becomes
      // storage_management_dismiss_textView, and the break skips the rest. The message names that
      // id, and the later three ids are never searched.
      id = R.id.storage_management_description_textView;
      TextView storageManagementDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (storageManagementDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.storage_management_dismiss_textView;
      TextView storageManagementDismissTextView = ViewBindings.findChildViewById(rootView, id);
      if (storageManagementDismissTextView == null) {
        break missingId;
      }

      id = R.id.storage_management_filler_layout;
      View storageManagementFillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (storageManagementFillerLayout == null) {
        break missingId;
      }

      id = R.id.storage_management_title_textView;
      TextView storageManagementTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (storageManagementTitleTextView == null) {
        break missingId;
      }

      id = R.id.storage_management_view_storage_textView;
      TextView storageManagementViewStorageTextView = ViewBindings.findChildViewById(rootView, id);
      if (storageManagementViewStorageTextView == null) {
        break missingId;
      }

      // All five children were found; the root cast throws ClassCastException when bind receives a
      // view that is not a LinearLayout.
      return new StorageManagementCardViewBinding((LinearLayout) rootView,
          storageManagementDescriptionTextView, storageManagementDismissTextView,
          storageManagementFillerLayout, storageManagementTitleTextView,
          storageManagementViewStorageTextView);
    }
    // The break leaves id on the failing lookup, and getResourceName turns that numeric id into
    // its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
