/*
 * Immutable set of settings for one backup run, built only through the nested BackupOptionsBuilder
 * because the constructor is private and the class has no setters. A caller chains the builder's
 * setters, each storing one value and returning the same builder, then calls create(), which
 * copies every builder field into a fresh BackupOptions. Readers then use the getters and
 * should...() flags, and getBackupFileForCurrentMode picks one of the two stored BackupFile
 * objects according to the mode string.
 */
package com.mirazo.SMSBackupRestore.models;

public class BackupOptions {

  private boolean mBackUpMedia;
  private boolean mBackUpRcs;
  private boolean mBackUpSelectedConversationsOnly;
  private long mBackupDate;
  private BackupFile mCallsBackupFile;
  private String mBackupMode;
  private String mBackupSetId;
  private int mBackupType;
  private long mEndDate;
  private String mFolderForNewFiles;
  private BackupFile mMessagesBackupFile;
  private String mRemoteDeviceName;
  private long mStartDate;
  private boolean mTrackAnalytics;
  private String mTransferSetId;
  private boolean mUploadToCloud;
  private boolean mUseDateFilter;
  private boolean mUseWakeLock;

  /**
   * Private so that instances come only from BackupOptionsBuilder.create(), which assigns the
   * fields directly.
   */
  private BackupOptions() {
  }

  public long getBackupDate() {
    return mBackupDate;
  }

  /**
   * Only the exact string "calls" selects the calls file; any other mode, including null or "sms",
   * yields the messages file. For example, mode "sms" with both files set returns
   * mMessagesBackupFile. The result is null if the matching file was never given to the builder.
   */
  public BackupFile getBackupFileForCurrentMode() {
    return "calls".equals(mBackupMode) ? mCallsBackupFile : mMessagesBackupFile;
  }

  public String getBackupMode() {
    return mBackupMode;
  }

  public String getBackupSetId() {
    return mBackupSetId;
  }

  public int getBackupType() {
    return mBackupType;
  }

  public long getEndDate() {
    return mEndDate;
  }

  public String getFolderForNewFiles() {
    return mFolderForNewFiles;
  }

  public String getRemoteDeviceName() {
    return mRemoteDeviceName;
  }

  public long getStartDate() {
    return mStartDate;
  }

  public String getTransferSetId() {
    return mTransferSetId;
  }

  public boolean useDateFilter() {
    return mUseDateFilter;
  }

  public boolean shouldBackUpMedia() {
    return mBackUpMedia;
  }

  public boolean shouldBackUpRcs() {
    return mBackUpRcs;
  }

  public boolean shouldBackUpSelectedConversationsOnly() {
    return mBackUpSelectedConversationsOnly;
  }

  public boolean shouldTrackAnalytics() {
    return mTrackAnalytics;
  }

  public boolean shouldUploadToCloud() {
    return mUploadToCloud;
  }

  public boolean shouldUseWakeLock() {
    return mUseWakeLock;
  }

  /**
   * Mutable collector of option values; fields that are never set keep Java defaults (false, 0 or
   * null), except the two initialized below.
   */
  public static class BackupOptionsBuilder {

    private boolean mBackUpMedia;
    /**
     * RCS backup is on unless the caller turns it off with setBackUpRcs(false).
     */
    private boolean mBackUpRcs = true;
    private boolean mBackUpSelectedConversationsOnly;
    private long mBackupDate;
    private String mBackupMode;
    private String mBackupSetId;
    private int mBackupType;
    private BackupFile mCallsBackupFile;
    private long mEndDate;
    private String mFolderForNewFiles;
    private BackupFile mMessagesBackupFile;
    private String mRemoteDeviceName;
    private long mStartDate;
    /**
     * Analytics tracking is on unless the caller turns it off.
     */
    private boolean mTrackAnalytics = true;
    private String mTransferSetId = null;
    private boolean mUploadToCloud;
    private boolean mUseDateFilter;
    private boolean mUseWakeLock;

