package com.mirazo.SMSBackupRestore.exceptions;

/**
 * Exception thrown when the getUsers call yields no user.
 */
public class OneDriveUserMissingException
	extends CustomException {
	private static final long serialVersionUID = 7218385361296994178L;

	/**
	 * Takes no arguments; the message is always the same fixed text.
	 */
	public OneDriveUserMissingException() {
		super("Could not get a user from getUsers call.");
	}
}
