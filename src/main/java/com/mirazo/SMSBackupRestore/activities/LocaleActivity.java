/*
 * Edits the Locale plugin setting. It reads a stored backup type from the intent, checks the
 * matching radio button and, when OK is pressed, returns the chosen type in a Locale bundle
 * together with a text blurb. Types 1 to 3 map to a new full, archive-mode or incremental backup,
 * and 0 means follow the app settings. The bundle written on OK uses the same key that onCreate
 * reads back, so a saved choice reappears the next time the screen opens.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.mirazo.SMSBackupRestore.R;

/**
 * Settings screen for the Locale plugin: lets the user pick which kind of backup to run.
 */
public class LocaleActivity extends CustomActionBarActivity {

	/*
	 * Public Locale Api variables Required for interfacing with Locale
	 */
	public static final String LOCALE_BUNDLE_EXTRA_NAME = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	/**
	 * Key for the integer backup type, used both as a direct intent extra and inside the Locale
	 * bundle.
	 */
	public static final String BACKUP_TYPE_EXTRA_NAME = "com.mirazo.SMSBackupRestoreBase.backup_type";
	private static final String LOCALE_BLURB_EXTRA_NAME = "com.twofortyfouram.locale.intent.extra.BLURB";

	private RadioGroup mRadioGroup;

	@Override
	public void onCreate(final Bundle icicle) {
   		super.onCreate(icicle);

		setContentView(R.layout.locale_activity);
		setGoBackOnUp(true);
		setUpButtonAsClose();

		mRadioGroup = findViewById(R.id.locale_activity_backup_type_radiogroup);

		final Intent localeIntent = getIntent();
		// Stays 0, which selects the app-settings radio button, when neither the direct extra nor
		// the saved bundle is present.
		int backupType = 0;

		// A direct extra takes precedence over any saved Locale bundle.
		if (localeIntent.hasExtra(BACKUP_TYPE_EXTRA_NAME)) {
			backupType = localeIntent.getIntExtra(BACKUP_TYPE_EXTRA_NAME, 0);
		} else {
			// if the plugin settings were previously saved, display them to the user
			final Bundle localeBundle = localeIntent.getBundleExtra(LOCALE_BUNDLE_EXTRA_NAME);
			if (localeBundle != null) {
				backupType = localeBundle.getInt(BACKUP_TYPE_EXTRA_NAME, 0);
			}
		}

		// 1 = new full backup, 2 = archive mode, 3 = incremental, anything else = app settings
		switch (backupType) {
			case 1:
				mRadioGroup.check(R.id.locale_activity_backup_type_new_backup_radio);
				break;
			case 2:
				mRadioGroup.check(R.id.locale_activity_backup_type_archive_mode_radio);
				break;
			case 3:
				mRadioGroup.check(R.id.locale_activity_backup_type_incremental_radio);
				break;
			default:
				mRadioGroup.check(R.id.locale_activity_backup_type_app_settings_radio);
		}

		findViewById(R.id.locale_activity_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
		    	 final Intent returnIntent = new Intent();

				 String blurb;
				 // Fresh local starting at 0, so the app-settings choice or no checked button
				 // stores 0, which onCreate maps back to the app-settings radio button.
				 int backupType = 0;
				 final int checkedId = mRadioGroup.getCheckedRadioButtonId();
				 if (checkedId == R.id.locale_activity_backup_type_new_backup_radio) {
					 blurb = getString(R.string.create_new_full_backup);
					 backupType = 1;
				 } else if (checkedId == R.id.locale_activity_backup_type_archive_mode_radio) {
					 blurb = getString(R.string.create_archive_mode_backup);
					 backupType = 2;
				 } else if (checkedId == R.id.locale_activity_backup_type_incremental_radio) {
					 blurb = getString(R.string.create_incremental_backup);
					 backupType = 3;
				 } else {
					 blurb = getString(R.string.create_backup_as_per_app_settings);
				 }

				 // Only the type goes into the bundle; the blurb is sent alongside as a separate
				 // extra.
				 final Bundle localeBundle = new Bundle();
				 localeBundle.putInt(BACKUP_TYPE_EXTRA_NAME, backupType);

				 returnIntent.putExtra(LOCALE_BUNDLE_EXTRA_NAME, localeBundle);
				 returnIntent.putExtra(LOCALE_BLURB_EXTRA_NAME, blurb);

				 // RESULT_OK tells the caller to keep the bundle and blurb, and the activity
				 // closes right after.
				 setResult(RESULT_OK, returnIntent);

				LocaleActivity.this.finish();
			}
		});
	}
}
