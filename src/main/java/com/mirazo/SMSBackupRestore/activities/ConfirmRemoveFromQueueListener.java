package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;

import java.util.Collections;

/**
 * "Yes" of the remove confirmation for one queued item: closes the details dialog and removes the
 * item from the queue.
 */
class ConfirmRemoveFromQueueListener implements DialogInterface.OnClickListener {
	final RemoveFromQueueClickListener owner;

	ConfirmRemoveFromQueueListener(RemoveFromQueueClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PendingUploadsActivity activity = owner.owner.activity;

		if (activity.mDetailsDialog != null) {
			activity.mDetailsDialog.dismiss();
		}

		activity.removeSelectedFilesFromQueue(Collections.singletonList(owner.owner.item));
	}
}
