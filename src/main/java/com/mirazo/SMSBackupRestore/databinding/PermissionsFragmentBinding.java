/*
 * Binds the permissions screen layout: a RelativeLayout root holding two grant-access messages, a
 * title, a rationale text, an action bar, and a button row made of a divider and two buttons.
 * Callers either inflate the layout through inflate, which delegates to bind, or call bind on an
 * existing root. bind finds the nine children once and stores them in final public fields, so code
 * using the binding reads them directly. Construction happens only after every child is found; a
 * missing child raises an exception that names its id.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class PermissionsFragmentBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout, and getRoot returns that same type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView grantAccessMessage1TextView;

  @NonNull
  public final TextView grantAccessMessage2TextView;

  @NonNull
  public final LinearLayout permissionsActionBar;

  @NonNull
  public final LinearLayout permissionsButtonLayout;

  @NonNull
  public final View permissionsButtonLayoutDivider;

  /**
   * The two buttons are named only by position, first and second. Nothing in this class gives them
   * a text or an action.
   */
  @NonNull
  public final Button permissionsButtonLayoutFirstButton;

  @NonNull
  public final Button permissionsButtonLayoutSecondButton;

  @NonNull
  public final TextView permissionsFragmentRationaleTextView;

  @NonNull
  public final TextView permissionsFragmentTitleTextView;

  /**
   * Called only from bind, after each argument has been checked for null.
   */
  private PermissionsFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView grantAccessMessage1TextView,
      @NonNull TextView grantAccessMessage2TextView,
      @NonNull LinearLayout permissionsActionBar,
      @NonNull LinearLayout permissionsButtonLayout,
      @NonNull View permissionsButtonLayoutDivider,
      @NonNull Button permissionsButtonLayoutFirstButton,
      @NonNull Button permissionsButtonLayoutSecondButton,
      @NonNull TextView permissionsFragmentRationaleTextView,
      @NonNull TextView permissionsFragmentTitleTextView) {
    this.rootView = rootView;
    this.grantAccessMessage1TextView = grantAccessMessage1TextView;
    this.grantAccessMessage2TextView = grantAccessMessage2TextView;
    this.permissionsActionBar = permissionsActionBar;
    this.permissionsButtonLayout = permissionsButtonLayout;
    this.permissionsButtonLayoutDivider = permissionsButtonLayoutDivider;
    this.permissionsButtonLayoutFirstButton = permissionsButtonLayoutFirstButton;
    this.permissionsButtonLayoutSecondButton = permissionsButtonLayoutSecondButton;
    this.permissionsFragmentRationaleTextView = permissionsFragmentRationaleTextView;
    this.permissionsFragmentTitleTextView = permissionsFragmentTitleTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching.
   */
  @NonNull
  public static PermissionsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root rather than the parent.
    // The parent, if any, only lends its layout params.
    View root = inflater.inflate(R.layout.permissions_fragment, parent, false);
    // Requires a non-null parent; with a null parent and true, this throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in declaration order, grant-access messages first. The root must be a
   * RelativeLayout for the final cast to succeed.
   */
  @NonNull
  public static PermissionsFragmentBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // If the second button and the title are both absent, the lookup for the second button breaks
    // first. The message then names permissions_button_layout_second_button, and the title is
    // never checked.
    missingId: {
      id = R.id.grant_access_message1_textView;
      TextView grantAccessMessage1TextView = ViewBindings.findChildViewById(rootView, id);
      if (grantAccessMessage1TextView == null) {
        break missingId;
      }

      id = R.id.grant_access_message2_textView;
      TextView grantAccessMessage2TextView = ViewBindings.findChildViewById(rootView, id);
      if (grantAccessMessage2TextView == null) {
        break missingId;
      }

      id = R.id.permissions_action_bar;
      LinearLayout permissionsActionBar = ViewBindings.findChildViewById(rootView, id);
      if (permissionsActionBar == null) {
        break missingId;
      }

      id = R.id.permissions_button_layout;
      LinearLayout permissionsButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionsButtonLayout == null) {
        break missingId;
      }

      id = R.id.permissions_button_layout_divider;
      View permissionsButtonLayoutDivider = ViewBindings.findChildViewById(rootView, id);
      if (permissionsButtonLayoutDivider == null) {
        break missingId;
      }

      id = R.id.permissions_button_layout_first_button;
      Button permissionsButtonLayoutFirstButton = ViewBindings.findChildViewById(rootView, id);
      if (permissionsButtonLayoutFirstButton == null) {
        break missingId;
      }

      id = R.id.permissions_button_layout_second_button;
      Button permissionsButtonLayoutSecondButton = ViewBindings.findChildViewById(rootView, id);
      if (permissionsButtonLayoutSecondButton == null) {
        break missingId;
      }

      id = R.id.permissions_fragment_rationale_textView;
      TextView permissionsFragmentRationaleTextView = ViewBindings.findChildViewById(rootView, id);
      if (permissionsFragmentRationaleTextView == null) {
        break missingId;
      }

      id = R.id.permissions_fragment_title_textView;
      TextView permissionsFragmentTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (permissionsFragmentTitleTextView == null) {
        break missingId;
      }

      // Every argument here has passed its null check, which is what lets the fields be declared
      // NonNull.
      return new PermissionsFragmentBinding((RelativeLayout) rootView, grantAccessMessage1TextView,
          grantAccessMessage2TextView, permissionsActionBar, permissionsButtonLayout,
          permissionsButtonLayoutDivider, permissionsButtonLayoutFirstButton,
          permissionsButtonLayoutSecondButton, permissionsFragmentRationaleTextView,
          permissionsFragmentTitleTextView);
    }
    // The message holds the resource name rather than the number, so it can be matched against the
    // id in the layout file.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
