package com.mirazo.SMSBackupRestore.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.databinding.OperationResultDialogBinding;
import com.mirazo.SMSBackupRestore.databinding.OperationResultTableRowBinding;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.exceptions.LocalBackupFolderException;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a whole operation (backup, restore, transfer, delete or upload; see FileOperation).
 * It holds one BackupRestoreOperationResult per data type, and its own counters are used by
 * operations on files (deleted or uploaded files). Serializable and Gson-serialisable: it travels
 * in Intents and is stored as JSON in the last backup result preferences.
 */
public class OperationResult extends BaseOperationResult {

	private static final long serialVersionUID = -6216870497340318716L;

	/**
	 * The backup could not write to its local folder (retried once in the default folder).
	 */
	private static final int FAILURE_TYPE_LOCAL_FOLDER = 1;
	/**
	 * The existing archive file could not be opened with the current password.
	 */
	private static final int FAILURE_TYPE_OLD_ARCHIVE_PASSWORD = 5;

	private int mFileOperation;
	private final long mDate;
	private int mBackupType;
	private boolean mCancelled;
	private final BackupRestoreOperationResult mCallsResult;
	private final BackupRestoreOperationResult mMessagesResult;
	private UploadBackupTaskResult mUploadBackupTaskResult;
	private String mExceptionMessage;
	private int mFailureType;
	private boolean mShowSendLogButton = true;
	private boolean mShowBackupFolderSettingsButton;
	private boolean mRestoreNeedsDefaultSmsApp;
	private int mFilesDeleted;
	private int mFilesPending;
	private boolean mHasDateFilter;

	/**
	 * @param fileOperation One of the FileOperation codes. A restore gets RestoreResult per data type.
	 */
	public OperationResult(int fileOperation) {
		mFileOperation = fileOperation;
		mDate = System.currentTimeMillis();

		if (fileOperation == FileOperation.Restore) {
			mCallsResult = new RestoreResult("calls");
			mMessagesResult = new RestoreResult("sms");
		} else {
			mCallsResult = new BackupRestoreOperationResult("calls");
			mMessagesResult = new BackupRestoreOperationResult("sms");
		}
	}

