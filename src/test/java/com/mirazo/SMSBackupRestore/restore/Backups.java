package com.mirazo.SMSBackupRestore.restore;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.services.BackupRestoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Small backup files in the format the app writes, and the steps a test takes like the host would. */
public final class Backups {

	/** Two SMS from 5550001 and 5550002, and an MMS from 5550001 with a text and a PNG part. */
	public static final String MESSAGES = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
			+ "<smses count=\"3\" backup_set=\"set-1\" backup_date=\"1700000900000\">\n"
			+ "<sms protocol=\"0\" address=\"5550001\" date=\"1700000000000\" type=\"1\" body=\"Hello from A\" read=\"1\" status=\"-1\" locked=\"0\" date_sent=\"0\" />\n"
			+ "<sms protocol=\"0\" address=\"5550002\" date=\"1700000100000\" type=\"2\" body=\"Hi B\" read=\"1\" status=\"-1\" locked=\"0\" date_sent=\"0\" />\n"
			+ "<mms date=\"1700000200\" msg_box=\"1\" read=\"1\" m_type=\"132\" ct_t=\"application/vnd.wap.multipart.related\" text_only=\"0\" address=\"5550001\">"
			+ "<parts><part seq=\"0\" ct=\"text/plain\" chset=\"106\" text=\"Look\" />"
			+ "<part seq=\"1\" ct=\"image/png\" name=\"image.png\" cl=\"image.png\" data=\"iVBORw0KGgo=\" /></parts>"
			+ "<addrs><addr address=\"5550001\" type=\"137\" charset=\"106\" /></addrs></mms>\n"
			+ "</smses>\n";

	/** A call with 5550001 and one with 5550002. */
	public static final String CALLS = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
			+ "<calls count=\"2\" backup_set=\"set-1\" backup_date=\"1700000900000\">\n"
			+ "<call number=\"5550001\" duration=\"30\" date=\"1700000300000\" type=\"1\" presentation=\"1\" />\n"
			+ "<call number=\"5550002\" duration=\"0\" date=\"1700000400000\" type=\"3\" presentation=\"1\" />\n"
			+ "</calls>\n";

	/** The PNG signature, which the MMS image part above holds. */
	public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

	private Backups() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static File write(String folder, String fileName, String content) throws IOException {
		File file = new File(folder, fileName);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background tasks post their results to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Clicks a button of the dialog fragment shown under the tag. */
	public static void clickDialogButton(FragmentActivity activity, String tag, int whichButton) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no dialog " + tag, fragment);
		((AlertDialog) fragment.requireDialog()).getButton(whichButton).performClick();
		idle();
	}

	public static AlertDialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return (AlertDialog) dialog;
	}

	public static String messageOf(AlertDialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Runs the BackupRestoreService intent the activity started, as Android would, then lets the result reach the screen. */
	public static void runStartedService(Activity activity) {
		Intent intent = shadowOf(app()).getNextStartedService();
		assertNotNull("no service started", intent);
		Robolectric.buildIntentService(BackupRestoreService.class, intent).create().handleIntent().destroy();
		idle();
	}
}
