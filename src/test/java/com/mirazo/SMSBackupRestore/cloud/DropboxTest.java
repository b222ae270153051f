/*
 * Drives the Dropbox sign-in end to end under Robolectric. The backup screen opens the setup
 * screen, and a test upload before signing in is refused. The SDK's auth activity is then run by
 * hand and fed a redirect that carries a token. Last, the stored preference must hold that token
 * only in encrypted form. The setup screen is paused and stopped while the auth activity runs, and
 * the test waits for the sign-in result only after the screen is restarted and resumed.
 */
package com.mirazo.SMSBackupRestore.cloud;

import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.idle;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.startNextActivity;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.waitFor;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dropbox.core.android.AuthActivity;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.activities.DropboxSetupActivity;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Dropbox. The setup screen starts the Dropbox SDK's sign-in; the token the SDK hands back is
 * stored encrypted and read back by the helper.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Only INTERNET is granted here, unlike the backup tests, which also grant permissions to
		// read messages, calls and contacts.
		shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
	}

	@Test
	public void signInThroughDropboxStoresTheTokenEncrypted() throws Exception {
		CreateBackupActivity createBackup = Robolectric.buildActivity(CreateBackupActivity.class,
				new Intent(mApp, CreateBackupActivity.class)).setup().get();
		createBackup.findViewById(R.id.create_backup_dropbox_configure_textView).performClick();
		// The setup activity is built from the intent that the configure click actually started,
		// not from one made by hand.
		Intent setupIntent = CloudTestSupport.nextStartedActivity(mApp, DropboxSetupActivity.class);
		ActivityController<DropboxSetupActivity> setupController = Robolectric.buildActivity(DropboxSetupActivity.class, setupIntent).setup();
		DropboxSetupActivity setup = setupController.get();

		// Testing the upload before signing in
		setup.findViewById(R.id.dropbox_test_button).performClick();
		// The dialog is dismissed after its message is seen, so that later lookups of the latest
		// dialog do not find it again.
		waitForMessage(setup.getString(R.string.login_required));
		CloudTestSupport.dismissShownDialog();

		// The auth activity is built from the intent the authenticate click started.
		setup.findViewById(R.id.dropbox_authenticate_textView).performClick();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
				CloudTestSupport.nextStartedActivity(mApp, AuthActivity.class));
		// The setup screen is paused and stopped before auth runs, as it would be when another
		// activity covers it.
		setupController.pause().stop();
		auth.setup();
		idle();

		// The SDK sends the user to Dropbox's sign-in page, and Dropbox redirects back with a token
		Uri signInPage = shadowOf(mApp).getNextStartedActivity().getData();
		// The state value of the sign-in request is copied into the redirect below, so the reply
		// matches the request the SDK made.
		String state = signInPage.getQueryParameter("state");
		assertFalse(TextUtils.isEmpty(state));
		// The redirect reaches the auth activity as a new intent carrying the secret
		// token-from-dropbox and the same state, and after handling it the activity must be
		// finishing.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:"
				+ "&oauth_token_secret=token-from-dropbox&uid=12345&state=" + state)));
		idle();
		assertTrue(auth.get().isFinishing());

		// Bringing the setup screen back lets it handle the sign-in, and a toast marks that this
		// has happened.
		setupController.restart().resume();
		waitFor("the sign-in result to be processed", () -> ShadowToast.getLatestToast() != null);

		String stored = PreferenceHelper.getStringPreference(mApp, "dropbox_oauth2_secret");
		// The stored value must differ from the plain token yet decrypt back to it.
		assertNotEquals("token-from-dropbox", stored);
		assertEquals("token-from-dropbox", CryptoHelper.decryptData(stored));
		assertTrue(PreferenceHelper.getBooleanPreference(mApp, "dropbox_authenticated"));
	}
}
