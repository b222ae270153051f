/*
 * A home-screen card that reports the scheduled-backup status from stored preferences and the
 * number of call and message records not yet backed up. setupView inflates the layout and wires
 * the two clickable texts. updateDisplay reads the preferences and fills the card, and onShow
 * calls it so the card is current each time it is shown. The action text hands off to the card
 * holder's schedule flow, and the help text opens a web page.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

import java.util.concurrent.TimeUnit;

public class ScheduledBackupCardView extends CustomCardView {

    /**
     * Help page opened by the help text, which is shown only when a scheduled backup appears to
     * have been missed.
     */
    private static final Uri HELP_URL = Uri.parse(
            "https://support.example/ufaqs/why-is-the-scheduled-backup-not-making-any-backups-for-me/");
    /**
     * Grace period before a past scheduled time counts as missed.
     */
    private static final long FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);
    private TextView mActionTextView;
    private TextView mCallsTextView;
    private TextView mErrorTextView;
    private TextView mHelpTextView;
    private TextView mLine2TextView;
    private TextView mMessagesTextView;
    private TextView mReadyTextView;
    private ViewGroup mRecordsLayout;
    private TextView mTitleTextView;

    public ScheduledBackupCardView(Context context) {
        super(context);
    }

    public ScheduledBackupCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateDisplay() {
        Context context = getContext();

        mHelpTextView.setVisibility(GONE);
        mErrorTextView.setVisibility(GONE);

        if (PreferenceHelper.getBooleanPreference(context, "Use Scheduled Backups")) {
            mTitleTextView.setText(R.string.next_scheduled_backup);

            long nextBackupTime = PreferenceHelper.getLongPreference(context,
                    "next_scheduled_backup_date");

            // A stored time of zero or less means no time has been set, and the card reads "now"
            // instead of a date.
            if (nextBackupTime > 0) {
                mLine2TextView.setText(
                        Common.getDateTimeFormattedForDisplay(context, nextBackupTime));

                // scheduled time is more than five minutes past, so the backup was missed
                if (nextBackupTime + FIVE_MINUTES < System.currentTimeMillis()) {
                    mHelpTextView.setVisibility(VISIBLE);
                    mErrorTextView.setVisibility(VISIBLE);
                }
            } else {
                mLine2TextView.setText(R.string.now);
            }

            mReadyTextView.setText(R.string.ready_for_backup);
            mActionTextView.setText(R.string.edit_schedule);
        } else {
            mLine2TextView.setText(R.string.setup_scheduled_backups);
            mTitleTextView.setText(R.string.no_scheduled_backups);
            mReadyTextView.setText(R.string.unprotected);
            mActionTextView.setText(R.string.setup_schedule);
        }

        // Records newer than the last backup time are counted as pending for both calls and
        // messages.
        long lastBackupTime = PreferenceHelper.getLongPreference(context,
                "last_backup_date");
        int callsPendingBackup = BackupProcessor.getRecordsPendingBackup(
                context, "calls", lastBackupTime);
        int messagesPendingBackup = BackupProcessor.getRecordsPendingBackup(context,
                "sms", lastBackupTime);

        // With nothing pending in either category, the counts and the ready text are hidden, even
        // when scheduling is on.
        if (callsPendingBackup <= 0 && messagesPendingBackup <= 0) {
            mRecordsLayout.setVisibility(GONE);
            mReadyTextView.setVisibility(GONE);
        } else {
            mCallsTextView.setText(String.valueOf(callsPendingBackup));
            mMessagesTextView.setText(String.valueOf(messagesPendingBackup));

            mRecordsLayout.setVisibility(VISIBLE);
            mReadyTextView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void setupView(Context context) {
        inflate(context, R.layout.scheduled_backup_card_view, this);

        mCallsTextView = findViewById(R.id.scheduled_backup_calls_textView);
        mMessagesTextView = findViewById(R.id.scheduled_backup_messages_textView);
        mReadyTextView = findViewById(R.id.scheduled_backup_ready_textView);
        mLine2TextView = findViewById(R.id.scheduled_backup_line_2_textView);
        mTitleTextView = findViewById(R.id.scheduled_backup_title_textView);
        mErrorTextView = findViewById(R.id.scheduled_backup_missed_textView);
        mRecordsLayout = findViewById(R.id.scheduled_backup_records_layout);

        mActionTextView = findViewById(R.id.scheduled_backup_edit_textView);
        mActionTextView.setOnClickListener(v -> getCardHolder().startScheduleProcess());

        mHelpTextView = findViewById(R.id.scheduled_backup_help_textView);
        mHelpTextView.setOnClickListener(v -> {
            // Opening the page can fail when no app handles the view intent; the error is logged
            // and the click is otherwise ignored.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, HELP_URL);
                context.startActivity(intent);
            } catch (Exception e) {
                LogHelper.logError(context, "Could not open help", e);
            }
        });
    }

    @Override
    void onShow() {
        updateDisplay();
    }

    @Override
    void onHide() {
    }
}
