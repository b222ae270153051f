/*
 * Binds the file_list_activity layout, a LinearLayout root holding a tab strip, a ViewPager, an
 * ads area and a row with OK and Cancel buttons, to one object with a typed field for each. Both
 * inflate overloads inflate the layout without attaching it, optionally add it to the parent, then
 * hand it to bind. bind resolves six children by id and rejects the view with a
 * NullPointerException naming the first one that is absent. fileListActivityTopLayout and rootView
 * refer to the same view, so getRoot and that field are interchangeable.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mirazo.SMSBackupRestore.R;

public final class FileListActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fileListActivityAdsLayout;

  @NonNull
  public final LinearLayout fileListActivityButtonLayout;

  @NonNull
  public final Button fileListActivityCancelButton;

  @NonNull
  public final Button fileListActivityOkButton;

  @NonNull
  public final TabLayout fileListActivityTabLayout;

  /**
   * Identical to rootView; bind sets it by casting the root instead of searching for an id.
   */
  @NonNull
  public final LinearLayout fileListActivityTopLayout;

  @NonNull
  public final ViewPager fileListActivityViewPager;

  private FileListActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fileListActivityAdsLayout,
      @NonNull LinearLayout fileListActivityButtonLayout,
      @NonNull Button fileListActivityCancelButton, @NonNull Button fileListActivityOkButton,
      @NonNull TabLayout fileListActivityTabLayout,
      @NonNull LinearLayout fileListActivityTopLayout,
      @NonNull ViewPager fileListActivityViewPager) {
    this.rootView = rootView;
    this.fileListActivityAdsLayout = fileListActivityAdsLayout;
    this.fileListActivityButtonLayout = fileListActivityButtonLayout;
    this.fileListActivityCancelButton = fileListActivityCancelButton;
    this.fileListActivityOkButton = fileListActivityOkButton;
    this.fileListActivityTabLayout = fileListActivityTabLayout;
    this.fileListActivityTopLayout = fileListActivityTopLayout;
    this.fileListActivityViewPager = fileListActivityViewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileListActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload for callers with no container; the view comes back unattached and
    // without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileListActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params; attachToRoot stays false so the returned
    // view is the layout root and attaching is left to the next step.
    View root = inflater.inflate(R.layout.file_list_activity, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView, before bind
    // runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileListActivityBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order the fields are declared, and the first null breaks out of the
    // block, skipping every later lookup. id always holds the id of the view just checked, which
    // is what the error path reports.
    missingId: {
      id = R.id.file_list_activity_ads_layout;
      LinearLayout fileListActivityAdsLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListActivityAdsLayout == null) {
        break missingId;
      }

      id = R.id.file_list_activity_button_layout;
      LinearLayout fileListActivityButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListActivityButtonLayout == null) {
        break missingId;
      }

      id = R.id.file_list_activity_cancel_button;
      Button fileListActivityCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (fileListActivityCancelButton == null) {
        break missingId;
      }

      id = R.id.file_list_activity_ok_button;
      Button fileListActivityOkButton = ViewBindings.findChildViewById(rootView, id);
      if (fileListActivityOkButton == null) {
        break missingId;
      }

      id = R.id.file_list_activity_tabLayout;
      TabLayout fileListActivityTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListActivityTabLayout == null) {
        break missingId;
      }

      // This cast sits between two lookups but needs no id. If the root is not a LinearLayout, the
      // result is a ClassCastException rather than the missing-view message.
      LinearLayout fileListActivityTopLayout = (LinearLayout) rootView;

      id = R.id.file_list_activity_viewPager;
      ViewPager fileListActivityViewPager = ViewBindings.findChildViewById(rootView, id);
      if (fileListActivityViewPager == null) {
        break missingId;
      }

      return new FileListActivityBinding((LinearLayout) rootView, fileListActivityAdsLayout,
          fileListActivityButtonLayout, fileListActivityCancelButton, fileListActivityOkButton,
          fileListActivityTabLayout, fileListActivityTopLayout, fileListActivityViewPager);
    }
    // Example: with the ads layout and button row found but no Cancel button, the block exits at
    // that check with id equal to file_list_activity_cancel_button. The OK button, tabs and pager
    // are never looked up, and the message names only the Cancel button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
