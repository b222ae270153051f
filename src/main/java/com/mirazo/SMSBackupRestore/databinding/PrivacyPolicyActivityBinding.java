/*
 * Gives the privacy policy screen a typed handle on its one WebView, which sits under a ScrollView
 * root. inflate builds the tree from the layout resource and hands it to bind. bind finds the
 * WebView by id below the root and throws if it is absent, so a returned binding always holds both
 * views.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class PrivacyPolicyActivityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final WebView privacyPolicyWebView;

  private PrivacyPolicyActivityBinding(@NonNull ScrollView rootView,
      @NonNull WebView privacyPolicyWebView) {
    this.rootView = rootView;
    this.privacyPolicyWebView = privacyPolicyWebView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyPolicyActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyPolicyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater derive layout parameters from it.
    // addView then attaches only if asked, and throws NullPointerException when parent is null.
    View root = inflater.inflate(R.layout.privacy_policy_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyPolicyActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.privacy_policy_webView;
      WebView privacyPolicyWebView = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyWebView == null) {
        break missingId;
      }

      // The root is cast only after the WebView is found, so a missing WebView is reported before
      // a wrong root type would be.
      return new PrivacyPolicyActivityBinding((ScrollView) rootView, privacyPolicyWebView);
    }
    // Only one lookup can fail, so here id always holds R.id.privacy_policy_webView, and its
    // resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
