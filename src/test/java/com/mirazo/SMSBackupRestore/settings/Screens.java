package com.mirazo.SMSBackupRestore.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Drives the screens the way the user does: the settings screen as the drawer opens it, a
 * preference tapped on its screen, the screen the app starts next, a dialog button pressed.
 */
public final class Screens {

	private Screens() {
	}

	/** The settings screen, started with the intent the drawer's Settings item sends. */
	public static ActivityController<BackupRestorePreferencesActivity> openSettings() {
		return Robolectric.buildActivity(BackupRestorePreferencesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BackupRestorePreferencesActivity.class)).setup();
	}

	/** Taps the entry with this key on the preference screen the activity shows. */
	public static void tap(FragmentActivity activity, String key) {
		Preference preference = preference(activity, key);
		preference.performClick();
		idle();
	}

	public static Preference preference(FragmentActivity activity, String key) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.preference_activity_fragment_container);
		assertNotNull("no preference screen shown", fragment);
		Preference preference = ((PreferenceFragmentCompat) fragment).findPreference(key);
		assertNotNull("no entry " + key, preference);
		return preference;
	}

	/** Starts, as Android would, the activity the screen asked for, which must be of this class. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return followController(from, cls).get();
	}

	public static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; background tasks run meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The dialog of the dialog fragment shown under this tag, waiting for it to appear. */
	public static AlertDialog dialog(FragmentManager fragmentManager, String tag) {
		waitFor(() -> {
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null;
		});
		return (AlertDialog) ((DialogFragment) fragmentManager.findFragmentByTag(tag)).getDialog();
	}

	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	public static void pressYes(FragmentManager fragmentManager, String tag) {
		press(dialog(fragmentManager, tag), DialogInterface.BUTTON_POSITIVE);
	}

	/** The message of the dialog shown last. */
	public static String latestDialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
