/*
 * Checked exception carrying a failure message plus the name of the backup file whose verification
 * failed, read back through getFileName.
 */
package com.mirazo.SMSBackupRestore.exceptions;

public class BackupFileVerificationException
	extends CustomException {

	private static final long serialVersionUID = 4862019990028024635L;
	private String mFileName;

	public BackupFileVerificationException(String fileName, String message) {
		super(message);
		mFileName = fileName;
	}

	public String getFileName() {
		return mFileName;
	}
}
