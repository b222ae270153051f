/*
 * Backup status for calls that adds the id and date of the last call, both -1 until they are
 * assigned.
 */
package com.mirazo.SMSBackupRestore.models;

public class CallsBackupStatus extends BackupStatus {

  public long LastCallId = -1L;
  public long LastCallDate = -1L;

  public CallsBackupStatus(long inboxCount, String minThreadDate
  ) {
    super(inboxCount, minThreadDate);
  }
}
