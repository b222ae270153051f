/*
 * Opens the OneDrive setup screen from the backup screen and waits for OneDriveHelper's MSAL
 * client to be created in the background. It then chooses folder-only access in the access type
 * dialog and confirms. The sign-in cannot complete here, so the test checks three things: the
 * access choice was saved, the authentication-failed toast appeared, and OneDrive is not marked as
 * signed in.
 */
package com.mirazo.SMSBackupRestore.cloud;

import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.idle;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.startNextActivity;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.activities.OneDriveSetupActivity;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * OneDrive. The setup screen signs in through MSAL: the client application is created from
 * the manifest's redirect, and the interactive sign-in runs until MSAL needs Microsoft's servers,
 * which this host cannot reach, so it ends with the app's failed sign-in message.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
	}

	@Test
	public void setupScreenSignsInThroughMsal() throws Exception {
		CreateBackupActivity createBackup = Robolectric.buildActivity(CreateBackupActivity.class,
				new Intent(mApp, CreateBackupActivity.class)).setup().get();
		createBackup.findViewById(R.id.create_backup_one_drive_configure_textView).performClick();
		OneDriveSetupActivity setup = startNextActivity(mApp, OneDriveSetupActivity.class);
		// MSAL creates the client application in the background when the screen opens
		Field clientApplication = OneDriveHelper.class.getDeclaredField("mPublicClientApplication");
		clientApplication.setAccessible(true);
		waitFor("MSAL's client application", () -> {
			try {
				return clientApplication.get(OneDriveHelper.getInstance()) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});

		setup.findViewById(R.id.one_drive_authenticate_textView).performClick();
		idle();
		AlertDialog accessType = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioButton) accessType.findViewById(R.id.cloud_access_type_folder_radio)).setChecked(true);
		accessType.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The failed sign-in is reported as a toast, so the appearance of a toast ends the wait.
		waitFor("MSAL's answer", () -> ShadowToast.getLatestToast() != null);

		assertTrue(PreferenceHelper.getBooleanPreference(mApp, "one_drive_folder_access_only"));
		assertEquals(setup.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceHelper.getBooleanPreference(mApp, "one_drive_authenticated"));
	}
}
