/*
 * Wraps the search_results layout: a LinearLayout root holding a text view, a list and a button.
 * The text view and list are found by the platform's empty and list ids. Both inflate overloads
 * pass the inflated root to bind. bind throws at the first absent id, or else builds the object
 * with the root in two of its fields.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class SearchResultsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by android.R.id.empty, the platform id, not an app-defined one.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final Button searchResultsListViewOtherButton;

  /**
   * Same object as rootView, since bind passes the root for both; getRoot and this field are
   * interchangeable.
   */
  @NonNull
  public final LinearLayout searchResultsViewLayout;

  private SearchResultsBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull ListView list, @NonNull Button searchResultsListViewOtherButton,
      @NonNull LinearLayout searchResultsViewLayout) {
    this.rootView = rootView;
    this.empty = empty;
    this.list = list;
    this.searchResultsListViewOtherButton = searchResultsListViewOtherButton;
    this.searchResultsViewLayout = searchResultsViewLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for layout params without attaching; parent is required when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.search_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchResultsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups stop at the first null and the throw below names that id; platform ids resolve
      // through the same getResourceName call.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search_results_list_view_other_button;
      Button searchResultsListViewOtherButton = ViewBindings.findChildViewById(rootView, id);
      if (searchResultsListViewOtherButton == null) {
        break missingId;
      }

      // Not a lookup: the root itself fills this field, so it cannot be missing and adds no check.
      LinearLayout searchResultsViewLayout = (LinearLayout) rootView;

      return new SearchResultsBinding((LinearLayout) rootView, empty, list,
          searchResultsListViewOtherButton, searchResultsViewLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
