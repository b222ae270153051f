package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.io.File;
import java.io.Serializable;

/**
 * Holds information about a backup file stored in the file system or on Dropbox / Drive or OneDrive.
 */
public class BackupFile implements Comparable<BackupFile>, Serializable {

    public static final String BACKUP_TYPE_FULL_NAME = "full";
    public static final String BACKUP_TYPE_INCREMENTAL_NAME = "incremental";
    public static final String BACKUP_TYPE_ARCHIVE_NAME = "archive";
    public static final String CURRENT_BACKUP_FILE_BUNDLE_NAME = "CurrentBackupFile";
    /**
     * Keep stable: changing it stops previously serialized instances from being read back.
     */
    private static final long serialVersionUID = 726002509037915513L;
    private String mCloudId;       // ID of cloud backup

    private long mBackupDate; // Backup Date from backup set
    private String mBackupLocation; // Backup Location - Local or Cloud
    private String mBackupMode; // sms or calls
    private String mBackupSetId; // Unique ID for the set
    private String mDriveId; // Google Drive ID
    private String mDropboxId;
    private String mFileName; // name of the file
    private String mFolder; // folder containing the file
    private boolean mIsFolder; // signifies if this backup file represents a folder
    private boolean mIsValid;
    private long mLastModified; // date backup was modified
    private String mOneDriveId;
    private String mPassword; // password for the file
    private int mRecordCount; // number of records in the backup
    private String mRecords; // number of records for display
    private String mRestoreFetchMethod; // Restore setting for Fetch Method
    private long mSizeBytes; // size of the data in bytes
    private String mSizeString; // size of the data as formatted string
    private String mUri; // uri of the file as it exists on the device
    private boolean mUsingDefaultName; // whether the filename is based on the default name pattern
    private boolean mWrongPassword; //whether wrong password was entered for decryption of the file

    public BackupFile() {
        mFolder = null;
        mFileName = null;
        mLastModified = 0;
        mSizeBytes = 0;
        mSizeString = "";
        // New files start valid and using the default name pattern until told otherwise.
        mIsValid = true;
        mUsingDefaultName = true;
        mBackupDate = 0;
        mBackupLocation = null;
        mBackupMode = null;
        mBackupSetId = null;
        mCloudId = null;
        mDriveId = null;
        mDropboxId = null;
        mOneDriveId = null;
        mRecordCount = 0;
        mRecords = "";
        mRestoreFetchMethod = null;
        mWrongPassword = false;
    }

    public BackupFile(String folder, String fileName) {
        this();
        setFolder(folder);
        mFileName = fileName;
    }

    public BackupFile(String folder, String fileName, long lastModifiedOn, boolean isFolder) {
        this();
        setFolder(folder);
        mFileName = fileName;
        mLastModified = lastModifiedOn;
        mIsFolder = isFolder;
    }

    public BackupFile(
            String folder, String fileName, long lastModifiedOn, boolean isFolder,
            long sizeBytes, String quantity) {
        this(folder, fileName, lastModifiedOn, isFolder, sizeBytes);
        // Overrides the empty display count set by the default constructor.
        mRecords = quantity;
    }

    public BackupFile(
            String folder, String fileName, long lastModifiedOn, boolean isFolder, long sizeBytes) {
        this(folder, fileName, lastModifiedOn, isFolder);
        setSize(sizeBytes);
    }

    @Override
    public int compareTo(@NonNull BackupFile backupFile) {

        // Needs a folder on both sides; only the default constructor leaves it null.
        int fileComparison = mFolder.compareTo(backupFile.mFolder);

        if (fileComparison == 0) {
            fileComparison = mFileName.compareTo(backupFile.mFileName);
        }

        // The backup set ID breaks ties only when both files have one; otherwise equal folder and
        // name compare as equal.
        if (fileComparison == 0 && mBackupSetId != null && backupFile.mBackupSetId != null) {
            fileComparison = mBackupSetId.compareTo(backupFile.mBackupSetId);
        }

        return fileComparison;
    }

    /**
     * Compares two backup files for file selection based on Cloud ID or File Name.
     *
     * @param backupFile Backup file to compare.
     * @return -1, 0, or 1 depending on relative positions.
     */
    public int compareForFileSelection(@NonNull BackupFile backupFile) {

        int fileComparison;

        // Cloud IDs are compared only when both files have one; otherwise falls back to folder,
        // name and set order.
        if (mCloudId != null && backupFile.mCloudId != null) {
            fileComparison = mCloudId.compareTo(backupFile.mCloudId);
        } else {
            fileComparison = compareTo(backupFile);
        }
        return fileComparison;
    }

