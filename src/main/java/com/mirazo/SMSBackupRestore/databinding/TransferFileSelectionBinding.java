/*
 * Gives typed access to seven required views of the transfer_file_selection layout, a mix of
 * Switch, TextView, RadioButton and LinearLayout. Both inflate overloads end in bind, which checks
 * the views one at a time in the order the fields are declared. Only after every lookup succeeds
 * does bind call the private constructor, so a returned instance never holds a null field. A
 * missing view stops the checks early and raises a NullPointerException that names it.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class TransferFileSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch transferFileSelectionCallsSwitch;

  @NonNull
  public final TextView transferFileSelectionCallsTimestampTextView;

  @NonNull
  public final RadioButton transferFileSelectionCurrentStateRadioButton;

  @NonNull
  public final Switch transferFileSelectionMessagesSwitch;

  @NonNull
  public final TextView transferFileSelectionMessagesTimestampTextView;

  /**
   * Stored as a LinearLayout in its own right, separate from the radio button found with the next
   * id.
   */
  @NonNull
  public final LinearLayout transferFileSelectionMostRecentLayout;

  @NonNull
  public final RadioButton transferFileSelectionMostRecentRadioButton;

  private TransferFileSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull Switch transferFileSelectionCallsSwitch,
      @NonNull TextView transferFileSelectionCallsTimestampTextView,
      @NonNull RadioButton transferFileSelectionCurrentStateRadioButton,
      @NonNull Switch transferFileSelectionMessagesSwitch,
      @NonNull TextView transferFileSelectionMessagesTimestampTextView,
      @NonNull LinearLayout transferFileSelectionMostRecentLayout,
      @NonNull RadioButton transferFileSelectionMostRecentRadioButton) {
    this.rootView = rootView;
    this.transferFileSelectionCallsSwitch = transferFileSelectionCallsSwitch;
    this.transferFileSelectionCallsTimestampTextView = transferFileSelectionCallsTimestampTextView;
    this.transferFileSelectionCurrentStateRadioButton = transferFileSelectionCurrentStateRadioButton;
    this.transferFileSelectionMessagesSwitch = transferFileSelectionMessagesSwitch;
    this.transferFileSelectionMessagesTimestampTextView = transferFileSelectionMessagesTimestampTextView;
    this.transferFileSelectionMostRecentLayout = transferFileSelectionMostRecentLayout;
    this.transferFileSelectionMostRecentRadioButton = transferFileSelectionMostRecentRadioButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferFileSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root carries no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransferFileSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the layout params fit it; the inflater never attaches, and
    // attaching is left to the next lines.
    View root = inflater.inflate(R.layout.transfer_file_selection, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this call throws before bind runs.
      parent.addView(root);
    }
    // addView has already run when bind is called, so if bind throws, the root stays attached to
    // parent.
    return bind(root);
  }

  @NonNull
  public static TransferFileSelectionBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Each step overwrites id before its lookup, so a break leaves the id of the failing view
      // behind for the message.
      id = R.id.transfer_file_selection_calls_switch;
      // The lookup's generic result is cast to Switch on assignment; a view with this id but
      // another class throws ClassCastException here instead of being reported as missing.
      Switch transferFileSelectionCallsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (transferFileSelectionCallsSwitch == null) {
        break missingId;
      }

      id = R.id.transfer_file_selection_calls_timestamp_textView;
      TextView transferFileSelectionCallsTimestampTextView = ViewBindings.findChildViewById(rootView, id);
      if (transferFileSelectionCallsTimestampTextView == null) {
        break missingId;
      }

      id = R.id.transfer_file_selection_current_state_radioButton;
      RadioButton transferFileSelectionCurrentStateRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (transferFileSelectionCurrentStateRadioButton == null) {
        break missingId;
      }

      id = R.id.transfer_file_selection_messages_switch;
      Switch transferFileSelectionMessagesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (transferFileSelectionMessagesSwitch == null) {
        break missingId;
      }

      id = R.id.transfer_file_selection_messages_timestamp_textView;
      TextView transferFileSelectionMessagesTimestampTextView = ViewBindings.findChildViewById(rootView, id);
      if (transferFileSelectionMessagesTimestampTextView == null) {
        break missingId;
      }

      id = R.id.transfer_file_selection_most_recent_layout;
      LinearLayout transferFileSelectionMostRecentLayout = ViewBindings.findChildViewById(rootView, id);
      if (transferFileSelectionMostRecentLayout == null) {
        break missingId;
      }

      // Last check; passing it means all seven lookups returned non-null views.
      id = R.id.transfer_file_selection_most_recent_radioButton;
      RadioButton transferFileSelectionMostRecentRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (transferFileSelectionMostRecentRadioButton == null) {
        break missingId;
      }

      // Argument order follows the constructor's parameter order, which must stay in step if views
      // are added; the cast throws ClassCastException for a non-LinearLayout root.
      return new TransferFileSelectionBinding((LinearLayout) rootView,
          transferFileSelectionCallsSwitch, transferFileSelectionCallsTimestampTextView,
          transferFileSelectionCurrentStateRadioButton, transferFileSelectionMessagesSwitch,
          transferFileSelectionMessagesTimestampTextView, transferFileSelectionMostRecentLayout,
          transferFileSelectionMostRecentRadioButton);
    }
    // With both switches missing, only transfer_file_selection_calls_switch is named, because its
    // check runs first and the later checks never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
