/*
 * Gives typed access to the views of the calls_summary_list layout. Its LinearLayout root holds a
 * nested LinearLayout, an AppCompat SearchView, a Button, a TextView and a ListView. inflate
 * builds the tree and passes it to bind, which resolves each child by id in a fixed order and
 * constructs the binding only once all are found. The last two children are looked up by the
 * platform's android.R.id.empty and android.R.id.list rather than by app ids.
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
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class CallsSummaryListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout callsSummaryListConversationListLayout;

  @NonNull
  public final SearchView callsSummaryListFilterSearchView;

  /**
   * Refers to the root itself, not to a child; bind fills both this field and rootView from the
   * same cast.
   */
  @NonNull
  public final LinearLayout callsSummaryListTopLayout;

  @NonNull
  public final Button callsSummaryListViewMessagesButton;

  /**
   * Bound from android.R.id.empty, so the layout must give this TextView the framework id rather
   * than an app id.
   */
  @NonNull
  public final TextView empty;

  /**
   * Bound from android.R.id.list, the framework id, like the empty view above.
   */
  @NonNull
  public final ListView list;

  private CallsSummaryListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout callsSummaryListConversationListLayout,
      @NonNull SearchView callsSummaryListFilterSearchView,
      @NonNull LinearLayout callsSummaryListTopLayout,
      @NonNull Button callsSummaryListViewMessagesButton, @NonNull TextView empty,
      @NonNull ListView list) {
    this.rootView = rootView;
    this.callsSummaryListConversationListLayout = callsSummaryListConversationListLayout;
    this.callsSummaryListFilterSearchView = callsSummaryListFilterSearchView;
    this.callsSummaryListTopLayout = callsSummaryListTopLayout;
    this.callsSummaryListViewMessagesButton = callsSummaryListViewMessagesButton;
    this.empty = empty;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallsSummaryListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallsSummaryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply layout parameters; the
    // optional addView then attaches the root. A true attachToParent with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.calls_summary_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallsSummaryListBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.calls_summary_list_conversation_list_layout;
      LinearLayout callsSummaryListConversationListLayout = ViewBindings.findChildViewById(rootView, id);
      if (callsSummaryListConversationListLayout == null) {
        break missingId;
      }

      id = R.id.calls_summary_list_filter_searchView;
      SearchView callsSummaryListFilterSearchView = ViewBindings.findChildViewById(rootView, id);
      if (callsSummaryListFilterSearchView == null) {
        break missingId;
      }

      // The root's type is checked here, between lookups. A root that is not a LinearLayout throws
      // ClassCastException before the button, empty and list ids are searched, so their absence
      // would go unreported.
      LinearLayout callsSummaryListTopLayout = (LinearLayout) rootView;

      id = R.id.calls_summary_list_view_messages_button;
      Button callsSummaryListViewMessagesButton = ViewBindings.findChildViewById(rootView, id);
      if (callsSummaryListViewMessagesButton == null) {
        break missingId;
      }

      // If this framework id is the one missing, getResourceName below yields a name in the
      // android package, such as android:id/empty, rather than one under the app's package.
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

      return new CallsSummaryListBinding((LinearLayout) rootView,
          callsSummaryListConversationListLayout, callsSummaryListFilterSearchView,
          callsSummaryListTopLayout, callsSummaryListViewMessagesButton, empty, list);
    }
    // Only the first missing id is named; with both the SearchView and the ListView absent, the
    // message mentions just calls_summary_list_filter_searchView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
