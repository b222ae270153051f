/*
 * Checks the home screen's navigation drawer. With the intro screens turned off, the launcher
 * intent's activity starts the home screen, and each of the six listed drawer items must start its
 * own screen. That screen must open without finishing. Home on the home screen only closes the
 * drawer. Home on another drawer screen starts MainActivity and finishes that screen. StartTest's
 * launch and idle helpers build each started activity and run the main looper between steps.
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
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.PrintActivity;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.activities.TransferActivity;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each drawer item of the home screen opens its screen; Home there brings the home screen back.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		// A LinkedHashMap keeps the order items are added in. The loop tries them in that order,
		// so the last screen opened, and reused after the loop, is the settings screen.
		Map<Integer, Class<?>> screens = new LinkedHashMap<>();
		screens.put(R.id.drawer_backup_menu, CreateBackupActivity.class);
		screens.put(R.id.drawer_restore_menu, RestoreActivity.class);
		screens.put(R.id.drawer_view_menu, SelectFileActivity.class);
		screens.put(R.id.drawer_transfer_menu, TransferActivity.class);
		screens.put(R.id.drawer_print_menu, PrintActivity.class);
		screens.put(R.id.drawer_settings_menu, BackupRestorePreferencesActivity.class);
		PreferenceHelper.setBooleanPreference(mApp, "suppress_intro_screens", true);
		// The launcher activity starts the home screen next, and that start is taken from its
		// recorded intents.
		Activity intro = StartTest.launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
		Activity home = StartTest.launch(shadowOf(intro).getNextStartedActivity());
		Menu drawerMenu = home.<NavigationView>findViewById(R.id.drawer_navigationView).getMenu();
		// The listed items plus Home make up the whole drawer menu.
		assertEquals(screens.size() + 1, drawerMenu.size());

		// Home on the home screen only closes the drawer.
		openDrawer(home);
		drawerMenu.performIdentifierAction(R.id.drawer_home_menu, 0);
		StartTest.idle();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.<DrawerLayout>findViewById(R.id.drawer_layout).isDrawerOpen(GravityCompat.START));

		Activity screen = null;
		for (Map.Entry<Integer, Class<?>> entry : screens.entrySet()) {
			// The drawer is opened from the home screen before each item, and each item's recorded
			// start is launched and checked.
			openDrawer(home);
			drawerMenu.performIdentifierAction(entry.getKey(), 0);
			StartTest.idle();
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(entry.getValue().getName(), intent.getComponent().getClassName());
			screen = StartTest.launch(intent);
			assertFalse(entry.getValue().getSimpleName(), screen.isFinishing());
		}

		// From a drawer screen, Home returns to the home screen and closes that screen.
		Menu screenMenu = screen.<NavigationView>findViewById(R.id.drawer_navigationView).getMenu();
		openDrawer(screen);
		// Home from the settings screen starts MainActivity and finishes the settings screen.
		screenMenu.performIdentifierAction(R.id.drawer_home_menu, 0);
		StartTest.idle();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
	}

	private static void openDrawer(Activity activity) {
		// Idling lets the drawer finish opening before a menu item is used.
		activity.<DrawerLayout>findViewById(R.id.drawer_layout).openDrawer(GravityCompat.START);
		StartTest.idle();
	}
}
