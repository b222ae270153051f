/*
 * Extends BackupContact with the body and date of the latest message seen for a contact, updated
 * as messages are counted.
 */
package com.mirazo.SMSBackupRestore.models;

public class MessageContact extends BackupContact {
    private String mBody;
    private long mDate;

    public MessageContact() {
        super();
    }

    public MessageContact(final BackupContact contact) {
        super(contact);
    }

    public MessageContact(final String name, final String number, final String body) {
        super(name, number);
        mBody = body;
    }

    /**
     * Creates a contact with an empty name.
     */
    public MessageContact(final String number) {
        super("", number);
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(final String body) {
        mBody = body;
    }

    public Long getDate() {
        return mDate;
    }

    public void setDate(final long date) {
        mDate = date;
    }

    /**
     * Counts every call but keeps the body only from a strictly later date. A new contact starts
     * at date 0, and with a stored date of 100, a call dated 100 increments the count and leaves
     * the body unchanged.
     */
    public void updateDateAndIncrementCount(final long date, final String body) {
        if (mDate < date) {
            mDate = date;
            mBody = body;
        }
        incrementCount();
    }
}
