package com.mirazo.SMSBackupRestore.exceptions;

import java.io.IOException;

/**
 * Because it is an IOException, it can pass through methods that declare only IOException.
 */
public class UploadAbortedException
	extends IOException {

	private static final long serialVersionUID = 3125572067593512498L;
	private boolean mCancelled;

	/***
	 * Exception thrown when cloud upload is aborted (or cancelled by user).
	 *
	 * @param cancelled True if upload was cancelled, else aborted
	 */
	public UploadAbortedException(boolean cancelled) {
		super(cancelled ? "Upload cancellation was requested by user" : "Upload cancelled because wifiOnly is enabled & there's no WiFi connection");
		// Tells a user cancellation apart from the wifiOnly abort without parsing the message.
		mCancelled = cancelled;
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
