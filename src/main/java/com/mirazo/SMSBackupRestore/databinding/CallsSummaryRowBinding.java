/*
 * Wraps the calls_summary_row layout, a RelativeLayout root with three TextViews and one
 * ImageView, in an object with final typed fields. Either inflate overload creates the tree and
 * hands it to bind. bind checks each child in turn and builds the binding only when all four are
 * present and the root casts to RelativeLayout. Callers read views through the public fields and
 * get the top view through getRoot.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class CallsSummaryRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView callsSummaryContactCallCountTextview;

  @NonNull
  public final TextView callsSummaryContactCallDateTextview;

  @NonNull
  public final ImageView callsSummaryContactCallTypeImageview;

  @NonNull
  public final TextView callsSummaryContactNameTextview;

  /**
   * Holds the same view as rootView; bind passes the cast root for both, so the two are always
   * identical.
   */
  @NonNull
  public final RelativeLayout callsSummaryRowTopLayout;

  private CallsSummaryRowBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView callsSummaryContactCallCountTextview,
      @NonNull TextView callsSummaryContactCallDateTextview,
      @NonNull ImageView callsSummaryContactCallTypeImageview,
      @NonNull TextView callsSummaryContactNameTextview,
      @NonNull RelativeLayout callsSummaryRowTopLayout) {
    this.rootView = rootView;
    this.callsSummaryContactCallCountTextview = callsSummaryContactCallCountTextview;
    this.callsSummaryContactCallDateTextview = callsSummaryContactCallDateTextview;
    this.callsSummaryContactCallTypeImageview = callsSummaryContactCallTypeImageview;
    this.callsSummaryContactNameTextview = callsSummaryContactNameTextview;
    this.callsSummaryRowTopLayout = callsSummaryRowTopLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the root typed as RelativeLayout, which covers ViewBinding's View return type.
    return rootView;
  }

  @NonNull
  public static CallsSummaryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallsSummaryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so the inflater returns this layout's own root even when a
    // parent is given; parent is used only for layout parameters. When attachToParent is true,
    // parent must not be null.
    View root = inflater.inflate(R.layout.calls_summary_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallsSummaryRowBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one is reported below.
    int id;
    missingId: {
      // With several children missing, only the first in this sequence (count, date, type image,
      // name) is reported, because each failed check breaks out of the block at once.
      id = R.id.calls_summary_contact_call_count_textview;
      TextView callsSummaryContactCallCountTextview = ViewBindings.findChildViewById(rootView, id);
      if (callsSummaryContactCallCountTextview == null) {
        break missingId;
      }

      id = R.id.calls_summary_contact_call_date_textview;
      TextView callsSummaryContactCallDateTextview = ViewBindings.findChildViewById(rootView, id);
      if (callsSummaryContactCallDateTextview == null) {
        break missingId;
      }

      id = R.id.calls_summary_contact_call_type_imageview;
      ImageView callsSummaryContactCallTypeImageview = ViewBindings.findChildViewById(rootView, id);
      if (callsSummaryContactCallTypeImageview == null) {
        break missingId;
      }

      id = R.id.calls_summary_contact_name_textview;
      TextView callsSummaryContactNameTextview = ViewBindings.findChildViewById(rootView, id);
      if (callsSummaryContactNameTextview == null) {
        break missingId;
      }

      // The root's type is checked only after all four lookups pass; a root that is not a
      // RelativeLayout throws ClassCastException, not the missing-view exception.
      RelativeLayout callsSummaryRowTopLayout = (RelativeLayout) rootView;

      return new CallsSummaryRowBinding((RelativeLayout) rootView, callsSummaryContactCallCountTextview,
          callsSummaryContactCallDateTextview, callsSummaryContactCallTypeImageview,
          callsSummaryContactNameTextview, callsSummaryRowTopLayout);
    }
    // id still holds the value from the failed lookup. Turning it into a resource name makes the
    // message readable, for example ending in a package:id/calls_summary_contact_name_textview
    // style name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
