package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

/**
 * Choices made in the steps of the scheduled backup wizard: what to back up, where and when.
 */
public class ScheduleBackupWizardData implements Serializable {

	private static final long serialVersionUID = 7790417245924735316L;

	// What
	public boolean CallsEnabled;
	public boolean MessagesEnabled;
	public boolean MediaEnabled;
	public boolean SelectedConversationsOnly;

	// Where
	public boolean LocalEnabled;
	public boolean GoogleDriveEnabled;
	public boolean DropboxEnabled;
	public boolean OneDriveEnabled;
	public boolean WebDavEnabled;
	public boolean WifiOnly;
	public boolean ChargingOnly;

	// When
	public boolean ScheduleEnabled;
	public int RepeatType;
	public int RepeatInterval;
	public int RepeatDay;
	public int RepeatHour;
	public int RepeatMinute;
	public boolean ExecuteScheduleExact;
	public boolean DisableNotifications;

	public boolean BackupInProgress;
}
