/*
 * Describes one pending upload of a backup file to one cloud; its fields are persisted through
 * Gson under the SerializedName keys and are also Java-serializable. Two items are equal when they
 * share file path and cloud type, and they are ordered by the base class order and then by cloud
 * type. Upload attempts record the status, the failure reason derived by getFailureReason and the
 * try time. incrementRetryCount counts one more retry, while updateUploadStatus records a fresh
 * result and resets the count to zero.
 */
package com.mirazo.SMSBackupRestore.models;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UploadQueueItem extends BackupItemBase implements Comparable<UploadQueueItem>, Serializable {

    public static final String FAILURE_NETWORK = "network";
    public static final String FAILURE_SETTINGS = "settings";
    static final String FAILURE_CANCELLED = "cancelled";
    public static final String FAILURE_UNKNOWN = "unknown";
    private static final long serialVersionUID = 4039835187944120946L;
    @SerializedName("CloudType")
    private String mCloudType;
    @SerializedName("LastTryDate")
    private long mLastTryDate;
    @SerializedName("UploadStatus")
    private int mLastUploadStatus;
    @SerializedName("LastTryResult")
    private String mLastTryResult;
    @SerializedName("RetryCount")
    private int mRetryCount;
    @SerializedName("Size")
    private long mSize;
    @SerializedName("Records")
    private int mRecords;
    @SerializedName("BackupSetGUID")
    private String mBackupSetGUID;
    @SerializedName("ErrorMessage")
    private String mErrorMessage;
    @SerializedName("TrackAnalytics")
    private boolean mTrackAnalytics;

    /**
     * Minimal item with no size, record count or set id. The upload status stays 0, the value of
     * STATUS_FAILED, and no failure reason is set.
     */
    public UploadQueueItem(String backupFilePath, String cloudType) {
        super(backupFilePath);

        mCloudType = cloudType;
        mLastTryDate = System.currentTimeMillis();
        mRetryCount = 0;
    }

    /**
     * Builds an item from a backup file's metadata; the failure reason is derived from
     * uploadStatus, so SUCCESS leaves it null.
     */
    public UploadQueueItem(BackupFile backupFile, String backupFilePath, String cloudType, int uploadStatus, String errorMessage, boolean trackAnalytics) {
        super(backupFilePath, backupFile.getBackupMode(), backupFile.getBackupDate());

        mCloudType = cloudType;
        mLastTryDate = System.currentTimeMillis();
        mLastUploadStatus = uploadStatus;
        mLastTryResult = getFailureReason(uploadStatus);
        mRetryCount = 0;
        mSize = backupFile.getSizeBytes();
        mRecords = backupFile.getRecordCount();
        mBackupSetGUID = backupFile.getBackupSetId();
        mErrorMessage = errorMessage;
        mTrackAnalytics = trackAnalytics;
    }

    /**
     * Ties in the base ordering are broken by cloud type, so the same file queued for two clouds
     * gets a consistent order.
     */
    @Override
    public int compareTo(@NonNull UploadQueueItem o) {
        int c = super.compareTo(o);
        if (c != 0) {
            return c;
        }

        return mCloudType.compareTo(o.mCloudType);
    }

    /**
     * A missing path or cloud type on either side makes the items unequal, even when an item is
     * compared with itself.
     */
    @Override
    public boolean equals(Object other) {
        String thisPath = getFilePath();
        if (thisPath == null || mCloudType == null) {
            return false;
        }

        if (!(other instanceof UploadQueueItem)) {
            return false;
        }

        UploadQueueItem that = (UploadQueueItem) other;

        String otherPath = that.getFilePath();
        if (otherPath == null || that.mCloudType == null) {
            return false;
        }

        return thisPath.equals(otherPath) && mCloudType.equals(that.mCloudType);
    }

    public String getBackupSetGUID() {
        return mBackupSetGUID;
    }

    public String getCloudType() {
        return mCloudType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public long getLastTryDate() {
        return mLastTryDate;
    }

    public String getLastTryResult() {
        return mLastTryResult;
    }

    public int getLastUploadStatus() {
        return mLastUploadStatus;
    }

    public int getRecords() {
        return mRecords;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public long getSize() {
        return mSize;
    }

    /**
     * Counts a retry and records its outcome and time; the count is set back to zero only by
     * resetRetryCount or updateUploadStatus.
     */
    public void incrementRetryCount(int lastUploadStatus) {
        mRetryCount++;
        mLastUploadStatus = lastUploadStatus;
        mLastTryResult = getFailureReason(lastUploadStatus);
        mLastTryDate = System.currentTimeMillis();
    }

    public void resetRetryCount() {
        mRetryCount = 0;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setLastUploadStatus(int lastUploadStatus) {
        mLastUploadStatus = lastUploadStatus;
    }

    public boolean shouldTrackAnalytics() {
        return mTrackAnalytics;
    }

    /**
     * Records a new outcome like incrementRetryCount but restarts the retry count at zero.
     */
    public void updateUploadStatus(int lastUploadStatus) {
        mRetryCount = 0;
        mLastUploadStatus = lastUploadStatus;
        mLastTryResult = getFailureReason(lastUploadStatus);
        mLastTryDate = System.currentTimeMillis();
    }

    /**
     * Maps an upload status to a reason. NETWORK_LOST and SKIPPED give network, NEED_AUTH gives
     * settings, CANCELLED gives cancelled and SUCCESS gives null. FAILED, STORAGE_FULL,
     * ENTITY_TOO_LARGE and any other value give unknown.
     */
    public static String getFailureReason(int uploadStatus) {
        switch (uploadStatus) {
            case UploadBackupTaskResult.STATUS_NETWORK_LOST:
            case UploadBackupTaskResult.STATUS_SKIPPED:
                return FAILURE_NETWORK;
            case UploadBackupTaskResult.STATUS_NEED_AUTH:
                return FAILURE_SETTINGS;
            case UploadBackupTaskResult.STATUS_CANCELLED:
                return FAILURE_CANCELLED;
            case UploadBackupTaskResult.STATUS_SUCCESS:
                return null;
            default:
                return FAILURE_UNKNOWN;
        }
    }

    /**
     * Lets lint restrict Strings annotated with FailureReason to these four constants; the
     * annotation is not kept at runtime.
     */
    @StringDef({FAILURE_NETWORK, FAILURE_SETTINGS, FAILURE_CANCELLED, FAILURE_UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FailureReason {
    }
}
