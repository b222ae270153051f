package com.mirazo.SMSBackupRestore.restore;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Small backup files in the format the app writes, and the steps a test takes like the host would. */
public final class Backups {

	/** SMS from 5550001 (3 Nov 2023) and to 5550002 (16 Nov), MMS from 5550001 (17 Nov) with a text and a PNG part. */
	public static final String MESSAGES = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
			+ "<smses count=\"3\" backup_set=\"set-1\" backup_date=\"1700400000000\">\n"
			+ "<sms protocol=\"0\" address=\"5550001\" date=\"1699000000000\" type=\"1\" body=\"Hello from A\" read=\"1\" status=\"-1\" locked=\"0\" date_sent=\"0\" />\n"
			+ "<sms protocol=\"0\" address=\"5550002\" date=\"1700100000000\" type=\"2\" body=\"Hi B\" read=\"1\" status=\"-1\" locked=\"0\" date_sent=\"0\" />\n"
			+ "<mms date=\"1700200000000\" msg_box=\"1\" read=\"1\" m_type=\"132\" ct_t=\"application/vnd.wap.multipart.related\" text_only=\"0\" address=\"5550001\">"
			+ "<parts><part seq=\"0\" ct=\"text/plain\" chset=\"106\" text=\"Look\" />"
			+ "<part seq=\"1\" ct=\"image/png\" name=\"image.png\" cl=\"image.png\" data=\"iVBORw0KGgo=\" /></parts>"
			+ "<addrs><addr address=\"5550001\" type=\"137\" charset=\"106\" /></addrs></mms>\n"
			+ "</smses>\n";

	/** A call with 5550001 (3 Nov 2023) and one with 5550002 (18 Nov). */
	public static final String CALLS = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
			+ "<calls count=\"2\" backup_set=\"set-1\" backup_date=\"1700400000000\">\n"
			+ "<call number=\"5550001\" duration=\"30\" date=\"1699000300000\" type=\"1\" presentation=\"1\" />\n"
			+ "<call number=\"5550002\" duration=\"0\" date=\"1700300000000\" type=\"3\" presentation=\"1\" />\n"
			+ "</calls>\n";

	/** The PNG signature, which the MMS image part above holds. */
	public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

	private Backups() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** An empty phone whose user grants the permissions the app asks for; returns the default backup folder. */
	public static String preparePhone() {
		FakeTelephonyProvider.install();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS);
		shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
		return app().getFilesDir().getAbsolutePath() + "/";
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
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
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

	public static String titleOf(AlertDialog dialog) {
		TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
		return title == null ? null : title.getText().toString();
	}

	public static String messageOf(AlertDialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Runs the BackupRestoreService intent the activity started, as Android would, then lets the result reach the screen. */
	public static void runStartedService() {
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		Intent intent = shadowOf(app()).getNextStartedService();
		Robolectric.buildIntentService(BackupRestoreService.class, intent).create().handleIntent().destroy();
		idle();
	}

	/** Drawer "Restore" opens the screen; on the first visit the user picks the phone's backup folder, which is searched. */
	public static RestoreActivity startRestoreScreenAndFindFiles() {
		RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class, new Intent(app(), RestoreActivity.class)).setup().get();
		activity.findViewById(R.id.restore_first_time_local_backup_location_button).performClick();
		waitFor(() -> activity.findViewById(R.id.restore_restore_textView).getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.restore_restore_textView).isEnabled());
		return activity;
	}

	/** Presses Restore, agrees to make the app the default SMS app and answers the system's request as the user would. */
	public static void pressRestoreAndBecomeDefaultSmsApp(FragmentActivity activity, int restoreButton) {
		activity.findViewById(restoreButton).performClick();
		becomeDefaultSmsApp(activity);
	}

	/** The app asks to become the default SMS app; the user agrees and the system answers the request. */
	public static void becomeDefaultSmsApp(FragmentActivity activity) {
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("change_sms_app") != null);
		clickDialogButton(activity, "change_sms_app", DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
		shadowOf(app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		idle();
	}

	/** Waits for the password prompt and answers it. */
	public static void enterPassword(FragmentActivity activity, String password) {
		DialogFragment[] prompt = new DialogFragment[1];
		waitFor(() -> (prompt[0] = findDialog(activity.getSupportFragmentManager(), "PasswordDialogTag")) != null
				&& prompt[0].getDialog() != null && prompt[0].getDialog().isShowing());
		AlertDialog dialog = (AlertDialog) prompt[0].requireDialog();
		((EditText) dialog.findViewById(R.id.edittext_dialog_editText)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static DialogFragment findDialog(FragmentManager manager, String tag) {
		for (Fragment fragment : manager.getFragments()) {
			if (fragment instanceof DialogFragment && tag.equals(fragment.getTag()) && !fragment.isRemoving()) {
				return (DialogFragment) fragment;
			}
			DialogFragment child = fragment.isAdded() ? findDialog(fragment.getChildFragmentManager(), tag) : null;
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	public static byte[] encryptedZip(String entryName, String content, String password) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipParameters parameters = new ZipParameters();
		parameters.setFileNameInZip(entryName);
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.AES);
		try (ZipOutputStream zip = new ZipOutputStream(bytes, password.toCharArray())) {
			zip.putNextEntry(parameters);
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
