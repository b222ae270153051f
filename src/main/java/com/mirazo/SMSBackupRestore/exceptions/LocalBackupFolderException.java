/*
 * CustomException subtype for local backup folder problems that adds nothing beyond the message.
 */
package com.mirazo.SMSBackupRestore.exceptions;

public class LocalBackupFolderException
	extends CustomException {

	private static final long serialVersionUID = -5833692681412015747L;

	public LocalBackupFolderException(String message) {
		super(message);
	}
}
