/*
 * Handles the details dialog's remove action. It asks for confirmation in the owner's activity,
 * and a yes goes to ConfirmRemoveFromQueueListener, which receives this listener; no does nothing.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.view.View;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;

class RemoveFromQueueClickListener implements View.OnClickListener {
  final DetailsDialogOnShowListener owner;

  RemoveFromQueueClickListener(DetailsDialogOnShowListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(final View view) {
    AlertDialogHelper.DisplayMessage(owner.activity, R.string.remove_confirmation,
            owner.activity.getString(R.string.confirm_remove_from_queue, owner.activity.getString(R.string.this_file)),
            R.string.button_yes, new ConfirmRemoveFromQueueListener(this), R.string.button_no, null);
  }
}
