/*
 * Binds the wizard screen: a linear layout root with a frame layout content area and an embedded
 * steps action bar. The action bar gets its own nested binding. bind finds both children, then
 * hands the bar's view to WizardStepsActionLayoutBinding.bind, so one call gives typed access two
 * levels deep. A missing child at either level ends in a NullPointerException that names it.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class WizardActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout wizardContentLayout;

  /**
   * This is a nested binding object, not a view; reach the bar's view through its getRoot.
   */
  @NonNull
  public final WizardStepsActionLayoutBinding wizardStepsActionLayout;

  private WizardActivityBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout wizardContentLayout,
      @NonNull WizardStepsActionLayoutBinding wizardStepsActionLayout) {
    this.rootView = rootView;
    this.wizardContentLayout = wizardContentLayout;
    this.wizardStepsActionLayout = wizardStepsActionLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.wizard_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.wizard_content_layout;
      FrameLayout wizardContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (wizardContentLayout == null) {
        break missingId;
      }

      id = R.id.wizard_steps_action_layout;
      // Kept as a plain View because only its presence is checked here. The nested bind below does
      // the type check and the check of its children.
      View wizardStepsActionLayout = ViewBindings.findChildViewById(rootView, id);
      if (wizardStepsActionLayout == null) {
        break missingId;
      }
      // Failures inside the nested bind are not caught here. A missing next, previous or dots view
      // throws from WizardStepsActionLayoutBinding with that child's name, and a bar that is not a
      // LinearLayout throws ClassCastException.
      WizardStepsActionLayoutBinding binding_wizardStepsActionLayout = WizardStepsActionLayoutBinding.bind(wizardStepsActionLayout);

      return new WizardActivityBinding((LinearLayout) rootView, wizardContentLayout,
          binding_wizardStepsActionLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
