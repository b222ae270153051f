/*
 * Gives the cloud and e-mail tests ways to act as the Android host and to read what the user sees.
 * waitFor loops, running the main looper and sleeping, until a condition holds or 30 seconds pass.
 * waitForMessage uses it to wait for a dialog text, which shownMessage reads. The activity helpers
 * take the next started intent, check its target and build that activity.
 */
package com.mirazo.SMSBackupRestore.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** What the cloud and e-mail tests share: the host's steps and reading what the user sees. */
final class CloudTestSupport {

	private CloudTestSupport() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (AsyncTasks, threads) finish while the main looper runs. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and idles the main looper each time, so results posted by background
		// work get delivered; a final idle runs whatever that work posted last.
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	static Intent nextStartedActivity(Application app, Class<?> activityClass) {
		idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static <T extends Activity> T startNextActivity(Application app, Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass, nextStartedActivity(app, activityClass)).setup().get();
	}

	/** The message of the dialog shown last, or null while none is showing. */
	static String shownMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		// Reads the standard message view of an alert-style dialog; a dialog without one gives
		// null.
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null || message.getText() == null ? null : message.getText().toString();
	}

	static void waitForMessage(String expected) throws InterruptedException {
		try {
			waitFor("message \"" + expected + "\"", () -> expected.equals(shownMessage()));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", shown: " + shownMessage());
		}
	}

	static void dismissShownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// When no dialog has been shown, this only idles the main looper.
		if (dialog != null) {
			dialog.dismiss();
		}
		idle();
	}
}
