package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BasePreferenceFragment;

/**
 * Settings screen for the time zone adjustment of message dates: when backing up, when restoring
 * and when viewing. Each switch is stored as a Boolean under its key (PreferenceKeys
 * AdjustTimezoneOnBackup, AdjustTimezoneOnRestore, AdjustTimezoneOnView), which the backup,
 * restore and viewing code read.
 */
public class TimezonePreferencesActivity extends CustomActionBarActivity {
	private static final String TAG_PREFERENCES_FRAGMENT = "timezone_preferences";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference_activity);
		setGoBackOnUp(true);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			addFragmentSafely(new TimezonePreferencesFragment(), R.id.preference_activity_fragment_container,
					TAG_PREFERENCES_FRAGMENT);
		}
	}

	/**
	 * The three switches, built in code.
	 */
	public static class TimezonePreferencesFragment extends BasePreferenceFragment {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			Context context = getPreferenceManager().getContext();
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

			screen.addPreference(createSwitch(context, PreferenceKeys.AdjustTimezoneOnBackup, R.string.backup));
			screen.addPreference(createSwitch(context, PreferenceKeys.AdjustTimezoneOnRestore, R.string.restore));
			screen.addPreference(createSwitch(context, PreferenceKeys.AdjustTimezoneOnView, R.string.button_view));

			setPreferenceScreen(screen);
		}

		private static SwitchPreference createSwitch(Context context, String key, int titleId) {
			SwitchPreference preference = new SwitchPreference(context);
			preference.setKey(key);
			preference.setTitle(titleId);
			preference.setDefaultValue(false);
			preference.setIconSpaceReserved(false);
			return preference;
		}
	}
}
