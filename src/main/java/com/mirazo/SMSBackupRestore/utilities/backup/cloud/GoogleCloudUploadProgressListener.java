/*
 * Receives progress callbacks from a Google API MediaHttpUploader and decides on each one whether
 * the upload may go on. It first checks the cancel flag set by cancelUpload, then, for Wi-Fi-only
 * uploads, whether Wi-Fi is still connected. In either stop case it closes the content's input
 * stream and throws UploadAbortedException; otherwise it reports progress.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.AbstractInputStreamContent;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.IOException;

class GoogleCloudUploadProgressListener implements
        MediaHttpUploaderProgressListener {
    /**
     * volatile so that a cancel set on another thread is seen by the upload thread; it takes
     * effect only at the next progress callback.
     */
    private volatile boolean mCancelling;
    private AbstractInputStreamContent mMediaContent;
    private boolean mWifiOnly;
    private IProgressUpdater mProgressUpdater;
    private final Context mContext;

    GoogleCloudUploadProgressListener(boolean wifiOnly, AbstractInputStreamContent mediaContent, IProgressUpdater progressUpdater, Context context) {
        this.mMediaContent = mediaContent;
        this.mWifiOnly = wifiOnly;
        this.mProgressUpdater = progressUpdater;
        mContext = context;
    }

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        if (mCancelling) {
            // We need to stop listening now
            LogHelper.logInfo("Cancel was requested. Stopping upload...");
            closeStreams();
            // true marks a user cancel, while the Wi-Fi loss case below passes false.
            throw new UploadAbortedException(true);
        } else {
            if (mWifiOnly && !UploadConditionHelper.isWiFiConnected(mContext)) {
                LogHelper.logWarn("WiFi only is enabled and WiFi connection lost after the upload process started. Stopping upload...");
                closeStreams();
                throw new UploadAbortedException(false);
            } else {
                // Integer division truncates: 2,621,440 bytes uploaded report 2560, and anything
                // under 1024 bytes reports 0.
                if (mProgressUpdater != null) {
                    // Progress is reported in kilobytes uploaded
                    mProgressUpdater.setProgressValue((int) (uploader.getNumBytesUploaded() / 1024));
                }
            }
        }
    }

    private void closeStreams() {
        try {
            // The content is told to close its stream, and the stream is also closed directly; an
            // IOException while closing is only logged, so the abort still proceeds.
            mMediaContent.setCloseInputStream(true);
            mMediaContent.getInputStream().close();
        } catch (IOException e) {
            LogHelper.logError(mContext, "An exception was thrown while closing the stream after losing WiFi",
                    e);
        }
    }

    /**
     * Allows cancellation of this process
     */
    void cancelUpload() {
        LogHelper.logDebug("Cancelling upload...");
        mCancelling = true;
    }
}
