/*
 * Wraps the licenses layout: a ScrollView root that doubles as the layout field, and a WebView
 * inside it. bind casts the root, looks up the WebView, and builds the binding only when it is
 * present.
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

public final class LicensesActivityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Same object as the root, so this field and getRoot return one view.
   */
  @NonNull
  public final ScrollView licensesLayout;

  @NonNull
  public final WebView licensesWebView;

  private LicensesActivityBinding(@NonNull ScrollView rootView,
      @NonNull ScrollView licensesLayout, @NonNull WebView licensesWebView) {
    this.rootView = rootView;
    this.licensesLayout = licensesLayout;
    this.licensesWebView = licensesWebView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LicensesActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LicensesActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.licenses_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LicensesActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // This cast runs first, so a root that is not a ScrollView throws a ClassCastException
      // before the lookup.
      ScrollView licensesLayout = (ScrollView) rootView;

      // id is set before the lookup so that, if the WebView is missing, the break leaves this id
      // for the error message.
      id = R.id.licenses_webView;
      WebView licensesWebView = ViewBindings.findChildViewById(rootView, id);
      if (licensesWebView == null) {
        break missingId;
      }

      return new LicensesActivityBinding((ScrollView) rootView, licensesLayout, licensesWebView);
    }
    // The numeric id is turned into its resource name so the exception names licenses_webView
    // rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
