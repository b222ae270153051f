/*
 * Wraps the preference screen's layout in a typed binding. The layout's root is a FrameLayout that
 * also serves as the fragment container. Both inflate methods build the tree and end in bind,
 * which only casts the root and makes no child lookups.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.mirazo.SMSBackupRestore.R;

public final class PreferenceActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The same object as rootView, because bind assigns the cast root to both fields.
   */
  @NonNull
  public final FrameLayout preferenceActivityFragmentContainer;

  private PreferenceActivityBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout preferenceActivityFragmentContainer) {
    this.rootView = rootView;
    this.preferenceActivityFragmentContainer = preferenceActivityFragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preference_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceActivityBinding bind(@NonNull View rootView) {
    // Despite the NonNull annotation, a null root is rejected here with a NullPointerException
    // naming the parameter, before any cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than FrameLayout fails this cast with ClassCastException.
    FrameLayout preferenceActivityFragmentContainer = (FrameLayout) rootView;

    return new PreferenceActivityBinding((FrameLayout) rootView,
        preferenceActivityFragmentContainer);
  }
}
