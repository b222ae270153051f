package com.mirazo.SMSBackupRestore.utilities;

import com.mirazo.SMSBackupRestore.models.BackupFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup files to verify or load together with the password to open them. Holds either one file,
 * or the calls and messages files of a restore. A type that is not part of it has an empty list.
 */
public class FilesPasswordHolder {

	private final BackupFile mFile;
	private final List<BackupFile> mCallsFiles;
	private final List<BackupFile> mMessagesFiles;
	private final String mPassword;

	public FilesPasswordHolder(BackupFile file, String password) {
		mFile = file;
		mCallsFiles = new ArrayList<>();
		mMessagesFiles = new ArrayList<>();
		mPassword = password;
	}

	public FilesPasswordHolder(List<BackupFile> callsFiles, List<BackupFile> messagesFiles, String password) {
		mFile = null;
		mCallsFiles = callsFiles != null ? callsFiles : new ArrayList<>();
		mMessagesFiles = messagesFiles != null ? messagesFiles : new ArrayList<>();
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
