package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

/**
 * Counters, failure state and the optional settings shortcut shared by the result of a whole
 * operation (OperationResult) and the result of one data type (BackupRestoreOperationResult).
 * Serializable and Gson-serialisable, so results travel in Intents and are stored as JSON.
 */
public abstract class BaseOperationResult implements Serializable {

	private static final long serialVersionUID = 4218841209373851034L;

	private int mSuccessfulCount;
	private int mInvalidCount;
	private boolean mFailed;
	private String mMessage;
	/**
	 * Text, action and data URI of a button that opens the settings screen needed to fix a failure.
	 */
	private String mSettingsButtonText;
	private String mSettingsIntentAction;
	private String mSettingsIntentUri;

	public int getInvalidCount() {
		return mInvalidCount;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getSettingsButtonText() {
		return mSettingsButtonText;
	}

	public String getSettingsIntentAction() {
		return mSettingsIntentAction;
	}

	public String getSettingsIntentUri() {
		return mSettingsIntentUri;
	}

	public int getSuccessfulCount() {
		return mSuccessfulCount;
	}

	/**
	 * Records processed: the successful plus the invalid ones.
	 */
	public int getTotalCount() {
		return mSuccessfulCount + mInvalidCount;
	}

	public void incrementInvalidCount() {
		mInvalidCount++;
	}

	public void incrementSuccessfulCount() {
		mSuccessfulCount++;
	}

	public boolean isFailed() {
		return mFailed;
	}

	public void setFailed(boolean failed) {
		mFailed = failed;
	}

	public void setInvalidCount(int invalidCount) {
		mInvalidCount = invalidCount;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setSettingsButtonText(String settingsButtonText) {
		mSettingsButtonText = settingsButtonText;
	}

	public void setSettingsIntentAction(String settingsIntentAction) {
		mSettingsIntentAction = settingsIntentAction;
	}

	public void setSettingsIntentUri(String settingsIntentUri) {
		mSettingsIntentUri = settingsIntentUri;
	}

	public void setSuccessfulCount(int successfulCount) {
		mSuccessfulCount = successfulCount;
	}
}
