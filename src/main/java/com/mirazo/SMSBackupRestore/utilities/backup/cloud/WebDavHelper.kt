/*
 * Implements the ICloudHelper interface for WebDAV as a singleton object with fixed results.
 * Status and capability checks report false, and lookups, uploads, downloads, deletes and folder
 * creation return null. deleteOldFiles reports 0, and the remaining calls do nothing. The one
 * exception is findBackupFiles, which throws. Only getProviderName produces real output, a
 * localized string resource.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud

import android.app.Activity
import android.content.ContentValues
import android.content.Context

import androidx.fragment.app.Fragment

import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.models.BackupFile
import com.mirazo.SMSBackupRestore.models.BackupFileListResult
import com.mirazo.SMSBackupRestore.models.BackupFolder
import com.mirazo.SMSBackupRestore.models.OperationResult
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater

object WebDavHelper : ICloudHelper {
    override fun isInitialized(): Boolean {
        return false
    }

    override fun initialize(context: Context) {
        // TODO
    }

    /**
     * This value is a constant false, and createFolder below returns null whatever arguments it
     * gets.
     */
    override fun isFolderCreationSupported() = false

    override fun logOut(context: Context?) {
        // TODO
    }

    override fun areSettingsValid(context: Context?): Boolean {
        return false // TODO
    }

    override fun startAuthentication(callingActivity: Activity?, callingFragment: Fragment?) {
        // TODO
    }

    override fun getProviderName(context: Context): String {
        // The name is resolved through the passed context, so it follows the app's current locale.
        return context.getString(R.string.web_dav)
    }

    override fun getInitialFolder(context: Context?): BackupFolder? {
        return null // TODO
    }

    override fun uploadFile(
        context: Context,
        fileToUpload: String?,
        overwriteExistingFile: Boolean,
        wifiOnly: Boolean,
        values: ContentValues?,
        progressUpdater: IProgressUpdater?,
        backupFile: BackupFile?
    ): String? {
        // The result is null for every combination of overwriteExistingFile and wifiOnly, and
        // nothing is sent to progressUpdater.
        return null // TODO
    }

    override fun findBackupFiles(context: Context?): BackupFileListResult {
        TODO("Not yet implemented")
    }

    override fun getBackupFilesInFolder(
        context: Context,
        folder: BackupFolder?,
        getFolders: Boolean
    ): BackupFileListResult? {
        return null // TODO
    }

    override fun cancelSearch() {
        // TODO
    }

    override fun cancelUpload() {
        // TODO
    }

    override fun getFolderForDisplay(context: Context?, folder: String?, parentFolder: String?): String? {
        return null // TODO
    }

    override fun deleteFiles(context: Context?, filesToDelete: List<BackupFile>): OperationResult? {
        return null // TODO
    }

    override fun createFolder(
        context: Context?,
        currentFolder: BackupFolder,
        newFolderName: String
    ): BackupFolder? {
        return null // TODO
    }

    override fun downloadFile(
        context: Context?,
        fileToDownload: BackupFile,
        folder: String?,
        progressUpdater: IProgressUpdater?
    ): BackupFile? {
        return null // TODO
    }

    override fun deleteOldFiles(days: Int, deletePermanently: Boolean, context: Context): Int {
        // The result is 0 for any days value, including zero or negative ones, and whatever
        // deletePermanently is.
        return 0 // TODO
    }

    override fun testFileUpload(context: Context, folder: BackupFolder?) {
        // TODO
    }
}
