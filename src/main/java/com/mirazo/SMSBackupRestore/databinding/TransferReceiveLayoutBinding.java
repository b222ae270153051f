/*
 * Gives typed access to the transfer_receive_layout's ProgressBar and two TextViews. Either
 * inflate overload inflates the layout and passes the root to bind. bind finds each view in turn
 * and either builds the object through the private constructor or throws a NullPointerException
 * naming the first absent view. A returned instance therefore never holds a null field.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class TransferReceiveLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar transferReceiveProgressBar;

  @NonNull
  public final TextView transferReceiveRemotePhoneTextView;

  @NonNull
  public final TextView transferReceiveThisPhoneTextView;

  private TransferReceiveLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar transferReceiveProgressBar,
      @NonNull TextView transferReceiveRemotePhoneTextView,
      @NonNull TextView transferReceiveThisPhoneTextView) {
    this.rootView = rootView;
    this.transferReceiveProgressBar = transferReceiveProgressBar;
    this.transferReceiveRemotePhoneTextView = transferReceiveRemotePhoneTextView;
    this.transferReceiveThisPhoneTextView = transferReceiveThisPhoneTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferReceiveLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root carries no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransferReceiveLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the layout params fit that parent without attaching; the
    // manual addView below needs parent to be non-null.
    View root = inflater.inflate(R.layout.transfer_receive_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view still leaves the root attached when
    // attachToParent was true.
    return bind(root);
  }

  @NonNull
  public static TransferReceiveLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.transfer_receive_progressBar;
      // The generic lookup is cast to ProgressBar on assignment; a view with this id of another
      // class throws ClassCastException instead of counting as missing.
      ProgressBar transferReceiveProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (transferReceiveProgressBar == null) {
        break missingId;
      }

      id = R.id.transfer_receive_remote_phone_textView;
      TextView transferReceiveRemotePhoneTextView = ViewBindings.findChildViewById(rootView, id);
      if (transferReceiveRemotePhoneTextView == null) {
        break missingId;
      }

      id = R.id.transfer_receive_this_phone_textView;
      TextView transferReceiveThisPhoneTextView = ViewBindings.findChildViewById(rootView, id);
      if (transferReceiveThisPhoneTextView == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a RelativeLayout.
      return new TransferReceiveLayoutBinding((RelativeLayout) rootView,
          transferReceiveProgressBar, transferReceiveRemotePhoneTextView,
          transferReceiveThisPhoneTextView);
    }
    // With both TextViews missing, only transfer_receive_remote_phone_textView is named, since its
    // check comes first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
