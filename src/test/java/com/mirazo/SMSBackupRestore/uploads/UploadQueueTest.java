/*
 * An end-to-end Robolectric test of a backup whose upload waits for Wi-Fi. setUp installs a fake
 * telephony provider, grants permissions and sets preferences: SMS only, kept locally, Dropbox
 * signed in, uploads on Wi-Fi only, with Wi-Fi turned off. The test runs a scheduled backup and
 * waits for its upload to be queued. It then checks the home card's actions and follows "Upload
 * now" to the queue screen. From there it opens the item's details and removes the item. The
 * static waitFor and idle helpers poll while running the main looper, and UploadConditionsTest
 * uses them too.
 */
package com.mirazo.SMSBackupRestore.uploads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.PendingUploadsActivity;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A backup whose upload has to wait for Wi-Fi is queued; the queue screen lists it and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

	private Application mApp;

	@Before
	public void setUp() {
		// Installed first, so the backup reads messages from the fake provider that addSms fills.
		FakeTelephonyProvider.install();
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		PreferenceHelper.setStringPreference(mApp, "Backup Folder", BackupFileHelper.Instance().getInternalAppFolder(mApp));
		PreferenceHelper.setBooleanPreference(mApp, "keep_backups_locally", true);
		PreferenceHelper.setBooleanPreference(mApp, "backup_text_messages", true);
		PreferenceHelper.setBooleanPreference(mApp, "backup_call_logs", false);
		PreferenceHelper.setIntPreference(mApp, "backup_type", 1);
		// Signed in to Dropbox, uploads only over Wi-Fi, and Wi-Fi is off
		PreferenceHelper.setBooleanPreference(mApp, "send_backup_dropbox", true);
		PreferenceHelper.setBooleanPreference(mApp, "dropbox_authenticated", true);
		PreferenceHelper.setStringPreference(mApp, "dropbox_account", "someone@example.com");
		PreferenceHelper.setBooleanPreference(mApp, "upload_wifi_only", true);
		// With Wi-Fi off, the Wi-Fi-only upload cannot start and has to be queued.
		mApp.getSystemService(WifiManager.class).setWifiEnabled(false);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void uploadWaitingForWifiIsListedInTheQueueAndCanBeRemoved() {
		FakeTelephonyProvider.addSms("+15551230001", "hello", System.currentTimeMillis(), 1);
		BackupRestoreService.startScheduledBackup(mApp, 0, false);
		// The scheduled backup only asks for the service; this builds it with that intent and
		// delivers the start command.
		Robolectric.buildService(BackupRestoreService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
		// The backup and its queueing finish off the main thread, so this polls until a file is
		// queued and no operation is running.
		waitFor(() -> PendingUploadService.hasFilesQueued(mApp) && !BackupRestoreService.isOperationInProgress());
		List<UploadQueueItem> queue = PendingUploadService.getCurrentQueue(mApp);
		assertEquals(1, queue.size());
		assertEquals("Dropbox", queue.get(0).getCloudType());

		// Home: the last backup card offers the waiting upload ("Upload now" opens the queue)
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View viewQueue = main.findViewById(R.id.main_steady_state_cardView).findViewById(R.id.steady_state_upload_now_textView);
		assertTrue(viewQueue.isShown());
		// On a 360 dp wide phone each action beside it shows its whole label
		idle();
		// Each of the three actions in the card must pass assertWhole.
		for (int id : new int[] {R.id.steady_state_view_details_textView, R.id.steady_state_upload_now_textView, R.id.steady_state_backup_now_textView}) {
			assertWhole(main.findViewById(id));
		}
		viewQueue.performClick();
		Intent queueIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(PendingUploadsActivity.class.getName(), queueIntent.getComponent().getClassName());
		// The home activity is paused before the queue screen is built, as it would be when the
		// queue screen covers it.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		PendingUploadsActivity activity = Robolectric.buildActivity(PendingUploadsActivity.class, queueIntent).setup().get();
		ListView list = activity.getListView();
		// The list may fill after setup, so the count is polled.
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The row has a row's height and room for its title
		View row = list.getChildAt(0);
		// A positive height that is below the list's own height means the row neither collapsed
		// nor stretched over the list.
		assertTrue(row.getHeight() > 0 && row.getHeight() < list.getHeight());
		assertTrue(row.findViewById(R.id.upload_queue_item_row_title_textView).getWidth() > 0);

		// The item's details tell why it waits; Remove from queue, Yes
		shadowOf(list).performItemClick(0);
		idle();
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.waiting_for_wifi),
				((TextView) details.findViewById(R.id.pending_upload_details2_textView)).getText().toString());
		details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);

		// The service's stored queue must be empty too, not only the screen's list.
		assertTrue(PendingUploadService.getCurrentQueue(mApp).isEmpty());
	}

	/** Every character of the label is laid out, no word is broken across lines, and it ends within its row. */
	private static void assertWhole(TextView action) {
		// Works on the laid-out text, so the view must already have been measured and laid out;
		// the idle before the loop in the test lets layout run.
		Layout layout = action.getLayout();
		CharSequence text = layout.getText();
		int last = layout.getLineCount() - 1;
		// If the last line ends at the text length, no character was cut or ellipsized.
		assertEquals(text.toString(), text.length(), layout.getLineEnd(last));
		for (int line = 0; line < last; line++) {
			// Each line but the last must end in whitespace; "Upload now" split as "Upload " and
			// "now" passes, while "Uplo" and "ad now" fails on 'o'.
			assertTrue(text.toString(), Character.isWhitespace(text.charAt(layout.getLineEnd(line) - 1)));
		}
		// The label's right edge may not pass its parent's width.
		assertTrue(text.toString(), action.getRight() <= ((View) action.getParent()).getWidth());
	}

	public static void waitFor(BooleanSupplier condition) {
		// Polls for up to 30 seconds and throws AssertionError on timeout or interrupt; a
		// condition that is already true returns at once, without idling.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			// Running the main looper lets main-thread work finish, and the 20 ms sleep gives
			// background threads time to progress.
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idle() {
		// Runs every task now queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
