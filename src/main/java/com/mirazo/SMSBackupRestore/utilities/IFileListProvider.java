package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;

/**
 * A storage location (local storage or a cloud service) whose backup files and folders can be
 * listed and browsed.
 */
public interface IFileListProvider {

	void cancelSearch();

	BackupFolder createFolder(Context context, BackupFolder parentFolder, String newFolderName) throws Exception;

	BackupFileListResult getBackupFilesInFolder(Context context, BackupFolder folder, boolean includeFolders) throws Exception;

	String getFolderForDisplay(Context context, String folder, String defaultFolder);

	BackupFolder getInitialFolder(Context context);

	String getProviderName(Context context);

	boolean isFolderCreationSupported();
}
