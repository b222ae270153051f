/*
 * Drives the first-run path from the launcher intent to the home screen, with
 * FakeTelephonyProvider rows so the home screen has counts to show. At each step the test takes
 * the next started intent from the current activity's shadow and builds that activity with launch,
 * which also drains the main looper. answerPermissionPrompt stands in for the system permission
 * dialog: it grants or denies through Robolectric and returns the result to the activity that
 * asked. The static helpers launch, idle and answerPermissionPrompt are also used by the other
 * start tests, which rely on them running posted work.
 */
package com.mirazo.SMSBackupRestore.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.PrivacyPolicyActivity;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: launcher -> splash -> intro -> permissions -> home. The activities are instrumented so
 * that the splash timeout runs on the host's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mirazo.SMSBackupRestore.activities")
public class StartTest {

	/**
	 * Robolectric's application for the test, whose preferences and package manager the helpers
	 * use.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Fresh fake message and call data for each test, installed before any activity reads it.
		FakeTelephonyProvider.install();
	}

	@Test
	public void launcherGoesThroughFirstRunScreensToHome() throws Exception {
		long now = System.currentTimeMillis();
		// Two texts, one media message and one call: the home screen later shows 3 messages and 1
		// call.
		FakeTelephonyProvider.addSms("+15550101", "Hi", now, 1);
		FakeTelephonyProvider.addSms("+15550101", "Hello", now, 2);
		// The media message's date is divided by 1000, matching Android's seconds-based MMS dates,
		// while the text and call dates stay in milliseconds.
		FakeTelephonyProvider.addMms("+15550101", "Look", new byte[]{1, 2}, now / 1000);
		FakeTelephonyProvider.addCall("+15550102", now, 30, CallLog.Calls.INCOMING_TYPE);

		// The launcher intent first shows the splash inside the intro activity; the get-started
		// button appears only after the splash ends.
		Activity intro = launch(launcherIntent());
		assertNotNull("splash first", intro.findViewById(R.id.splash_app_name_textView));
		waitForView(intro, R.id.get_started_button);
		assertEquals(mApp.getString(R.string.welcome_info, mApp.getString(R.string.app_name)),
				text(intro, R.id.welcome_info_textView));

		// Opening the privacy policy starts a separate activity and leaves the intro in place, so
		// the flow continues from the same intro.
		intro.findViewById(R.id.welcome_privacy_policy_textView).performClick();
		Activity privacyPolicy = launch(shadowOf(intro).getNextStartedActivity());
		assertEquals(PrivacyPolicyActivity.class, privacyPolicy.getClass());
		assertFalse(privacyPolicy.isFinishing());

		intro.findViewById(R.id.get_started_button).performClick();
		idle();
		// The request must include SMS, call log and contacts; containsAll allows extra
		// permissions such as WAKE_LOCK.
		assertTrue(Arrays.asList(answerPermissionPrompt(intro, true)).containsAll(Arrays.asList(
				Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)));

		// Once every permission is granted, the intro finishes and has started the home screen.
		assertTrue(intro.isFinishing());
		Activity home = launch(shadowOf(intro).getNextStartedActivity());
		assertEquals(MainActivity.class, home.getClass());
		// No backup yet: the no-backups screen with what the phone holds (media messages count by default)
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_no_backups_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.main_cards_layout).getVisibility());
		// 2 texts + 1 media message = 3.
		assertEquals("3", text(home, R.id.main_no_backups_messages_textView));
		assertEquals("1", text(home, R.id.main_no_backups_calls_textView));
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		// The navigation drawer can be opened from the home screen.
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(home.findViewById(R.id.drawer_navigationView)));
		// Pauses this home screen before the next launch builds a new one.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

		// Later starts skip the intro; after a backup the home screen shows its cards.
		PreferenceHelper.setLongPreference(mApp, "last_backup_date", now);
		Activity secondIntro = launch(launcherIntent());
		// On the second launch the intro finishes at once and only forwards to the home screen.
		assertTrue(secondIntro.isFinishing());
		home = launch(shadowOf(secondIntro).getNextStartedActivity());
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_cards_layout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_steady_state_cardView).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_scheduled_backup_cardView).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.main_no_backups_layout).getVisibility());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
	}

	@Test
	public void deniedPermissionsOfferRetryAndExit() throws Exception {
		Activity intro = launch(launcherIntent());
		waitForView(intro, R.id.get_started_button);
		intro.findViewById(R.id.get_started_button).performClick();
		idle();
		// Denying every permission except WAKE_LOCK also flags the rationale, so the intro stays
		// open and shows its retry screen.
		answerPermissionPrompt(intro, false);
		assertFalse(intro.isFinishing());

		// The retry screen's first button is Exit and its second is Try again.
		assertEquals(mApp.getString(R.string.are_you_sure), text(intro, R.id.permissions_fragment_title_textView));
		assertEquals(mApp.getString(R.string.exit),
				intro.<Button>findViewById(R.id.permissions_button_layout_first_button).getText().toString());
		Button tryAgain = intro.findViewById(R.id.permissions_button_layout_second_button);
		assertEquals(mApp.getString(R.string.try_again), tryAgain.getText().toString());
		tryAgain.performClick();
		idle();
		// Allowed on the second prompt: the home screen follows.
		answerPermissionPrompt(intro, true);
		// With the second prompt allowed, the intro's next started activity is the home screen.
		assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The same intent the home-screen icon sends.
	 */
	private Intent launcherIntent() {
		return mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
	}

	/**
	 * Answers the system's permission prompt as the user and Android do: the result goes back to
	 * the activity that asked. WAKE_LOCK is granted at install; after a denial Android offers a
	 * rationale. Returns the permissions asked for.
	 */
	static String[] answerPermissionPrompt(Activity activity, boolean allow) {
		// The permission request is recorded as a started activity with the system's
		// request-permissions action, and its extras name the permissions asked for.
		Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
		Application app = activity.getApplication();
		String[] names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// New entries are 0, which is PERMISSION_GRANTED, so only denied entries need to be set.
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// WAKE_LOCK is granted even when denying, as an install-time permission the user is
			// never asked about.
			if (allow || Manifest.permission.WAKE_LOCK.equals(names[i])) {
				shadowOf(app).grantPermissions(names[i]);
			} else {
				results[i] = PackageManager.PERMISSION_DENIED;
				// Setting the rationale flag reproduces Android's state after a denial, which the
				// activity can query.
				shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], true);
			}
		}
		// The system returns a permission request this way: RESULT_OK, with the names and results
		// in the result intent. The activity's permission callback runs from it.
		shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		idle();
		return names;
	}

	/**
	 * Builds the activity named by the intent's component through create, start and resume, then
	 * runs posted main-looper work. An intent without a component fails with a
	 * NullPointerException.
	 */
	static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		// The paused main looper runs only when told; idle runs every task due now without moving
		// the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The splash's background check runs on a worker thread; then the splash stays 3 s. */
	private static void waitForView(Activity activity, int id) throws InterruptedException {
		// Up to 200 rounds. Each sleeps 20 ms so the worker thread can finish, then moves the main
		// looper's clock forward 100 ms, allowing up to about 20 s of looper time, well past the 3
		// s splash.
		for (int i = 0; i < 200 && activity.findViewById(id) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Fails the test if the view never appeared.
		assertNotNull(activity.findViewById(id));
	}

	private static String text(Activity activity, int id) {
		// A view that is not a TextView fails with a ClassCastException.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