	/**
	 * Builds the summary shown in the result dialog: the message (if any) and one row per data type,
	 * plus deleted files and upload destinations for a backup, or the file counts of a delete or
	 * upload.
	 */
	@SuppressLint("SwitchIntDef")
	public View generateOperationResultDialogView(Context context) {
		OperationResultDialogBinding binding = OperationResultDialogBinding.inflate(LayoutInflater.from(context));

		String message = TextUtils.isEmpty(mExceptionMessage) ? getMessage() : mExceptionMessage;
		if (TextUtils.isEmpty(message)) {
			binding.operationResultMessageTextView.setVisibility(View.GONE);
		} else {
			binding.operationResultMessageTextView.setText(message);
			binding.operationResultMessageTextView.setVisibility(View.VISIBLE);
		}

		List<CharSequence> labels = new ArrayList<>();
		List<CharSequence> values = new ArrayList<>();

		switch (mFileOperation) {
			case FileOperation.Restore:
				addRestoreResult(context, binding.operationResultTableLayout, mCallsResult, R.string.calls, labels, values);
				addRestoreResult(context, binding.operationResultTableLayout, mMessagesResult, R.string.messages, labels, values);
				break;

			case FileOperation.DeleteBackups:
				labels.add(context.getString(R.string.successful));
				values.add(String.valueOf(getSuccessfulCount()));
				if (getInvalidCount() > 0) {
					labels.add(context.getString(R.string.failed));
					values.add(String.valueOf(getInvalidCount()));
				}
				break;

			case FileOperation.Upload:
				labels.add(context.getString(R.string.uploaded));
				values.add(String.valueOf(getSuccessfulCount()));
				if (mFilesPending > 0) {
					labels.add(context.getString(R.string.pending));
					values.add(String.valueOf(mFilesPending));
				}
				break;

			default:
				if (mCallsResult.isEnabled()) {
					labels.add(context.getString(R.string.calls));
					values.add(mCallsResult.getResultForDisplay(context));
				}

				if (mMessagesResult.isEnabled()) {
					labels.add(context.getString(R.string.messages));
					values.add(mMessagesResult.getResultForDisplay(context));
				}

				if (mFileOperation == FileOperation.Backup) {
					if (mFilesDeleted > 0) {
						labels.add(context.getString(R.string.files_deleted));
						values.add(String.valueOf(mFilesDeleted));
					}

					if (mUploadBackupTaskResult != null) {
						addUploadResult(context, "send_backup_email", R.string.email, "Email", labels, values);
						addUploadResult(context, "send_backup_dropbox", R.string.dropbox, "Dropbox", labels, values);
						addUploadResult(context, "send_backup_drive", R.string.google_drive, "GoogleDrive", labels, values);
						addUploadResult(context, "send_backup_one_drive", R.string.one_drive, "OneDrive", labels, values);
						addUploadResult(context, "send_backup_web_dav", R.string.web_dav, "WebDAV", labels, values);
					}
				}
				break;
		}

		OperationResultTableRowBinding[] rows = new OperationResultTableRowBinding[] {
				binding.operationResultRow1, binding.operationResultRow2, binding.operationResultRow3,
				binding.operationResultRow4, binding.operationResultRow5, binding.operationResultRow6,
				binding.operationResultRow7, binding.operationResultRow8, binding.operationResultRow9 };

		for (int index = 0; index < rows.length; index++) {
			OperationResultTableRowBinding row = rows[index];
			if (index < labels.size()) {
				row.operationResultRowCategoryText.setText(labels.get(index));
				row.operationResultRowCategoryValue.setText(values.get(index));
				// The per-type results hold clickable spans (invalid records, failure details).
				row.operationResultRowCategoryValue.setMovementMethod(LinkMovementMethod.getInstance());
				row.getRoot().setVisibility(View.VISIBLE);
			} else {
				row.getRoot().setVisibility(View.GONE);
			}
		}

		return binding.getRoot();
	}

	public int getBackupType() {
		return mBackupType;
	}

	public BackupRestoreOperationResult getCallsResult() {
		return mCallsResult;
	}

	/**
	 * Start time of the operation, also used as the backup date.
	 */
	public long getDate() {
		return mDate;
	}

	/**
	 * All error texts of the operation, one per line: the exception, the failures of each data type
	 * and the upload errors.
	 */
	public CharSequence getErrors() {
		List<String> errors = new ArrayList<>();

		addError(errors, mExceptionMessage);

		if (isFailed()) {
			addError(errors, getMessage());
		}

		if (mCallsResult.isFailed()) {
			addError(errors, mCallsResult.getMessage());
		}

		if (mMessagesResult.isFailed()) {
			addError(errors, mMessagesResult.getMessage());
		}

		if (mUploadBackupTaskResult != null) {
			addError(errors, mUploadBackupTaskResult.getErrors());
		}

		return TextUtils.join(System.lineSeparator(), errors);
	}

	/**
	 * Null when the operation did not stop on an exception.
	 */
	public String getExceptionMessage() {
		return mExceptionMessage;
	}

	public int getFailureType() {
		return mFailureType;
	}

	public int getFileOperation() {
		return mFileOperation;
	}

	public int getFilesDeleted() {
		return mFilesDeleted;
	}

	public int getFilesPending() {
		return mFilesPending;
	}

	public BackupRestoreOperationResult getMessagesResult() {
		return mMessagesResult;
	}

	/**
	 * Records processed by the operation and both data types.
	 */
	@Override
	public int getTotalCount() {
		return super.getTotalCount() + mCallsResult.getTotalCount() + mMessagesResult.getTotalCount();
	}

	public int getTotalSuccessfulCount() {
		return getSuccessfulCount() + mCallsResult.getSuccessfulCount() + mMessagesResult.getSuccessfulCount();
	}

	public UploadBackupTaskResult getUploadBackupTaskResult() {
		return mUploadBackupTaskResult;
	}

