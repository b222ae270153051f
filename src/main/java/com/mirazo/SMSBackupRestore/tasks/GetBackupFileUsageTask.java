package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;

import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * Works out, off the main thread, how many backup files the current backup folder holds and how
 * much space they take. The result is a BackupFileHelper.BackupFileUsage, or null on failure.
 */
public class GetBackupFileUsageTask extends AsyncTaskFragment {

	public static GetBackupFileUsageTask newInstance() {
		return new GetBackupFileUsageTask();
	}

	@Override
	protected Object doInBackground(Object... objects) {
		Context context = getContext();
		try {
			return BackupFileHelper.Instance().getBackupFileUsage(context);
		} catch (Exception e) {
			LogHelper.logError(context, "Could not get the backup file usage", e);
			return null;
		}
	}
}
