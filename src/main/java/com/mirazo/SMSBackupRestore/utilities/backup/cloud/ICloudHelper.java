/*
 * Declares what the app needs from a cloud storage service: setting it up and signing in, checking
 * settings, listing backups (also through IFileListProvider), uploading with optional overwrite
 * and Wi-Fi-only rules, downloading, deleting chosen files, pruning old ones and a test upload.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;

import java.util.List;

/**
 * A cloud service that backups are uploaded to and downloaded from.
 */
public interface ICloudHelper extends IFileListProvider {

	boolean areSettingsValid(Context context);

	void cancelUpload();

	OperationResult deleteFiles(Context context, List<BackupFile> filesToDelete);

	/**
	 * @return Number of files deleted.
	 */
	int deleteOldFiles(int retentionDays, boolean deletePermanently, Context context);

	BackupFile downloadFile(Context context, BackupFile fileToDownload, String destinationPath,
			IProgressUpdater progressUpdater) throws CustomException;

	BackupFileListResult findBackupFiles(Context context);

	/**
	 * Pairs with isInitialized, which reports whether this setup has been done.
	 */
	void initialize(Context context);

	boolean isInitialized();

	void logOut(Context context);

	/**
	 * Takes both an activity and a fragment, so the caller can start sign-in from either host.
	 */
	void startAuthentication(Activity activity, Fragment fragment);

	/**
	 * Any failure of the test upload reaches the caller as an exception.
	 */
	void testFileUpload(Context context, BackupFolder remoteFolder) throws Exception;

	/**
	 * @return Name of the uploaded file, as written to the upload history.
	 */
	String uploadFile(Context context, String localFilePath, boolean overwrite, boolean wifiUploadOnly,
			ContentValues fileMetadata, IProgressUpdater progressUpdater, BackupFile backupFile) throws Exception;
}
