package com.mirazo.SMSBackupRestore.utilities;

/**
 * Screen that follows the uploads of the pending upload queue.
 */
public interface IPendingUploadServiceClient {

	void performActionsOnPendingUploadsStarted();

	/**
	 * @param errorMessage Null when the uploads finished without error.
	 */
	void performActionsOnPendingUploadsComplete(CharSequence errorMessage);
}
