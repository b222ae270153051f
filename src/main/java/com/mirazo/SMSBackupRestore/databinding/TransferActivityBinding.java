/*
 * Gives typed access to the views of the transfer_activity layout. Both inflate overloads hand the
 * inflated root to bind, which finds four required views in a fixed order and wraps the steps view
 * in its own nested binding. It then builds the object through the private constructor. If any
 * view is absent, bind throws instead of returning, so every field of a returned instance is set.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class TransferActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View transferActivityBottomDivider;

  @NonNull
  public final FrameLayout transferActivityLayout;

  @NonNull
  public final LinearLayout transferAdsLayout;

  /**
   * Holds a nested binding, not the raw view; bind passes the found view to
   * WizardStepsActionLayoutBinding.bind and stores what that call returns.
   */
  @NonNull
  public final WizardStepsActionLayoutBinding transferStepsLayout;

  private TransferActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull View transferActivityBottomDivider, @NonNull FrameLayout transferActivityLayout,
      @NonNull LinearLayout transferAdsLayout,
      @NonNull WizardStepsActionLayoutBinding transferStepsLayout) {
    this.rootView = rootView;
    this.transferActivityBottomDivider = transferActivityBottomDivider;
    this.transferActivityLayout = transferActivityLayout;
    this.transferAdsLayout = transferAdsLayout;
    this.transferStepsLayout = transferStepsLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no container layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransferActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; the parent, if given, only shapes the layout
    // params, and attaching happens on the next line, which needs a non-null parent.
    View root = inflater.inflate(R.layout.transfer_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransferActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.transfer_activity_bottom_divider;
      View transferActivityBottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (transferActivityBottomDivider == null) {
        break missingId;
      }

      id = R.id.transfer_activity_layout;
      FrameLayout transferActivityLayout = ViewBindings.findChildViewById(rootView, id);
      if (transferActivityLayout == null) {
        break missingId;
      }

      id = R.id.transfer_ads_layout;
      LinearLayout transferAdsLayout = ViewBindings.findChildViewById(rootView, id);
      if (transferAdsLayout == null) {
        break missingId;
      }

      id = R.id.transfer_steps_layout;
      View transferStepsLayout = ViewBindings.findChildViewById(rootView, id);
      if (transferStepsLayout == null) {
        break missingId;
      }
      // Reached only after all four lookups succeed; any exception from the nested bind propagates
      // out of this method.
      WizardStepsActionLayoutBinding binding_transferStepsLayout = WizardStepsActionLayoutBinding.bind(transferStepsLayout);

      // Throws ClassCastException if the view given to bind is not a RelativeLayout.
      return new TransferActivityBinding((RelativeLayout) rootView, transferActivityBottomDivider,
          transferActivityLayout, transferAdsLayout, binding_transferStepsLayout);
    }
    // id still holds the lookup that failed: with the divider present and transfer_activity_layout
    // absent, the message names transfer_activity_layout, and only the first missing view in check
    // order is ever reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
