package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

/**
 * What a restore brings back.
 */
public class RestoreOptions implements Serializable {

	private static final long serialVersionUID = -1958406478394227610L;

	public boolean CallLogs;
	public boolean Sms;
	/**
	 * MMS messages (with their attachments).
	 */
	public boolean Media;
	public boolean CheckDuplicates;
	public boolean DeleteFilesAfterRestore;
	/**
	 * Only records dated at or after this time are restored; 0 or less restores all.
	 */
	public long MinimumDate;
	/**
	 * Only the records of this conversation are restored; null restores all.
	 */
	public ContactNumbers ConversationToRestore;
}
