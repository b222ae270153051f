/*
 * Holds direct references to the views of the alert_with_checkbox layout. The inflate methods
 * create the layout and pass it to bind. bind looks up the checkbox, the text view and the scroll
 * view by ID, throws if any is missing, and otherwise wraps them. The root must be a LinearLayout,
 * and the top layout field is that same root object rather than a separate child.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class AlertWithCheckboxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox alertWithCheckboxCheckbox;

  @NonNull
  public final TextView alertWithCheckboxTextView;

  /**
   * Same object as rootView, taken by cast in bind rather than by ID lookup.
   */
  @NonNull
  public final LinearLayout alertWithCheckboxTopLayout;

  @NonNull
  public final ScrollView alertWithCheckboxTopScrollView;

  private AlertWithCheckboxBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox alertWithCheckboxCheckbox, @NonNull TextView alertWithCheckboxTextView,
      @NonNull LinearLayout alertWithCheckboxTopLayout,
      @NonNull ScrollView alertWithCheckboxTopScrollView) {
    this.rootView = rootView;
    this.alertWithCheckboxCheckbox = alertWithCheckboxCheckbox;
    this.alertWithCheckboxTextView = alertWithCheckboxTextView;
    this.alertWithCheckboxTopLayout = alertWithCheckboxTopLayout;
    this.alertWithCheckboxTopScrollView = alertWithCheckboxTopScrollView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertWithCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertWithCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view by hand lets the root take the parent's
    // layout params without the inflater attaching it. parent must not be null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.alert_with_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertWithCheckboxBinding bind(@NonNull View rootView) {
    // Holds the last ID tried, so after a break the error names the view that failed.
    int id;
    // A break out of this labelled block skips the return and falls through to the throw below.
    missingId: {
      id = R.id.alert_with_checkbox_checkbox;
      CheckBox alertWithCheckboxCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (alertWithCheckboxCheckbox == null) {
        break missingId;
      }

      id = R.id.alert_with_checkbox_textView;
      TextView alertWithCheckboxTextView = ViewBindings.findChildViewById(rootView, id);
      if (alertWithCheckboxTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout alertWithCheckboxTopLayout = (LinearLayout) rootView;

      id = R.id.alert_with_checkbox_top_scrollView;
      ScrollView alertWithCheckboxTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (alertWithCheckboxTopScrollView == null) {
        break missingId;
      }

      return new AlertWithCheckboxBinding((LinearLayout) rootView, alertWithCheckboxCheckbox,
          alertWithCheckboxTextView, alertWithCheckboxTopLayout, alertWithCheckboxTopScrollView);
    }
    // For example, if the text view is absent, id is alert_with_checkbox_textView, and the message
    // ends with that resource's full name in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
