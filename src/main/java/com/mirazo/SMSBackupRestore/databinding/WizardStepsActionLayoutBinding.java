/*
 * Binds the wizard's step navigation bar: a linear layout root with next and previous text views
 * and a layout for step dots. It can be built by inflate, or from an existing view through bind,
 * as WizardActivityBinding does for its embedded bar. bind requires all three children and reports
 * the first missing one by resource name.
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

public final class WizardStepsActionLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wizardActionNextTextView;

  @NonNull
  public final TextView wizardActionPreviousTextView;

  @NonNull
  public final LinearLayout wizardStepsDotsLayout;

  /**
   * Private, so instances come only from bind, after all three children have been found.
   */
  private WizardStepsActionLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView wizardActionNextTextView,
      @NonNull TextView wizardActionPreviousTextView,
      @NonNull LinearLayout wizardStepsDotsLayout) {
    this.rootView = rootView;
    this.wizardActionNextTextView = wizardActionNextTextView;
    this.wizardActionPreviousTextView = wizardActionPreviousTextView;
    this.wizardStepsDotsLayout = wizardStepsDotsLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardStepsActionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardStepsActionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the bar itself as the returned view, with parent used only for layout params.
    // addView attaches it when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.wizard_steps_action_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardStepsActionLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Checked in this order, and the first gap ends the bind. If the previous and dots views
      // were both missing, the message would name the previous view's id.
      id = R.id.wizard_action_next_textView;
      TextView wizardActionNextTextView = ViewBindings.findChildViewById(rootView, id);
      if (wizardActionNextTextView == null) {
        break missingId;
      }

      id = R.id.wizard_action_previous_textView;
      TextView wizardActionPreviousTextView = ViewBindings.findChildViewById(rootView, id);
      if (wizardActionPreviousTextView == null) {
        break missingId;
      }

      id = R.id.wizard_steps_dots_layout;
      LinearLayout wizardStepsDotsLayout = ViewBindings.findChildViewById(rootView, id);
      if (wizardStepsDotsLayout == null) {
        break missingId;
      }

      // When called from WizardActivityBinding, rootView is the embedded bar's view, so this cast
      // applies to the bar and not to the wizard's own root.
      return new WizardStepsActionLayoutBinding((LinearLayout) rootView, wizardActionNextTextView,
          wizardActionPreviousTextView, wizardStepsDotsLayout);
    }
    // id holds the first child that was not found, and getResourceName gives its full resource
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
