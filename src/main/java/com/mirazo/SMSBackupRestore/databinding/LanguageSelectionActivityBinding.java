/*
 * Wraps the language selection layout: a LinearLayout root that also serves as the top layout,
 * plus a ListView. bind casts the root, looks up the list, and builds the binding only if the list
 * exists.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class LanguageSelectionActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root, so this field and getRoot return one view.
   */
  @NonNull
  public final LinearLayout languageSelectionActivityTopLayout;

  @NonNull
  public final ListView list;

  private LanguageSelectionActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout languageSelectionActivityTopLayout, @NonNull ListView list) {
    this.rootView = rootView;
    this.languageSelectionActivityTopLayout = languageSelectionActivityTopLayout;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageSelectionActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanguageSelectionActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.language_selection_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageSelectionActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a LinearLayout throws a
      // ClassCastException before the list is searched for.
      LinearLayout languageSelectionActivityTopLayout = (LinearLayout) rootView;

      // The list uses the platform id android.R.id.list, not an app id, so a missing list is
      // reported under a resource name from the android package.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Reached only when the list was found.
      return new LanguageSelectionActivityBinding((LinearLayout) rootView,
          languageSelectionActivityTopLayout, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
