/*
 * Message-only checked exception serving as the base class for several exceptions here.
 */
package com.mirazo.SMSBackupRestore.exceptions;

public class CustomException
	extends Exception {

	private static final long serialVersionUID = 1167341606425922350L;

	public CustomException(String message) {
		super(message);
	}
}
