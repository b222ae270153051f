/*
 * Binds the progress dialog layout, a RelativeLayout with a progress bar and two text views named
 * for a number and a percent, so that code can update them through fields. The inflate overloads
 * inflate the layout and finish in bind. bind resolves the three children by id and throws when
 * one is missing. A successful binding exposes the root through getRoot, along with the three
 * views.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class ProgressDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView progressDialogNumberTextView;

  @NonNull
  public final TextView progressDialogPercentTextView;

  @NonNull
  public final ProgressBar progressDialogProgressBar;

  private ProgressDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView progressDialogNumberTextView,
      @NonNull TextView progressDialogPercentTextView,
      @NonNull ProgressBar progressDialogProgressBar) {
    this.rootView = rootView;
    this.progressDialogNumberTextView = progressDialogNumberTextView;
    this.progressDialogPercentTextView = progressDialogPercentTextView;
    this.progressDialogProgressBar = progressDialogProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form, with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so that the parent only shapes the layout parameters. Attaching
    // is left to the addView call, which needs a non-null parent.
    View root = inflater.inflate(R.layout.progress_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressDialogBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming it.
    int id;
    missingId: {
      // Checks number text, percent text and progress bar in that order. The first one that is
      // absent decides the reported id.
      id = R.id.progress_dialog_number_textView;
      TextView progressDialogNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressDialogNumberTextView == null) {
        break missingId;
      }

      id = R.id.progress_dialog_percent_textView;
      TextView progressDialogPercentTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressDialogPercentTextView == null) {
        break missingId;
      }

      id = R.id.progress_dialog_progressBar;
      ProgressBar progressDialogProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressDialogProgressBar == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all three children are found. A root of any
      // other type throws ClassCastException here.
      return new ProgressDialogBinding((RelativeLayout) rootView, progressDialogNumberTextView,
          progressDialogPercentTextView, progressDialogProgressBar);
    }
    // For example, if the progress bar is absent but both text views exist, the two text lookups
    // pass and id ends as R.id.progress_dialog_progressBar. That resource name ends the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
