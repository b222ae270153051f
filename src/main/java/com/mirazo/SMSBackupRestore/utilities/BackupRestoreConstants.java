package com.mirazo.SMSBackupRestore.utilities;

import android.net.Uri;
import android.provider.CallLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Content provider addresses read and written by backup, restore and delete.
 */
public final class BackupRestoreConstants {

	public static final Uri CALL_LOGS_CONTENT_URI = CallLog.Calls.CONTENT_URI;

	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");

	public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");

	/**
	 * Returns (creating it when needed) the id of the thread for the "recipient" query parameters.
	 */
	public static final Uri THREADS_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

	/**
	 * RCS chat messages of the Samsung messaging provider.
	 */
	public static final Uri RCS_CHAT_CONTENT_URI = Uri.parse("content://im/chat");

	/**
	 * RCS file transfers of the Samsung messaging provider; their data is read from
	 * content://im/ft_file/.
	 */
	public static final Uri RCS_FILES_URI = Uri.parse("content://im/ft");

	/**
	 * Numbers that older call logs stored in place of the presentation column: -1 unknown,
	 * -2 private, -3 payphone.
	 */
	public static final List<String> LEGACY_UNKNOWN_NUMBERS =
			Collections.unmodifiableList(Arrays.asList("-1", "-2", "-3"));

	private BackupRestoreConstants() {
	}
}
