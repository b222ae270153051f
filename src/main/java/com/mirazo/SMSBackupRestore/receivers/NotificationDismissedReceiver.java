package com.mirazo.SMSBackupRestore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Delete intent of a failed backup notification. Swiping it away dismisses the failure, like
 * opening it does: the failed result saved with the notification is forgotten.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int notificationId = intent.getIntExtra(NotificationHelper.ORIGINAL_NOTIFICATION_ID_EXTRA, -1);
		LogHelper.logDebug("Notification " + notificationId + " dismissed");

		PreferenceHelper.removePreference(context, "last_failed_operation_result");
		PreferenceHelper.removePreference(context, "last_failed_operation_activity");
	}
}
