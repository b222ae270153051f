/*
 * Gives typed access to five required views of the transfer_send_layout, among them a ListView, a
 * ProgressBar and two TextViews. Both inflate overloads pass the inflated root to bind. bind
 * checks the views one by one in field order and keeps the id of the current check. It builds the
 * object only when all five are found, and otherwise throws a NullPointerException naming the
 * first missing resource.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class TransferSendLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so any view class with this id satisfies the lookup.
   */
  @NonNull
  public final View transferSendListViewDivider;

  @NonNull
  public final ProgressBar transferSendProgressBar;

  @NonNull
  public final TextView transferSendReceiverListHeadingTextView;

  @NonNull
  public final ListView transferSendReceiverListView;

  @NonNull
  public final TextView transferSendThisPhoneTextView;

  private TransferSendLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull View transferSendListViewDivider, @NonNull ProgressBar transferSendProgressBar,
      @NonNull TextView transferSendReceiverListHeadingTextView,
      @NonNull ListView transferSendReceiverListView,
      @NonNull TextView transferSendThisPhoneTextView) {
    this.rootView = rootView;
    this.transferSendListViewDivider = transferSendListViewDivider;
    this.transferSendProgressBar = transferSendProgressBar;
    this.transferSendReceiverListHeadingTextView = transferSendReceiverListHeadingTextView;
    this.transferSendReceiverListView = transferSendReceiverListView;
    this.transferSendThisPhoneTextView = transferSendThisPhoneTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferSendLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransferSendLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach even when a parent is given; the parent just shapes the
    // layout params, and the addView below needs it non-null.
    View root = inflater.inflate(R.layout.transfer_send_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if bind throws, the root is already in parent.
    return bind(root);
  }

  @NonNull
  public static TransferSendLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // First of five checks; id is set before each lookup so a break reports the right view.
      id = R.id.transfer_send_listView_divider;
      View transferSendListViewDivider = ViewBindings.findChildViewById(rootView, id);
      if (transferSendListViewDivider == null) {
        break missingId;
      }

      id = R.id.transfer_send_progressBar;
      ProgressBar transferSendProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (transferSendProgressBar == null) {
        break missingId;
      }

      id = R.id.transfer_send_receiver_list_heading_textView;
      TextView transferSendReceiverListHeadingTextView = ViewBindings.findChildViewById(rootView, id);
      if (transferSendReceiverListHeadingTextView == null) {
        break missingId;
      }

      id = R.id.transfer_send_receiver_listView;
      // Cast to ListView on assignment, so a view with this id of another class throws
      // ClassCastException rather than counting as missing.
      ListView transferSendReceiverListView = ViewBindings.findChildViewById(rootView, id);
      if (transferSendReceiverListView == null) {
        break missingId;
      }

      id = R.id.transfer_send_this_phone_textView;
      TextView transferSendThisPhoneTextView = ViewBindings.findChildViewById(rootView, id);
      if (transferSendThisPhoneTextView == null) {
        break missingId;
      }

      // Argument order matches the constructor's parameters; the cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new TransferSendLayoutBinding((LinearLayout) rootView, transferSendListViewDivider,
          transferSendProgressBar, transferSendReceiverListHeadingTextView,
          transferSendReceiverListView, transferSendThisPhoneTextView);
    }
    // If the divider is present but the progress bar is absent, id holds transfer_send_progressBar
    // and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
