/*
 * Finds five views inside the selected_file_view layout and keeps them, with its RelativeLayout
 * root, in final fields: four text views (action, date, details, file) and a platform Switch.
 * Either inflate overload inflates the layout and passes the root to bind. bind looks the views up
 * in order and throws naming the first one it cannot find; otherwise it calls the private
 * constructor. Callers read the fields and place getRoot in their hierarchy.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class SelectedFileViewBinding implements ViewBinding {
  /**
   * Unlike the LinearLayout roots of sibling bindings, this root is a RelativeLayout; bind casts
   * to that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field is assigned once from a lookup that bind already checked for null, so none
   * is ever null.
   */
  @NonNull
  public final TextView selectedFileViewActionTextView;

  @NonNull
  public final TextView selectedFileViewDateTextView;

  @NonNull
  public final TextView selectedFileViewDetailsTextView;

  @NonNull
  public final TextView selectedFileViewFileTextView;

  /**
   * Typed as android.widget.Switch, so the view under this id must be that class or a subclass.
   */
  @NonNull
  public final Switch selectedFileViewSwitch;

  /**
   * Private; instances exist only after bind has found all five views.
   */
  private SelectedFileViewBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView selectedFileViewActionTextView,
      @NonNull TextView selectedFileViewDateTextView,
      @NonNull TextView selectedFileViewDetailsTextView,
      @NonNull TextView selectedFileViewFileTextView, @NonNull Switch selectedFileViewSwitch) {
    this.rootView = rootView;
    this.selectedFileViewActionTextView = selectedFileViewActionTextView;
    this.selectedFileViewDateTextView = selectedFileViewDateTextView;
    this.selectedFileViewDetailsTextView = selectedFileViewDetailsTextView;
    this.selectedFileViewFileTextView = selectedFileViewFileTextView;
    this.selectedFileViewSwitch = selectedFileViewSwitch;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent leaves the root's layout attributes without layout params and returns it
   * unattached.
   */
  @NonNull
  public static SelectedFileViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectedFileViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent supplies layout params without attaching; when attachToParent is
    // true parent must be non-null for addView.
    View root = inflater.inflate(R.layout.selected_file_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a failed lookup throws with the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static SelectedFileViewBinding bind(@NonNull View rootView) {
    // Outside the labeled block so the failed id is still known after the break.
    int id;
    missingId: {
      // findChildViewById searches below rootView, not rootView itself. It returns null when no
      // descendant has the id, which here breaks to the throw and reports this id first.
      id = R.id.selected_file_view_action_textView;
      TextView selectedFileViewActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectedFileViewActionTextView == null) {
        break missingId;
      }

      id = R.id.selected_file_view_date_textView;
      TextView selectedFileViewDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectedFileViewDateTextView == null) {
        break missingId;
      }

      id = R.id.selected_file_view_details_textView;
      TextView selectedFileViewDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectedFileViewDetailsTextView == null) {
        break missingId;
      }

      id = R.id.selected_file_view_file_textView;
      TextView selectedFileViewFileTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectedFileViewFileTextView == null) {
        break missingId;
      }

      id = R.id.selected_file_view_switch;
      Switch selectedFileViewSwitch = ViewBindings.findChildViewById(rootView, id);
      if (selectedFileViewSwitch == null) {
        break missingId;
      }

      // Switch, not SwitchCompat: a view of another class under this id throws ClassCastException
      // at the lookup's assignment. The root cast likewise requires a RelativeLayout layout root.
      return new SelectedFileViewBinding((RelativeLayout) rootView, selectedFileViewActionTextView,
          selectedFileViewDateTextView, selectedFileViewDetailsTextView, selectedFileViewFileTextView,
          selectedFileViewSwitch);
    }
    // Converts the failed id to package:type/entry form. For example, if the date and switch views
    // are both absent, the date id is named because it is looked up earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
