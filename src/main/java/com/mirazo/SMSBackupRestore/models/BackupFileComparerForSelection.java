package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders backup files by cloud id, or by folder, name and backup set, so that a sorted list of
 * selected files can be searched with Collections.binarySearch.
 */
public class BackupFileComparerForSelection implements Comparator<BackupFile> {

	@Override
	public int compare(BackupFile lhs, BackupFile rhs) {
		return lhs.compareForFileSelection(rhs);
	}
}
