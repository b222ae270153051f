package com.mirazo.SMSBackupRestore.utilities;

/**
 * Receives the progress of a long-running operation (backup, restore, upload, download, transfer).
 */
public interface IProgressUpdater {

	void incrementProgress();

	/**
	 * Starts a determinate progress at zero.
	 *
	 * @param message  Text shown with the progress.
	 * @param maxValue Maximum progress value.
	 * @param units    Unit (or number format) shown with the progress values.
	 */
	void resetProgress(CharSequence message, int maxValue, String units);

	void setIndeterminateProgress(CharSequence message);

	void setMaxProgressValue(int maxValue);

	void setProgressValue(int progress);
}
