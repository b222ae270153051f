/*
 * Gives typed access to the transfer_intro layout's one TextView and two Buttons. Either inflate
 * overload inflates the layout and passes the root to bind. bind looks up the three views in turn
 * and throws a NullPointerException naming the first one it cannot find. Otherwise it hands all
 * three to the private constructor, so every field is set exactly once.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class TransferIntroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView transferInitialLocationTextView;

  @NonNull
  public final Button transferInitialReceiveButton;

  @NonNull
  public final Button transferInitialSendButton;

  private TransferIntroBinding(@NonNull LinearLayout rootView,
      @NonNull TextView transferInitialLocationTextView,
      @NonNull Button transferInitialReceiveButton, @NonNull Button transferInitialSendButton) {
    this.rootView = rootView;
    this.transferInitialLocationTextView = transferInitialLocationTextView;
    this.transferInitialReceiveButton = transferInitialReceiveButton;
    this.transferInitialSendButton = transferInitialSendButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferIntroBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching; the root gets default layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransferIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the parent only informs the layout params, and adding happens
    // below, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.transfer_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransferIntroBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups search under rootView in a fixed order: location text first, then receive, then
      // send.
      id = R.id.transfer_initial_location_textView;
      TextView transferInitialLocationTextView = ViewBindings.findChildViewById(rootView, id);
      if (transferInitialLocationTextView == null) {
        break missingId;
      }

      id = R.id.transfer_initial_receive_button;
      // Cast to Button on assignment, so a view with this id of another class throws
      // ClassCastException rather than being reported missing.
      Button transferInitialReceiveButton = ViewBindings.findChildViewById(rootView, id);
      if (transferInitialReceiveButton == null) {
        break missingId;
      }

      id = R.id.transfer_initial_send_button;
      Button transferInitialSendButton = ViewBindings.findChildViewById(rootView, id);
      if (transferInitialSendButton == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new TransferIntroBinding((LinearLayout) rootView, transferInitialLocationTextView,
          transferInitialReceiveButton, transferInitialSendButton);
    }
    // If only the send button is missing, id holds transfer_initial_send_button and the message
    // names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