    /**
     * Builds a new options object from the builder's current values without validating them, so an
     * end date before the start date, for instance, passes through unchanged. Any field added to
     * both classes must also be copied here, or the built object keeps the default. The builder is
     * not reset, so a second create() call yields another object with the same values, and both
     * hold the same BackupFile references.
     */
    public BackupOptions create() {
      BackupOptions options = new BackupOptions();
      options.mBackupDate = mBackupDate;
      options.mCallsBackupFile = mCallsBackupFile;
      options.mMessagesBackupFile = mMessagesBackupFile;
      options.mBackupMode = mBackupMode;
      options.mBackupType = mBackupType;
      options.mBackUpSelectedConversationsOnly = mBackUpSelectedConversationsOnly;
      options.mBackupSetId = mBackupSetId;
      options.mBackUpMedia = mBackUpMedia;
      options.mUploadToCloud = mUploadToCloud;
      options.mUseWakeLock = mUseWakeLock;
      options.mTransferSetId = mTransferSetId;
      options.mFolderForNewFiles = mFolderForNewFiles;
      options.mRemoteDeviceName = mRemoteDeviceName;
      options.mTrackAnalytics = mTrackAnalytics;
      options.mUseDateFilter = mUseDateFilter;
      options.mStartDate = mStartDate;
      options.mEndDate = mEndDate;
      options.mBackUpRcs = mBackUpRcs;

      return options;
    }

    /**
     * Each setter overwrites the previous value and returns this builder for chaining, so the last
     * call for a field wins.
     */
    public BackupOptionsBuilder setBackUpMedia(boolean backUpMedia) {
      mBackUpMedia = backUpMedia;
      return this;
    }

    public BackupOptionsBuilder setBackUpRcs(boolean backUpRcs) {
      mBackUpRcs = backUpRcs;
      return this;
    }

    public BackupOptionsBuilder setBackUpSelectedConversationsOnly(
        boolean backUpSelectedConversationsOnly) {
      mBackUpSelectedConversationsOnly = backUpSelectedConversationsOnly;
      return this;
    }

    public BackupOptionsBuilder setBackupDate(long backupDate) {
      mBackupDate = backupDate;
      return this;
    }

    public BackupOptionsBuilder setBackupMode(String backupMode) {
      mBackupMode = backupMode;
      return this;
    }

    public BackupOptionsBuilder setBackupType(int backupType) {
      mBackupType = backupType;
      return this;
    }

    public BackupOptionsBuilder setBackupSetId(String backupSetId) {
      mBackupSetId = backupSetId;
      return this;
    }

    public BackupOptionsBuilder setCallsBackupFile(BackupFile callsBackupFile) {
      mCallsBackupFile = callsBackupFile;
      return this;
    }

    public BackupOptionsBuilder setEndDate(long endDate) {
      mEndDate = endDate;
      return this;
    }

    public BackupOptionsBuilder setFolderForNewFiles(String folderForNewFiles) {
      mFolderForNewFiles = folderForNewFiles;
      return this;
    }

    public BackupOptionsBuilder setMessagesBackupFile(BackupFile messagesBackupFile) {
      mMessagesBackupFile = messagesBackupFile;
      return this;
    }

    public BackupOptionsBuilder setRemoteDeviceName(String remoteDeviceName) {
      mRemoteDeviceName = remoteDeviceName;
      return this;
    }

    public BackupOptionsBuilder setStartDate(long startDate) {
      mStartDate = startDate;
      return this;
    }

    public BackupOptionsBuilder setTrackAnalytics(boolean trackAnalytics) {
      mTrackAnalytics = trackAnalytics;
      return this;
    }

    public BackupOptionsBuilder setTransferSetId(String transferSetId) {
      mTransferSetId = transferSetId;
      return this;
    }

    public BackupOptionsBuilder setUploadToCloud(boolean uploadToCloud) {
      mUploadToCloud = uploadToCloud;
      return this;
    }

    public BackupOptionsBuilder setUseDateFilter(boolean useDateFilter) {
      mUseDateFilter = useDateFilter;
      return this;
    }

    public BackupOptionsBuilder setUseWakeLock(boolean useWakeLock) {
      mUseWakeLock = useWakeLock;
      return this;
    }

  }

}
