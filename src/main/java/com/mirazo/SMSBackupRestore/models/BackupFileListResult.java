package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup files (and folders) found in a location. After setBackupFilesFromList, the most recent
 * calls and messages backups of the list are available for a restore.
 */
public class BackupFileListResult implements Serializable {

	private static final long serialVersionUID = -3580260943311632931L;

	public List<BackupFile> Files;
	public boolean HasFiles;

	private BackupFile mCallsBackupFile;
	private BackupFile mMessagesBackupFile;

	public BackupFileListResult() {
		Files = new ArrayList<>();
	}

	/**
	 * @param files May be null, which gives an empty list.
	 */
	public BackupFileListResult(List<BackupFile> files) {
		Files = files != null ? files : new ArrayList<>();
		HasFiles = !Files.isEmpty();
	}

	/**
	 * Most recent calls backup set by setBackupFilesFromList, or null.
	 */
	public BackupFile getCallsBackupFile() {
		return mCallsBackupFile;
	}

	/**
	 * Most recent messages backup set by setBackupFilesFromList, or null.
	 */
	public BackupFile getMessagesBackupFile() {
		return mMessagesBackupFile;
	}

	/**
	 * Picks the most recent calls backup and the most recent messages backup of Files.
	 */
	public void setBackupFilesFromList() {
		mCallsBackupFile = null;
		mMessagesBackupFile = null;

		if (Files == null) {
			return;
		}

		for (BackupFile file : Files) {
			if (file.hasCalls()) {
				if (mCallsBackupFile == null || mCallsBackupFile.getBackupDate() < file.getBackupDate()) {
					mCallsBackupFile = file;
				}
			} else if (file.hasMessages()) {
				if (mMessagesBackupFile == null || mMessagesBackupFile.getBackupDate() < file.getBackupDate()) {
					mMessagesBackupFile = file;
				}
			}
		}
	}
}
