/*
 * Binds the privacy policy card layout: a LinearLayout holding four text views for a title, a
 * description, a learn-more action and a dismiss action. The inflate overloads turn the layout
 * resource into a view tree and pass it to bind. bind can also be called directly on a tree
 * inflated elsewhere. bind looks each text view up by id in a fixed order and builds the binding
 * only when all four are present; otherwise it throws, naming the first one missing.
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

public final class PrivacyPolicyCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView privacyCardDescriptionTextView;

  @NonNull
  public final TextView privacyCardDismissTextView;

  @NonNull
  public final TextView privacyCardLearnMoreTextView;

  @NonNull
  public final TextView privacyCardTitleTextView;

  /**
   * Reached only from bind, after all four lookups returned non-null views.
   */
  private PrivacyPolicyCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView privacyCardDescriptionTextView,
      @NonNull TextView privacyCardDismissTextView,
      @NonNull TextView privacyCardLearnMoreTextView,
      @NonNull TextView privacyCardTitleTextView) {
    this.rootView = rootView;
    this.privacyCardDescriptionTextView = privacyCardDescriptionTextView;
    this.privacyCardDismissTextView = privacyCardDismissTextView;
    this.privacyCardLearnMoreTextView = privacyCardLearnMoreTextView;
    this.privacyCardTitleTextView = privacyCardTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyPolicyCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyPolicyCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters during inflation, but the view is attached only by the
    // explicit addView below. With attachToParent true and a null parent, that call throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.privacy_policy_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyPolicyCardViewBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming it.
    int id;
    missingId: {
      // The lookups follow alphabetical order of the id names (description, dismiss, learn more,
      // title), and that order decides which id an error reports.
      id = R.id.privacy_card_description_textView;
      TextView privacyCardDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (privacyCardDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.privacy_card_dismiss_textView;
      TextView privacyCardDismissTextView = ViewBindings.findChildViewById(rootView, id);
      if (privacyCardDismissTextView == null) {
        break missingId;
      }

      id = R.id.privacy_card_learn_more_textView;
      TextView privacyCardLearnMoreTextView = ViewBindings.findChildViewById(rootView, id);
      if (privacyCardLearnMoreTextView == null) {
        break missingId;
      }

      id = R.id.privacy_card_title_textView;
      TextView privacyCardTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (privacyCardTitleTextView == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, and only after
      // all four lookups succeeded.
      return new PrivacyPolicyCardViewBinding((LinearLayout) rootView,
          privacyCardDescriptionTextView, privacyCardDismissTextView, privacyCardLearnMoreTextView,
          privacyCardTitleTextView);
    }
    // For example, if both the dismiss and title views are missing, the loop stops at the dismiss
    // lookup. id is then R.id.privacy_card_dismiss_textView, and only that name appears in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
