/*
 * Gives typed access to the views of the auto_revoke_card_view layout: title, description, the
 * dismiss and settings texts, an overflow icon and a filler view. inflate creates the layout and
 * hands it to bind. bind finds each of the six children by ID in a fixed order and requires the
 * root to be a LinearLayout. The first missing child ends the lookup with a NullPointerException
 * that names its resource.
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

public final class AutoRevokeCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView autoRevokeDescriptionTextView;

  @NonNull
  public final TextView autoRevokeDismissTextView;

  /**
   * Typed as a plain View, so the layout may use any view class for the filler and binding still
   * succeeds.
   */
  @NonNull
  public final View autoRevokeFillerLayout;

  @NonNull
  public final ImageView autoRevokePopupMenuImageView;

  @NonNull
  public final TextView autoRevokeSettingsTextView;

  @NonNull
  public final TextView autoRevokeTitleTextView;

  private AutoRevokeCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView autoRevokeDescriptionTextView, @NonNull TextView autoRevokeDismissTextView,
      @NonNull View autoRevokeFillerLayout, @NonNull ImageView autoRevokePopupMenuImageView,
      @NonNull TextView autoRevokeSettingsTextView, @NonNull TextView autoRevokeTitleTextView) {
    this.rootView = rootView;
    this.autoRevokeDescriptionTextView = autoRevokeDescriptionTextView;
    this.autoRevokeDismissTextView = autoRevokeDismissTextView;
    this.autoRevokeFillerLayout = autoRevokeFillerLayout;
    this.autoRevokePopupMenuImageView = autoRevokePopupMenuImageView;
    this.autoRevokeSettingsTextView = autoRevokeSettingsTextView;
    this.autoRevokeTitleTextView = autoRevokeTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoRevokeCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, since the view is added with parent.addView after
   * being inflated unattached.
   */
  @NonNull
  public static AutoRevokeCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.auto_revoke_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoRevokeCardViewBinding bind(@NonNull View rootView) {
    // Records each ID just before its lookup, so the throw below can name the one that was not
    // found.
    int id;
    // Each failed lookup breaks out of this block, skipping construction and going straight to the
    // throw.
    missingId: {
      id = R.id.auto_revoke_description_textView;
      TextView autoRevokeDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (autoRevokeDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.auto_revoke_dismiss_textView;
      TextView autoRevokeDismissTextView = ViewBindings.findChildViewById(rootView, id);
      if (autoRevokeDismissTextView == null) {
        break missingId;
      }

      id = R.id.auto_revoke_filler_layout;
      View autoRevokeFillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (autoRevokeFillerLayout == null) {
        break missingId;
      }

      id = R.id.auto_revoke_popup_menu_imageView;
      ImageView autoRevokePopupMenuImageView = ViewBindings.findChildViewById(rootView, id);
      if (autoRevokePopupMenuImageView == null) {
        break missingId;
      }

      id = R.id.auto_revoke_settings_textView;
      TextView autoRevokeSettingsTextView = ViewBindings.findChildViewById(rootView, id);
      if (autoRevokeSettingsTextView == null) {
        break missingId;
      }

      id = R.id.auto_revoke_title_textView;
      TextView autoRevokeTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (autoRevokeTitleTextView == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the root cast throws ClassCastException if it
      // is not a LinearLayout.
      return new AutoRevokeCardViewBinding((LinearLayout) rootView, autoRevokeDescriptionTextView,
          autoRevokeDismissTextView, autoRevokeFillerLayout, autoRevokePopupMenuImageView,
          autoRevokeSettingsTextView, autoRevokeTitleTextView);
    }
    // For example, if the popup menu icon is missing, id still holds
    // auto_revoke_popup_menu_imageView, and the settings and title lookups after it never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
