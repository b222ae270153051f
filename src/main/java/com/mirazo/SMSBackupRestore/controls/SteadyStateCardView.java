package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Home card for the state between operations: when the last backup ran, its type, where it went
 * and how many messages and calls it holds, with Back up now and View details actions. Files of
 * that backup still waiting for upload are shown here with an Upload now action; MainActivity
 * leaves them out of the pending uploads card in that case.
 */
public class SteadyStateCardView extends CustomCardView {

	private TextView mCallsTextView;
	private ViewGroup mCallsMessagesLayout;
	private TextView mInfoTextView;
	private TextView mLastBackupDateTextView;
	private TextView mLastBackupLocationTextView;
	private TextView mLastBackupTypeTextView;
	private TextView mMessagesTextView;
	private TextView mRecordTypeTextView;
	private TextView mUploadNowTextView;

	public SteadyStateCardView(Context context) {
		super(context);
	}

	public SteadyStateCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the card again after a successful backup (the in-progress card had hidden it) with the
	 * new backup's details.
	 */
	public void onBackupCompleted() {
		if (!isInitialized()) {
			initialize();
		}

		// Making the card visible refreshes it through onShow.
		if (getVisibility() == VISIBLE) {
			updateDisplay();
		} else {
			setVisibility(VISIBLE);
		}
	}

	@Override
	public void updateDisplay() {
		final Context context = getContext();

		long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
		// The card also shows when scheduling is on but no backup has been made yet.
		boolean hasBackup = lastBackupDate > 0;

		if (hasBackup) {
			mLastBackupDateTextView.setText(Common.getDateTimeFormattedForDisplay(context, lastBackupDate));
		} else {
			mLastBackupDateTextView.setText(R.string.not_set);
		}

		String locations = hasBackup ? Common.getLastBackupLocationsForDisplay(context) : null;
		if (TextUtils.isEmpty(locations)) {
			mLastBackupLocationTextView.setVisibility(GONE);
		} else {
			mLastBackupLocationTextView.setText(locations);
			mLastBackupLocationTextView.setVisibility(VISIBLE);
		}

		// The stored result is also written for failed backups; those are shown by the error card,
		// so only a successful result gives the details here.
		OperationResult lastResult = null;
		String lastBackupResult = PreferenceHelper.getStringPreference(context, "last_backup_result");
		if (hasBackup && !TextUtils.isEmpty(lastBackupResult)) {
			lastResult = new Gson().fromJson(lastBackupResult, OperationResult.class);
		}

		if (lastResult != null && !lastResult.hasFailed()) {
			int backupType = lastResult.getBackupType();
			if (backupType > 0) {
				// The card's context is its holder, the activity that inflated it.
				mLastBackupTypeTextView.setText(Common.getBackupTypeForDisplay((FragmentActivity) context, backupType));
				mLastBackupTypeTextView.setVisibility(VISIBLE);
			} else {
				mLastBackupTypeTextView.setVisibility(GONE);
			}

			mMessagesTextView.setText(getCountForDisplay(context, lastResult.getMessagesResult()));
			mCallsTextView.setText(getCountForDisplay(context, lastResult.getCallsResult()));
			mRecordTypeTextView.setVisibility(VISIBLE);
			mCallsMessagesLayout.setVisibility(VISIBLE);
		} else {
			mLastBackupTypeTextView.setVisibility(GONE);
			mRecordTypeTextView.setVisibility(GONE);
			mCallsMessagesLayout.setVisibility(GONE);
		}

		// The complement of MainActivity.shouldShowPendingUploadCard: files queued by the last
		// backup are offered here while no upload runs.
		int pendingCount = PendingUploadService.getFileCountInCurrentQueue(context);
		if (pendingCount > 0
				&& !PendingUploadService.isUploadInProgress()
				&& PreferenceHelper.getBooleanPreference(context, "last_backup_had_files_queued")) {
			mInfoTextView.setText(getResources().getQuantityString(R.plurals.number_of_uploads_pending,
					pendingCount, pendingCount));
			mInfoTextView.setVisibility(VISIBLE);
			mUploadNowTextView.setVisibility(VISIBLE);
		} else {
			mInfoTextView.setVisibility(GONE);
			mUploadNowTextView.setVisibility(GONE);
		}
	}

	@Override
	protected void setupView(Context context) {
		FrameLayout.inflate(context, R.layout.steady_state_card_view, this);

		mLastBackupDateTextView = findViewById(R.id.steady_state_last_backup_date_textView);
		mLastBackupTypeTextView = findViewById(R.id.steady_state_last_backup_type_textView);
		mLastBackupLocationTextView = findViewById(R.id.steady_state_last_backup_location_textView);
		mRecordTypeTextView = findViewById(R.id.steady_state_record_type_textView);
		mCallsMessagesLayout = findViewById(R.id.steady_state_calls_msgs_layout);
		mCallsTextView = findViewById(R.id.steady_state_calls_textView);
		mMessagesTextView = findViewById(R.id.steady_state_messages_textView);
		mInfoTextView = findViewById(R.id.steady_state_info_textView);

		// The card has no menu of its own.
		findViewById(R.id.steady_state_view_popup_menu_imageView).setVisibility(GONE);

		findViewById(R.id.steady_state_backup_now_textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCardHolder().startBackup();
			}
		});

		findViewById(R.id.steady_state_view_details_textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCardHolder().onViewBackupDetails();
			}
		});

		// The upload queue screen lets the user upload the waiting files now.
		mUploadNowTextView = findViewById(R.id.steady_state_upload_now_textView);
		mUploadNowTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCardHolder().openPendingUploadsActivity();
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

	/**
	 * The record count of one data type, or "off" when the backup did not include it.
	 */
	private String getCountForDisplay(Context context, BackupRestoreOperationResult result) {
		if (result == null || !result.isEnabled()) {
			return context.getString(R.string.disabled);
		}

		return result.getResultForCardDisplay(context);
	}
}
