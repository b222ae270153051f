/*
 * CustomException subtype for a rejected encryption password, carrying only a message.
 */
package com.mirazo.SMSBackupRestore.exceptions;

public class IncorrectEncryptionPasswordException
	extends CustomException {

	public IncorrectEncryptionPasswordException(String message) {
		super(message);
	}
}
