package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationPreferencesFragment;

/**
 * Settings screen for where backups are stored (phone and cloud services), hosting
 * BackupLocationPreferencesFragment. The fragment starts the setup screens for results itself.
 */
public class BackupLocationPreferencesActivity extends CustomActionBarActivity {
	private static final String TAG_PREFERENCES_FRAGMENT = "backup_location_preferences";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference_activity);
		setGoBackOnUp(true);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			addFragmentSafely(new BackupLocationPreferencesFragment(), R.id.preference_activity_fragment_container,
					TAG_PREFERENCES_FRAGMENT);
		}
	}
}
