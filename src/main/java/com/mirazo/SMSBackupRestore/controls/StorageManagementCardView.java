package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Home card shown while the phone is low on free storage. View storage opens the system storage
 * screen, like the error card's storage action; dismiss hides the card for good.
 */
public class StorageManagementCardView extends CustomCardView {

	public StorageManagementCardView(Context context) {
		super(context);
	}

	public StorageManagementCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The card has fixed content, so there is nothing to refresh.
	 */
	@Override
	public void updateDisplay() {
	}

	@Override
	protected void setupView(Context context) {
		FrameLayout.inflate(context, R.layout.storage_management_card_view, this);

		findViewById(R.id.storage_management_dismiss_textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCardHolder().dismissStorageManagementCard();
			}
		});

		findViewById(R.id.storage_management_view_storage_textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As on the error card: the offer to set a storage threshold is made once, and
				// only while no threshold was ever saved.
				if (!PreferenceHelper.getBooleanPreference(context, "shown_schedule_storage_update")
						&& !PreferenceHelper.preferenceExists(context, "storage_threshold_value")) {
					getCardHolder().showStorageUsageUpdate();
					PreferenceHelper.setBooleanPreference(context, "shown_schedule_storage_update", true);
				}

				try {
					context.startActivity(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"));
				} catch (Exception e) {
					LogHelper.logError(context, "Could not open storage settings", e);
				}
			}
		});
	}

	@Override
	void onShow() {
	}

	@Override
	void onHide() {
	}
}
