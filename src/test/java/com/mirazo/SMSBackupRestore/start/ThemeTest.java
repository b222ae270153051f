/*
 * Turns on the dark-theme setting from the settings screen and checks that the settings activity
 * and the home screen are both rebuilt with the dark theme id. Controllers are kept for both
 * screens because the test expects controller.get() to return the recreated instance.
 * assertNotSame against the saved old instance shows that the activity was recreated and not just
 * restyled. The home screen is stopped while settings is in front and restarted afterwards, and
 * that return is when it picks up the changed theme.
 */
package com.mirazo.SMSBackupRestore.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings > Dark theme: the settings screen and, when the user comes back to it, the home screen
 * are rebuilt in the dark theme.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void darkThemeSettingRebuildsSettingsAndHome() throws Exception {
		// Skips the intro so the launcher goes straight to the home screen.
		PreferenceHelper.setBooleanPreference(mApp, "suppress_intro_screens", true);
		Activity intro = StartTest.launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
		ActivityController<? extends Activity> home = build(shadowOf(intro).getNextStartedActivity());
		// A new install starts with the light theme.
		assertEquals(R.style.BackupRestoreAppThemeLight, ((CustomActionBarActivity) home.get()).getThemeId());

		// Choosing the drawer's settings item records the settings intent on the home screen's
		// shadow.
		home.get().<NavigationView>findViewById(R.id.drawer_navigationView).getMenu()
				.performIdentifierAction(R.id.drawer_settings_menu, 0);
		ActivityController<? extends Activity> settings = build(shadowOf(home.get()).getNextStartedActivity());
		// Stopping the home screen puts it in the background behind settings; the restart below
		// then recreates it.
		home.pause().stop();
		Activity lightSettings = settings.get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) lightSettings)
				.getSupportFragmentManager().findFragmentById(R.id.preference_activity_fragment_container);
		// The click toggles the preference and recreates the settings activity; idle runs the
		// recreation.
		fragment.findPreference("use_dark_theme").performClick();
		StartTest.idle();
		assertNotSame(lightSettings, settings.get());
		assertEquals(R.style.BackupRestoreAppThemeDark, ((CustomActionBarActivity) settings.get()).getThemeId());

		// Back to the home screen
		Activity lightHome = home.get();
		// restart followed by resume is the lifecycle of returning to a stopped activity.
		home.restart().resume();
		StartTest.idle();
		assertNotSame(lightHome, home.get());
		assertEquals(R.style.BackupRestoreAppThemeDark, ((CustomActionBarActivity) home.get()).getThemeId());
		home.pause();
	}

	/**
	 * Like StartTest.launch, but it returns the controller, because this test drives lifecycle
	 * steps after setup.
	 */
	private static ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		StartTest.idle();
		return controller;
	}
}
