/*
 * Drives a status card for the pending-upload queue. Each refresh reads PendingUploadService and
 * shows one of two states: an upload running (progress bar, half-transparent filler, Cancel
 * action) or idle (queue count, view-queue action). The single action label either asks the card
 * holder to cancel or opens the pending uploads screen. onShow registers a local receiver for the
 * upload-finished broadcast and announces the card as a visible client; onHide announces it hidden
 * and unregisters. The finish broadcast resets the button and reports an Upload result to the card
 * holder.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.Common;

public class PendingUploadsCardView extends CustomCardView {
    private TextView mActionTextView;
    private ProgressBar mPendingProgressBar;
    private TextView mTitleTextView;
    private View mFillerLayout;
    /**
     * Set after the first Cancel click so that repeated clicks send only one cancel request;
     * resetCancelButton clears it only while an upload is running.
     */
    private boolean mCancelling;
    private BroadcastReceiver mProgressReceiver;
    /**
     * True between onShow's visible announcement and onHide's hidden one, so repeated onShow calls
     * neither re-register the receiver nor announce the card again.
     */
    private boolean mClientRegistered;
    private LocalBroadcastManager mLocalBroadcastManager;

    public PendingUploadsCardView(Context context) {
        super(context);
    }

    public PendingUploadsCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        // Runs before the base initialization. mActionTextView is assigned only in setupView,
        // which is why resetCancelButton checks it for null.
        resetCancelButton();
        super.initialize();
    }

    /**
     * Sets the label to match the service state; when no upload is running, mCancelling is left
     * unchanged.
     */
    public void resetCancelButton() {
        if (PendingUploadService.isUploadInProgress()) {
            if (mActionTextView != null) {
                mActionTextView.setText(R.string.button_cancel);
            }
            mCancelling = false;
        } else if (mActionTextView != null) {
            mActionTextView.setText(R.string.view_upload_queue);
        }
    }

    @Override
    public void updateDisplay() {
        final Context context = getContext();
        Resources resources = getResources();
        if (PendingUploadService.isUploadInProgress()) {
            mPendingProgressBar.setVisibility(View.VISIBLE);
            mFillerLayout.setBackgroundColor(Common.getThemeColor(context, R.attr.pendingInProgressFillerColor));
            mFillerLayout.setAlpha(0.5f);
            mTitleTextView.setTextColor(Common.getThemeColor(context, R.attr.carboniteGreenColor));
            mTitleTextView.setText(R.string.pending_upload_in_progress);
            mActionTextView.setText(R.string.button_cancel);
        } else {
            // Read only in the idle state, since the running state shows no count.
            int count = PendingUploadService.getFileCountInCurrentQueue(context);
            mPendingProgressBar.setVisibility(View.GONE);
            mFillerLayout.setBackgroundColor(Common.getThemeColor(context, R.attr.pendingFillerColor));
            mFillerLayout.setAlpha(1);
            mTitleTextView.setTextColor(Common.getThemeColor(context, R.attr.pendingTitleColor));
            // The plural form is chosen by count, and count is also the format argument, e.g. 1
            // selects the singular string and 4 the plural one with 4 inserted.
            String text = resources.getQuantityString(R.plurals.number_of_uploads_pending, count, count);
            mTitleTextView.setText(text);
            mActionTextView.setText(R.string.view_upload_queue);
        }
    }

    @Override
    protected void setupView(Context context) {
        // Inflating with this card as the root attaches the layout to it, so the findViewById
        // calls below search the card's own children.
        FrameLayout.inflate(context, R.layout.pending_uploads_card_view, this);
        mPendingProgressBar = findViewById(R.id.pending_progressBar);
        mActionTextView = findViewById(R.id.pending_action_textView);
        mTitleTextView = findViewById(R.id.pending_backup_title_textView);
        mFillerLayout = findViewById(R.id.pending_filler_layout);
        mActionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PendingUploadService.isUploadInProgress()) {
                    if (!mCancelling) {
                        mActionTextView.setText(R.string.cancelling);
                        // Uses the same operation code, FileOperation.Upload, as the completion
                        // result sent when the upload finishes.
                        getCardHolder().onCancelCurrentOperation(FileOperation.Upload);
                        mCancelling = true;
                    }
                } else {
                    getCardHolder().openPendingUploadsActivity();
                }
            }
        });
    }

    private void registerReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Created once and reused, so registering and unregistering across show and hide pairs
        // always act on the same object.
        if (mProgressReceiver == null) {
            mProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_finished".equals(intent.getAction())) {
                        // post defers the work to the view's message queue on the UI thread, so it
                        // runs after the receiver returns.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                resetCancelButton();
                                getCardHolder().onOperationComplete(new OperationResult(FileOperation.Upload));
                            }
                        });
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.upload_finished");
        mLocalBroadcastManager.registerReceiver(mProgressReceiver, intentFilter);
    }

    @Override
    void onHide() {
        // mLocalBroadcastManager is set only by registerReceiver, so a card that was never shown
        // skips both steps.
        if (mLocalBroadcastManager != null) {
            if (mClientRegistered) {
                mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.client_registration").putExtra("client_visible", false));
                mClientRegistered = false;
            }
            if (mProgressReceiver != null) {
                mLocalBroadcastManager.unregisterReceiver(mProgressReceiver);
            }
        }
    }

    @Override
    void onShow() {
        if (!mClientRegistered) {
            registerReceiver();
            // sendBroadcastSync delivers to the matching registered receivers before it returns,
            // so the visibility change takes effect at once.
            mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.PendingUploadService.action.client_registration").putExtra("client_visible", true));
            mClientRegistered = true;
        }
        // Runs on every show, even when already registered, so the card shows the current service
        // state whenever it reappears.
        updateDisplay();
    }
}
