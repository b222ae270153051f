/*
 * A ContactNumbers entry that also tracks the newest message date and its body across the numbers
 * added to it, ordering entries newest first.
 */
package com.mirazo.SMSBackupRestore.models;

public class MessageContactNumbers extends ContactNumbers implements Comparable<MessageContactNumbers> {
    public static final String BundleName = "MessageContactNumbers";
    private static final long serialVersionUID = 3448677512203671817L;
    private long mDate;
    private String mBody;

    public MessageContactNumbers() {
        super();
    }

    public MessageContactNumbers(final String name, final String number, final String body, final int count, final long date) {
        super(name, number, count);
        mDate = date;
        mBody = body;
    }

    // Sort in descending order of date, followed by name, followed by number
    @Override
    public int compareTo(final MessageContactNumbers contact) {
        // The date comparison is reversed so the newest comes first. Ties fall to ascending
        // comparison name, then ascending number, so two entries dated 100 named Bob and Ann put
        // Ann first.
        int result = contact.getDate().compareTo(this.getDate());
        if (result == 0) {
            result = getComparisonName().compareTo(contact.getComparisonName());
            if (result == 0) {
                result = getNumber().compareTo(contact.getNumber());
            }
        }
        return result;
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

    /**
     * Adds the number and count through the base class, then takes the body only if the date is
     * strictly newer than the stored one.
     */
    public void addNumber(final String phoneNumber, final String body, final int count, final long date) {
        addNumber(phoneNumber, count);

        if (mDate < date) {
            mDate = date;
            mBody = body;
        }
    }
}
