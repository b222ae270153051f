/*
 * Binds the pending uploads screen layout: a LinearLayout root holding a list, its empty-state
 * text, an info text, a divider, and a button row with delete and OK buttons. inflate creates the
 * layout and passes its root to bind. bind can also wrap a tree that is already on screen. Either
 * way, each of the seven children is found once and exposed as a final field. A binding is
 * returned only when every child is present; otherwise bind throws and names the first missing id.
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

public final class PendingUploadsActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout pendingUploadsActivityButtonLayout;

  @NonNull
  public final Button pendingUploadsActivityDeleteButton;

  @NonNull
  public final View pendingUploadsActivityDividerView;

  @NonNull
  public final TextView pendingUploadsActivityInfoTextView;

  @NonNull
  public final Button pendingUploadsActivityOkButton;

  private PendingUploadsActivityBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull ListView list, @NonNull LinearLayout pendingUploadsActivityButtonLayout,
      @NonNull Button pendingUploadsActivityDeleteButton,
      @NonNull View pendingUploadsActivityDividerView,
      @NonNull TextView pendingUploadsActivityInfoTextView,
      @NonNull Button pendingUploadsActivityOkButton) {
    this.rootView = rootView;
    this.empty = empty;
    this.list = list;
    this.pendingUploadsActivityButtonLayout = pendingUploadsActivityButtonLayout;
    this.pendingUploadsActivityDeleteButton = pendingUploadsActivityDeleteButton;
    this.pendingUploadsActivityDividerView = pendingUploadsActivityDividerView;
    this.pendingUploadsActivityInfoTextView = pendingUploadsActivityInfoTextView;
    this.pendingUploadsActivityOkButton = pendingUploadsActivityOkButton;
  }

  /**
   * Narrows the return type from View to LinearLayout, so callers can use it without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PendingUploadsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PendingUploadsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned view is the LinearLayout itself, which
    // bind casts. Attaching to a non-null parent is done separately below, and only when
    // requested.
    View root = inflater.inflate(R.layout.pending_uploads_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects a LinearLayout root; any other root type passes the lookups and then fails at the
   * cast.
   */
  @NonNull
  public static PendingUploadsActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // On a break, id still holds the id of the failed lookup. With the list missing, for example,
    // the empty view is found first, then the break leaves id as android.R.id.list, and
    // getResourceName reports it under the android package.
    missingId: {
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

      id = R.id.pending_uploads_activity_button_layout;
      LinearLayout pendingUploadsActivityButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadsActivityButtonLayout == null) {
        break missingId;
      }

      id = R.id.pending_uploads_activity_delete_button;
      Button pendingUploadsActivityDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadsActivityDeleteButton == null) {
        break missingId;
      }

      id = R.id.pending_uploads_activity_divider_view;
      View pendingUploadsActivityDividerView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadsActivityDividerView == null) {
        break missingId;
      }

      id = R.id.pending_uploads_activity_info_textView;
      TextView pendingUploadsActivityInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadsActivityInfoTextView == null) {
        break missingId;
      }

      id = R.id.pending_uploads_activity_ok_button;
      Button pendingUploadsActivityOkButton = ViewBindings.findChildViewById(rootView, id);
      if (pendingUploadsActivityOkButton == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed, so no field of the new binding is null.
      return new PendingUploadsActivityBinding((LinearLayout) rootView, empty, list,
          pendingUploadsActivityButtonLayout, pendingUploadsActivityDeleteButton,
          pendingUploadsActivityDividerView, pendingUploadsActivityInfoTextView,
          pendingUploadsActivityOkButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
