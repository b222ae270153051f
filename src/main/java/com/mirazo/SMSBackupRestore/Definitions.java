/*
 * Shared constants for the backup app: bundle and metadata keys (the metadata ones carrying the
 * SMBR_ prefix), zip and XML MIME types, names for the local and cloud backup locations, two
 * restore fetch method names, two restriction-override keys and a 1024 size divisor.
 */
package com.mirazo.SMSBackupRestore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Definitions {
    public static final String DebugEnabledKey = "DebugEnabled";
    public static final String SendTypeKey = "SendType";
    public static final String FileNameKey = "FileName";

    public static final String ZIP_BACKUP_FILE_MIME_TYPE = "application/zip";
    public static final String XML_BACKUP_FILE_MIME_TYPE = "text/xml";

    public static final String BACKUP_DATE_KEY = "SMBR_BACKUP_DATE";
    public static final String BACKUP_MODE_KEY = "SMBR_BACKUP_TYPE";
    public static final String BACKUP_RECORD_COUNT_KEY = "SMBR_RECORD_COUNT";
    public static final String BACKUP_SET_ID_KEY = "SMBR_BACKUP_SET_ID";

    public static final String UPLOAD_ENABLED_EXTRA_NAME = "upload_enabled";
    /**
     * CustomApplication stores this value under PRIMARY_BACKUP_LOCATION when it migrates users who
     * already have a backup folder.
     */
    public static final String LOCAL = "Local";
    public static final String CLOUD_GOOGLE_DRIVE = "GoogleDrive";
    public static final String CLOUD_EMAIL = "Email";
    public static final String CLOUD_DROPBOX = "Dropbox";
    public static final String CLOUD_ONE_DRIVE = "OneDrive";
    public static final String CLOUD_WEB_DAV = "WebDAV";
    public static final String RESTORE_FETCH_METHOD_STREAM = "stream";
    public static final String RESTORE_FETCH_METHOD_DOWNLOAD = "download";
    /**
     * One division steps one size unit, for example 2048 bytes / 1024 = 2, and 1048576 needs two
     * divisions to reach 1.
     */
    public static final int KILO_DIVISOR = 1024;
    public static final String IGNORE_WIFI_RESTRICTIONS = "ignore_wifi_restrictions";
    public static final String IGNORE_CHARGING_RESTRICTIONS = "ignore_charging_restrictions";

    /**
     * All three annotations have SOURCE retention and declare no elements, so they are dropped at
     * compile time and cannot be read at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CloudType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BackupLocation {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RestoreFetchMethod {
    }
}
