/*
 * Binds the steady_state_card_view layout into an object with typed references to a LinearLayout
 * root and fourteen child views: text views, a nested LinearLayout, a plain View and an image
 * view. The two inflate overloads inflate the layout and delegate to bind; callers that already
 * hold the inflated view call bind directly. bind looks up the fourteen ids one after another and
 * stops at the first one with no match, throwing a NullPointerException that names it. Otherwise
 * it passes all fourteen views to the private constructor, so every public field of a returned
 * binding is non-null.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class SteadyStateCardViewBinding implements ViewBinding {
  /**
   * Root view, the only field that is not public; it is exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView steadyStateBackupNowTextView;

  @NonNull
  public final LinearLayout steadyStateCallsMsgsLayout;

  @NonNull
  public final TextView steadyStateCallsTextView;

  @NonNull
  public final TextView steadyStateInfoTextView;

  @NonNull
  public final TextView steadyStateLastBackupDateTextView;

  @NonNull
  public final TextView steadyStateLastBackupLocationTextView;

  @NonNull
  public final TextView steadyStateLastBackupTypeTextView;

  /**
   * Declared as a plain View, so the lookup for this id accepts whatever view class the layout
   * uses there.
   */
  @NonNull
  public final View steadyStateLeftBarView;

  @NonNull
  public final TextView steadyStateMessagesTextView;

  @NonNull
  public final TextView steadyStateRecordTypeTextView;

  @NonNull
  public final TextView steadyStateTitleTextView;

  @NonNull
  public final TextView steadyStateUploadNowTextView;

  @NonNull
  public final TextView steadyStateViewDetailsTextView;

  @NonNull
  public final ImageView steadyStateViewPopupMenuImageView;

  /**
   * Private, so bind is the only way to create a binding, and only after it has checked every
   * lookup.
   */
  private SteadyStateCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView steadyStateBackupNowTextView,
      @NonNull LinearLayout steadyStateCallsMsgsLayout,
      @NonNull TextView steadyStateCallsTextView, @NonNull TextView steadyStateInfoTextView,
      @NonNull TextView steadyStateLastBackupDateTextView,
      @NonNull TextView steadyStateLastBackupLocationTextView,
      @NonNull TextView steadyStateLastBackupTypeTextView, @NonNull View steadyStateLeftBarView,
      @NonNull TextView steadyStateMessagesTextView,
      @NonNull TextView steadyStateRecordTypeTextView, @NonNull TextView steadyStateTitleTextView,
      @NonNull TextView steadyStateUploadNowTextView,
      @NonNull TextView steadyStateViewDetailsTextView,
      @NonNull ImageView steadyStateViewPopupMenuImageView) {
    this.rootView = rootView;
    this.steadyStateBackupNowTextView = steadyStateBackupNowTextView;
    this.steadyStateCallsMsgsLayout = steadyStateCallsMsgsLayout;
    this.steadyStateCallsTextView = steadyStateCallsTextView;
    this.steadyStateInfoTextView = steadyStateInfoTextView;
    this.steadyStateLastBackupDateTextView = steadyStateLastBackupDateTextView;
    this.steadyStateLastBackupLocationTextView = steadyStateLastBackupLocationTextView;
    this.steadyStateLastBackupTypeTextView = steadyStateLastBackupTypeTextView;
    this.steadyStateLeftBarView = steadyStateLeftBarView;
    this.steadyStateMessagesTextView = steadyStateMessagesTextView;
    this.steadyStateRecordTypeTextView = steadyStateRecordTypeTextView;
    this.steadyStateTitleTextView = steadyStateTitleTextView;
    this.steadyStateUploadNowTextView = steadyStateUploadNowTextView;
    this.steadyStateViewDetailsTextView = steadyStateViewDetailsTextView;
    this.steadyStateViewPopupMenuImageView = steadyStateViewPopupMenuImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SteadyStateCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching, so the inflater has no parent to
    // build layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SteadyStateCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false whatever attachToParent is, so inflation only borrows parent for
    // layout parameters. The explicit addView below does the attaching, and it needs parent to be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.steady_state_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SteadyStateCardViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the error.
    int id;
    missingId: {
      // The lookup order fixes which id is reported when several are missing. Example: if both the
      // date and the title text views are absent, the first four lookups succeed, id holds
      // steady_state_last_backup_date_textView when the break fires, and the title is never
      // checked.
      id = R.id.steady_state_backup_now_textView;
      // findChildViewById is generic, so the assignment casts the found view to TextView; a view
      // of another class at this id throws ClassCastException instead of reaching the missing-id
      // path.
      TextView steadyStateBackupNowTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateBackupNowTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_calls_msgs_layout;
      LinearLayout steadyStateCallsMsgsLayout = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateCallsMsgsLayout == null) {
        break missingId;
      }

      id = R.id.steady_state_calls_textView;
      TextView steadyStateCallsTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateCallsTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_info_textView;
      TextView steadyStateInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateInfoTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_last_backup_date_textView;
      TextView steadyStateLastBackupDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateLastBackupDateTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_last_backup_location_textView;
      TextView steadyStateLastBackupLocationTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateLastBackupLocationTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_last_backup_type_textView;
      TextView steadyStateLastBackupTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateLastBackupTypeTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_left_bar_view;
      View steadyStateLeftBarView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateLeftBarView == null) {
        break missingId;
      }

      id = R.id.steady_state_messages_textView;
      TextView steadyStateMessagesTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateMessagesTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_record_type_textView;
      TextView steadyStateRecordTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateRecordTypeTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_title_textView;
      TextView steadyStateTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateTitleTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_upload_now_textView;
      TextView steadyStateUploadNowTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateUploadNowTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_view_details_textView;
      TextView steadyStateViewDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateViewDetailsTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_view_popup_menu_imageView;
      ImageView steadyStateViewPopupMenuImageView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateViewPopupMenuImageView == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups returned a view; the root cast throws
      // ClassCastException if the view given to bind is not a LinearLayout.
      return new SteadyStateCardViewBinding((LinearLayout) rootView, steadyStateBackupNowTextView,
          steadyStateCallsMsgsLayout, steadyStateCallsTextView, steadyStateInfoTextView,
          steadyStateLastBackupDateTextView, steadyStateLastBackupLocationTextView,
          steadyStateLastBackupTypeTextView, steadyStateLeftBarView, steadyStateMessagesTextView,
          steadyStateRecordTypeTextView, steadyStateTitleTextView, steadyStateUploadNowTextView,
          steadyStateViewDetailsTextView, steadyStateViewPopupMenuImageView);
    }
    // Only reachable through a break, so id holds the first id that had no match; getResourceName
    // turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
