/*
 * Wraps the inflated in-progress card layout and holds typed references to its eleven views with
 * ids: text lines, a progress bar, a content layout and a filler view. inflate loads the layout
 * and, if asked, adds it to a parent, then hands the root to bind. bind looks up every view before
 * the private constructor runs, so a binding exists only when all of them were found.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class InProgressCardViewBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts the view to LinearLayout after all lookups, so a root of
   * another class throws a ClassCastException there.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public view fields are assigned once from null-checked lookups and stay fixed for the life of
   * the binding.
   */
  @NonNull
  public final TextView inProgressActionTextView;

  @NonNull
  public final LinearLayout inProgressContentLayout;

  /**
   * Typed as plain View, so any view class under this id is accepted. The other fields need their
   * stated class: a view of a different class under one of those ids makes the assignment in bind
   * throw a ClassCastException.
   */
  @NonNull
  public final View inProgressFillerView;

  @NonNull
  public final TextView inProgressLine2TextView;

  @NonNull
  public final TextView inProgressLine3TextView;

  @NonNull
  public final TextView inProgressNumberTextView;

  @NonNull
  public final TextView inProgressPercentTextView;

  @NonNull
  public final ProgressBar inProgressProgressBar;

  @NonNull
  public final TextView inProgressStepTextView;

  @NonNull
  public final TextView inProgressTitleTextView;

  @NonNull
  public final TextView inProgressUnitTextView;

  /**
   * Only bind calls this, after every argument has been checked for null.
   */
  private InProgressCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView inProgressActionTextView, @NonNull LinearLayout inProgressContentLayout,
      @NonNull View inProgressFillerView, @NonNull TextView inProgressLine2TextView,
      @NonNull TextView inProgressLine3TextView, @NonNull TextView inProgressNumberTextView,
      @NonNull TextView inProgressPercentTextView, @NonNull ProgressBar inProgressProgressBar,
      @NonNull TextView inProgressStepTextView, @NonNull TextView inProgressTitleTextView,
      @NonNull TextView inProgressUnitTextView) {
    this.rootView = rootView;
    this.inProgressActionTextView = inProgressActionTextView;
    this.inProgressContentLayout = inProgressContentLayout;
    this.inProgressFillerView = inProgressFillerView;
    this.inProgressLine2TextView = inProgressLine2TextView;
    this.inProgressLine3TextView = inProgressLine3TextView;
    this.inProgressNumberTextView = inProgressNumberTextView;
    this.inProgressPercentTextView = inProgressPercentTextView;
    this.inProgressProgressBar = inProgressProgressBar;
    this.inProgressStepTextView = inProgressStepTextView;
    this.inProgressTitleTextView = inProgressTitleTextView;
    this.inProgressUnitTextView = inProgressUnitTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root carries no layout parameters from a container until the caller
   * adds it somewhere.
   */
  @NonNull
  public static InProgressCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InProgressCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the root take that parent's layout
    // parameters. The manual addView below does the attaching, and it needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.in_progress_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InProgressCardViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup, so a break out of this block leaves it holding the id
    // that failed. With several views missing, only the first in this order is named.
    missingId: {
      id = R.id.in_progress_action_textView;
      TextView inProgressActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressActionTextView == null) {
        break missingId;
      }

      id = R.id.in_progress_content_layout;
      LinearLayout inProgressContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (inProgressContentLayout == null) {
        break missingId;
      }

      id = R.id.in_progress_filler_view;
      View inProgressFillerView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressFillerView == null) {
        break missingId;
      }

      id = R.id.in_progress_line_2_textView;
      TextView inProgressLine2TextView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressLine2TextView == null) {
        break missingId;
      }

      id = R.id.in_progress_line_3_textView;
      TextView inProgressLine3TextView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressLine3TextView == null) {
        break missingId;
      }

      id = R.id.in_progress_number_textView;
      TextView inProgressNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressNumberTextView == null) {
        break missingId;
      }

      id = R.id.in_progress_percent_textView;
      TextView inProgressPercentTextView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressPercentTextView == null) {
        break missingId;
      }

      id = R.id.in_progress_progressBar;
      ProgressBar inProgressProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (inProgressProgressBar == null) {
        break missingId;
      }

      id = R.id.in_progress_step_textView;
      TextView inProgressStepTextView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressStepTextView == null) {
        break missingId;
      }

      id = R.id.in_progress_title_textView;
      TextView inProgressTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressTitleTextView == null) {
        break missingId;
      }

      id = R.id.in_progress_unit_textView;
      TextView inProgressUnitTextView = ViewBindings.findChildViewById(rootView, id);
      if (inProgressUnitTextView == null) {
        break missingId;
      }

      // Every one of the eleven lookups succeeded to get here.
      return new InProgressCardViewBinding((LinearLayout) rootView, inProgressActionTextView,
          inProgressContentLayout, inProgressFillerView, inProgressLine2TextView,
          inProgressLine3TextView, inProgressNumberTextView, inProgressPercentTextView,
          inProgressProgressBar, inProgressStepTextView, inProgressTitleTextView,
          inProgressUnitTextView);
    }
    // The numeric id is turned into its resource name, so the message names the missing entry of
    // in_progress_card_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
