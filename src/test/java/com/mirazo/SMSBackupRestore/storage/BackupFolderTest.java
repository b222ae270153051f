/*
 * Exercises the backup location settings through the Screens helpers: open settings, tap a
 * preference, follow the started activity, find dialogs by fragment tag, press their buttons and
 * waitFor a condition. Before each test, two backup files of 3000 and 1000 bytes sit in a cache
 * subfolder that is set as the backup folder. Local backups are on, and the files directory's free
 * space is registered with ShadowStatFs. Dialogs are nested: the folder picker is in the
 * preference fragment's child fragment manager, and its confirmation dialogs are in the picker's
 * own child fragment manager, so every lookup goes down that chain.
 */
package com.mirazo.SMSBackupRestore.storage;

import static com.mirazo.SMSBackupRestore.settings.Screens.dialog;
import static com.mirazo.SMSBackupRestore.settings.Screens.follow;
import static com.mirazo.SMSBackupRestore.settings.Screens.openSettings;
import static com.mirazo.SMSBackupRestore.settings.Screens.press;
import static com.mirazo.SMSBackupRestore.settings.Screens.preference;
import static com.mirazo.SMSBackupRestore.settings.Screens.pressYes;
import static com.mirazo.SMSBackupRestore.settings.Screens.tap;
import static com.mirazo.SMSBackupRestore.settings.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupLocationPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.PhoneStorageActivity;
import com.mirazo.SMSBackupRestore.activities.PrimaryBackupLocationActivity;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Settings -> Backup locations: the local backup folder (existing backups moved with it), the
 * phone storage screen and the primary backup location.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupFolderTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The folder in the Backup Folder preference before each test; the tests check whether files
	 * left it.
	 */
	private File mOldFolder;

	@Before
	public void setUp() throws IOException {
		mOldFolder = new File(mApp.getCacheDir(), "old-backups");
		// mkdirs returns false if the folder already exists, so this also asserts a fresh cache
		// directory.
		assertTrue(mOldFolder.mkdirs());
		write(new File(mOldFolder, "sms-20240101000000.xml"), 3000);
		write(new File(mOldFolder, "calls-20240101000000.xml"), 1000);
		// The stored path ends with a slash, and the tests compare new paths in the same form.
		PreferenceHelper.setStringPreference(mApp, "Backup Folder", mOldFolder.getAbsolutePath() + "/");
		PreferenceHelper.setBooleanPreference(mApp, "keep_backups_locally", true);
		// The phone has 4 GB free.
		ShadowStatFs.registerStats(mApp.getFilesDir(), 1000000, 1000000, 1000000);
	}

	@Test
	public void newBackupFolderReceivesTheExistingBackups() {
		BackupLocationPreferencesActivity locations = openBackupLocations();
		// Tapping the keep-locally preference shows the folder picker dialog.
		tap(locations, "keep_backups_locally_setting");
		Fragment preferences = locations.getSupportFragmentManager().findFragmentById(R.id.preference_activity_fragment_container);
		FragmentManager fragments = preferences.getChildFragmentManager();
		AlertDialog folderDialog = dialog(fragments, "backup_location_selection_dialog_fragment");

		// The internal app folder choice leads to the files directory, which the asserts below
		// expect.
		folderDialog.findViewById(R.id.backup_folder_dialog_internal_app_folder_radioButton).performClick();
		press(folderDialog, DialogInterface.BUTTON_POSITIVE);

		// "Move the 2 backup files to the new folder?"
		FragmentManager dialogFragments = fragments.findFragmentByTag("backup_location_selection_dialog_fragment")
				.getChildFragmentManager();
		pressYes(dialogFragments, "move_files_confirmation_dialog");

		String newFolder = mApp.getFilesDir().getAbsolutePath() + "/";
		// The move may finish after the dialog closes, so the test polls until the preference
		// holds the new folder.
		waitFor(() -> newFolder.equals(PreferenceHelper.getStringPreference(mApp, "Backup Folder")));
		assertTrue(new File(newFolder, "sms-20240101000000.xml").isFile());
		assertTrue(new File(newFolder, "calls-20240101000000.xml").isFile());
		// Both files left the old folder, so they were moved and not copied.
		assertEquals(0, mOldFolder.list().length);
		assertFalse(folderDialog.isShowing());
		// The Backup locations screen shows the new folder.
		assertEquals(newFolder, preference(locations, "keep_backups_locally_setting").getSummary().toString());
	}

	@Test
	public void withoutRoomForTheBackupsTheFolderIsChangedWithoutMovingThem() {
		// No free space left on the phone.
		ShadowStatFs.registerStats(mApp.getFilesDir(), 1000000, 0, 0);
		BackupLocationPreferencesActivity locations = openBackupLocations();
		tap(locations, "keep_backups_locally_setting");
		FragmentManager fragments = locations.getSupportFragmentManager()
				.findFragmentById(R.id.preference_activity_fragment_container).getChildFragmentManager();
		AlertDialog folderDialog = dialog(fragments, "backup_location_selection_dialog_fragment");
		folderDialog.findViewById(R.id.backup_folder_dialog_internal_app_folder_radioButton).performClick();
		press(folderDialog, DialogInterface.BUTTON_POSITIVE);

		// "Unable to move the files ... use the new folder anyway?"
		pressYes(fragments.findFragmentByTag("backup_location_selection_dialog_fragment").getChildFragmentManager(),
				"unable_to_move_files_dialog");

		// Confirming the dialog switches the folder anyway.
		assertEquals(mApp.getFilesDir().getAbsolutePath() + "/", PreferenceHelper.getStringPreference(mApp, "Backup Folder"));
		// Both files stay in the old folder.
		assertEquals(2, mOldFolder.list().length);
	}

	@Test
	public void storageScreenShowsTheUsageOfTheBackupsAndSavesTheLimit() {
		BackupLocationPreferencesActivity locations = openBackupLocations();
		tap(locations, "phone_storage_size_preference");
		// follow builds the activity the tap started and returns it typed.
		PhoneStorageActivity storage = follow(locations, PhoneStorageActivity.class);

		TextView usage = storage.findViewById(R.id.phone_storage_current_usage_textView);
		// The usage line becomes visible only once it has been computed, so the test waits for it.
		waitFor(() -> usage.getVisibility() == View.VISIBLE);
		// 3000 + 1000 = 4000 bytes, and 4000 / 1024 ≈ 3.9 KB.
		assertEquals("Backups use 3.9 KB in 2 files.", usage.getText().toString());

		// The size field empty with "delete" chosen keeps 1 unit (MB here).
		storage.findViewById(R.id.phone_storage_delete_radioButton).performClick();
		((TextView) storage.findViewById(R.id.phone_storage_size_editText)).setText("");
		// Leaving the screen saves its values.
		storage.onBackPressed();
		assertEquals(1, PreferenceHelper.getIntPreference(mApp, "storage_threshold_value"));
	}

	@Test
	public void primaryLocationIsChosenAmongTheEnabledOnes() {
		BackupLocationPreferencesActivity locations = openBackupLocations();
		tap(locations, "primary_backup_location_preference");
		PrimaryBackupLocationActivity primary = follow(locations, PrimaryBackupLocationActivity.class);

		// Only local storage is enabled in this setup, so the list has a single entry.
		assertEquals(1, primary.getListView().getAdapter().getCount());
		primary.getListView().performItemClick(null, 0, 0);
		// Picking the single entry stores it under the primary_backup_location key.
		assertEquals("Local", PreferenceHelper.getStringPreference(mApp, "primary_backup_location"));
	}

	/**
	 * Opens the settings screen, then the Backup locations screen from it.
	 */
	private static BackupLocationPreferencesActivity openBackupLocations() {
		BackupRestorePreferencesActivity settings = openSettings().get();
		tap(settings, "backup_location_selection");
		return follow(settings, BackupLocationPreferencesActivity.class);
	}

	private static void write(File file, int size) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A string of size NUL chars, each replaced by 'x', so the file holds exactly size
			// bytes in US-ASCII.
			out.write(new String(new char[size]).replace('\0', 'x').getBytes(StandardCharsets.US_ASCII));
		}
	}
}
