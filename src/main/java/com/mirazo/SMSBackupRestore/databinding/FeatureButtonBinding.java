/*
 * Wraps the feature_button layout, whose root is a RelativeLayout, in an object holding typed
 * references to its icon, title and description views. Callers either inflate the layout through
 * one of the two inflate overloads, both of which end in bind, or pass an already inflated view
 * straight to bind. bind resolves every child once, so later access needs no view lookups.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class FeatureButtonBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView featureButtonDescriptionTextView;

  @NonNull
  public final ImageView featureButtonIconImageView;

  @NonNull
  public final TextView featureButtonTitleTextView;

  /**
   * Same object as rootView, exposed under the layout's own id name; bind fills it by casting the
   * root, not by a lookup.
   */
  @NonNull
  public final RelativeLayout featureButtonTopLayout;

  private FeatureButtonBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView featureButtonDescriptionTextView,
      @NonNull ImageView featureButtonIconImageView, @NonNull TextView featureButtonTitleTextView,
      @NonNull RelativeLayout featureButtonTopLayout) {
    this.rootView = rootView;
    this.featureButtonDescriptionTextView = featureButtonDescriptionTextView;
    this.featureButtonIconImageView = featureButtonIconImageView;
    this.featureButtonTitleTextView = featureButtonTitleTextView;
    this.featureButtonTopLayout = featureButtonTopLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeatureButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params from the XML are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeatureButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the root gets layout params suited to that parent's type, but attach is
    // always false here. Attaching is done separately by addView, so inflate returns the layout
    // root rather than the parent.
    View root = inflater.inflate(R.layout.feature_button, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException; the one-argument overload passes false and never reaches this line.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeatureButtonBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup jump straight to the error path, with id still
    // holding the id that failed.
    missingId: {
      id = R.id.feature_button_description_textView;
      TextView featureButtonDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (featureButtonDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.feature_button_icon_imageView;
      ImageView featureButtonIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (featureButtonIconImageView == null) {
        break missingId;
      }

      id = R.id.feature_button_title_textView;
      TextView featureButtonTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (featureButtonTitleTextView == null) {
        break missingId;
      }

      // The root itself becomes this field. A root that is not a RelativeLayout throws
      // ClassCastException here, not the missing-view error below.
      RelativeLayout featureButtonTopLayout = (RelativeLayout) rootView;

      return new FeatureButtonBinding((RelativeLayout) rootView, featureButtonDescriptionTextView,
          featureButtonIconImageView, featureButtonTitleTextView, featureButtonTopLayout);
    }
    // Example: if the description and icon resolve but the title does not, id holds
    // feature_button_title_textView here, and the message ends with that id's full resource name
    // in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
