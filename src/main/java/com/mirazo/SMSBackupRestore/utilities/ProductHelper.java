package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.exceptions.InvalidZipFileException;
import com.mirazo.SMSBackupRestore.models.BackupFile;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What differs between the editions of the app. This is the free edition: the compression,
 * WebDAV and settings import screens belong to the other edition, so their intents are null and
 * the callers leave those features switched off.
 */
public final class ProductHelper {

    /**
     * Backup file password the user typed in during this session. It is only kept in memory.
     */
    private static volatile String sCurrentTemporaryPassword;

    private ProductHelper() {
    }

    /**
     * Null: the compression and encryption screen is not part of this edition.
     */
    public static Intent getCompressionActivityIntent(Context context) {
        return null;
    }

    /**
     * Null: the WebDAV setup screen is not part of this edition.
     */
    public static Intent getWebDavActivityIntent(Context context) {
        return null;
    }

    /**
     * Null: importing the settings of the other edition is not part of this edition.
     */
    public static Intent getImportSettingsActivityIntent(Context context) {
        return null;
    }

    /**
     * Remembers the password entered for a backup file, so that opening the file again uses it
     * (BackupFileHelper.getEncryptionPassword returns it before the stored one).
     */
    public static void setCurrentTemporaryPassword(String password) {
        sCurrentTemporaryPassword = password;
    }

    public static String getCurrentTemporaryPassword() {
        return sCurrentTemporaryPassword;
    }

    /**
     * Name and size of the backup inside a zipped backup file (its first file), as it comes out
     * of BackupFileHelper.createInputStream. Only the file name and the size are set.
     */
    public static BackupFile getRawFileDetailsFromZip(Context context, String fullPath, String password)
            throws IOException, CustomException {
        InputStream inputStream = BackupFileHelper.createNormalInputStream(context, fullPath);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream),
                TextUtils.isEmpty(password) ? null : password.toCharArray());

        try {
            LocalFileHeader entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                long size = entry.getUncompressedSize();

                // Zips written as a stream keep the size after the data, so it is counted instead.
                if (entry.isDataDescriptorExists() || size <= 0) {
                    size = 0;
                    byte[] buffer = new byte[16 * 1024];
                    int bytesRead;
                    while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                        size += bytesRead;
                    }
                }

                String name = entry.getFileName();
                name = name.substring(name.lastIndexOf('/') + 1);

                BackupFile rawFile = new BackupFile();
                rawFile.setFileName(name);
                rawFile.setSize(size);
                return rawFile;
            }
        } catch (ZipException e) {
            if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                throw new IncorrectEncryptionPasswordException("Incorrect password for " + fullPath);
            }

            LogHelper.logError(context, "Could not open zip file " + fullPath, e);
            throw new InvalidZipFileException(context.getString(R.string.file_corrupt_or_encrypted));
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                LogHelper.logDebug("Could not close zip file " + fullPath, e);
            }
        }

        LogHelper.logError(context, "No backup found in zip file " + fullPath);
        throw new InvalidZipFileException(context.getString(R.string.file_corrupt_or_encrypted));
    }
}
