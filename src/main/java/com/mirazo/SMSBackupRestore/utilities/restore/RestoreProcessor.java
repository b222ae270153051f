/*
 * Restores a list of backup files by summing their record counts, then calling the subclass hooks
 * in order: before the restore, once per file to load its XML, and after the restore. A wake lock
 * is held for the whole run. A static cancel flag, shared by every instance and cleared at the
 * start of each run, ends the per-file loop and skips the after-restore hook. When the run is
 * over, performUiOperationsAfterRestoreCompletion shows a chain of dialogs and then runs the
 * caller's UI action. Shared helpers turn XML attributes into ContentValues, compare record dates
 * and map exceptions to CustomException messages.
 */
package com.mirazo.SMSBackupRestore.utilities.restore;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.RestoreResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public abstract class RestoreProcessor {
	/**
	 * Static, so one cancel call stops whichever restore is running. performRestore checks it only
	 * after each file finishes loading.
	 */
	protected static boolean sCancelRestore;

	/**
	 * Same effect as cancelRestore.
	 */
	public static void cancelOperation() {
		cancelRestore();
	}
	
	public static void cancelRestore() {
		sCancelRestore = true;
	}

	public void performRestore(Context context, List<BackupFile> filesToRestore, RestoreOptions options, @NonNull IProgressUpdater progressUpdater,
			OperationResult operationResult) throws CustomException {
		
		// Cleared here so a cancel left over from an earlier run does not stop this one.
		sCancelRestore = false;
		
		try
		{
            // Released in the finally block, so the lock is freed even when a hook or loadXml
            // throws.
            WakeLocker.acquireLock(context);
            
            int messageCounter = 0;

            // A negative count means the count is unknown, and the total is then fixed at 10000.
            // For example, counts 120 and 80 give 200, while 120 and -1 give 10000.
            for (BackupFile file : filesToRestore) {
                int recordCount = file.getRecordCount();
                if (recordCount<0) {
                	messageCounter = 10000;
                    break;
                }
                messageCounter += recordCount;
            }

            performActionsBeforeRestore(context, progressUpdater, messageCounter, options);

            // Partial matches are prepared once, before any file is loaded, and only when a single
            // conversation is being restored.
            if (options.ConversationToRestore != null) {
                options.ConversationToRestore.preparePartialMatches();
            }

            RestoreResult operationTotalResult = getBackupRestoreOperationResult(operationResult);
            // This result must be enabled, or performUiOperationsAfterRestoreCompletion skips the
            // dialogs when it reads the messages result.
            operationTotalResult.setEnabled(true);

            for (BackupFile backup : filesToRestore) {
            	RestoreResult backupResult = loadXml(context, backup, options, progressUpdater);

                // The flag is checked after loadXml returns. A cancelled file's result is
                // therefore not added, and the remaining files are skipped.
                if (sCancelRestore) {
                    operationResult.setCancelled(true);
                    break;
                }

                operationTotalResult.addRestoreResult(backupResult);
            }

            // The after-restore hook runs only for a run that was not cancelled.
            if (!sCancelRestore) {
            	performActionsAfterRestore(context, progressUpdater, operationResult);
            }
		}
		finally
		{
			WakeLocker.releaseLock();
		}
	}

	protected abstract void performActionsBeforeRestore(Context context, @NonNull IProgressUpdater progressUpdater, int messageCounter,
			RestoreOptions options);

	protected abstract RestoreResult loadXml(Context context, BackupFile backup, RestoreOptions options, IProgressUpdater progressUpdater)
			throws CustomException;

	protected abstract RestoreResult getBackupRestoreOperationResult(OperationResult operationResult);

	protected abstract void performActionsAfterRestore(Context context, IProgressUpdater progressUpdater, OperationResult operationResult);

	public static void performUiOperationsAfterRestoreCompletion(Context context, OperationResult operationResult, Runnable uiAction) {
		// A cancelled run returns here without running uiAction.
		if (operationResult.isCancelled()) {
			return;
		}

		RestoreResult restoreResult = (RestoreResult) operationResult.getMessagesResult();
		
		// A missing or disabled messages result goes straight to uiAction. Otherwise the dialog
		// chain runs uiAction itself, so it is not called again here.
		if (restoreResult != null && restoreResult.isEnabled()) {
			showDraftsMessage(context, restoreResult, uiAction);
			DefaultSmsAppHelper.notifyAboutDefaultSmsApp(context);
		} else if (uiAction != null) {
			uiAction.run();
		}
	}
	
	private static void showDraftsMessage(final Context context, RestoreResult restoreResult, final Runnable uiAction) {
		// The drafts dialog's click handler continues the chain, so uiAction runs only after that
		// dialog is dismissed.
		if (restoreResult.getDraftsRestored()) {
			AlertDialogHelper.DisplayMessage(context, context.getString(R.string.draft_messages_restored), (dialog, which) -> warnAboutTextra(context, uiAction));
		} else {
			warnAboutTextra(context, uiAction);
		}
	}

	private static void warnAboutTextra(final Context context, final Runnable uiAction) {
		// The "do not remind" checkbox below sets this preference, which stops the warning from
		// appearing on later runs.
		if (!PreferenceHelper.getBooleanPreference(context, "disable_textra_warning")) {
			PackageManager packageManager = context.getPackageManager();

			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed.
				// The catch block then skips the warning and runs uiAction.
				packageManager.getPackageInfo("com.textra", 0);

				AlertDialogHelper.DisplayMessageWithCheckBox(context,
						context.getString(R.string.textra_warning), R.string.button_ok,
						(dialog, id, checkState) -> {
							if (checkState) {
								PreferenceHelper.setBooleanPreference(context,
										"disable_textra_warning", true);
							}

							if (uiAction != null) {
								uiAction.run();
							}
						}, 0, null, R.string.do_not_remind, false);
			} catch (PackageManager.NameNotFoundException e) {
				if (uiAction != null) {
					uiAction.run();
				}
			}
		} else if (uiAction != null) {
			uiAction.run();
		}
	}
	
	/**
	 * Returns true when the record's date is at or after dateOffset. A missing or unparsable date
	 * returns false. For example, an offset of 1000 with date "1500" gives true, and date "abc"
	 * logs and gives false.
	 */
	boolean recordIsNewerThanDate(long dateOffset, KXmlParser xmlParser) {
		String dateString = xmlParser.getAttributeValue("date");
		
		if (!Common.isNullOrEmpty(dateString)) {
			try {
				return (dateOffset <= Long.parseLong(dateString));
			} catch (NumberFormatException e) {
				LogHelper.logDebug("Invalid date: " + dateString);
			}
		}
		
		return false;
	}

    /**
     * Only columns present in columnList are written, and empty attribute values are skipped.
     * Critical columns then get a default value, so the insert still has a value for them.
     */
    void setContentValues(ContentValues contentValues, KXmlParser xmlParser,
                          HashMap<String, Integer> columnList, String[] standardColumns, String[] criticalColumns) {
        for (String column : standardColumns) {
            if (columnList.containsKey(column)) {
                String value = xmlParser.getAttributeValue(column);

                if (!Common.isNullOrEmpty(value)) {
                    contentValues.put(column, value);
                }
            }
        }

        // Add default values for critical columns (require non-null values) if none present
        for (String column : criticalColumns) {
            // For example, if a critical column is in columnList but its attribute was empty, the
            // first loop skipped it, so the default is put here.
            if (!contentValues.containsKey(column) && columnList.containsKey(column)) {
                LogHelper.logWarn(String.format("Entering default value for column %s", column));
                contentValues.put(column, Common.getDefaultColumnValue(column));
            }
        }
    }

	/**
	 * Always throws. Each exception type is logged with the record progress and then either
	 * rethrown or wrapped in a CustomException with a localized message.
	 */
	void handleException(Exception ex, Context context, String file, int messageCount, int totalRecords)
			throws CustomException {
		if (ex instanceof FileNotFoundException) {
            LogHelper.logError(context, "Restore failed", ex);
			LogHelper.logInfo("Could not find file - " + file);
			throw new CustomException(String.format(context.getString(R.string.file_not_found), file));
		} else if (ex instanceof StringIndexOutOfBoundsException || ex instanceof XmlPullParserException) {
            LogHelper.logError(context, "Restore failed", ex);
			LogHelper.logInfo("Count: " + messageCount + "/" + totalRecords);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		} else if (ex instanceof IOException) {
            LogHelper.logError(context, "Restore failed", ex);
			LogHelper.logInfo("Count: " + messageCount + "/" + totalRecords);
			throw new CustomException(String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
		} else if (ex instanceof BackupRestoreException) {
            LogHelper.logError(context, "Restore failed", ex);
			LogHelper.logInfo("Count: " + messageCount + "/" + totalRecords);
			// Rethrown unchanged so callers can still handle the specific exception type.
			throw (BackupRestoreException)ex;
		} else if (ex instanceof DefaultSmsAppException) {
            LogHelper.logError(context, "Restore failed", ex);
			LogHelper.logInfo("Count: " + messageCount + "/" + totalRecords);
			throw (DefaultSmsAppException)ex;
		} else if (ex instanceof SQLiteException){
            LogHelper.logError(context, "Restore failed", ex);
            LogHelper.logInfo("Count: " + messageCount + "/" + totalRecords);
            // The wipe_needed text is placed in front of the database error message inside the
            // general error string.
            throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                    context.getString(R.string.wipe_needed) + ex.getMessage()));
        } else {
            LogHelper.logError(context, "Restore failed", ex);
            LogHelper.logInfo("Count: " + messageCount + "/" + totalRecords);
            throw new CustomException(String.format(context.getString(R.string.error_during_restore), ex.getMessage()));
		}
	}
}
