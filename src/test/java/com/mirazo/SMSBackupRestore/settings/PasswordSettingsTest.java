/*
 * Tests the app password from the settings screen, driven as the user would drive it. The test
 * opens Settings, taps the password entry, sets the switch and the two fields, then presses Save.
 * DeleteRecordsActivity serves as the protected screen: the test checks whether it starts
 * PasswordActivity, and how that screen treats wrong and right passwords. Further tests change and
 * remove the password, and check that empty or mismatched input is refused with a dialog and
 * nothing is saved. Password state is read back through PreferenceHelper and PasswordHelper. Every
 * test logs out afterwards, so a logon from one test cannot let another test past the password.
 */
package com.mirazo.SMSBackupRestore.settings;

import static com.mirazo.SMSBackupRestore.settings.Screens.follow;
import static com.mirazo.SMSBackupRestore.settings.Screens.followController;
import static com.mirazo.SMSBackupRestore.settings.Screens.latestDialogMessage;
import static com.mirazo.SMSBackupRestore.settings.Screens.openSettings;
import static com.mirazo.SMSBackupRestore.settings.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.DeleteRecordsActivity;
import com.mirazo.SMSBackupRestore.activities.PasswordActivity;
import com.mirazo.SMSBackupRestore.activities.PasswordSettingsActivity;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app password set, changed and removed in the settings, and asked for by a protected
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordSettingsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Without this, a test that logged on would leave the next test's protected screen open
	 * without asking.
	 */
	@After
	public void logOut() {
		// The logon is kept in a static field for the app's lifetime.
		PasswordHelper.logOut(mApp);
	}

	@Test
	public void setPasswordIsAskedForBeforeAProtectedScreenAndAWrongOneIsRefused() {
		// The same text in both fields passes the match check.
		savePassword(true, "abc", "abc");
		assertTrue(PreferenceHelper.getBooleanPreference(mApp, "password_enabled"));

		ActivityController<DeleteRecordsActivity> protectedScreen = openProtectedScreen();
		// Fails unless the protected screen started PasswordActivity; that screen is then built
		// with the intent it sent.
		ActivityController<PasswordActivity> logon = followController(protectedScreen.get(), PasswordActivity.class);

		// A wrong password shows the incorrect-password dialog and leaves the logon screen open.
		logOn(logon.get(), "wrong");
		assertEquals(mApp.getString(R.string.password_incorrect), latestDialogMessage());
		assertFalse(logon.get().isFinishing());

		logOn(logon.get(), "abc");
		assertTrue(logon.get().isFinishing());
		ShadowActivity shadowLogon = shadowOf(logon.get());
		assertEquals(Activity.RESULT_OK, shadowLogon.getResultCode());

		// Robolectric does not pass results back by itself. The OK result is handed to the
		// protected screen, which is paused and resumed and must then stay open.
		shadowOf(protectedScreen.get()).receiveResult(
				new Intent(protectedScreen.get(), PasswordActivity.class), Activity.RESULT_OK, null);
		protectedScreen.pause().resume();
		assertFalse(protectedScreen.get().isFinishing());
	}

	@Test
	public void passwordCanBeChangedAndRemoved() {
		savePassword(true, "abc", "abc");
		// Saving over an existing password replaces it, so the old one no longer logs on.
		savePassword(true, "new one", "new one");
		assertFalse(PasswordHelper.checkUserLogOn(mApp, "abc"));
		assertTrue(PasswordHelper.checkUserLogOn(mApp, "new one"));
		// Logged out so that, with the password off below, the protected screen's behaviour does
		// not depend on an earlier logon.
		PasswordHelper.logOut(mApp);

		savePassword(false, "", "");
		assertFalse(PreferenceHelper.getBooleanPreference(mApp, "password_enabled"));
		ActivityController<DeleteRecordsActivity> protectedScreen = openProtectedScreen();
		// Nothing is started, so the protected screen opens without asking for a password.
		assertNull(shadowOf(protectedScreen.get()).getNextStartedActivity());
	}

	@Test
	public void emptyOrMismatchedPasswordIsNotSaved() {
		// With the switch on, empty fields are refused with a dialog and the screen stays open.
		PasswordSettingsActivity screen = savePassword(true, "", "");
		assertEquals(mApp.getString(R.string.please_enter_password_validation), latestDialogMessage());
		assertFalse(screen.isFinishing());

		screen = savePassword(true, "abc", "abd");
		assertEquals(mApp.getString(R.string.password_mismatch), latestDialogMessage());
		assertFalse(screen.isFinishing());
		// Neither refused save turned the password on.
		assertFalse(PreferenceHelper.getBooleanPreference(mApp, "password_enabled"));
	}

	/** Settings -> Password: the switch, the two fields and Save. */
	private static PasswordSettingsActivity savePassword(boolean enabled, String password, String confirmation) {
		// Opens a fresh settings screen on each call, so the helper can run several times in one
		// test. It returns the password screen so callers can check whether Save closed it.
		BackupRestorePreferencesActivity settings = openSettings().get();
		tap(settings, "password_preferences");
		PasswordSettingsActivity screen = follow(settings, PasswordSettingsActivity.class);
		((CompoundButton) screen.findViewById(R.id.password_switch)).setChecked(enabled);
		((EditText) screen.findViewById(R.id.password_preference_password_editText)).setText(password);
		((EditText) screen.findViewById(R.id.password_preference_confirm_password_editText)).setText(confirmation);
		// Idling after the click lets any dialog or finish that Save causes take effect before
		// callers check.
		screen.findViewById(R.id.password_preference_save_button).performClick();
		Screens.idle();
		return screen;
	}

	private static ActivityController<DeleteRecordsActivity> openProtectedScreen() {
		// setup() takes the screen through create, start and resume, so anything it starts on
		// opening is already recorded.
		return Robolectric.buildActivity(DeleteRecordsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeleteRecordsActivity.class)).setup();
	}

	private static void logOn(PasswordActivity logon, String password) {
		((EditText) logon.findViewById(R.id.password_activity_password_editText)).setText(password);
		logon.findViewById(R.id.password_activity_ok_button).performClick();
		Screens.idle();
	}
}