    @Override
    public boolean equals(Object o) {

        // Check for directly comparing file to itself.
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackupFile that = (BackupFile) o;

        String thisFullPath = this.getFullPath();
        String thatFullPath = that.getFullPath();
        // Equality and hashCode both use getFullPath, so a set URI takes precedence over folder
        // and name.
        return thisFullPath != null && thisFullPath.equals(thatFullPath);
    }

    /**
     * Creates instance of backup file from a path.
     *
     * @param context Application or activity context.
     * @param path    Path or URI.
     * @return Backup file instance (if path was valid), otherwise null.
     */
    public static BackupFile fromUri(Context context, String path) {

        DocumentFile parentFile = null;
        DocumentFile backupFile = null;
        java.io.File oldStyleBackupFile;

        boolean folderPathExists = false;

        // we first search for the file as though it is under a document provider
        if (BackupFileHelper.pathUsesDocumentProvider(path)) {
            // The same URI is opened as a tree for the parent and as a single document for the
            // file; both must resolve and the file must exist.
            parentFile = DocumentFile.fromTreeUri(context, Uri.parse(path));
            backupFile = DocumentFile.fromSingleUri(context, Uri.parse(path));
            folderPathExists = parentFile != null;
        } else {
            oldStyleBackupFile = new java.io.File(path);
            // A plain path that does not exist falls through to the error log and a null return.
            if (oldStyleBackupFile.exists()) {
                return new BackupFile(oldStyleBackupFile.getParent(), oldStyleBackupFile.getName());
            }
        }

        if (folderPathExists && backupFile != null && backupFile.exists()) {
            BackupFile importedFile = new BackupFile(
                    parentFile.getUri().toString(), backupFile.getName());
            importedFile.setUri(backupFile.getUri().toString());
            return importedFile;
        }

        LogHelper.logError(context, "Could not find the file at " + path);
        return null;
    }

