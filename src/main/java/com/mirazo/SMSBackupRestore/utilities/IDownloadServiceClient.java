package com.mirazo.SMSBackupRestore.utilities;

import com.mirazo.SMSBackupRestore.models.BackupFileListResult;

/**
 * Screen that waits for DownloadService to fetch backup files.
 */
public interface IDownloadServiceClient {

	/**
	 * @param errorMessage Null when the download succeeded.
	 * @param result       The downloaded files.
	 */
	void performActionsOnDownloadComplete(CharSequence errorMessage, BackupFileListResult result);
}
