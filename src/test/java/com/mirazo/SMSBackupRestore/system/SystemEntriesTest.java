/*
 * Tests the entry points that other components call instead of the user's screens: the automation
 * plug-in's edit activity and fire broadcast, the application's upgrade steps in onCreate,
 * restoring preferences from a temporary copy, and the settings content provider. All of them use
 * the default shared preferences through prefs(), which Robolectric resets between tests. Each
 * test writes preferences first and then calls the entry directly, so the outcome depends only on
 * that state.
 */
package com.mirazo.SMSBackupRestore.system;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.mirazo.SMSBackupRestore.CustomApplication;
import com.mirazo.SMSBackupRestore.Definitions;
import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.LocaleActivity;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.SettingsProvider;
import com.mirazo.SMSBackupRestore.utilities.preferences.PreferenceBackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entries Android and other apps call: the Locale plug-in, start-up steps, backup agent, settings provider. */
@RunWith(RobolectricTestRunner.class)
public class SystemEntriesTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * The app's default preferences, which each entry here reads or writes.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	@Test
	public void localePluginSavesItsSettingAndItsFireBroadcastStartsThatBackup() {
		// An edit intent with the plug-in host's action, aimed at this package, opens the
		// plug-in's settings screen.
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setPackage(mApp.getPackageName());
		Activity activity = Robolectric.buildActivity(LocaleActivity.class, edit).setup().get();
		// Choosing incremental is saved as backup type 3.
		activity.findViewById(R.id.locale_activity_backup_type_incremental_radio).performClick();
		activity.findViewById(R.id.locale_activity_ok_button).performClick();

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The host keeps this bundle and sends it back in each fire broadcast.
		Bundle saved = shadow.getResultIntent().getBundleExtra(LocaleActivity.LOCALE_BUNDLE_EXTRA_NAME);
		assertEquals(3, saved.getInt(LocaleActivity.BACKUP_TYPE_EXTRA_NAME));

		prefs().edit().putBoolean("backup_text_messages", true).apply();
		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
				.setPackage(mApp.getPackageName())
				.putExtra(LocaleActivity.LOCALE_BUNDLE_EXTRA_NAME, saved);
		// Receivers run on the main looper, so the broadcast is handled only after idle.
		mApp.sendBroadcast(fire);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(mApp).getNextStartedService();
		assertNotNull("the fire broadcast starts the backup service", started);
		assertEquals(BackupRestoreService.class.getName(), started.getComponent().getClassName());
		assertEquals(BackupRestoreService.ACTION_BACKUP, started.getAction());
		// The type saved by the edit screen reaches the service as the backup_type extra.
		assertEquals(3, started.getIntExtra("backup_type", 0));
	}

	@Test
	public void aNewVersionRunsTheUpgradeStepsOnce() {
		// An older stored version, a backup folder and no primary location set up the upgrade
		// case; commit writes synchronously, before onCreate reads.
		prefs().edit().putString(PreferenceKeys.Version, "1.0")
				.putString(PreferenceKeys.BackupFolder, mApp.getFilesDir().getAbsolutePath() + "/")
				.remove(PreferenceKeys.PRIMARY_BACKUP_LOCATION).commit();

		((CustomApplication) mApp).onCreate();
		// The upgrade fills in Local as the primary location and turns on keeping backups locally.
		assertEquals(Definitions.LOCAL, prefs().getString(PreferenceKeys.PRIMARY_BACKUP_LOCATION, null));
		assertTrue(prefs().getBoolean(PreferenceKeys.KEEP_BACKUPS_LOCALLY, false));
		// The stored version is replaced, so the next onCreate sees no version change.
		assertFalse("1.0".equals(prefs().getString(PreferenceKeys.Version, "1.0")));

		// the same version again: the steps don't run, so a removed location stays removed
		prefs().edit().remove(PreferenceKeys.PRIMARY_BACKUP_LOCATION).commit();
		((CustomApplication) mApp).onCreate();
		// The second onCreate leaves the removed key unset.
		assertNull(prefs().getString(PreferenceKeys.PRIMARY_BACKUP_LOCATION, null));
	}

	@Test
	public void restoredSettingsApplyOnlyToANewInstallAndSkipTheIgnoredKeys() {
		// The temporary preferences file holds the restored settings; mode 0 is MODE_PRIVATE.
		SharedPreferences restored = mApp.getSharedPreferences("TemporaryDefaultSharedPreference", 0);
		restored.edit().putInt("backup_type", 2).putString("password", "secret").commit();
		// On a new install the restored values are copied except the password, and the temporary
		// file is then emptied.
		PreferenceBackupHelper.checkForRestoredPreferences(mApp);
		assertEquals(2, prefs().getInt("backup_type", 0));
		assertFalse(prefs().contains("password"));
		assertTrue(restored.getAll().isEmpty());

		// an existing install keeps its own settings
		prefs().edit().putBoolean("initial_preference_event_sent", true).putInt("backup_type", 1).commit();
		restored.edit().putInt("backup_type", 3).commit();
		PreferenceBackupHelper.checkForRestoredPreferences(mApp);
		assertEquals(1, prefs().getInt("backup_type", 0));
	}

	@Test
	public void settingsProviderGivesTheSettingsAndOnlyFilesInTheBackupFolder() throws Exception {
		File folder = new File(mApp.getFilesDir(), "backups");
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "sms-1.xml"))) {
			out.write("<smses count=\"0\"/>".getBytes());
		}
		prefs().edit().putInt("backup_type", 2).putString("last_used_backup_folder", folder.getAbsolutePath() + "/").commit();
		// setupContentProvider creates the provider for this authority and calls its onCreate.
		SettingsProvider provider = Robolectric.setupContentProvider(SettingsProvider.class, "com.mirazo.SMSBackupRestore.SettingsProvider");

		Uri base = Uri.parse("content://com.mirazo.SMSBackupRestore.SettingsProvider");
		boolean found = false;
		// Each row holds a key in column 0 and its value as a string in column 1; the loop scans
		// every row for backup_type = "2".
		try (Cursor cursor = provider.query(base, null, null, null, null)) {
			while (cursor.moveToNext()) {
				found |= cursor.getString(0).equals("backup_type") && cursor.getString(1).equals("2");
			}
		}
		assertTrue(found);
		// A file name inside last_used_backup_folder opens.
		assertNotNull(provider.openFile(base.buildUpon().appendQueryParameter("file", "sms-1.xml").build(), "r"));
		// A relative path that climbs out of the folder gets null and not a descriptor.
		assertNull(provider.openFile(base.buildUpon().appendQueryParameter("file", "../shared_prefs/x.xml").build(), "r"));
	}
}
