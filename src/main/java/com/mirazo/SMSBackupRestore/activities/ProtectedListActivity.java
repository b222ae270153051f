/*
 * Base for list screens that require log-on and load their data in the background. Each onResume
 * opens PasswordActivity when the user is not logged on, and a cancelled log-on finishes the
 * screen. refreshView shows a wait dialog, runs the subclass's loadDataFromProvider on a new
 * thread, then posts mDataLoadResultProcessor to the UI thread. mErrorMessage is the only channel
 * from the loader thread to that processor.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;

public abstract class ProtectedListActivity extends ActionBarListActivity implements IRefreshView {

	private static final int LOGON_REQUEST_CODE = 99;

	protected ProgressDialogFragment mProgressDialog = null;
	protected String mErrorMessage;

	@Override
	public void onResume() {
		super.onResume();
		startLogOnActivity();
	}

	// region Abstract Methods

	protected abstract void loadDataFromProvider() throws CustomException;

	protected abstract void notifyDataSetChanged();

	protected abstract void setupDataInAdapter();

	protected abstract String getWaitMessage();

	// endregion

	@Override
	public void refreshView() {
		// Cleared so an error from an earlier refresh is not shown again.
		mErrorMessage = "";
		showProgressDialog();
		final Runnable loader = new Runnable() {
			@Override
			public void run() {
				try {
					loadDataFromProvider();
				} catch (Exception e) {
					LogHelper.logError(ProtectedListActivity.this, "failed to load list data", e);
					// A subclass that returns true handles the failure itself; the result
					// processor is then not posted and the wait dialog stays open.
					if (handleDataLoadingException(e)) {
						return;
					}
					// Falls back to toString when the exception has no message.
					mErrorMessage = TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
				}
				runOnUiThread(mDataLoadResultProcessor);
			}
		};

		Thread background = new Thread(null, loader, "loaderBackground");
		background.start();
	}

	protected boolean handleDataLoadingException(Exception e) {
		return false;
	}

	protected Runnable mDataLoadResultProcessor = new Runnable() {
		@Override
		public void run() {
			// On error, an alert whose button finishes the activity replaces the data. If the
			// activity is already finishing, nothing is shown or closed.
			if (mErrorMessage != null && mErrorMessage.length() != 0) {
				if (!isFinishing()) {
					AlertDialogHelper.DisplayMessage(ProtectedListActivity.this, mErrorMessage, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					closeProgressDialog();
				}
				return;
			}

			// The adapter is filled before the dialog closes, and observers are notified
			// afterwards.
			setupDataInAdapter();

			try {
				closeProgressDialog();
			} catch (Exception e) {
				LogHelper.logError(getApplicationContext(), "Could not dismiss ProgressDialog", e);
			}
			notifyDataSetChanged();
		}
	};

	protected void closeProgressDialog() {
		try {
			if (mProgressDialog != null && stillExists()) {
				dismissDialogSafely(mProgressDialog);
			}
		} catch (Exception e) {
			LogHelper.logError(getApplicationContext(), "Could not dismiss ProgressDialog", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled log-on ends the screen; other results are ignored.
		if (requestCode == LOGON_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}

	protected void showProgressDialog() {
		// Dismisses any visible dialog before it is replaced, so repeated refreshes do not stack
		// dialogs.
		if (mProgressDialog != null && mProgressDialog.isAdded()) {
			dismissDialogSafely(mProgressDialog);
		}
		String message = getWaitMessage();
		ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(this);
		builder.setIndeterminate(true)
				.setCancelable(false)
				.setShowCancelButton(false)
				.setCanceledOnTouchOutside(false);
		// An empty wait message falls back to the generic please-wait text.
		if (TextUtils.isEmpty(message)) {
			builder.setMessage(getString(R.string.please_wait));
		} else {
			builder.setMessage(message);
		}

		mProgressDialog = builder.build();

		showDialogSafely(mProgressDialog, null);
	}

	protected void startLogOnActivity() {
		if (!PasswordHelper.isUserLoggedOn(this)) {
			Intent intent = new Intent(this, PasswordActivity.class);
			startActivityForResult(intent, LOGON_REQUEST_CODE);
		}
	}
}
