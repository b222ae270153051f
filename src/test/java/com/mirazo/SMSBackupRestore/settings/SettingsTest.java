/*
 * Walks the settings screen opened from the drawer and the screens its entries start, checking the
 * effect of each choice rather than just the navigation. A chosen language is stored and applied
 * to settings screens opened later, and the default entry returns to English. Choices in the
 * file-name and readable date-format lists change the names and formats the app produces. The
 * timezone switch, the logs screen and the licences entry are each reached. Local broadcasts from
 * the backup service turn two backup entries off and back on. The clickRow helpers select list
 * rows by title or position through the list's own item-click path.
 */
package com.mirazo.SMSBackupRestore.settings;

import static com.mirazo.SMSBackupRestore.settings.Screens.follow;
import static com.mirazo.SMSBackupRestore.settings.Screens.openSettings;
import static com.mirazo.SMSBackupRestore.settings.Screens.preference;
import static com.mirazo.SMSBackupRestore.settings.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ActionBarListActivity;
import com.mirazo.SMSBackupRestore.activities.BackupPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.FileNameDateFormatSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.LanguageSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.ReadableDateFormatSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.TimezonePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.ViewLogsActivity;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

/**
 * The settings screen from the drawer and the settings it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void chosenLanguageIsUsedByTheScreensOpenedAfterwards() {
		BackupRestorePreferencesActivity settings = openSettings().get();
		tap(settings, "language_preferences");
		LanguageSelectionActivity languages = follow(settings, LanguageSelectionActivity.class);

		// Choosing a row stores the language code; "Deutsch" gives "de".
		clickRow(languages, "Deutsch");

		assertEquals("de", PreferenceHelper.getStringPreference(mApp, "selected_language"));
		// A settings screen opened after the choice runs with the German locale and shows the
		// chosen name as the entry's summary.
		BackupRestorePreferencesActivity next = openSettings().get();
		assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals("Deutsch", preference(next, "language_preferences").getSummary().toString());

		// The default entry gives the phone's language back.
		tap(next, "language_preferences");
		clickRow(follow(next, LanguageSelectionActivity.class), "Default");
		// Default gives back the test environment's own language, which is English.
		assertEquals("en", openSettings().get().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void dateFormatsTimezoneLogsAndLicencesEntries() throws Exception {
		BackupRestorePreferencesActivity settings = openSettings().get();
		tap(settings, "backup_preferences");
		BackupPreferencesActivity backupSettings = follow(settings, BackupPreferencesActivity.class);

		tap(backupSettings, "Filename Date Format");
		// Row 1 of the file-name format list makes new backup names carry the date as
		// year-month-day_hour-minute-second, as the pattern below checks.
		clickRow(follow(backupSettings, FileNameDateFormatSelectionActivity.class), 1);
		assertTrue(BackupFileHelper.getNewBackupFileName(mApp, "sms", true)
				.matches("sms-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.xml"));

		tap(backupSettings, "Readable Date Format");
		clickRow(follow(backupSettings, ReadableDateFormatSelectionActivity.class), 1);
		// Row 1 of the readable-date list makes the app's date format use the pattern "yyyy-MM-dd
		// HH:mm:ss".
		assertEquals("yyyy-MM-dd HH:mm:ss", ((SimpleDateFormat) Common.getDateTimeFormatToUse(mApp)).toPattern());

		// The first settings screen is still alive, so its entries can still be tapped after the
		// sub-screens were opened.
		tap(settings, "adjust_timezone");
		TimezonePreferencesActivity timezone = follow(settings, TimezonePreferencesActivity.class);
		// Tapping the switch entry once turns it on, as the next line checks.
		tap(timezone, "adjust_timezone_backup");
		assertTrue(PreferenceHelper.getBooleanPreference(mApp, "adjust_timezone_backup"));

		tap(settings, "view_logs");
		follow(settings, ViewLogsActivity.class);

		// Only the intent is checked; the licences screen is not launched.
		tap(settings, "licenses");
		assertEquals(OssLicensesMenuActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backupEntriesAreDisabledWhileAnOperationRuns() {
		BackupRestorePreferencesActivity settings = openSettings().get();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(settings);

		// The backup-started broadcast disables both backup entries, and the set-result broadcast
		// below enables them again. Each needs an idle before the check.
		broadcasts.sendBroadcast(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started"));
		Screens.idle();
		assertFalse(preference(settings, "backup_preferences").isEnabled());
		assertFalse(preference(settings, "backup_location_selection").isEnabled());

		broadcasts.sendBroadcast(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result"));
		Screens.idle();
		assertTrue(preference(settings, "backup_preferences").isEnabled());
		assertTrue(preference(settings, "backup_location_selection").isEnabled());
	}

	/**
	 * Compares each adapter item to the title with equals, so a row matches only when its item is
	 * that exact string. With no match it throws AssertionError.
	 */
	private static void clickRow(ActionBarListActivity activity, String title) {
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(adapter.getItem(i))) {
				clickRow(activity, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static void clickRow(ActionBarListActivity activity, int position) {
		ListView listView = activity.getListView();
		// The row view is built fresh from the adapter for performItemClick, and the position
		// doubles as the row id.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
		Screens.idle();
	}
}
