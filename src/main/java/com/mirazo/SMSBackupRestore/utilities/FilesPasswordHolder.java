package com.mirazo.SMSBackupRestore.utilities;

import com.mirazo.SMSBackupRestore.models.BackupFile;

import java.util.List;

/**
 * Backup files to verify or load together with the password to open them. Holds either one file,
 * or the calls and messages files of a restore.
 */
public class FilesPasswordHolder {

	private final BackupFile mFile;
	private final List<BackupFile> mCallsFiles;
	private final List<BackupFile> mMessagesFiles;
	private final String mPassword;

	public FilesPasswordHolder(BackupFile file, String password) {
		mFile = file;
		mCallsFiles = null;
		mMessagesFiles = null;
		mPassword = password;
	}

	public FilesPasswordHolder(List<BackupFile> callsFiles, List<BackupFile> messagesFiles, String password) {
		mFile = null;
		mCallsFiles = callsFiles;
		mMessagesFiles = messagesFiles;
		mPassword = password;
	}

	public List<BackupFile> getCallsFiles() {
		return mCallsFiles;
	}

	public BackupFile getFile() {
		return mFile;
	}

	public List<BackupFile> getMessagesFiles() {
		return mMessagesFiles;
	}

	public String getPassword() {
		return mPassword;
	}
}
