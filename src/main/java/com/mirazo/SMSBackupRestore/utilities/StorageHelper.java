/*
 * Measures free and total space on the device's storage volumes and picks a folder to write to.
 * findLocationWithSpace and findLocationWithMostSpace both probe candidate folders (the user's
 * backup folder, the default backup folder, the app folder on a second external volume, the
 * internal files dir) through getAvailableStorage. That method uses StatFs for plain paths and
 * fstatvfs on an opened descriptor for provider tree URIs. Device-wide totals add up the
 * per-volume figures, leaving out public storage when it is emulated so the same space is not
 * counted twice. Those totals feed the default cleanup threshold and the low-space card check; no
 * state is kept between calls.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.PhoneStorageActivity;

import java.io.File;
import java.util.Locale;

/*
 * Helper class providing methods that manage free space availability
 */
public class StorageHelper {
	public static final int DEFAULT_MIN_STORAGE_MB = 500;

	/**
	 * Finds a location that has the specified space.
	 */
	public static String findLocationWithSpace(Context context,
											   long requiredStorage) {
		// The user's folder is tried first, but only when the permission check passes for it.
		String userSelectedPath = BackupFileHelper.Instance()
				.getBackupFolder(context);

		// If user selected folder has enough space, use that
		if (PermissionManager.checkPermissionsForLocalStorage(context, userSelectedPath)) {
			// The comparison is strict, so a folder with exactly requiredStorage bytes free is
			// passed over.
			if (getAvailableStorage(context, userSelectedPath) > requiredStorage) {
				LogHelper.logDebug("Using user selected folder for downloads - "
						+ userSelectedPath);
				return userSelectedPath;
			}
		}

		// Otherwise, try the default folder
		String defaultFolderPath = BackupFileHelper.Instance()
				.getDefaultBackupFolder(context);
		// A default path equal to the user's path is skipped, so a user folder that failed the
		// permission check is not measured here either.
		if (!defaultFolderPath.equals(userSelectedPath)) {
			if (getAvailableStorage(context, defaultFolderPath) > requiredStorage) {
				LogHelper.logDebug("Using default folder for downloads - "
						+ defaultFolderPath);
				return defaultFolderPath;
			}
		}

		// Try external sd card app-specific folder
		String externalFolderPath = getExternalAppSpecificFolder(context);
		// getExternalAppSpecificFolder returns null when there is no second external volume, which
		// skips this candidate.
		if (!TextUtils.isEmpty(externalFolderPath) && getAvailableStorage(context, externalFolderPath) > requiredStorage) {
			LogHelper
					.logDebug("Using external sd card app folder for downloads - "
							+ externalFolderPath);
			return externalFolderPath;
		}

		LogHelper.logWarn("Could not find any locations with "
				+ requiredStorage + " bytes free");
		// Null means none of the candidates had more than requiredStorage free, so callers must
		// handle it.
		return null;
	}

