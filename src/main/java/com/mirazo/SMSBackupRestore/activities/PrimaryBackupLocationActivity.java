package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.Definitions;
import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.SelectionListAdapter;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the primary backup location among the enabled ones: the location the backup
 * lists open on. The choice is stored under "primary_backup_location". Email is only a copy of
 * the backup, so it is never offered.
 */
public class PrimaryBackupLocationActivity extends ActionBarListActivity {
	private final List<String> mLocations = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_list_activity);
		setGoBackOnUp(true);

		// Same order as the backup location settings.
		addLocationIfEnabled(Definitions.LOCAL, PreferenceKeys.KEEP_BACKUPS_LOCALLY);
		addLocationIfEnabled(Definitions.CLOUD_GOOGLE_DRIVE, PreferenceKeys.SendBackupToDrive);
		addLocationIfEnabled(Definitions.CLOUD_DROPBOX, PreferenceKeys.SendBackupToDropBox);
		addLocationIfEnabled(Definitions.CLOUD_ONE_DRIVE, PreferenceKeys.SendBackupToOneDrive);
		addLocationIfEnabled(Definitions.CLOUD_WEB_DAV, PreferenceKeys.SEND_BACKUP_WEB_DAV);

		String primaryLocation = PreferenceHelper.getStringPreference(this, PreferenceKeys.PRIMARY_BACKUP_LOCATION);
		int selectedPosition = mLocations.indexOf(primaryLocation);

		List<String> names = new ArrayList<>();
		for (String location : mLocations) {
			names.add(Common.getBackupLocationNameForDisplay(this, location));
		}

		// With no location enabled the list stays empty and the empty view asks for one.
		View emptyView = findViewById(android.R.id.empty);
		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(R.string.select_backup_location_before_backup);
		}

		setListAdapter(new SelectionListAdapter(this, names, null, selectedPosition));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		PreferenceHelper.setStringPreference(this, PreferenceKeys.PRIMARY_BACKUP_LOCATION, mLocations.get(position));

		setResult(RESULT_OK);
		finish();
	}

	private void addLocationIfEnabled(String location, String enabledPreferenceKey) {
		if (PreferenceHelper.getBooleanPreference(this, enabledPreferenceKey)) {
			mLocations.add(location);
		}
	}
}
