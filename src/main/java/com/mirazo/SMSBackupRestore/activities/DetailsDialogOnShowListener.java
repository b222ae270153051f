package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.models.UploadQueueItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Wires the buttons of a queued item's details dialog once it is shown, so they can act without
 * the dialog closing first: remove asks for confirmation (RemoveFromQueueClickListener), upload now
 * closes the dialog and uploads the item.
 */
class DetailsDialogOnShowListener implements DialogInterface.OnShowListener {
	final PendingUploadsActivity activity;
	final UploadQueueItem item;

	DetailsDialogOnShowListener(PendingUploadsActivity activity, UploadQueueItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		final AlertDialog alertDialog = (AlertDialog) dialog;

		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new RemoveFromQueueClickListener(this));

		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();

				// A modifiable list: the upload progress dialog removes each file once processed
				List<UploadQueueItem> files = new ArrayList<>();
				files.add(item);
				activity.uploadSelectedFilesFromQueue(files);
			}
		});
	}
}