	/**
	 * Gets the available free storage at the specified location.
	 * Storage location should be a folder or else the contained storage
	 * device will be seen instead.
	 */
	public static long getAvailableStorage(Context context, String backupPath) {
		// Paths that pathUsesDocumentProvider accepts go through the content resolver below
		// instead of StatFs.
		if (!BackupFileHelper.pathUsesDocumentProvider(backupPath)) {
			try {
				File target = new File(backupPath);
				// StatFs needs an existing path, so a missing folder is created first. A failed
				// mkdirs is only logged, and any exception from StatFs below makes the method
				// return 0.
				if (!target.exists()) {
					LogHelper.logDebug("Path doesn't exist, so creating it");
					if (!target.mkdirs()) {
						LogHelper
								.logError(context, "Could not create path");
					}
				}

				StatFs status = new StatFs(backupPath);
				long blockSize = status.getBlockSizeLong();
				long availableBlocks = status.getAvailableBlocksLong();
				// Example: 1,000,000 available blocks of 4096 bytes gives 4,096,000,000 bytes.
				return availableBlocks * blockSize;
			} catch (IllegalArgumentException e) {
				LogHelper.logError(context, "Could not get available storage", e);
			} catch (RuntimeException e) {
				// Ignored, no free space is reported
			}

			// Returning 0 on error makes an unreadable location look full, so
			// findLocationWithSpace passes it over.
			return 0;
		}

		DocumentFile backupFolder = BackupFileHelper.Instance()
				.getDocumentFileFromTreeUri(context, backupPath);
		try {
			// Opening the tree URI's descriptor read-only lets fstatvfs query the volume behind
			// the provider.
			ParcelFileDescriptor pfd = context.getContentResolver()
					.openFileDescriptor(backupFolder.getUri(), "r");
			if (pfd != null) {
				try {
					StructStatVfs vfsStats = Os.fstatvfs(pfd.getFileDescriptor());
					return vfsStats.f_bsize * vfsStats.f_bavail;
				} finally {
					// Closing in finally releases the descriptor even when fstatvfs throws.
					pfd.close();
				}
			} else {
				LogHelper.logError(context,
						"Could not get available storage for path "
								+ backupPath + " - PFD is null.");
			}
		} catch (Exception e) {
			// Any failure, whether opening the descriptor or reading its stats, is logged and
			// yields 0.
			LogHelper.logError(context, "Could not get available storage", e);
		}

		return 0L;
	}
	
	/**
	 * Returns a two-element array of volume root and app-specific folder for the second entry of
	 * getExternalFilesDirs, or null when there is none or it cannot be parsed.
	 */
	public static File[] getExternalStorageCardPaths(Context context) {
		try {
			File[] dirs = context.getExternalFilesDirs(null);

			// If only one (or zero) folders are found, SD card doesn't exist
			if (dirs.length <= 1) {
				LogHelper.logDebug("No external storage card found.");
				return null;
			}

			File[] foldersFound = new File[2];
			// Climbing four parents goes from the app folder to the volume root, e.g.
			// /storage/ABCD-1234/Android/data/pkg/files becomes /storage/ABCD-1234. A null entry
			// or parent throws and lands in the catch, which returns null.
			foldersFound[0] = dirs[1].getParentFile().getParentFile()
					.getParentFile().getParentFile();
			foldersFound[1] = dirs[1];

			return foldersFound;
		} catch (Exception e) {
			LogHelper.logDebug("Couldn't parse external app folder to get external SD Card.");
			return null;
		}
	}

	/**
	 * Gets the threshold of free space currently being maintained. 0 means that
	 * folder-based threshold is not being used.
	 */
	public static String getCurrentThresholdForDisplay(Context context) {
		// The preference is in megabytes.
		int thresholdMB = PreferenceHelper.getIntPreference(context, "storage_threshold_value");
		if (thresholdMB == 0) {
			return context.getString(R.string.do_not_delete);
		} else if ((thresholdMB > 1000) && ((thresholdMB % 1024) == 0)) {
			// Display in GB if folder threshold is feasibly over 1000MB
			return context.getString(R.string.one_space_two,
					String.valueOf(Math.max(thresholdMB / 1024, 1)),
					context.getString(R.string.storage_unit_gb));
		} else {
			// Values of 1000 or less, or values that are not exact multiples of 1024, stay in MB.
			// For example, 1500 shows as 1500 MB, while 2048 takes the branch above and shows as 2
			// GB.
			return context.getString(R.string.one_space_two,
					String.valueOf(thresholdMB),
					context.getString(R.string.storage_unit_mb));
		}
	}

