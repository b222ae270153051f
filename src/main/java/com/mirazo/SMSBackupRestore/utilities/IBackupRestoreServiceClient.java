package com.mirazo.SMSBackupRestore.utilities;

import com.mirazo.SMSBackupRestore.models.OperationResult;

/**
 * Screen that shows the result of a backup or restore run by BackupRestoreService.
 */
public interface IBackupRestoreServiceClient {

	/**
	 * @return true to show the result dialog, false when the client has handled the result itself.
	 */
	boolean performActionsBeforeShowingResult(OperationResult operationResult);

	void performActionsOnResultClose(OperationResult operationResult);
}
