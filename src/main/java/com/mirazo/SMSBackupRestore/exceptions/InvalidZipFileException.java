/*
 * CustomException subtype for an unusable zip file, carrying only a message.
 */
package com.mirazo.SMSBackupRestore.exceptions;

public class InvalidZipFileException
	extends CustomException {

	public InvalidZipFileException(String message) {
		super(message);
	}
}
