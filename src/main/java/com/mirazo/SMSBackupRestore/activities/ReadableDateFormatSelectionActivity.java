package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.SelectionListAdapter;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user pick the date pattern used for readable dates: the readable_date written into
 * backups and the dates shown in the app. The pattern is stored under "Readable Date Format"; no
 * value means the default format of the phone's language. Each entry shows the current time in
 * its pattern.
 */
public class ReadableDateFormatSelectionActivity extends ActionBarListActivity {
	/**
	 * The empty entry is the default format.
	 */
	private static final String[] DATE_FORMATS = {
			"",
			"yyyy-MM-dd HH:mm:ss",
			"dd/MM/yyyy HH:mm:ss",
			"MM/dd/yyyy hh:mm:ss a",
			"dd.MM.yyyy HH:mm:ss",
			"d MMM yyyy HH:mm:ss",
			"MMM d, yyyy h:mm:ss a",
			"EEE, d MMM yyyy HH:mm:ss"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_list_activity);
		setGoBackOnUp(true);

		String currentFormat = PreferenceHelper.getStringPreference(this, "Readable Date Format");
		// "Default" is also read as the default format.
		if (currentFormat == null || currentFormat.equalsIgnoreCase("Default")) {
			currentFormat = "";
		}

		Date now = new Date();
		String[] titles = new String[DATE_FORMATS.length];
		final String[] subtitles = new String[DATE_FORMATS.length];
		int selectedPosition = -1;

		for (int i = 0; i < DATE_FORMATS.length; i++) {
			if (TextUtils.isEmpty(DATE_FORMATS[i])) {
				titles[i] = Common.getDefaultDateTimeFormat(this).format(now);
				subtitles[i] = "Default";
			} else {
				titles[i] = new SimpleDateFormat(DATE_FORMATS[i], Locale.getDefault()).format(now);
				subtitles[i] = DATE_FORMATS[i];
			}

			if (DATE_FORMATS[i].equals(currentFormat)) {
				selectedPosition = i;
			}
		}

		setListAdapter(new SelectionListAdapter(this, Arrays.asList(titles), Arrays.asList(subtitles), selectedPosition));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The default is stored as no value, which the date formatting and the settings summary
		// both read as the default format.
		if (TextUtils.isEmpty(DATE_FORMATS[position])) {
			PreferenceHelper.removePreference(this, "Readable Date Format");
		} else {
			PreferenceHelper.setStringPreference(this, "Readable Date Format", DATE_FORMATS[position]);
		}

		setResult(RESULT_OK);
		finish();
	}
}
