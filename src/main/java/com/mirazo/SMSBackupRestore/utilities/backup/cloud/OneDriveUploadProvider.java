/*
 * Uploads an input stream of known length to a Microsoft Graph upload session in fixed-size
 * chunks, each sent as a PUT with a Content-Range header. upload reads one chunk at a time into a
 * reused buffer, hands it to a new OneDriveChunkedUploadRequest, and reports progress, success or
 * failure through the callback. The inner request retries each chunk with growing delays and reads
 * the outer instance's cancel flag, Wi-Fi-only setting and context. cancelUpload can be called
 * from another thread; the flag is checked before each chunk and before each attempt.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;

import com.microsoft.graph.concurrency.ChunkedUploadResponseHandler;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.UploadSession;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.extensions.ChunkedUploadResult;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Locale;

public class OneDriveUploadProvider
{
	/**
	 * Default chunk size for stream upload.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 5 * 1024 * 1024; // 5 MB
	/**
	 * By default all of the request will retry 3 times.
	 */
	private static final int MAXIMUM_RETRY_TIMES = 3;
	/**
	 * Require chunk size to be a multiple of 320 KB.
	 */
	private static final int REQUIRED_CHUNK_SIZE_INCREMENT = 320 * 1024; // 320 KB
	/**
	 * Set the maximum chunk size to be 60 MB.
	 */
	private static final int MAXIMUM_CHUNK_SIZE = 60 * 1024 * 1024; // 60 MB
	/**
	 * The client.
	 */
	private final IGraphServiceClient mClient;
	/**
	 * The data stream.
	 */
	private final InputStream mInputStream;
	/**
	 * The length of the data to be uploaded.
	 */
	private final long mStreamSize;
	/**
	 * The location to upload.
	 */
	private final String mUploadUrl;
	/**
	 * The amount of data that has been read so far.
	 */
	private long mReadSoFar;

	private final boolean mWifiOnly;
	/**
	 * This is a weak reference, so get() can return null once the context has been collected. It
	 * is read for Wi-Fi checks and error logging.
	 */
	private final WeakReference<Context> mApplicationContext;

	/**
	 * One handler is shared by every chunk request and parses each PUT response into a
	 * ChunkedUploadResult of DriveItem.
	 */
	private final ChunkedUploadResponseHandler<DriveItem> mResponseHandler;

	/**
	 * Volatile so that a cancelUpload call on another thread is seen by both upload loops. It is
	 * never reset, so a cancelled provider stays cancelled.
	 */
	private volatile boolean mCancelling = false;

	OneDriveUploadProvider(UploadSession session, IGraphServiceClient client, InputStream inputStream, long streamSize,
						   WeakReference<Context> applicationContext, boolean wifiOnly)
	{
		if (session == null)
		{
			throw new InvalidParameterException("Upload session is null.");
		}

		if (client == null)
		{
			throw new InvalidParameterException("OneDrive client is null.");
		}

		if (inputStream == null)
		{
			throw new InvalidParameterException("Input stream is null.");
		}

		if (streamSize <= 0)
		{
			throw new InvalidParameterException("Stream size should be larger than 0.");
		}

		mClient = client;
		mReadSoFar = 0;
		mInputStream = inputStream;
		mStreamSize = streamSize;
		mUploadUrl = session.uploadUrl;

		mWifiOnly = wifiOnly;
		mApplicationContext = applicationContext;
		mResponseHandler = new ChunkedUploadResponseHandler<>(DriveItem.class);
	}

	public void cancelUpload()
	{
		mCancelling = true;
	}

	/**
	 * Uploads the stream chunk by chunk.
	 *
	 * @param options The options relating to this operation.
	 * @param callback The callback once completed.
	 * @param values The parameters to control the upload process. The parameter indexes are: <br/>
	 *               0 -> chunk size (default 5MB) <br/>
	 *               1 -> maximum number of tries per chunk (default 3)
	 * @throws IOException the exception that contains the error from the upload process.
	 */
	public void upload(final List<Option> options,
					   final IProgressCallback<DriveItem> callback,
					   final int... values) throws IOException
	{
		int chunkSize = DEFAULT_CHUNK_SIZE;
		int maxRetry = MAXIMUM_RETRY_TIMES;
		if (values.length > 0)
		{
			chunkSize = values[0];
		}
		if (values.length > 1)
		{
			maxRetry = values[1];
		}
		// For example, the default 5 MiB is 5,242,880 bytes, which is 16 × 327,680, and passes.
		// 1,000,000 bytes fails the multiple check. The largest value accepted is 62,914,560 (192
		// × 320 KiB).
		if (chunkSize % REQUIRED_CHUNK_SIZE_INCREMENT != 0)
		{
			throw new IllegalArgumentException("Chunk size must be a multiple of 320 KiB");
		}
		if (chunkSize > MAXIMUM_CHUNK_SIZE)
		{
			throw new IllegalArgumentException("Please set chunk size smaller than 60 MiB");
		}

		int bytesRead;
		// One buffer is reused for every chunk. Each request copies only the bytesRead bytes it
		// sends.
		byte[] data = new byte[chunkSize];

		while (mReadSoFar < mStreamSize)
		{
			if (mCancelling)
			{
				LogHelper.logInfo("Cancel was requested. Stopping upload...");
				callback.failure(new ClientException("Cancel was requested", new UploadAbortedException(true)));
				break;
			}

			if (mWifiOnly && !UploadConditionHelper.isWiFiConnected(mApplicationContext.get()))
			{
				LogHelper.logWarn("WiFi only is enabled and WiFi connection lost after the upload process started. Stopping upload...");
				break;
			}

			// read may return fewer bytes than the buffer holds. bytesRead, not chunkSize, sets
			// the chunk's length and range, so a short read just yields a smaller chunk at the
			// current offset.
			bytesRead = mInputStream.read(data);
			if (bytesRead == -1)
			{
				break;
			}

			// Cancellation or Wi-Fi loss inside the request throws UploadAbortedException, which
			// leaves this method without calling the callback.
			final ChunkedUploadResult result = new OneDriveChunkedUploadRequest(mUploadUrl, mClient, options,
					data, bytesRead, maxRetry, mReadSoFar, mStreamSize).upload(mResponseHandler);

			// uploadCompleted is tested first so that the final chunk reports success with the
			// returned DriveItem. An intermediate chunk reports progress, and an error result goes
			// to callback.failure and stops the loop.
			if (result.uploadCompleted())
			{
				callback.progress(mStreamSize, mStreamSize);
				callback.success((DriveItem) result.getItem());
				break;
			}
			else if (result.chunkCompleted())
			{
				// For example, with mReadSoFar 5,242,880, bytesRead 5,242,880 and mStreamSize
				// 12,000,000, the progress is 10,485,760 and the log shows 87.38%.
				long uploaded = mReadSoFar + bytesRead;
				callback.progress(uploaded, mStreamSize);
				LogHelper.logDebug(String.format(Locale.getDefault(), "Uploaded %1$d - %2$.2f%%", uploaded, ((double) uploaded / (double) mStreamSize) * 100));
			}
			else if (result.hasError())
			{
				callback.failure(result.getError());
				break;
			}

			// The offset advances only after the chunk is handled, so the next Content-Range
			// starts where this one ended.
			mReadSoFar += bytesRead;
		}
	}

	/**
	 * This is a non-static inner class, so its retries check the enclosing provider's mCancelling,
	 * mWifiOnly and context.
	 */
	public class OneDriveChunkedUploadRequest
	{
		private static final String CONTENT_RANGE_FORMAT = "bytes %1$d-%2$d/%3$d";
		private static final String CONTENT_RANGE_HEADER_NAME = "Content-Range";
		private static final int RETRY_DELAY = 2000;

		private final byte[] mData;
		private final String mCurrentChunk;
		private final BaseRequest mBaseRequest;
		private final int mMaxRetry;
		private int mRetryCount;

		OneDriveChunkedUploadRequest(final String url,
									 final IGraphServiceClient client,
									 final List<Option> requestOptions,
									 final byte[] data,
									 final int bytesRead,
									 final int maxRetry,
									 final long readSoFar,
									 final long streamSize)
		{
			mData = new byte[bytesRead];
			System.arraycopy(data, 0, mData, 0, bytesRead);
			mRetryCount = 0;
			mMaxRetry = maxRetry;
			mBaseRequest = new BaseRequest(url, client, requestOptions, ChunkedUploadResult.class) {};
			mBaseRequest.setHttpMethod(HttpMethod.PUT);
			// The byte range is inclusive: readSoFar 0, bytesRead 5,242,880 and streamSize
			// 12,000,000 give "bytes 0-5242879/12000000". Locale.US keeps the digits ASCII.
			mCurrentChunk = String.format(Locale.US, CONTENT_RANGE_FORMAT, readSoFar, readSoFar + bytesRead - 1, streamSize);

			mBaseRequest.addHeader(CONTENT_RANGE_HEADER_NAME, mCurrentChunk);
		}

		public <UploadType> ChunkedUploadResult<UploadType> upload(final ChunkedUploadResponseHandler<UploadType> responseHandler)
				throws UploadAbortedException
		{
			ChunkedUploadResult<UploadType> chunkedUploadResult = null;
			ClientException lastException = null;

			while (mRetryCount < mMaxRetry)
			{
				try
				{
					if (mRetryCount > 0)
					{
						LogHelper.logError(mApplicationContext.get(), "Retrying upload request for " + mCurrentChunk);
					}
					else
					{
						LogHelper.logDebug("Uploading " + mCurrentChunk);
					}

					// The delay is retryCount² × 2000 ms, so the waits are 0, 2000 and 8000 ms
					// before attempts one to three.
					Thread.sleep(mRetryCount * RETRY_DELAY * mRetryCount);
				}
				catch (final InterruptedException e)
				{
					LogHelper.logDebug("Exception while waiting upload file retry", e);
				}

				// Checked after the sleep, so a cancel or Wi-Fi loss during the wait stops the
				// chunk before another PUT. The exception flag is true for cancellation and false
				// for Wi-Fi loss.
				if (mCancelling)
				{
					LogHelper.logInfo("Cancel was requested. Stopping upload...");
					throw new UploadAbortedException(true);
				}

				if (mWifiOnly && !UploadConditionHelper.isWiFiConnected(mApplicationContext.get()))
				{
					LogHelper.logWarn("WiFi only is enabled and WiFi connection lost after the upload process started. Stopping upload...");
					throw new UploadAbortedException(false);
				}

				try
				{
					chunkedUploadResult = mBaseRequest.getClient().getHttpProvider().send(mBaseRequest, ChunkedUploadResult.class, mData, responseHandler);
					lastException = null;
				}
				catch (ClientException exception)
				{
					LogHelper.logDebug("Request failed with exception, retry if necessary.", exception);
					Throwable cause = exception.getCause();
					if (cause != null)
					{
						LogHelper.logDebug("Errors during upload", cause);
					}

					chunkedUploadResult = null;
					lastException = exception;
				}

				// The count rises on every attempt, whatever the outcome. A completed chunk
				// returns at once, and an error result is returned only on the last attempt. A
				// thrown exception, or a result that is neither complete nor an error, is retried.
				mRetryCount++;
				if (chunkedUploadResult != null)
				{
					if (chunkedUploadResult.chunkCompleted())
					{
						return chunkedUploadResult;
					}

					if (chunkedUploadResult.hasError() && mRetryCount >= mMaxRetry)
					{
						return chunkedUploadResult;
					}
				}
			}

			// Reached when all attempts threw, or when the last attempt gave a result that was
			// neither complete nor an error. The last exception, which is null in the second case,
			// becomes the cause.
			LogHelper.logError(mApplicationContext.get(), "Upload session failed too many times, giving up for now.");
			return new ChunkedUploadResult<>(new ClientException("Upload session failed too many times.", lastException));
		}
	}
}