	/**
	 * Compares the SD card app folder, the internal files dir and the default public folder in
	 * that order. Every comparison is strict, so a tie keeps the earlier candidate.
	 */
	public static String findLocationWithMostSpace(Context context) {
		long maxSpace = 0;
		String bestPath = null;

		String externalPath = getExternalAppSpecificFolder(context);
		if (!TextUtils.isEmpty(externalPath)) {
				long externalSpace = StorageHelper.getAvailableStorage(context, externalPath);
				LogHelper.logDebug(String.format(Locale.US, "App folder on external sd card at path %1s has %2d bytes of free space.", externalPath, externalSpace));
				// The SD card folder becomes the first pick even at 0 bytes, so it wins when the
				// others also report 0.
				maxSpace = externalSpace;
				bestPath = externalPath;
		}

		String internalAppSpecificPath = context.getFilesDir().getAbsolutePath();
		long internalAppSpecificSpace = StorageHelper.getAvailableStorage(context, internalAppSpecificPath);
		LogHelper.logDebug(String.format(Locale.US, "App folder on internal storage at path %1s has %2d bytes of free space.", internalAppSpecificPath, internalAppSpecificSpace));
		if (internalAppSpecificSpace > maxSpace) {
			bestPath = internalAppSpecificPath;
			maxSpace = internalAppSpecificSpace;
		}

		// Check 'public' location with default backup path 
		String defaultPublicPath = BackupFileHelper.Instance().getDefaultBackupFolder(context);
		long defaultPublicSpace = StorageHelper.getAvailableStorage(context, defaultPublicPath);
		LogHelper.logDebug(String.format(Locale.US, "Default app folder on public storage at path %1s has %2d bytes of free space.", defaultPublicPath, defaultPublicSpace));
		if (defaultPublicSpace > maxSpace) {
			bestPath = defaultPublicPath;
		}

		// Fall back to the default public path if no path was found, otherwise make sure a file path ends with a separator
		if (TextUtils.isEmpty(bestPath)) {
			// This is reached only when there is no SD card folder and both other measurements
			// were 0 or less.
			LogHelper.logDebug("Using default app folder on public storage as the storage location");
			bestPath = BackupFileHelper.Instance().getDefaultBackupFolder(context);
		} else {
			if (!bestPath.endsWith("/") && !bestPath.startsWith("content://")) {
				bestPath += "/";
			}
			LogHelper.logDebug(String.format(Locale.US, "Using path %s as the storage location", bestPath));
		}

		return bestPath;
	}

	/**
	 * The result is negative when backups use less than the threshold. Example: 600 MB used with a
	 * 500 MB threshold gives 100 MB (104,857,600 bytes) over.
	 */
	public static long getTotalBytesOverThreshold(Context context) {
		long thresholdBytes = getStorageThreshold(context);
		return BackupFileHelper.Instance().getBackupFileUsage(context).getTotalBytes() - thresholdBytes;
	}

	public static long getTotalStorage(Context context) {
		long externalStorageSize = getTotalStorageExternalMemory(context);
		long internalStorageSize = getTotalStorageInternalMemory(context);
		long sdCardStorageSize = getTotalStorageSDCard(context);

		// Don't count this if external storage is emulated since it would be double counted
		if (Environment.isExternalStorageEmulated()) {
			externalStorageSize = 0;
		}

		return externalStorageSize + internalStorageSize + sdCardStorageSize;
	}

	public static boolean shouldShowStorageManagementCard(Context context) {
		// 500 * 1024 * 1024 is 524,288,000 bytes, which fits in an int. The card also requires the
		// preference, which defaults to true when unset.
		return (getTotalFreeStorage(context) < (500 * 1024 * 1024))
				&& (PreferenceHelper.getBooleanPreference(context, "show_storage_management_card", true));
	}

	public static String getExternalAppSpecificFolder(Context context) {
		File[] storageCardPaths = getExternalStorageCardPaths(context);

		if ((storageCardPaths != null) && (storageCardPaths.length >= 2)) {
			// The path gets a trailing slash, so callers can append file names directly.
			return storageCardPaths[1].getAbsolutePath() + "/";
		}

		return null;
	}

