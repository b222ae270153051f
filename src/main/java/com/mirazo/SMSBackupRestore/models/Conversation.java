/*
 * Holder for one message thread: its display name, body text, thread id, message count and date,
 * plus a selected flag. Only the selected flag can change after construction.
 */
package com.mirazo.SMSBackupRestore.models;

public class Conversation {

  private String mBody;
  private String mDisplayName;
  private int mMessageCount;
  private long mThreadId;
  /**
   * Starts false with the no-argument constructor; the other constructor sets it from its
   * argument.
   */
  private boolean mSelected = false;
  private long mDate;

  public Conversation() {
  }

  public Conversation(String displayName, String body, long threadId, int messageCount,
      boolean selected, long date) {

    mDisplayName = displayName;
    mBody = body;
    mMessageCount = messageCount;
    mThreadId = threadId;
    mSelected = selected;
    mDate = date;
  }

  public String getBody() {
    return mBody;
  }

  public long getDate() {
    return mDate;
  }

  public String getDisplayName() {
    return mDisplayName;
  }

  public int getMessageCount() {
    return mMessageCount;
  }

  public long getThreadId() {
    return mThreadId;
  }

  public boolean isSelected() {
    return mSelected;
  }

  public void setSelected(boolean selected) {
    this.mSelected = selected;
  }
}
