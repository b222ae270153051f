/*
 * Builds the home screen twice, before and after registering a package with the add-on's name in
 * Robolectric's package manager. Only the second build should show the uninstall prompt, and
 * accepting it should open the system app-info screen for that package. Permissions are granted
 * before the test, as a user past the first run would have them.
 */
package com.mirazo.SMSBackupRestore.system;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mirazo.SMSBackupRestore.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's prompt to uninstall the obsolete network add-on. */
@RunWith(RobolectricTestRunner.class)
public class AddOnPromptTest {

	/**
	 * Package name the home screen checks for.
	 */
	private static final String ADD_ON = "com.mirazo.SMSBackupRestoreNetworkAddon";
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void grantPermissions() {
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void homeAsksToUninstallTheAddOnOnlyWhenInstalledAndOpensItsInfoScreen() {
		// Without the add-on, no fragment with the prompt's tag is added.
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(first.getSupportFragmentManager().findFragmentByTag("uninstall_add_on"));

		PackageInfo addOn = new PackageInfo();
		addOn.packageName = ADD_ON;
		// A PackageInfo holding only the name is enough for the package manager to report the
		// add-on as installed.
		shadowOf(mApp.getPackageManager()).installPackage(addOn);

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("uninstall_add_on");
		assertNotNull(prompt);
		((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work so the started intent is recorded.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The data URI names the add-on's package, so the app-info screen opens for the add-on and
		// not for this app.
		assertEquals("package:" + ADD_ON, started.getDataString());
		// Pauses both home screens at the end of the test.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
	}
}
