/*
 * Shows the outcome of the last failed backup as a card and picks one primary action, sometimes
 * with a help action, that fits the failure. updateDisplay reads a JSON-encoded result from
 * preferences and fills the error, date and backup-location lines. It then hands the parsed result
 * to updateActionButton, which resets the action state and chooses the action through an ordered
 * chain of checks. The shared click listener and the mRetryBackup flag work together: the same
 * listener starts a new backup when the flag is set and opens the pending uploads screen
 * otherwise. Actions are carried out through the card holder, and onShow reruns the whole refresh.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class ErrorCardView extends CustomCardView {

    /**
     * Reused by the retry and upload-queue actions; the screen it reaches depends on mRetryBackup
     * at click time, not at the time the listener was attached.
     */
    private final View.OnClickListener mDefaultActionTextViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (mRetryBackup) {
                getCardHolder().startBackup();
            } else {
                getCardHolder().openPendingUploadsActivity();
            }
        }
    };
    private TextView mPrimaryActionTextView;
    private TextView mSecondaryActionTextView;
    private TextView mLine2TextView, mLine3TextView, mLine4TextView;
    /**
     * Both flags are cleared at the start of every updateActionButton call and set only by
     * setActionRetry and setActionViewQueue respectively.
     */
    private boolean mRetryBackup, mIsShowingQueueAction;

    public ErrorCardView(Context context) {
        super(context);
    }

    public ErrorCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only when the last refresh chose the upload-queue action.
     */
    public boolean isShowingQueueAction() {
        return mIsShowingQueueAction;
    }

    @Override
    void onHide() {
    }

    @Override
    public void updateDisplay() {

        final Context context = getContext();

        // When this preference is empty or missing, nothing on the card is updated, so the views
        // keep their previous or layout text.
        final String lastBackupResult = PreferenceHelper.getStringPreference(context, "last_backup_result");

        if (!TextUtils.isEmpty(lastBackupResult)) {

            String cloudInfo = Common.getLastBackupLocationsForDisplay(context);

            // The location line is hidden rather than left blank when there is no location text.
            if (TextUtils.isEmpty(cloudInfo)) {
                mLine4TextView.setVisibility(GONE);
            } else {
                mLine4TextView.setText(cloudInfo);
                mLine4TextView.setVisibility(VISIBLE);
            }

            OperationResult operationResult = new Gson().fromJson(lastBackupResult, OperationResult.class);

            mLine2TextView.setText(operationResult.getErrors());

            // A non-positive date in the result falls back to the separately stored backup date,
            // e.g. 0 in the JSON makes the "last_backup_date" preference value appear instead.
            long tempDate = operationResult.getDate();
            if (tempDate <= 0) {
                tempDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
            }
            mLine3TextView.setText(Common.getDateTimeFormattedForDisplay(context, tempDate));
            updateActionButton(operationResult);
        }
    }

    @Override
    protected void setupView(Context context) {

        // Inflates into this card itself, so the lookups below search the card's own children.
        FrameLayout.inflate(context, R.layout.error_card_view, this);

        mLine2TextView = findViewById(R.id.error_line_2_textView);
        mLine3TextView = findViewById(R.id.error_line_3_textView);
        mLine4TextView = findViewById(R.id.error_line_4_textView);

        mPrimaryActionTextView = findViewById(R.id.error_primary_action_textView);
        mPrimaryActionTextView.setOnClickListener(mDefaultActionTextViewClickListener);
        mSecondaryActionTextView = findViewById(R.id.error_secondary_action_textView);
        // Hidden by default; only setActionChangeFolder makes it visible, and updateActionButton
        // hides it again on each refresh.
        mSecondaryActionTextView.setVisibility(GONE);

        TextView titleTextView = findViewById(R.id.error_title_textView);
        // The title is fixed at setup: the failed-operation string formatted with the backup
        // label.
        titleTextView.setText(context.getString(R.string.operation_failed, context.getString(R.string.backup)));
    }

    /**
     * Points the primary action at changing the backup location through the card holder, and adds
     * the help action only when keeping backups locally is off.
     */
    private void setActionChangeFolder() {
        // Show change folder button if error is because of something related to
        // folder
        mPrimaryActionTextView.setText(R.string.change_backup_folder);
        mPrimaryActionTextView.setOnClickListener(view -> getCardHolder().changeBackupLocation(false));

        final Context context = getContext();
        // If change folder related error, then show help text if local backups were not enabled
        if (!PreferenceHelper.getBooleanPreference(context, "keep_backups_locally")) {
            mSecondaryActionTextView.setVisibility(VISIBLE);
            mSecondaryActionTextView.setText(R.string.button_help);
            mSecondaryActionTextView.setOnClickListener(view -> {
                try {
                    // Starting the view intent can throw when no app handles it; the error is
                    // logged and the card is left as it is.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/faqs/local-backups-for-cloud-backups/")));
                } catch (Exception exception) {
                    LogHelper.logError(context, "Could not open help", exception);
                }
            });
        }
    }

    /**
     * Used for failure type 5; this retry goes through the holder's old-password flow rather than
     * the shared listener.
     */
    private void setActionGetOldPassword() {
        mPrimaryActionTextView.setText(R.string.retry);
        mPrimaryActionTextView.setOnClickListener(view -> getCardHolder().getOldPasswordAndRetryArchiveModeBackup());
    }

    /**
     * Setting the flag makes the shared listener start a backup instead of opening the upload
     * queue.
     */
    private void setActionRetry() {
        // Show a retry button
        mRetryBackup = true;
        mPrimaryActionTextView.setText(R.string.retry);
        mPrimaryActionTextView.setOnClickListener(mDefaultActionTextViewClickListener);
    }

    /**
     * mRetryBackup stays false from the reset in updateActionButton, so the shared listener opens
     * the pending uploads screen.
     */
    private void setActionViewQueue() {
        mIsShowingQueueAction = true;
        mPrimaryActionTextView.setOnClickListener(mDefaultActionTextViewClickListener);
        mPrimaryActionTextView.setText(R.string.view_upload_queue);
    }

    private void updateActionButton(OperationResult operationResult) {

        final Context context = getContext();

        // State from the previous refresh is cleared first; when there is no upload result the
        // method returns below, and the primary action keeps its earlier text and listener.
        mRetryBackup = false;
        mIsShowingQueueAction = false;
        mSecondaryActionTextView.setVisibility(GONE);

        if (operationResult == null || operationResult.getUploadBackupTaskResult() == null) {
            return;
        }

        final UploadBackupTaskResult uploadBackupTaskResult = operationResult.getUploadBackupTaskResult();
        final String settingsButtonText = operationResult.getSettingsButtonText();

        // Built up front but attached only in the settings-button branch; it opens whatever action
        // and URI the result supplies, and logs instead of crashing when no activity matches.
        final View.OnClickListener oauthSetupClickListener = view -> {
            try {
                context.startActivity(new Intent(operationResult.getSettingsIntentAction(), Uri.parse(operationResult.getSettingsIntentUri())));
            } catch (Exception exception) {
                LogHelper.logError(context, "Could not start " + settingsButtonText + " activity", exception);
            }
        };

        // Queued files take priority over every failure-type check below, and this branch always
        // returns.
        final boolean showPermanentlyFailedActivityButton = uploadBackupTaskResult.hasQueuedFiles();

        if (showPermanentlyFailedActivityButton) {

            // If there is only one cloud and was the only one used, then show settings for that cloud, else view upload queue
            if (uploadBackupTaskResult.hasSingleCloudError() && !uploadBackupTaskResult.hasCloudStorageFullError()) {

                String cloudWithErrors = uploadBackupTaskResult.getFirstCloudWithErrors();
                String settingsText;
                switch (cloudWithErrors) {
                    case "Dropbox":
                        settingsText = context.getString(R.string.send_backup_dropbox_settings);
                        break;
                    case "GoogleDrive":
                        settingsText = context.getString(R.string.send_backup_drive_settings);
                        break;
                    case "OneDrive":
                        settingsText = context.getString(R.string.send_backup_one_drive_settings);
                        break;
                    case "WebDAV":
                        settingsText = context.getString(R.string.something_settings, context.getString(R.string.web_dav));
                        break;
                    // Any cloud name not listed above gets the email settings label.
                    default:
                        settingsText = context.getString(R.string.send_backup_email_settings);
                        break;
                }

                mPrimaryActionTextView.setText(settingsText);
                // The cloud name is passed through unchanged so the holder opens the matching
                // settings.
                mPrimaryActionTextView.setOnClickListener(view -> getCardHolder().openCloudSettings(cloudWithErrors));
            } else {
                setActionViewQueue();
            }

            return;
        }

        // The remaining checks run in order and the first match wins, e.g. an entity-too-large
        // error takes precedence over any failure type or settings button in the same result.
        if (uploadBackupTaskResult.hasEntityTooLargeError()) {
            mPrimaryActionTextView.setText(R.string.change_backup_location);
            mPrimaryActionTextView.setOnClickListener(view -> getCardHolder().changeBackupLocation(false));
        } else if (operationResult.showBackupFolderSettingsButton()) {
            setActionChangeFolder();
        } else if (operationResult.getFailureType() == 1) {
            // If change folder related error, then show help text if local backups were not enabled
            setActionChangeFolder();
        } else if (operationResult.getFailureType() == 2) {
            mPrimaryActionTextView.setText(R.string.view_storage);
            mPrimaryActionTextView.setOnClickListener(view -> {
                // The storage usage update is offered at most once: only if it was never shown and
                // no storage threshold is set, after which the shown flag is saved. The storage
                // settings screen opens in every case.
                if (!PreferenceHelper.getBooleanPreference(context, "shown_schedule_storage_update")
                        && !PreferenceHelper.preferenceExists(context, "storage_threshold_value")) {
                    getCardHolder().showStorageUsageUpdate();
                    PreferenceHelper.setBooleanPreference(context, "shown_schedule_storage_update", true);
                }
                context.startActivity(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"));
            });
        } else if (operationResult.getFailureType() == 5) {
            setActionGetOldPassword();
        } else if (!TextUtils.isEmpty(settingsButtonText)) {
            // Avoid showing retry if settings button was shown
            mPrimaryActionTextView.setText(settingsButtonText);
            mPrimaryActionTextView.setOnClickListener(oauthSetupClickListener);

            // For failure type 4, the retry replaces the settings action only when permissions are
            // held for every enabled content type; calls are checked first, and SMS only if the
            // calls check passed. Example: calls enabled without permission, so the settings
            // action stays.
            if (operationResult.getFailureType() == 4) {
                // show retry button if content type needed for get permissions are enabled
                boolean showRetryButton = true;
                if (operationResult.getCallsResult().isEnabled()) {
                    showRetryButton = PermissionManager.checkPermissionsForStorageAndBackup(context, "calls");
                }
                if (showRetryButton && operationResult.getMessagesResult().isEnabled()) {
                    showRetryButton = PermissionManager.checkPermissionsForStorageAndBackup(context, "sms");
                }

                if (showRetryButton) {
                    setActionRetry();
                }
            }
        } else {
            // Fallback when nothing above matched: a plain retry through the shared listener.
            setActionRetry();
        }
    }

    @Override
    void onShow() {
        updateDisplay();
    }
}
