package com.mirazo.SMSBackupRestore.exceptions;

/**
 * Exception thrown when the app is no longer the default SMS app.
 */
public class DefaultSmsAppException
	extends CustomException {
	private static final long serialVersionUID = 1476715769684110135L;

	/**
	 * Fixed message; the exception type alone identifies the condition.
	 */
	public DefaultSmsAppException() {
		super("App is not default SMS app anymore.");
	}
}
