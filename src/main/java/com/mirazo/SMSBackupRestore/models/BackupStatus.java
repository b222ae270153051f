package com.mirazo.SMSBackupRestore.models;

/**
 * Progress of an archive or incremental backup, kept between runs as JSON in the preferences.
 * The subclasses add the last record backed up per data type.
 */
public abstract class BackupStatus {

	/**
	 * Date of the backup that created this status.
	 */
	public long BackupDate;
	public String BackupSetId;
	/**
	 * Records in the backup file so far.
	 */
	public int TotalCount;

	protected BackupStatus(long backupDate, String backupSetId) {
		BackupDate = backupDate;
		BackupSetId = backupSetId;
	}
}
