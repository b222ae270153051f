/*
 * Gives typed access to the two buttons of the archive_backup_activity layout. inflate builds the
 * layout and passes it to bind, which finds both buttons by ID and requires the root to be a
 * LinearLayout. A missing button stops the lookup and ends in an exception naming that ID.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class ArchiveBackupActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button archiveBackupRunButton;

  @NonNull
  public final Button archiveBackupTurnOffButton;

  private ArchiveBackupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull Button archiveBackupRunButton, @NonNull Button archiveBackupTurnOffButton) {
    this.rootView = rootView;
    this.archiveBackupRunButton = archiveBackupRunButton;
    this.archiveBackupTurnOffButton = archiveBackupTurnOffButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveBackupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveBackupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and then adds by hand; attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.archive_backup_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveBackupActivityBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order, so if both buttons are missing only the run button's ID is reported.
    missingId: {
      id = R.id.archive_backup_run_button;
      Button archiveBackupRunButton = ViewBindings.findChildViewById(rootView, id);
      if (archiveBackupRunButton == null) {
        break missingId;
      }

      id = R.id.archive_backup_turn_off_button;
      Button archiveBackupTurnOffButton = ViewBindings.findChildViewById(rootView, id);
      if (archiveBackupTurnOffButton == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top element is not a LinearLayout.
      return new ArchiveBackupActivityBinding((LinearLayout) rootView, archiveBackupRunButton,
          archiveBackupTurnOffButton);
    }
    // getResourceName turns the failed ID into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
