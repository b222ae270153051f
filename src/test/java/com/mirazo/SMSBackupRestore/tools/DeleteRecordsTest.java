/*
 * Drives the Tools screen that deletes messages and call logs against the fake telephony provider,
 * then checks which tables are empty. Every test starts with four SMS, one MMS and two calls, and
 * with the SMS role available but not held, so deleting messages always goes through the role
 * request first.
 */
package com.mirazo.SMSBackupRestore.tools;

import static com.mirazo.SMSBackupRestore.settings.Screens.dialog;
import static com.mirazo.SMSBackupRestore.settings.Screens.latestDialogMessage;
import static com.mirazo.SMSBackupRestore.settings.Screens.openSettings;
import static com.mirazo.SMSBackupRestore.settings.Screens.pressYes;
import static com.mirazo.SMSBackupRestore.settings.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.DeleteRecordsActivity;
import com.mirazo.SMSBackupRestore.fragments.ToolsPreferenceFragment;
import com.mirazo.SMSBackupRestore.settings.Screens;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowRoleManager;

/**
 * Settings -> Tools -> delete messages and call logs from the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteRecordsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Tests grant the role by adding it as held here, in place of a user's answer.
	 */
	private ShadowRoleManager mRoles;

	@Before
	public void setUp() throws Exception {
		FakeTelephonyProvider.install();
		for (int i = 0; i < 4; i++) {
			// Four SMS from different addresses, all of type 1, which is the inbox number in the
			// provider's box(); each date is 1 ms after the one before.
			FakeTelephonyProvider.addSms("+15550100" + i, "Message " + i, 1700000000000L + i, 1);
		}
		// No image, so this MMS has only a text part.
		FakeTelephonyProvider.addMms("+155501009", "Picture", null, 1700000000L);
		FakeTelephonyProvider.addCall("+155501001", 1700000000000L, 30, 1);
		FakeTelephonyProvider.addCall("+155501002", 1700000001000L, 60, 2);
		mRoles = shadowOf(mApp.getSystemService(RoleManager.class));
		mRoles.addAvailableRole(RoleManager.ROLE_SMS);
	}

	@Test
	public void deletesAllMessagesAndCallsAfterBecomingTheDefaultSmsApp() {
		DeleteRecordsActivity screen = openFromTools();
		check(screen, true, true, true);
		pressDeleteAndConfirm(screen);

		// Deleting messages needs the SMS role: the app asks for it and the user grants it.
		pressYes(screen.getSupportFragmentManager(), "change_sms_app");
		// The role request is sent through startActivityForResult; this picks up the intent it
		// started.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());
		// The role must be held before the result arrives, because the app checks for it when it
		// handles the result.
		mRoles.addHeldRole(RoleManager.ROLE_SMS);
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);

		// The result dialog appears once deletion has finished, so the tables are only read after
		// it shows.
		dialog(screen.getSupportFragmentManager(), DeleteRecordsActivity.RESULT_DIALOG_TAG);
		assertEquals(0, FakeTelephonyProvider.rows("sms", null).size());
		assertEquals(0, FakeTelephonyProvider.rows("pdu", null).size());
		assertEquals(0, FakeTelephonyProvider.rows("calls", null).size());
	}

	@Test
	public void uncheckedTypesAndARefusedRoleLeaveRecordsAlone() {
		DeleteRecordsActivity screen = openFromTools();

		// Nothing ticked: refused.
		check(screen, false, false, false);
		// Clicked directly: with nothing ticked no confirmation dialog shows, only the
		// invalid-selection message.
		screen.findViewById(R.id.delete_records_delete_button).performClick();
		Screens.idle();
		assertEquals(mApp.getString(R.string.delete_selection_invalid), latestDialogMessage());

		// Calls only: no SMS role needed, messages stay.
		check(screen, true, false, false);
		pressDeleteAndConfirm(screen);
		dialog(screen.getSupportFragmentManager(), DeleteRecordsActivity.RESULT_DIALOG_TAG);
		assertEquals(0, FakeTelephonyProvider.rows("calls", null).size());
		assertEquals(4, FakeTelephonyProvider.rows("sms", null).size());
		assertEquals(1, FakeTelephonyProvider.rows("pdu", null).size());

		// SMS with the role refused: nothing is deleted.
		FragmentManager fragments = screen.getSupportFragmentManager();
		// The role is still not held, so ticking SMS leads to the role request again.
		check(screen, false, true, false);
		screen.findViewById(R.id.delete_records_delete_button).performClick();
		pressYes(fragments, "change_sms_app");
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Answering with RESULT_CANCELED stands for the user refusing the role.
		shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
		Screens.idle();
		assertEquals(4, FakeTelephonyProvider.rows("sms", null).size());
	}

	/** Settings -> Tools -> Delete messages or call logs. */
	private static DeleteRecordsActivity openFromTools() {
		// Opens settings and taps the preferences with keys tools and delete_messages_or_calls.
		// Opening the delete screen must not start any other activity at once.
		BackupRestorePreferencesActivity settings = openSettings().get();
		tap(settings, "tools");
		assertTrue(settings.getSupportFragmentManager()
				.findFragmentById(R.id.preference_activity_fragment_container) instanceof ToolsPreferenceFragment);
		tap(settings, "delete_messages_or_calls");
		DeleteRecordsActivity screen = Screens.follow(settings, DeleteRecordsActivity.class);
		assertNull(shadowOf(screen).getNextStartedActivity());
		return screen;
	}

	/**
	 * Sets the three boxes, in the order calls, SMS, MMS.
	 */
	private static void check(DeleteRecordsActivity screen, boolean calls, boolean sms, boolean mms) {
		((CheckBox) screen.findViewById(R.id.delete_records_calls_checkbox)).setChecked(calls);
		((CheckBox) screen.findViewById(R.id.delete_records_sms_checkbox)).setChecked(sms);
		((CheckBox) screen.findViewById(R.id.delete_records_mms_checkbox)).setChecked(mms);
	}

	private static void pressDeleteAndConfirm(DeleteRecordsActivity screen) {
		screen.findViewById(R.id.delete_records_delete_button).performClick();
		pressYes(screen.getSupportFragmentManager(), DeleteRecordsActivity.CONFIRMATION_DIALOG_TAG);
		assertNotNull(screen);
	}
}