    public Long getBackupDate() {
        // Falls back to the modification time when no backup date was set (zero or negative).
        return mBackupDate > 0 ? mBackupDate : mLastModified;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public void setBackupDate(long backupDate) {
        mBackupDate = backupDate;
    }

    public String getBackupLocation() {
        return mBackupLocation;
    }

    public void setBackupLocation(String backupLocation) {
        mBackupLocation = backupLocation;
    }

    public String getBackupMode() {
        return mBackupMode;
    }

    public void setBackupMode(String backupMode) {
        mBackupMode = backupMode;
    }

    public String getBackupSetId() {
        return mBackupSetId;
    }

    public void setBackupSetId(String backupSetId) {
        mBackupSetId = backupSetId;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public void setCloudId(String cloudId) {
        mCloudId = cloudId;
    }

    public String getDriveId() {
        return mDriveId;
    }

    public void setDriveId(String driveId) {
        mDriveId = driveId;
    }

    public String getDropboxId() {
        return mDropboxId;
    }

    public void setDropboxId(String dropboxId) {
        mDropboxId = dropboxId;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFileNameWithoutExtension() {
        if (TextUtils.isEmpty(mFileName)) {
            return mFileName;
        }
        // Case-sensitive and cuts at the last ".xml" anywhere, e.g. "sms.xml" gives "sms" and
        // "a.xml.bak" gives "a".
        int extensionIndex = mFileName.lastIndexOf(".xml");
        if (extensionIndex < 0) {
            return mFileName;
        }
        return mFileName.substring(0, extensionIndex);
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        // Plain paths get a trailing slash so getFullPath can append the name, e.g. "/sdcard/SMS"
        // becomes "/sdcard/SMS/". Content URIs are left alone because their separator is encoded.
        if (!folder.endsWith("/") && !folder.startsWith("content://")) {
            folder += "/";
        }

        mFolder = folder;
    }

    public String getFullPath() {
        // returns the complete path of the file

        if (!TextUtils.isEmpty(mUri)) {
            return mUri;
        } else if (BackupFileHelper.pathUsesDocumentProvider(mFolder)) {
            String fullPath;
            if (!mFolder.contains("/document/")) {
                fullPath = mFolder +
                        "/document" + mFolder.substring(mFolder.lastIndexOf('/'))
                        + (mFolder.endsWith("%3A") ? "" : "%2F") + mFileName;
            } else {
                // A folder ending in an encoded colon is a volume root, so no encoded slash is
                // added before the name.
                fullPath = mFolder + (mFolder.endsWith("%3A") ? "" : "%2F") + mFileName;
            }

            return fullPath;
        } else {
            return mFolder + mFileName;
        }
    }

    public Long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    public String getOneDriveId() {
        return mOneDriveId;
    }

    public void setOneDriveId(String oneDriveId) {
        mOneDriveId = oneDriveId;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Gets the record count.
     *
     * @return Number of records in the backup file.
     */
    public int getRecordCount() {
        return mRecordCount;
    }

    /**
     * Sets the record count.
     *
     * @param count Number of records in the backup file.
     */
    public void setRecordCount(int count) {
        mRecordCount = count;
    }

    /**
     * Gets number of records for display.
     *
     * @return Number of records.
     */
    public String getRecordsCountForDisplay() {
        return mRecords;
    }

    /**
     * Sets the record count for display.
     *
     * @param recordsCount Number of records.
     */
    public void setRecordsCountForDisplay(String recordsCount) {
        mRecords = recordsCount;
    }

    public String getRestoreFetchMethod() {
        return mRestoreFetchMethod;
    }

    public void setRestoreFetchMethod(String fetchMethod) {
        mRestoreFetchMethod = fetchMethod;
    }

    /**
     * Gets size in display format.
     *
     * @return String that represents the size of the file.
     */
    public String getSize() {
        return mSizeString;
    }

    public void setSize(long sizeBytes) {
        mSizeBytes = sizeBytes;
        mSizeString = StorageHelper.getSizeDisplay(sizeBytes);
    }

    public long getSizeBytes() {
        return mSizeBytes;
    }

    public boolean hasCalls() {
        return "calls".equals(mBackupMode);
    }

    public boolean hasMessages() {
        return "sms".equals(mBackupMode);
    }

    public boolean hasWrongPassword() {
        return mWrongPassword;
    }

    @Override
    public int hashCode() {
        String fullPath = this.getFullPath();
        return fullPath != null ? fullPath.hashCode() : 0;
    }

    public Boolean isFolder() {
        return mIsFolder;
    }

    /**
     * Gets whether the file is stored locally or on the cloud.
     *
     * @return true if the file is stored locally. false, otherwise.
     */
    public boolean isLocal() {
        // An empty or null location counts as local; any value other than "Local" counts as cloud.
        return TextUtils.isEmpty(mBackupLocation)
                || mBackupLocation.equals("Local");
    }

    public void setUsingDefaultName(boolean usingDefaultName) {
        mUsingDefaultName = usingDefaultName;
    }

    public void setDetails(
            Context context, String backupMode, int recordCount, long backupDate, long sizeBytes,
            String backupSetId) {
        // The mode must be set before updateRecordCount, since the display text depends on it.
        mBackupMode = backupMode;
        updateRecordCount(context, recordCount);
        mBackupDate = backupDate;
        setSize(sizeBytes);
        mBackupSetId = backupSetId;
    }

    public void setHasCalls() {
        mBackupMode = "calls";
    }

    public void setHasMessages() {
        mBackupMode = "sms";
    }

    public void setFolder(boolean isFolder) {
        mIsFolder = isFolder;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public void setValid(boolean isValid) {
        mIsValid = isValid;
    }

    public void setWrongPassword(boolean wrongPassword) {
        mWrongPassword = wrongPassword;
    }

    /**
     * Updates both the record count and the display values.
     *
     * @param count   Number of records in the backup file.
     */
    public void updateRecordCount(Context context, int count) {
        setRecordCount(count);
        updateRecordCountDisplay(context);
    }

    /**
     * Updates the display for the number of records in the backup file.
     */
    public void updateRecordCountDisplay(Context context) {
        // Files that are neither sms nor calls keep their previous display text.
        if (hasMessages()) {
            Resources resources = context.getResources();
            setRecordsCountForDisplay(resources.getQuantityString(
                    R.plurals.number_of_messages, mRecordCount, mRecordCount));
        } else if (hasCalls()) {
            Resources resources = context.getResources();
            setRecordsCountForDisplay(resources.getQuantityString(
                    R.plurals.number_of_calls, mRecordCount, mRecordCount));
        }
    }
}
