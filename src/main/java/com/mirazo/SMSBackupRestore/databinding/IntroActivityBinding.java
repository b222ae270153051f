/*
 * Wraps the intro layout, whose only view with an id is its FrameLayout root, so bind does no
 * child lookups and only checks and casts the root.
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

public final class IntroActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as the root, so this field and getRoot return one view.
   */
  @NonNull
  public final FrameLayout contentIntro;

  private IntroActivityBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout contentIntro) {
    this.rootView = rootView;
    this.contentIntro = contentIntro;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.intro_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroActivityBinding bind(@NonNull View rootView) {
    // Without id lookups there is no missing-view path, so a null root is reported here by name
    // instead of failing at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any class other than FrameLayout throws a ClassCastException here.
    FrameLayout contentIntro = (FrameLayout) rootView;

    return new IntroActivityBinding((FrameLayout) rootView, contentIntro);
  }
}
