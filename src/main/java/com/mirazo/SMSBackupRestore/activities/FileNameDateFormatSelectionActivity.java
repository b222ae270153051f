package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.SelectionListAdapter;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user pick the date pattern used in new backup file names. The pattern is stored under
 * "Filename Date Format"; no value means the default pattern. Each entry shows the current time
 * in its pattern.
 */
public class FileNameDateFormatSelectionActivity extends ActionBarListActivity {
	/**
	 * The empty entry is the default pattern. The others only use characters that are allowed in
	 * file names, and are formatted with Locale.US like the file names themselves.
	 */
	private static final String[] DATE_FORMATS = {
			"",
			"yyyy-MM-dd_HH-mm-ss",
			"yyyyMMdd_HHmmss",
			"dd-MM-yyyy_HH-mm-ss",
			"MM-dd-yyyy_HH-mm-ss",
			"yyyyMMddHHmm"
	};
	private static final String DEFAULT_DATE_FORMAT = "yyyyMMddHHmmss";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_list_activity);
		setGoBackOnUp(true);

		String currentFormat = PreferenceHelper.getStringPreference(this, "Filename Date Format");
		if (currentFormat == null) {
			currentFormat = "";
		}

		Date now = new Date();
		String[] titles = new String[DATE_FORMATS.length];
		final String[] subtitles = new String[DATE_FORMATS.length];
		int selectedPosition = -1;

		for (int i = 0; i < DATE_FORMATS.length; i++) {
			String pattern = TextUtils.isEmpty(DATE_FORMATS[i]) ? DEFAULT_DATE_FORMAT : DATE_FORMATS[i];
			titles[i] = new SimpleDateFormat(pattern, Locale.US).format(now);
			subtitles[i] = TextUtils.isEmpty(DATE_FORMATS[i]) ? getString(R.string.default_date_format) : DATE_FORMATS[i];

			if (DATE_FORMATS[i].equals(currentFormat)) {
				selectedPosition = i;
			}
		}

		setListAdapter(new SelectionListAdapter(this, Arrays.asList(titles), Arrays.asList(subtitles), selectedPosition));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The default is stored as no value, which the backup file names and the settings summary
		// both read as the default pattern.
		if (TextUtils.isEmpty(DATE_FORMATS[position])) {
			PreferenceHelper.removePreference(this, "Filename Date Format");
		} else {
			PreferenceHelper.setStringPreference(this, "Filename Date Format", DATE_FORMATS[position]);
		}

		setResult(RESULT_OK);
		finish();
	}
}
