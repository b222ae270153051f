/*
 * Checks the password gate end to end: a stored password hash and the enabled flag make the home
 * screen start the password activity, and the test types into that activity, clicks OK, then hands
 * its result back to the home screen by hand. Android returns a result to the activity that asked
 * by pausing it, delivering the result and resuming it. returnResult repeats that order, because
 * otherwise the home screen would never see the outcome. Launching the app and running the main
 * looper go through StartTest's static helpers.
 */
package com.mirazo.SMSBackupRestore.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.PasswordActivity;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * With a password set, the home screen opens only after the password screen accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordGateTest {

	/**
	 * Robolectric's application for the current test; the preferences written through it are the
	 * ones the activities read.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void protectedScreenOpensOnlyWithTheRightPassword() throws Exception {
		// What the password settings screen stores
		PreferenceHelper.setStringPreference(mApp, "password", PasswordHelper.getSHA1Hash(mApp, "Gr\u00fc\u00dfe7"));
		PreferenceHelper.setBooleanPreference(mApp, "password_enabled", true);
		PreferenceHelper.setBooleanPreference(mApp, "suppress_intro_screens", true);
		// Starts the test logged out, which the assertion on the home screen's first started
		// activity depends on.
		PasswordHelper.logOut(mApp);

		// A wrong password that differs only after the non-ASCII letters, then back: the home screen closes.
		ActivityController<? extends Activity> home = startHome();
		// The home screen's next started intent must be the password screen; the same intent is
		// passed to receiveResult later so the result matches that request.
		Intent logon = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), logon.getComponent().getClassName());
		ActivityController<PasswordActivity> password = enter(logon, "Gr\u00fc\u00dfxy");
		// A wrong entry keeps the password screen open and shows the incorrect-password dialog
		// instead.
		assertFalse(password.get().isFinishing());
		assertEquals(mApp.getString(R.string.password_incorrect),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// Backing out without a correct password sets the result the home screen receives next.
		password.get().onBackPressed();
		returnResult(home, logon, password.get());
		// That result makes the home screen finish, so dismissing the prompt does not get past the
		// gate.
		assertTrue(home.get().isFinishing());

		// The right password opens it, and it stays open when it resumes.
		home = startHome();
		logon = shadowOf(home.get()).getNextStartedActivity();
		password = enter(logon, "Gr\u00fc\u00dfe7");
		assertTrue(password.get().isFinishing());
		returnResult(home, logon, password.get());
		assertFalse(home.get().isFinishing());
		// No second password prompt after resuming: the accepted result counts as logged in.
		assertNull(shadowOf(home.get()).getNextStartedActivity());
		home.pause();
	}

	/**
	 * Starts the app as the launcher does and builds whatever activity the first screen starts.
	 * With intro screens suppressed this is the home screen, found by class name from the intent.
	 */
	private ActivityController<? extends Activity> startHome() throws ClassNotFoundException {
		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		Activity intro = StartTest.launch(launcher);
		Intent homeIntent = shadowOf(intro).getNextStartedActivity();
		Class<? extends Activity> homeClass = Class.forName(homeIntent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> home = Robolectric.buildActivity(homeClass, homeIntent).setup();
		StartTest.idle();
		return home;
	}

	private static ActivityController<PasswordActivity> enter(Intent intent, String text) {
		// setup runs create, start and resume, so the views exist before the text is typed.
		ActivityController<PasswordActivity> password = Robolectric.buildActivity(PasswordActivity.class, intent).setup();
		password.get().<EditText>findViewById(R.id.password_activity_password_editText).setText(text);
		password.get().findViewById(R.id.password_activity_ok_button).performClick();
		// Runs the click's posted work, such as finishing or showing the dialog, before the caller
		// checks the result.
		StartTest.idle();
		return password;
	}

	/** As Android does when the password screen closes: its result goes back, the home screen resumes. */
	private static void returnResult(ActivityController<? extends Activity> home, Intent logon,
									 PasswordActivity password) {
		// The caller stays paused while another activity is on top and gets the result before it
		// resumes.
		home.pause();
		shadowOf(home.get()).receiveResult(logon, shadowOf(password).getResultCode(),
				shadowOf(password).getResultIntent());
		// A finishing home screen is not resumed, as Android would not bring it back.
		if (!home.get().isFinishing()) {
			home.resume();
		}
		StartTest.idle();
	}
}
