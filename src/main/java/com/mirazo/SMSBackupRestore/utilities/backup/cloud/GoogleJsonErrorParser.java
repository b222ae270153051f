/*
 * Turns Google API JSON errors from a backup upload into an upload status and a message for the
 * user, and answers yes/no questions about such errors for the upload code.
 * getJsonErrorResponseForBackup maps the HTTP code to a status and a localized string, and for 403
 * it also uses the reason of the first listed error. The three boolean checks read the same
 * details from a GoogleJsonResponseException. Every method catches and logs its own exceptions, so
 * callers get a fallback result instead of a throw: the status and message reached so far, or
 * false.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.List;

public class GoogleJsonErrorParser
{
	/**
	 * Immutable pair of status and message. The private constructor means only the parser creates
	 * it, and getUploadStatus is package-private so only code in this package reads the status.
	 */
	public static class GoogleApiJsonErrorResponse
	{
		private final int mUploadStatus;
		private final String mUserFriendlyMessage;

		private GoogleApiJsonErrorResponse(int uploadStatus, String userFriendlyMessage)
		{
			this.mUploadStatus = uploadStatus;
			this.mUserFriendlyMessage = userFriendlyMessage;
		}

		public String getUserFriendlyMessage()
		{
			return this.mUserFriendlyMessage;
		}

		int getUploadStatus()
		{
			return this.mUploadStatus;
		}
	}

	private static final int ERROR_CODE_REQUEST_ENTITY_TOO_LARGE = 413;
	private static final int ERROR_CODE_BAD_REQUEST = 400;

	private static final String QUOTA_EXCEEDED_V3 = "storageQuotaExceeded";
	private static final String QUOTA_EXCEEDED_V2 = "quotaExceeded";
	
	private static final String RATE_LIMIT_EXCEEDED = "rateLimitExceeded";
	private static final String USER_RATE_LIMIT_EXCEEDED = "userRateLimitExceeded";
	private static final String APP_NOT_CONFIGURED = "appNotConfigured";
	private static final String APP_BLACKLISTED = "appBlacklisted";
	private static final String INSUFFICIENT_FILE_PERMISSIONS = "insufficientFilePermissions";
	private static final String APP_ACCESS = "appAccess";
	private static final String SHARING_RATE_LIMIT_EXCEEDED = "sharingRateLimitExceeded";
	private static final String DAILY_LIMIT_EXCEEDED = "dailyLimitExceeded";

	/**
	 * Returns null only for a null error. Codes and reasons not listed below keep STATUS_FAILED and
	 * the server's own message. Other statuses are STATUS_ENTITY_TOO_LARGE (request too large),
	 * STATUS_STORAGE_FULL (over quota) and STATUS_NEED_AUTH (unauthorized).
	 */
	public static GoogleApiJsonErrorResponse getJsonErrorResponseForBackup(GoogleJsonError exception, Context context, String fileName)
	{
		if (exception == null)
		{
			return null;
		}

		// Status is set before the message so that it is kept if building the message fails
		int uploadStatus = UploadBackupTaskResult.STATUS_FAILED;
		String userFriendlyMessage = exception.getMessage();

		try
		{
			// Codes 400 and 500 only change the message and keep STATUS_FAILED. Codes 413 and 401,
			// and the quota reasons under 403, also change the status.
			switch (exception.getCode())
			{
				case ERROR_CODE_BAD_REQUEST:
					// Bad request
					userFriendlyMessage = context.getString(R.string.something_went_wrong_send_logs);
					break;
				case ERROR_CODE_REQUEST_ENTITY_TOO_LARGE:
					uploadStatus = UploadBackupTaskResult.STATUS_ENTITY_TOO_LARGE;
					userFriendlyMessage = context.getString(R.string.email_too_big_use_drive_or_dropbox);
					break;
				case 403: // Forbidden
					List<GoogleJsonError.ErrorInfo> errors = exception.getErrors();
					if (errors != null && !errors.isEmpty()) 
					{
						// Only the first error's reason is read. For example, code 403 with
						// reasons ["userRateLimitExceeded", "quotaExceeded"] gives the busy
						// message and STATUS_FAILED, not STATUS_STORAGE_FULL.
						String errorReason = errors.get(0).getReason();
						if (!TextUtils.isEmpty(errorReason))
						{
							// A 403 whose reason is outside these lists keeps STATUS_FAILED and
							// the server's message, as does a 403 with no errors or an empty
							// reason.
							switch (errorReason)
							{
								case QUOTA_EXCEEDED_V2:
								case QUOTA_EXCEEDED_V3:
									uploadStatus = UploadBackupTaskResult.STATUS_STORAGE_FULL;
									userFriendlyMessage = context.getString(R.string.cloud_over_quota,
											context.getString(R.string.google_drive));
									break;
								case RATE_LIMIT_EXCEEDED:
								case DAILY_LIMIT_EXCEEDED:
								case USER_RATE_LIMIT_EXCEEDED:
								case SHARING_RATE_LIMIT_EXCEEDED:
									userFriendlyMessage = context.getString(R.string.server_busy_try_again);
									break;
								case APP_NOT_CONFIGURED:
								case APP_ACCESS:
								case APP_BLACKLISTED:
								case INSUFFICIENT_FILE_PERMISSIONS:
									userFriendlyMessage = context.getString(R.string.something_went_wrong_send_logs);
									break;
							}
						}
					}
					break;
				case 404: // File Not Found
					userFriendlyMessage = context.getString(R.string.file_not_found, fileName);
					break;
				case 500:
					// Internal Error
					userFriendlyMessage = context.getString(R.string.unexpected_error_try_again_later);
					break;
				case 401: // Unauthorized
					uploadStatus = UploadBackupTaskResult.STATUS_NEED_AUTH;
					userFriendlyMessage = String.format(context.getString(R.string.something_went_wrong_log_in_cloud),
							context.getString(R.string.google_drive));
					break;
			}
		}
		catch (Exception e)
		{
			// Reached if a getString call or one of the error's accessors throws, for example with
			// a null context. The method still returns a response with whatever status and message
			// were assigned before the throw.
			LogHelper.logError(context, "Exception parsing google json response", e);
		}

		return new GoogleApiJsonErrorResponse(uploadStatus, userFriendlyMessage);
	}

	/**
	 * True only for code 403 whose first error reason is one of the two quota reasons, the same
	 * test that yields STATUS_STORAGE_FULL above. Anything else, including any exception, gives
	 * false.
	 */
	static boolean isStorageOverQuota(GoogleJsonResponseException exception, Context context)
	{
		try
		{
			GoogleJsonError details = exception.getDetails();
			if (details != null && details.getCode() == 403)
			{
				List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
				if (errors != null && !errors.isEmpty())
				{
					String errorReason = errors.get(0).getReason();
					if (!TextUtils.isEmpty(errorReason))
					{
						return QUOTA_EXCEEDED_V2.equals(errorReason) || QUOTA_EXCEEDED_V3.equals(errorReason);
					}
				}
			}
		}
		catch (Exception e)
		{
			LogHelper.logError(context, "Exception determining whether over storage quota", e);
		}		

		return false;
	}

	/**
	 * True for code 403 whose first reason is rateLimitExceeded or userRateLimitExceeded.
	 * dailyLimitExceeded and sharingRateLimitExceeded get the busy message above but do not
	 * trigger a retry here. A null reason needs no empty check, because equals on a constant
	 * returns false for null.
	 */
	static boolean shouldBackOffAndRetry(GoogleJsonResponseException exception, Context context)
	{
		try
		{
			GoogleJsonError details = exception.getDetails();
			if (details != null && details.getCode() == 403)
			{
				List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
				if (errors != null && !errors.isEmpty())
				{
					String errorReason = errors.get(0).getReason();
					return USER_RATE_LIMIT_EXCEEDED.equals(errorReason) || RATE_LIMIT_EXCEEDED.equals(errorReason);
				}
			}
		}
		catch (Exception e)
		{
			LogHelper.logError(context, "Exception parsing google json response", e);
		}

		return false;
	}

	/**
	 * Any 404 counts, whatever its error reasons are.
	 */
	static boolean isFolderNotFound(GoogleJsonResponseException exception, Context context)
	{
		try
		{
			GoogleJsonError details = exception.getDetails();
			return details != null && details.getCode() == 404;
		}
		catch (Exception e)
		{
			LogHelper.logError(context, "Exception determining whether folder not found", e);
		}

		return false;
	}
}
