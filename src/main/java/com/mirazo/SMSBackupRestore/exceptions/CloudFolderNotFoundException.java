/*
 * Checked exception whose message names the missing cloud folder, with the folder string itself
 * kept for getFolder.
 */
package com.mirazo.SMSBackupRestore.exceptions;

public class CloudFolderNotFoundException
	extends CustomException {

	private static final long serialVersionUID = 8442930264517548604L;
	private String mFolder;

	public CloudFolderNotFoundException(String folder) {
		super("Could not find folder " + folder);
		mFolder = folder;
	}

	public String getFolder() {
		return mFolder;
	}
}
