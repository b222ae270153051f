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

public final class ScheduledBackupCardViewBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout; getRoot hands back this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is assigned once from a lookup that bind has already checked for null, so
   * none is null for the object's lifetime.
   */
  @NonNull
  public final TextView scheduledBackupCallsTextView;

  @NonNull
  public final TextView scheduledBackupEditTextView;

  @NonNull
  public final TextView scheduledBackupHelpTextView;

  @NonNull
  public final TextView scheduledBackupLine2TextView;

  @NonNull
  public final TextView scheduledBackupMessagesTextView;

  @NonNull
  public final TextView scheduledBackupMissedTextView;

  @NonNull
  public final TextView scheduledBackupReadyTextView;

  /**
   * Held as a container only; any views inside it are not bound by this class.
   */
  @NonNull
  public final LinearLayout scheduledBackupRecordsLayout;

  @NonNull
  public final TextView scheduledBackupTitleTextView;

  /**
   * Private, so the only path to an instance is bind after all nine lookups succeed.
   */
  private ScheduledBackupCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView scheduledBackupCallsTextView,
      @NonNull TextView scheduledBackupEditTextView,
      @NonNull TextView scheduledBackupHelpTextView,
      @NonNull TextView scheduledBackupLine2TextView,
      @NonNull TextView scheduledBackupMessagesTextView,
      @NonNull TextView scheduledBackupMissedTextView,
      @NonNull TextView scheduledBackupReadyTextView,
      @NonNull LinearLayout scheduledBackupRecordsLayout,
      @NonNull TextView scheduledBackupTitleTextView) {
    this.rootView = rootView;
    this.scheduledBackupCallsTextView = scheduledBackupCallsTextView;
    this.scheduledBackupEditTextView = scheduledBackupEditTextView;
    this.scheduledBackupHelpTextView = scheduledBackupHelpTextView;
    this.scheduledBackupLine2TextView = scheduledBackupLine2TextView;
    this.scheduledBackupMessagesTextView = scheduledBackupMessagesTextView;
    this.scheduledBackupMissedTextView = scheduledBackupMissedTextView;
    this.scheduledBackupReadyTextView = scheduledBackupReadyTextView;
    this.scheduledBackupRecordsLayout = scheduledBackupRecordsLayout;
    this.scheduledBackupTitleTextView = scheduledBackupTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent means the root's own layout attributes are not turned into layout params and the
   * root is returned detached.
   */
  @NonNull
  public static ScheduledBackupCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true; the root is inflated against parent for
   * its layout params, then appended with addView.
   */
  @NonNull
  public static ScheduledBackupCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.scheduled_backup_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root may already be attached, so a missing view throws while the root
    // stays in parent.
    return bind(root);
  }

  @NonNull
  public static ScheduledBackupCardViewBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so the id of the failed lookup survives the break.
    int id;
    // Lookups run in this order and stop at the first null, so the error names only that view. For
    // example, with the help and ready text views both absent, the help view is reported because
    // it is looked up first.
    missingId: {
      // findChildViewById searches below rootView and returns null if no descendant has the id; a
      // descendant of the wrong class throws ClassCastException at this assignment.
      id = R.id.scheduled_backup_calls_textView;
      TextView scheduledBackupCallsTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupCallsTextView == null) {
        break missingId;
      }

      id = R.id.scheduled_backup_edit_textView;
      TextView scheduledBackupEditTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupEditTextView == null) {
        break missingId;
      }

      id = R.id.scheduled_backup_help_textView;
      TextView scheduledBackupHelpTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupHelpTextView == null) {
        break missingId;
      }

      id = R.id.scheduled_backup_line_2_textView;
      TextView scheduledBackupLine2TextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupLine2TextView == null) {
        break missingId;
      }

      id = R.id.scheduled_backup_messages_textView;
      TextView scheduledBackupMessagesTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupMessagesTextView == null) {
        break missingId;
      }

      id = R.id.scheduled_backup_missed_textView;
      TextView scheduledBackupMissedTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupMissedTextView == null) {
        break missingId;
      }

      id = R.id.scheduled_backup_ready_textView;
      TextView scheduledBackupReadyTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupReadyTextView == null) {
        break missingId;
      }

      id = R.id.scheduled_backup_records_layout;
      LinearLayout scheduledBackupRecordsLayout = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupRecordsLayout == null) {
        break missingId;
      }

      id = R.id.scheduled_backup_title_textView;
      TextView scheduledBackupTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduledBackupTitleTextView == null) {
        break missingId;
      }

      // Casting rootView assumes the layout's root is a LinearLayout, and fails here only after
      // all lookups pass.
      return new ScheduledBackupCardViewBinding((LinearLayout) rootView, scheduledBackupCallsTextView,
          scheduledBackupEditTextView, scheduledBackupHelpTextView, scheduledBackupLine2TextView,
          scheduledBackupMessagesTextView, scheduledBackupMissedTextView,
          scheduledBackupReadyTextView, scheduledBackupRecordsLayout, scheduledBackupTitleTextView);
    }
    // Resolves the failed id to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A partly bound card is never returned; any absent view aborts binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
