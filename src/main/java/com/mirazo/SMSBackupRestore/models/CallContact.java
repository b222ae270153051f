/*
 * Contact that counts its calls and keeps, in a CallDetail, the date and type of the latest call
 * seen so far.
 */
package com.mirazo.SMSBackupRestore.models;

public class CallContact extends BackupContact {

  private CallDetail mLastCallDetail;

  public CallContact() {
  }

  public CallContact(BackupContact backupContact) {
    super(backupContact);
  }

  public CallContact(String number) {
    super("", number);
  }

  public CallContact(String name, String number) {
    super(name, number);
  }

  /**
   * Updates the stored detail only when timestamp is later than its date, so older or equal calls
   * just raise the count. The last-call detail must already be set before this is called.
   */
  public void addCall(long timestamp, int type) {
    if (this.mLastCallDetail.getDate() < timestamp) {
      this.mLastCallDetail.setDate(timestamp);
      this.mLastCallDetail.setCallType(type);
    }
    incrementCount();
  }

  public CallDetail getLastCallDetail() {
    return this.mLastCallDetail;
  }

  public void setLastCallDetail(CallDetail lastCall) {
    this.mLastCallDetail = lastCall;
  }

}
