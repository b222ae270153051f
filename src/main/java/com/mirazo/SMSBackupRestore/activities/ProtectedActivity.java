package com.mirazo.SMSBackupRestore.activities;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;

/**
 * Base of the screens behind the app password: every time one resumes without a logon, the
 * password screen is shown, and cancelling it closes the protected screen. ProtectedListActivity
 * does the same for the list screens.
 */
public abstract class ProtectedActivity extends CustomActionBarActivity {

	private static final int LOGON_REQUEST_CODE = 99;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling the logon screen closes this screen instead of showing it without a logon.
		if (requestCode == LOGON_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the return from PasswordActivity. A screen that is
		// already closing (a cancelled logon, or one that forwarded to another screen) is skipped.
		if (!isFinishing()) {
			startLogOnActivity();
		}
	}

	protected void startLogOnActivity() {
		if (!PasswordHelper.isUserLoggedOn(this)) {
			Intent intent = new Intent(this, PasswordActivity.class);
			startActivityForResult(intent, LOGON_REQUEST_CODE);
		}
	}
}
