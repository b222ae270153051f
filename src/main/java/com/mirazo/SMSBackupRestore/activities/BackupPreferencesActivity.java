package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupPreferencesFragment;

/**
 * Settings screen for what goes into a backup and how it is named, hosting
 * BackupPreferencesFragment.
 */
public class BackupPreferencesActivity extends CustomActionBarActivity {
	private static final String TAG_PREFERENCES_FRAGMENT = "backup_preferences";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference_activity);
		setGoBackOnUp(true);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			addFragmentSafely(new BackupPreferencesFragment(), R.id.preference_activity_fragment_container,
					TAG_PREFERENCES_FRAGMENT);
		}
	}
}
