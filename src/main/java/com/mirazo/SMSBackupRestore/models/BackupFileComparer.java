package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders backup files by the sort order chosen in the file list ("backup_file_sort_order"):
 * 1 name ascending, 2 name descending, 3 date ascending, 4 (and unset) date descending.
 */
public class BackupFileComparer implements Comparator<BackupFile> {

	private final int mSortOrder;
	private final boolean mFoldersFirst;

	public BackupFileComparer(int sortOrder) {
		this(sortOrder, false);
	}

	/**
	 * @param foldersFirst Whether folders come before files (when a folder is being selected).
	 */
	public BackupFileComparer(int sortOrder, boolean foldersFirst) {
		mSortOrder = sortOrder;
		mFoldersFirst = foldersFirst;
	}

	@Override
	public int compare(BackupFile lhs, BackupFile rhs) {
		if (mFoldersFirst) {
			boolean lhsIsFolder = lhs.isFolder();
			boolean rhsIsFolder = rhs.isFolder();
			if (lhsIsFolder != rhsIsFolder) {
				return lhsIsFolder ? -1 : 1;
			}
		}

		switch (mSortOrder) {
			case 1:
				return compareNames(lhs, rhs);
			case 2:
				return compareNames(rhs, lhs);
			case 3:
				return compareDates(lhs, rhs);
			default:
				return compareDates(rhs, lhs);
		}
	}

	private static int compareDates(BackupFile lhs, BackupFile rhs) {
		int result = lhs.getLastModified().compareTo(rhs.getLastModified());
		return result != 0 ? result : compareNames(lhs, rhs);
	}

	private static int compareNames(BackupFile lhs, BackupFile rhs) {
		String lhsName = lhs.getFileName() != null ? lhs.getFileName() : "";
		String rhsName = rhs.getFileName() != null ? rhs.getFileName() : "";
		return lhsName.compareToIgnoreCase(rhsName);
	}
}
