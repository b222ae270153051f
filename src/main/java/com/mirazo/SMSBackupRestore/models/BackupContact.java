/*
 * Holds one contact's name, phone number, id and a running count, and orders contacts by their
 * phone number. setNumber stores the number and also derives a comparison key through
 * ContactNameHelper.fixNumber, and compareTo reads that key. Only contacts built with a number, or
 * given one through setNumber, have a key to compare.
 */
package com.mirazo.SMSBackupRestore.models;

import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.utilities.ContactNameHelper;

public class BackupContact implements Comparable<BackupContact> {
    private String mId;
    private String mName;
    private String mNumber;
    private int mCount;
    /**
     * Derived key used only by compareTo; it is refreshed only in setNumber.
     */
    private String mNumberForComparision;

    public BackupContact() {

    }

    /**
     * Copies the comparison key as it stands rather than deriving it again from the number.
     */
    public BackupContact(BackupContact contact) {
        this.mNumber = contact.mNumber;
        this.mName = contact.mName;
        this.mId = contact.mId;
        this.mCount = contact.mCount;
        this.mNumberForComparision = contact.mNumberForComparision;
    }

    public BackupContact(String name, String number) {
        this.mName = name;
        setNumber(number);
    }

    public BackupContact(String name) {
        this.mName = name;
    }

    /**
     * A null or empty name is replaced; otherwise names are joined, so "Ann" then "Bob" gives
     * "Ann, Bob".
     */
    public void appendName(String name) {
        if (TextUtils.isEmpty(mName)) {
            mName = name;
        } else {
            mName = mName + ", " + name;
        }
    }

    @Override
    public int compareTo(BackupContact other) {
        // Case is ignored, so keys "ABC" and "abc" compare as 0.
        return mNumberForComparision.compareToIgnoreCase(other.mNumberForComparision);
    }

    /**
     * Gets the count.
     *
     * @return Count.
     */
    public int getCount() {
        return mCount;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Gets name or number depending on which one is available.
     *
     * @return Name or number.
     */
    public String getNameOrNumber() {
        // An empty name counts as missing, so "" with number "555" returns "555".
        return mName != null && mName.length() != 0 ? mName : mNumber;
    }

    public String getNumber() {
        return mNumber;
    }

    public void incrementCount() {
        mCount++;
    }

    /**
     * Sets the count.
     *
     * @param count Count to set.
     */
    public void setCount(int count) {
        mCount = count;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setNumber(String number) {
        mNumber = number;
        mNumberForComparision = ContactNameHelper.fixNumber(mNumber);
    }
}
