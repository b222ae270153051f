/*
 * Stores the file path, backup mode and date shared by backup items, with Gson field names set by
 * SerializedName. Equality and hash code rest only on the file path. Ordering puts newer dates
 * first and breaks ties by mode.
 */
package com.mirazo.SMSBackupRestore.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Common base class that stores information shared by backup items.
 */
public class BackupItemBase {

    @SerializedName("BackupMode")
    private String mBackupMode;

    @SerializedName("Date")
    private long mDate;

    @SerializedName("FilePath")
    private String mFilePath;

    BackupItemBase(String filePath, String backupMode, long date) {
        mFilePath = filePath;
        mDate = date;
        mBackupMode = backupMode;
    }

    /**
     * Leaves the date at 0 and the mode null, so compareTo sorts this item after any positive date
     * and never compares its mode.
     */
    BackupItemBase(String filePath) {
        mFilePath = filePath;
    }

    public int compareTo(@NonNull BackupItemBase other) {
        int ret;
        // Newest first: date 200 against 100 gives -1, and 100 against 200 gives 1.
        ret = this.mDate == other.mDate ? 0 : (this.mDate > other.mDate ? -1 : 1);

        // Modes are only compared when both items have one.
        if (ret == 0 && this.mBackupMode != null && other.mBackupMode != null) {
            // Plain string order, so "calls" sorts before "sms" on the same date.
            ret = this.mBackupMode.compareTo(other.mBackupMode);
        }

        return ret;
    }

    @Override
    public boolean equals(Object other) {
        // Date and mode are ignored here, and a null path on either side gives false.
        if (mFilePath == null) {
            return false;
        }

        if (other instanceof BackupItemBase) {
            String otherPath = ((BackupItemBase) other).mFilePath;
            return otherPath != null && this.mFilePath.equals(otherPath);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal paths give equal hashes, and a null path hashes to 0.
        return mFilePath == null ? 0 : mFilePath.hashCode();
    }

    public String getBackupMode() {
        return mBackupMode;
    }

    public long getDate() {
        return mDate;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public boolean hasCalls() {
        return "calls".equals(mBackupMode);
    }

    public boolean hasMessages() {
        return "sms".equals(mBackupMode);
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }
}
