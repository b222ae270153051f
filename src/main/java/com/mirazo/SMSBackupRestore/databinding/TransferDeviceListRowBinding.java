/*
 * Gives typed access to the single required TextView of the transfer_device_list_row layout. Both
 * inflate overloads end in bind, which looks that TextView up under the given root and builds the
 * object, or throws a NullPointerException naming the resource when it is absent.
 */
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

public final class TransferDeviceListRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceListRowNameTextView;

  private TransferDeviceListRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView deviceListRowNameTextView) {
    this.rootView = rootView;
    this.deviceListRowNameTextView = deviceListRowNameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferDeviceListRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransferDeviceListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here; adding to it is done separately below and
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.transfer_device_list_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransferDeviceListRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.device_list_row_name_textView;
      // The generic lookup is cast to TextView on assignment, so a view with this id but another
      // class throws ClassCastException rather than counting as missing.
      TextView deviceListRowNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (deviceListRowNameTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new TransferDeviceListRowBinding((LinearLayout) rootView, deviceListRowNameTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
