/*
 * Checked exception for backup or restore failures, carrying a message, an optional error title
 * and a flag that tells callers whether sending logs is allowed.
 */
package com.mirazo.SMSBackupRestore.exceptions;

public class BackupRestoreException
	extends CustomException {

	private static final long serialVersionUID = -1117304416955063368L;
	private String mErrorTitle;
	private boolean mAllowSendLogs = true;

	public BackupRestoreException(String message) {
		super(message);
	}

	public BackupRestoreException(String errorTitle, String message) {
		this(message);
		mErrorTitle = errorTitle;
	}

	public BackupRestoreException(String message, boolean allowSendLogs) {
		this(message);
		mAllowSendLogs = allowSendLogs;
	}

	public boolean allowSendLogs() {
		return mAllowSendLogs;
	}

	/**
	 * Null unless the (errorTitle, message) constructor was used.
	 */
	public String getErrorTitle() {
		return mErrorTitle;
	}
}
