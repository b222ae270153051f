/*
 * Binds the splash_fragment layout, a LinearLayout root with a single text view, into an object
 * that exposes both. Both inflate overloads end in bind. bind has only one lookup to make, so it
 * throws directly instead of using a labelled block.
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

public final class SplashFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView splashAppNameTextView;

  private SplashFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView splashAppNameTextView) {
    this.rootView = rootView;
    this.splashAppNameTextView = splashAppNameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; attachToParent decides whether the view is added to parent, which must
    // then be non-null.
    View root = inflater.inflate(R.layout.splash_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashFragmentBinding bind(@NonNull View rootView) {
    // The id is held in a variable so the error can report its resource name.
    int id = R.id.splash_app_name_textView;
    TextView splashAppNameTextView = ViewBindings.findChildViewById(rootView, id);
    if (splashAppNameTextView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Casting the root fails with ClassCastException unless the bound view is a LinearLayout.
    return new SplashFragmentBinding((LinearLayout) rootView, splashAppNameTextView);
  }
}
