package com.mirazo.SMSBackupRestore.restore;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static com.mirazo.SMSBackupRestore.restore.Backups.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {

	private String mFolder;

	@Before
	public void setUp() throws Exception {
		FakeTelephonyProvider.install();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS);
		shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
		mFolder = app().getFilesDir().getAbsolutePath() + "/";
		Backups.write(mFolder, "sms-1.xml", Backups.MESSAGES);
		Backups.write(mFolder, "calls-1.xml", Backups.CALLS);
	}

	/** Drawer "Restore" -> find the backups -> Restore -> become the default SMS app -> records are back. */
	@Test
	public void restoreFromTheDrawerPutsBackMessagesMmsAndCalls() throws Exception {
		RestoreActivity activity = startRestoreScreenAndFindFiles();

		pressRestoreAndBecomeDefaultSmsApp(activity);
		Backups.runStartedService(activity);

		List<ContentValues> sms = FakeTelephonyProvider.rows("sms", "date");
		assertEquals(2, sms.size());
		assertEquals("Hello from A", sms.get(0).getAsString("body"));
		assertEquals("5550002", sms.get(1).getAsString("address"));
		assertEquals(1, FakeTelephonyProvider.rows("pdu", null).size());
		List<ContentValues> parts = FakeTelephonyProvider.rows("part", "seq");
		assertEquals("Look", parts.get(0).getAsString("text"));
		assertArrayEquals(Backups.PNG, FakeTelephonyProvider.partData(parts.get(1).getAsLong("_id")));
		assertEquals("5550001", FakeTelephonyProvider.rows("addr", null).get(0).getAsString("address"));
		List<ContentValues> calls = FakeTelephonyProvider.rows("calls", "date");
		assertEquals(2, calls.size());
		assertEquals("30", calls.get(0).getAsString("duration"));
		assertNotNull(Backups.messageOf(Backups.latestDialog()));
	}

	private RestoreActivity startRestoreScreenAndFindFiles() throws InterruptedException {
		RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class, new Intent(app(), RestoreActivity.class)).setup().get();
		// The first visit offers the places to look for backups; the user picks the phone's backup folder.
		activity.findViewById(R.id.restore_first_time_local_backup_location_button).performClick();
		Backups.waitFor(() -> activity.findViewById(R.id.restore_restore_textView).getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.restore_restore_textView).isEnabled());
		return activity;
	}

	private void pressRestoreAndBecomeDefaultSmsApp(RestoreActivity activity) {
		activity.findViewById(R.id.restore_restore_textView).performClick();
		Backups.idle();
		Backups.clickDialogButton(activity, "change_sms_app", DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
		// The user accepts: the system gives the app the SMS role and answers the request.
		shadowOf(app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
		Backups.idle();
	}
}
