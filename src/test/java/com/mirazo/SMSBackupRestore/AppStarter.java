package com.mirazo.SMSBackupRestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host as the launcher does and writes a PNG of each screen it shows to
 * target/screens. Not a test (surefire's default includes skip it): run it with -Dtest=AppStarter.
 * The app's activities are instrumented so that their clock (the splash timeout) is the host's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.mirazo.SMSBackupRestore.activities")
public class AppStarter {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		// A phone with a few messages and calls
		FakeTelephonyProvider.install();
		long now = System.currentTimeMillis();
		FakeTelephonyProvider.addSms("+15550101", "See you at eight", now - 3600000, 1);
		FakeTelephonyProvider.addSms("+15550101", "OK", now - 3500000, 2);
		FakeTelephonyProvider.addSms("+15550102", "Call me back", now - 600000, 1);
		FakeTelephonyProvider.addCall("+15550102", now - 500000, 65, 2);

		Intent launcherIntent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		Activity intro = launch(launcherIntent);
		save(intro, "1-splash");

		// The splash stays up for 3 seconds while the first-run check runs in the background.
		for (int i = 0; i < 100 && intro.findViewById(R.id.get_started_button) == null; i++) {
			Thread.sleep(50);
			idle(Duration.ofMillis(100));
		}
		save(intro, "2-intro");
		intro.findViewById(R.id.get_started_button).performClick();
		idle(Duration.ofSeconds(1));
		save(intro, "3-permissions");

		// The user allows what the system prompt asks for; Android hands the answer back.
		Intent prompt = shadowOf(intro).getNextStartedActivity();
		String[] asked = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		shadowOf(mApp).grantPermissions(asked);
		shadowOf(intro).receiveResult(prompt, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]));
		idle(Duration.ofSeconds(1));

		Activity home = launch(shadowOf(intro).getNextStartedActivity());
		save(home, "4-home");
		tapDrawerButton(home);
		save(home, "5-home-drawer");

		// A later start, after a backup: the launcher goes straight to the home screen's cards.
		PreferenceHelper.setLongPreference(mApp, "last_backup_date", now);
		Activity laterStart = launch(launcherIntent);
		Intent homeIntent = shadowOf(laterStart).getNextStartedActivity();
		ActivityController<? extends Activity> cards = Robolectric.buildActivity(activityClass(homeIntent), homeIntent).setup();
		save(cards.get(), "6-home-cards");

		// Settings > Dark theme; back on the home screen, it is rebuilt in the dark theme.
		cards.pause().stop();
		PreferenceHelper.setBooleanPreference(mApp, PreferenceKeys.UseDarkTheme, true);
		cards.restart().resume();
		idle(Duration.ofSeconds(1));
		save(cards.get(), "7-home-cards-dark");
		tapDrawerButton(cards.get());
		save(cards.get(), "8-home-drawer-dark");
	}

	/** The toolbar's drawer button */
	private static void tapDrawerButton(Activity activity) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		idle(Duration.ofSeconds(1));
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Twice: a view that animates in computeScroll (the drawer and its scrim) settles in the
		// first pass, as it would over the next frames.
		decor.draw(new Canvas(bitmap));
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
