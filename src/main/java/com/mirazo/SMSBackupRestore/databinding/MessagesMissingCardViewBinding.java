/*
 * Binds the messages_missing_card_view layout, whose LinearLayout root holds four text views, an
 * image view and a filler view, to named fields. inflate builds the layout and passes its root to
 * bind, and bind can also be called on a view inflated by other means. bind resolves the six
 * children in a fixed order and stops at the first one it cannot find, throwing with that view's
 * resource name, so every field of a returned binding is non-null.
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

public final class MessagesMissingCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messagesMissingDescriptionTextView;

  @NonNull
  public final TextView messagesMissingDismissTextView;

  /**
   * Typed only as View, so bind accepts any view class carrying this id, and callers must cast to
   * use widget-specific methods.
   */
  @NonNull
  public final View messagesMissingFillerLayout;

  @NonNull
  public final ImageView messagesMissingPopupMenuImageView;

  @NonNull
  public final TextView messagesMissingSettingsTextView;

  @NonNull
  public final TextView messagesMissingTitleTextView;

  /**
   * The root is not looked up separately because it is the view that bind was given.
   */
  private MessagesMissingCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messagesMissingDescriptionTextView,
      @NonNull TextView messagesMissingDismissTextView, @NonNull View messagesMissingFillerLayout,
      @NonNull ImageView messagesMissingPopupMenuImageView,
      @NonNull TextView messagesMissingSettingsTextView,
      @NonNull TextView messagesMissingTitleTextView) {
    this.rootView = rootView;
    this.messagesMissingDescriptionTextView = messagesMissingDescriptionTextView;
    this.messagesMissingDismissTextView = messagesMissingDismissTextView;
    this.messagesMissingFillerLayout = messagesMissingFillerLayout;
    this.messagesMissingPopupMenuImageView = messagesMissingPopupMenuImageView;
    this.messagesMissingSettingsTextView = messagesMissingSettingsTextView;
    this.messagesMissingTitleTextView = messagesMissingTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesMissingCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, which leaves the caller to add the returned root
    // to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesMissingCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the next step does, so attachToParent true with a null parent
    // fails in addView rather than in the inflater.
    View root = inflater.inflate(R.layout.messages_missing_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesMissingCardViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Lookups run in the same order as the constructor arguments. The first null breaks out with
    // id still set to that view's id, and later views are never searched.
    missingId: {
      id = R.id.messages_missing_description_textView;
      TextView messagesMissingDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (messagesMissingDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.messages_missing_dismiss_textView;
      TextView messagesMissingDismissTextView = ViewBindings.findChildViewById(rootView, id);
      if (messagesMissingDismissTextView == null) {
        break missingId;
      }

      id = R.id.messages_missing_filler_layout;
      View messagesMissingFillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (messagesMissingFillerLayout == null) {
        break missingId;
      }

      id = R.id.messages_missing_popup_menu_imageView;
      ImageView messagesMissingPopupMenuImageView = ViewBindings.findChildViewById(rootView, id);
      if (messagesMissingPopupMenuImageView == null) {
        break missingId;
      }

      id = R.id.messages_missing_settings_textView;
      TextView messagesMissingSettingsTextView = ViewBindings.findChildViewById(rootView, id);
      if (messagesMissingSettingsTextView == null) {
        break missingId;
      }

      id = R.id.messages_missing_title_textView;
      TextView messagesMissingTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (messagesMissingTitleTextView == null) {
        break missingId;
      }

      // The cast assumes the root view is a LinearLayout; a different root type ends in
      // ClassCastException even when all six children were found.
      return new MessagesMissingCardViewBinding((LinearLayout) rootView,
          messagesMissingDescriptionTextView, messagesMissingDismissTextView,
          messagesMissingFillerLayout, messagesMissingPopupMenuImageView,
          messagesMissingSettingsTextView, messagesMissingTitleTextView);
    }
    // Example: if the description and dismiss views exist but the filler does not, id is
    // R.id.messages_missing_filler_layout here, and the exception message ends with its full
    // resource name in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
