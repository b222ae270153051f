/*
 * Wraps the inflated intro screen layout and holds its start button and four welcome text views as
 * typed fields. inflate loads the layout, optionally adds it to a parent, and calls bind. bind
 * finds all five views before the private constructor runs and throws with the missing resource
 * name otherwise, so no field of a built binding is null.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class IntroFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once from a null-checked lookup in bind and is never reassigned.
   */
  @NonNull
  public final Button getStartedButton;

  @NonNull
  public final TextView welcomeInfoTextView;

  @NonNull
  public final TextView welcomeNewUserInfoTextView;

  @NonNull
  public final TextView welcomePrivacyPolicyTextView;

  @NonNull
  public final TextView welcomeTextView;

  /**
   * Private; bind is the only caller and passes views it has already found.
   */
  private IntroFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button getStartedButton,
      @NonNull TextView welcomeInfoTextView, @NonNull TextView welcomeNewUserInfoTextView,
      @NonNull TextView welcomePrivacyPolicyTextView, @NonNull TextView welcomeTextView) {
    this.rootView = rootView;
    this.getStartedButton = getStartedButton;
    this.welcomeInfoTextView = welcomeInfoTextView;
    this.welcomeNewUserInfoTextView = welcomeNewUserInfoTextView;
    this.welcomePrivacyPolicyTextView = welcomePrivacyPolicyTextView;
    this.welcomeTextView = welcomeTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters without being attached to. The add follows before
    // bind, and with attachToParent true a null parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.intro_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The id of each lookup is kept in id before the null check, so a break leaves the failing id
    // in place for the message. The first missing view in this order is the one reported.
    missingId: {
      id = R.id.get_started_button;
      Button getStartedButton = ViewBindings.findChildViewById(rootView, id);
      if (getStartedButton == null) {
        break missingId;
      }

      id = R.id.welcome_info_textView;
      TextView welcomeInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (welcomeInfoTextView == null) {
        break missingId;
      }

      id = R.id.welcome_new_user_info_textView;
      TextView welcomeNewUserInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (welcomeNewUserInfoTextView == null) {
        break missingId;
      }

      id = R.id.welcome_privacy_policy_textView;
      TextView welcomePrivacyPolicyTextView = ViewBindings.findChildViewById(rootView, id);
      if (welcomePrivacyPolicyTextView == null) {
        break missingId;
      }

      id = R.id.welcome_textView;
      TextView welcomeTextView = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all five views were found; any other root
      // class throws a ClassCastException here.
      return new IntroFragmentBinding((LinearLayout) rootView, getStartedButton,
          welcomeInfoTextView, welcomeNewUserInfoTextView, welcomePrivacyPolicyTextView,
          welcomeTextView);
    }
    // Converts the numeric id to its resource name so the exception names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
