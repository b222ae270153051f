package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupRestorePreferencesFragment;

/**
 * The settings screen, reached from the navigation drawer. It hosts BackupRestorePreferencesFragment,
 * which leads to the other settings screens.
 */
public class BackupRestorePreferencesActivity extends CustomActionBarActivity {
	private static final String TAG_PREFERENCES_FRAGMENT = "backup_restore_preferences";

	/**
	 * Called when the dark theme setting changes. The screen is rebuilt, and the theme is chosen
	 * again from the setting while it is created.
	 */
	public void refreshTheme() {
		recreate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference_activity);
		setTitle(R.string.settings);
		setDrawerEnabled(true);
		setDrawerMenuItem(R.id.drawer_settings_menu);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			addFragmentSafely(new BackupRestorePreferencesFragment(), R.id.preference_activity_fragment_container,
					TAG_PREFERENCES_FRAGMENT);
		}
	}
}