	/**
	 * Example: 1536 gives exp 1, letter K and 1.5 KB; 5,000,000 gives exp 2, letter M and
	 * 5,000,000 / 1,048,576, shown as 4.8 MB. Values below 1024, including 0, print as plain
	 * bytes.
	 */
	public static String getSizeDisplay(long bytes) {
		int unit = 1024;
		if (bytes < unit) return bytes + " B";
		// exp is floor(log base 1024 of bytes), and exp-1 indexes the unit letters starting at K.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp-1) + "";
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

    private static long getStorageThreshold(Context context) {
        if (PreferenceHelper.preferenceExists(context, "storage_threshold_value")) {
            // Multiplying by long literals keeps the megabytes-to-bytes conversion out of int
            // overflow; 500 becomes 524,288,000.
            return PreferenceHelper.getIntPreference(context, "storage_threshold_value") * 1024L * 1024L;
        } else {
			// Without a stored value, the threshold is 5% of total capacity, capped at
			// DEFAULT_STORAGE_MAX_BYTES. For example, a 64 GiB total gives about 3,435,973,837
			// bytes before the cap.
			return Math.min((long)(getTotalStorage(context) * 0.05F), PhoneStorageActivity.DEFAULT_STORAGE_MAX_BYTES);
        }
    }

	/**
	 * Sums free space over the SD card app folder, the internal files dir and, only when not
	 * emulated, public storage.
	 */
	private static long getTotalFreeStorage(Context context) {
		long externalStorageTotalFree = 0;
		long externalSDCardFree = 0;
		long internalStorageFree = 0;

		String storageCardFolderPath = getExternalAppSpecificFolder(context);

		if (!TextUtils.isEmpty(storageCardFolderPath)) {
			externalSDCardFree = getAvailableStorage(context, storageCardFolderPath);
			LogHelper.logDebug(String.format(Locale.US, "External sd card has %s of free space.", getSizeDisplay(externalSDCardFree)));
		}

		String internalStoragePath = context.getFilesDir().getAbsolutePath();
		internalStorageFree = getAvailableStorage(context, internalStoragePath);
		LogHelper.logDebug(String.format(Locale.US, "Internal storage has %s of free space.", getSizeDisplay(internalStorageFree)));

		// Don't count this if external storage is emulated since it would be double counted
		if (!Environment.isExternalStorageEmulated()) {
			// The default backup folder stands in for the whole public volume, and
			// getAvailableStorage may create it if missing.
			String externalStorageCardPath = BackupFileHelper.Instance().getDefaultBackupFolder(context);
			externalStorageTotalFree = getAvailableStorage(context, externalStorageCardPath);
			LogHelper.logDebug(String.format(Locale.US, "Public storage has %s of free space", getSizeDisplay(externalStorageTotalFree)));
		}

		LogHelper.logDebug(String.format(Locale.US, "Total free space %s", getSizeDisplay(externalSDCardFree + internalStorageFree + externalStorageTotalFree)));
		return externalSDCardFree + internalStorageFree + externalStorageTotalFree;
	}

	private static long getTotalStorageExternalMemory(Context context) {

		String externalMemoryPath = BackupFileHelper.getExternalStorageDirectory();

		return getTotalStorageInPath(externalMemoryPath, context);
	}

	/**
	 * Unlike getAvailableStorage, this does not create missing folders and catches only
	 * IllegalArgumentException.
	 */
	private static long getTotalStorageInPath(String path, Context context) {
		try {
			StatFs status = new StatFs(path);
			long blockSize = status.getBlockSizeLong();
			long totalBlocks = status.getBlockCountLong();

			return totalBlocks * blockSize;
		} catch (IllegalArgumentException e) {
			LogHelper.logError(context, "Could not find total storage in: " + path, e);
		}
		// A volume that cannot be read adds 0 to getTotalStorage.
		return 0;
	}
	
	private static long getTotalStorageInternalMemory(Context context) {
		return getTotalStorageInPath(context.getFilesDir().getAbsolutePath(), context);
	}

	private static long getTotalStorageSDCard(Context context) {
		String storageCardFolderPath = getExternalAppSpecificFolder(context);

		if (TextUtils.isEmpty(storageCardFolderPath)) {
			// With no SD card, this volume contributes nothing to the total.
			return 0;
		}

		return getTotalStorageInPath(storageCardFolderPath, context);
	}
}
