/*
 * Wraps the views of one pending upload card: a LinearLayout root with an action text, a backup
 * title text, a content layout, a filler view and a progress bar. inflate builds the card,
 * optionally using a parent's layout params. bind resolves the five children into final fields, so
 * callers can update them without further lookups. A missing child makes bind throw instead of
 * returning a partial binding.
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

public final class PendingUploadsCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pendingActionTextView;

  @NonNull
  public final TextView pendingBackupTitleTextView;

  @NonNull
  public final LinearLayout pendingContentLayout;

  /**
   * Typed only as View, so the layout may use any view class here, and callers get no
   * class-specific methods through this field.
   */
  @NonNull
  public final View pendingFillerLayout;

  @NonNull
  public final ProgressBar pendingProgressBar;

  private PendingUploadsCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pendingActionTextView, @NonNull TextView pendingBackupTitleTextView,
      @NonNull LinearLayout pendingContentLayout, @NonNull View pendingFillerLayout,
      @NonNull ProgressBar pendingProgressBar) {
    this.rootView = rootView;
    this.pendingActionTextView = pendingActionTextView;
    this.pendingBackupTitleTextView = pendingBackupTitleTextView;
    this.pendingContentLayout = pendingContentLayout;
    this.pendingFillerLayout = pendingFillerLayout;
    this.pendingProgressBar = pendingProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent, so the card comes back detached and without
   * layout params from a container.
   */
  @NonNull
  public static PendingUploadsCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null, since addView is called on it. With
   * false, the parent may be null and the card is returned detached.
   */
  @NonNull
  public static PendingUploadsCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pending_uploads_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PendingUploadsCardViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // A break leaves id at the failed lookup. If only the progress bar is missing, four lookups
    // pass and the message names pending_progressBar.
    missingId: {
      id = R.id.pending_action_textView;
      TextView pendingActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingActionTextView == null) {
        break missingId;
      }

      id = R.id.pending_backup_title_textView;
      TextView pendingBackupTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingBackupTitleTextView == null) {
        break missingId;
      }

      id = R.id.pending_content_layout;
      LinearLayout pendingContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (pendingContentLayout == null) {
        break missingId;
      }

      id = R.id.pending_filler_layout;
      View pendingFillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (pendingFillerLayout == null) {
        break missingId;
      }

      id = R.id.pending_progressBar;
      ProgressBar pendingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (pendingProgressBar == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root, and it runs only after all five children are found.
      return new PendingUploadsCardViewBinding((LinearLayout) rootView, pendingActionTextView,
          pendingBackupTitleTextView, pendingContentLayout, pendingFillerLayout,
          pendingProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