	/**
	 * True when the operation failed, stopped on an exception, or a data type failed.
	 */
	public boolean hasFailed() {
		return isFailed() || mExceptionMessage != null || mCallsResult.isFailed() || mMessagesResult.isFailed();
	}

	/**
	 * True when the operation failed or an upload ended with an error.
	 */
	public boolean hasErrors() {
		return hasFailed() || (mUploadBackupTaskResult != null && mUploadBackupTaskResult.getErrors() != null);
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public boolean restoreNeedsDefaultSmsApp() {
		return mRestoreNeedsDefaultSmsApp;
	}

	public void setBackupType(int backupType) {
		mBackupType = backupType;
	}

	public void setCancelled(boolean cancelled) {
		mCancelled = cancelled;
	}

	/**
	 * Records the exception's message. A local folder failure and a wrong archive password also set
	 * the failure type, which selects the action offered on the error card.
	 */
	public void setExceptionMessage(Exception e) {
		String message = e.getLocalizedMessage();
		mExceptionMessage = TextUtils.isEmpty(message) ? e.toString() : message;

		if (e instanceof LocalBackupFolderException) {
			mFailureType = FAILURE_TYPE_LOCAL_FOLDER;
		} else if (e instanceof IncorrectEncryptionPasswordException) {
			mFailureType = FAILURE_TYPE_OLD_ARCHIVE_PASSWORD;
		}
	}

	public void setFailureType(int failureType) {
		mFailureType = failureType;
	}

	public void setFileOperation(int fileOperation) {
		mFileOperation = fileOperation;
	}

	public void setFilesDeleted(int filesDeleted) {
		mFilesDeleted = filesDeleted;
	}

	public void setFilesPending(int filesPending) {
		mFilesPending = filesPending;
	}

	public void setHasDateFilter(boolean hasDateFilter) {
		mHasDateFilter = hasDateFilter;
	}

	public void setRestoreNeedsDefaultSmsApp(boolean restoreNeedsDefaultSmsApp) {
		mRestoreNeedsDefaultSmsApp = restoreNeedsDefaultSmsApp;
	}

	public void setShowBackupFolderSettingsButton(boolean showBackupFolderSettingsButton) {
		mShowBackupFolderSettingsButton = showBackupFolderSettingsButton;
	}

	public void setShowSendLogButton(boolean showSendLogButton) {
		mShowSendLogButton = showSendLogButton;
	}

	public void setUploadBackupTaskResult(UploadBackupTaskResult uploadBackupTaskResult) {
		mUploadBackupTaskResult = uploadBackupTaskResult;
	}

	public boolean showBackupFolderSettingsButton() {
		return mShowBackupFolderSettingsButton;
	}

	public boolean showSendLogButton() {
		return mShowSendLogButton;
	}

	/**
	 * False when the backup could not be written to its local folder.
	 */
	public boolean wasLocalSuccessful() {
		return mFailureType != FAILURE_TYPE_LOCAL_FOLDER;
	}

	private static void addError(List<String> errors, String error) {
		if (!TextUtils.isEmpty(error) && !errors.contains(error)) {
			errors.add(error);
		}
	}

	/**
	 * A restored data type gets its detailed table (records in backup, restored, duplicates...). A
	 * result read back from JSON is a plain BackupRestoreOperationResult and gets one row.
	 */
	private static void addRestoreResult(Context context, TableLayout tableLayout, BackupRestoreOperationResult result,
			int titleResourceId, List<CharSequence> labels, List<CharSequence> values) {
		if (!result.isEnabled()) {
			return;
		}

		if (result instanceof RestoreResult) {
			((RestoreResult) result).addResultToTable(context, tableLayout, context.getString(titleResourceId));
		} else {
			labels.add(context.getString(titleResourceId));
			values.add(result.getResultForDisplay(context));
		}
	}

	private void addUploadResult(Context context, String preferenceKey, int labelResourceId, String cloudType,
			List<CharSequence> labels, List<CharSequence> values) {
		if (PreferenceHelper.getBooleanPreference(context, preferenceKey)) {
			labels.add(context.getString(labelResourceId));
			values.add(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, cloudType));
		}
	}
}
