/*
 * Builds the backup settings screen from the backup_preferences XML, linking entries to
 * sub-screens through intents, hiding device-specific options and disabling compression when no
 * compression intent is available. onResume refreshes the summaries for the backup type and the
 * two date-format entries from stored preferences, so changes made on those sub-screens show when
 * the user returns. The start and end date filters are edited through one shared DatePickerDialog.
 * It writes epoch milliseconds to backup_date_filter_start and backup_date_filter_end, where 0
 * means not set.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupTypeActivity;
import com.mirazo.SMSBackupRestore.activities.ConversationListActivity;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.activities.FileNameDateFormatSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.ReadableDateFormatSelectionActivity;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;

import java.util.Calendar;

public class BackupPreferencesFragment
	extends BasePreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String SELECT_CONVERSATIONS_PREFERENCE_KEY = "select_conversations";
	private static final String COMPRESSION_PREFERENCE = "compression_preference";
	private static final String BACKUP_TYPE_SELECTION_PREFERENCE = "backup_type_selection";
	private static final String START_DATE_PREFERENCE_KEY = "start_date_preference";
	private static final String END_DATE_PREFERENCE_KEY = "end_date_preference";
	private DatePickerDialog mDatePickerDialog;
	private Preference mFileNameDateFormatPreference;
	private Preference mReadableDateFormatPreference;
	private Preference mBackupTypePreference;

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		addPreferencesFromResource(R.xml.backup_preferences);

		// Requires the host activity to be a CustomActionBarActivity, otherwise the cast fails.
		CustomActionBarActivity activity = (CustomActionBarActivity) getActivity();

		// these options only apply to Samsung devices
		if (!Common.isSamsungDevice()) {
			Preference disableSamsungHackPreference;
			disableSamsungHackPreference = findPreference("disable_samsung_filter");
			if (disableSamsungHackPreference != null) {
				disableSamsungHackPreference.setVisible(false);
			}

			Preference rcsBackupPreference = findPreference("enable_rcs_backup");
			if (rcsBackupPreference != null) {
				rcsBackupPreference.setVisible(false);
			}
		}

		// The Selected Conversations Only switch below reuses this entry's intent, so it must be
		// set before that listener can run.
		Preference selectConversationsPreference = findPreference(SELECT_CONVERSATIONS_PREFERENCE_KEY);
		if (selectConversationsPreference != null) {
			Intent selectConversationsIntent = new Intent(getActivity(), ConversationListActivity.class);
			selectConversationsPreference.setIntent(selectConversationsIntent);
		}

		// open the conversation selection screen when Selected Conversations Only is enabled
		SwitchPreference selectedConversationsOnlyPreference = (SwitchPreference) findPreference("Selected Conversations Only");
		if (selectedConversationsOnlyPreference != null) {
			// Returning true lets the switch store its new value. Turning the switch on also opens
			// the conversation picker, while turning it off only saves the value.
			selectedConversationsOnlyPreference.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
				if ((Boolean) newValue) {
					// start conversation selection screen for selected conversations
					if (selectConversationsPreference != null) {
						startActivity(selectConversationsPreference.getIntent());
					}
				}
				return true;
			});
		}

		Preference compressionPreference = findPreference(COMPRESSION_PREFERENCE);
		if (compressionPreference != null) {
			Intent compressionIntent = ProductHelper.getCompressionActivityIntent(getActivity());
			// A null intent means compression is unavailable, so the entry stays on screen but is
			// disabled and gets the extra notice appended to its summary.
			if (compressionIntent == null) {
				// this feature is only available on the Pro version
				compressionPreference.setEnabled(false);
				compressionPreference.setSummary(getString(R.string.compression_summary) +
					"\n\n" + getString(R.string.feature_only_available_on_pro));
			} else {
				compressionPreference.setVisible(true);

				compressionPreference.setIntent(compressionIntent);
			}
		}

		mBackupTypePreference = findPreference(BACKUP_TYPE_SELECTION_PREFERENCE);
		if (mBackupTypePreference != null) {
			Intent backupTypeIntent = new Intent(activity, BackupTypeActivity.class);
			mBackupTypePreference.setIntent(backupTypeIntent);
		}

		// open another sub-screen for setting date format
		mFileNameDateFormatPreference = findPreference("Filename Date Format");
		if (mFileNameDateFormatPreference != null) {
			Intent intent = new Intent(activity, FileNameDateFormatSelectionActivity.class);
			mFileNameDateFormatPreference.setIntent(intent);
		}

		mReadableDateFormatPreference = findPreference("Readable Date Format");
		if (mReadableDateFormatPreference != null) {
			Intent intent = new Intent(activity, ReadableDateFormatSelectionActivity.class);
			mReadableDateFormatPreference.setIntent(intent);
		}

		Preference startDatePreference = findPreference(START_DATE_PREFERENCE_KEY);
		if (startDatePreference != null) {
			startDatePreference.setTitle(formatDateForDisplay(
				activity, PreferenceHelper.getLongPreference(activity, "backup_date_filter_start"),
				R.string.from_colon_something));
			// Each click rereads the stored value, so the picker opens on the latest saved date.
			startDatePreference.setOnPreferenceClickListener((Preference preference) -> {
				showDatePickerDialog(
					PreferenceHelper.getLongPreference(activity, "backup_date_filter_start"),
					preference, R.string.from_colon_something, "backup_date_filter_start", false);
				return true;
			});
		}

		Preference endDatePreference = findPreference(END_DATE_PREFERENCE_KEY);
		if (endDatePreference != null) {
			endDatePreference.setTitle(formatDateForDisplay(
				activity, PreferenceHelper.getLongPreference(activity, "backup_date_filter_end"),
				R.string.to_colon_something));
			endDatePreference.setOnPreferenceClickListener((Preference preference) -> {
				showDatePickerDialog(
					PreferenceHelper.getLongPreference(activity, "backup_date_filter_end"),
					preference, R.string.to_colon_something, "backup_date_filter_end", true);
				return true;
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Paired with the register call in onResume, so the listener is active only while the
		// screen is resumed.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);

		FragmentActivity activity = getActivity();

		// These summaries are refreshed here rather than in onCreatePreferences because the values
		// are changed by other activities and must be updated when the user comes back.
		if (mBackupTypePreference != null) {
			int backupType = PreferenceHelper.getIntPreference(activity, "backup_type");
			mBackupTypePreference.setSummary(Common.getBackupTypeForDisplay(activity, backupType));
		}

		if (mFileNameDateFormatPreference != null) {
			String defaultFileDateFormat = PreferenceHelper.getStringPreference(activity, "Filename Date Format");
			// An empty stored format falls back to the default_date_format string resource.
			defaultFileDateFormat = (TextUtils.isEmpty(defaultFileDateFormat)) ? getString(R.string.default_date_format) : defaultFileDateFormat;

			mFileNameDateFormatPreference.setSummary(defaultFileDateFormat);
		}

		if (mReadableDateFormatPreference != null) {
			String defaultReadableFormat = PreferenceHelper.getStringPreference(activity, "Readable Date Format");
			// An empty value shows the literal text Default.
			defaultReadableFormat = TextUtils.isEmpty(defaultReadableFormat) ? "Default" : defaultReadableFormat;
			mReadableDateFormatPreference.setSummary(defaultReadableFormat);
		}
	}

	private CharSequence formatDateForDisplay(Context context, long time, @StringRes int resourceId) {
		// A value of zero or less means no filter, matching the 0 written by the Clear button. For
		// example, 0 yields the resource text filled with the not_set string.
		if (time <= 0) {
			return getString(resourceId, getString(R.string.not_set));
		} else {
			return getString(resourceId, Common.getDateFormatToUse(context).format(time));
		}
	}

	private void showDatePickerDialog(long initialValue, final Preference preference, @StringRes final int resourceId, final String preferenceName, final boolean endDate) {
		try {
			Context context;

			// On devices that Common.isBrokenSamsungDevice reports, the activity is wrapped in the
			// Holo light dialog theme. Other devices use the activity's theme as it is.
			if (Common.isBrokenSamsungDevice()) {
				context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
			} else {
				context = getActivity();
			}

			final Calendar calendar = Calendar.getInstance();

			// If a picker is already open, its current selection carries into the new dialog and
			// the old one is dismissed, so only one dialog shows. Otherwise a positive stored
			// value seeds the calendar, and 0 or less leaves it at the current date.
			if (mDatePickerDialog != null && mDatePickerDialog.isShowing()) {
				DatePicker picker = mDatePickerDialog.getDatePicker();
				calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				mDatePickerDialog.dismiss();
			} else if (initialValue > 0) {
				calendar.setTimeInMillis(initialValue);
			}

			mDatePickerDialog = new DatePickerDialog(
				context,
				(DatePicker picker, int year, int month, int dayOfMonth) -> {
					// clear() drops the time of day, so the date set next starts at midnight in
					// the default time zone.
					calendar.clear();
					calendar.set(year, month, dayOfMonth);
					// For an end date, adding one day and then subtracting one millisecond gives
					// 23:59:59.999 of the chosen day. For example, picking 5 March stores 5 March
					// 23:59:59.999 local time.
					if (endDate) {
						calendar.add(Calendar.DATE, 1);
						calendar.add(Calendar.MILLISECOND, -1);
					}
					long time = calendar.getTimeInMillis();
					// The title and the stored preference are updated together, so the screen
					// matches what is saved.
					preference.setTitle(formatDateForDisplay(context, time, resourceId));
					PreferenceHelper.setLongPreference(context, preferenceName, time);
				},
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE)
			);

			// The neutral Clear button writes 0, which formatDateForDisplay shows as not set.
			mDatePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.clear), (dialog, which) -> {
				calendar.clear();
				preference.setTitle(formatDateForDisplay(context, 0, resourceId));
				PreferenceHelper.setLongPreference(context, preferenceName, 0);
			});

			mDatePickerDialog.show();
		} catch (Exception e) {
			// the date picker can fail on some devices
			LogHelper.logError(getActivity(), "Could not updateDate in picker", e);
			// Dropping the reference means the next call builds a fresh dialog instead of touching
			// the failed one.
			mDatePickerDialog = null;
		}
	}

	/**
	 * This method is empty, so preference changes heard while the screen is resumed trigger no
	 * action here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
	}
}
