package com.mirazo.SMSBackupRestore.models;

import android.content.Context;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.io.Serializable;

/**
 * One call log record. Natural ordering is newest first.
 */
public class CallDetail implements Comparable<CallDetail>, Serializable {

	private static final long serialVersionUID = 2905315946432360511L;

	private String mNumber;
	private String mName;
	private long mDate;
	/**
	 * Duration in seconds.
	 */
	private long mDuration;
	/**
	 * CallLog.Calls type (incoming, outgoing, missed...).
	 */
	private int mCallType;
	private int mSim;
	private BackupFile mBackupFile;

	public BackupFile getBackupFile() {
		return mBackupFile;
	}

	public int getCallType() {
		return mCallType;
	}

	public Long getDate() {
		return mDate;
	}

	public long getDuration() {
		return mDuration;
	}

	public String getName() {
		return mName;
	}

	public String getNumber() {
		return mNumber;
	}

	/**
	 * The number, or the "unknown" text for a call from an unknown or hidden number.
	 */
	public String getNumberForDisplay(Context context) {
		return Common.isUnknownNumber(mNumber) ? context.getString(R.string.unknown) : mNumber;
	}

	public void setBackupFile(BackupFile backupFile) {
		mBackupFile = backupFile;
	}

	public void setCallType(int callType) {
		mCallType = callType;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public void setSim(int sim) {
		mSim = sim;
	}

	// Sort in descending order of date
	@Override
	public int compareTo(CallDetail another) {
		return another.getDate().compareTo(this.getDate());
	}
}
