/*
 * Holds one message with its sender number and name, body, type, date, SIM slot, source backup
 * file and index, plus a lazily created list of attachment descriptors. Setting the message type
 * also derives the incoming flag, and messages sort newest first.
 */
package com.mirazo.SMSBackupRestore.models;

import com.mirazo.SMSBackupRestore.utilities.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Message implements Comparable<Message>, Serializable {

    private static final long serialVersionUID = -4003508328779600666L;

    private String mNumber;
    private String mBody;
    private String mSenderName;
    private String mMessageType;
    private long mDate;
    private BackupFile mBackupFile;
    private int mSim;
    private List<AttachmentDetail> mAttachments;
    private int mIndex;
    private boolean mIncoming;
    private boolean isReceipt;

    public void setNumber(final String number) {
        mNumber = number;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(final String body) {
        mBody = body;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(final String senderName) {
        mSenderName = senderName;
    }

    public boolean hasAttachments() {
        return mAttachments != null && mAttachments.size() > 0;
    }

    public int getAttachmentsCount() {
        return (mAttachments == null) ? 0 : mAttachments.size();
    }

    public void setSim(final int sim) {
        mSim = sim;
    }

    /**
     * Returns the primitive date boxed as a Long so compareTo can use Long.compareTo.
     */
    public Long getDate() {
        return mDate;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setDate(final long date) {
        mDate = date;
    }

    public int getSim() {
        return mSim;
    }

    public boolean isReceipt() {
        return isReceipt;
    }

    public void setReceipt(final boolean receipt) {
        isReceipt = receipt;
    }

    /**
     * Falls back to the number when no sender name is set or the name is "(Unknown)" in any letter
     * case. An empty name is returned as is.
     */
    public String getNameOrNumber() {
        return mSenderName == null || mSenderName.equalsIgnoreCase("(Unknown)") ? getNumber() : mSenderName;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(final int index) {
        mIndex = index;
    }

    public String getMessageType() {
        return mMessageType;
    }

    /**
     * The incoming flag is only computed here, so a message whose type was never set reports not
     * incoming.
     */
    public void setMessageType(final String messageType) {
        mMessageType = messageType;
        mIncoming = Common.isIncomingMessage(messageType);
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public BackupFile getBackupFile() {
        return mBackupFile;
    }

    public void setBackupFile(final BackupFile backupFile) {
        mBackupFile = backupFile;
    }

    // Sort in descending order of date
    @Override
    public int compareTo(final Message anotherPerson) {
        // The arguments are swapped so that a later date sorts first: for dates 200 and 100, the
        // 200 message compares as smaller.
        return anotherPerson.getDate().compareTo(this.getDate());
    }

    /**
     * The list is created on first use, so a message with no attachments added counts as having
     * none.
     */
    public void addAttachmentDetail(int index, String attachmentType) {
        if (mAttachments == null) {
            mAttachments = new ArrayList<>();
        }

        final AttachmentDetail detail = new AttachmentDetail();
        detail.Ordinal = index;
        detail.AttachmentType = attachmentType;
        mAttachments.add(detail);
    }

    public AttachmentDetail getAttachmentDetail(final int position) {
        // Requires position to be below getAttachmentsCount(); until an attachment is added the
        // list is still null.
        return mAttachments.get(position);
    }

    /**
     * A non-static inner class, so each detail keeps a reference to its Message. Ordinal stores
     * the index passed to addAttachmentDetail.
     */
    public class AttachmentDetail implements Serializable {
        public int Ordinal;
        public String AttachmentType;
    }
}
