/*
 * Lets the user cap how much phone storage backup files may use, in megabytes, or turn the cap
 * off, and stores the choice in the "storage_threshold_value" int preference, where 0 means do not
 * delete. On creation a StorageUsageTask runs behind a progress dialog, reads backup usage and
 * total storage into fields, then fills the form from the stored preference or, if none exists,
 * from a default that it also saves. Pressing back writes the form back through saveData, and the
 * radio group enables the size fields only while the delete option is checked.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.util.Locale;

public class PhoneStorageActivity extends ProtectedActivity {

	public static final int PHONE_STORAGE_DO_NOT_DELETE = 0;
	/**
	 * Equals DEFAULT_STORAGE_MAX_MB expressed in bytes.
	 */
	public static final long DEFAULT_STORAGE_MAX_BYTES = 1024L * 1024L * 800L; // 800 MB
	public static final int DEFAULT_STORAGE_MAX_MB = 800;
	public static final int DEFAULT_STORAGE_PERCENTAGE = 5;
	private static final int GB_POSITION = 0;
	private static final int MB_POSITION = 1;

	private BackupFileHelper.BackupFileUsage mBackupFileUsage;
	private long mTotalStorage;

	private TextView mCurrentUsageTextView;
	private TextView mCurrentUsageNoteTextView;
	private EditText mSizeEditText;
	private Spinner mUnitSpinner;
	private RadioButton mDeleteRadioButton;
	private RadioButton mDoNotDeleteRadioButton;

	private ProgressDialogFragment mProgressDialog;

	@Override
	public void onBackPressed() {
		saveData();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGoBackOnUp(true);
		setContentView(R.layout.phone_storage_activity);


		// Views are found before the task starts because onPostExecute and the listener below use
		// them.
		mCurrentUsageTextView = findViewById(R.id.phone_storage_current_usage_textView);
		mCurrentUsageNoteTextView = findViewById(R.id.phone_storage_current_usage_note_textView);		
		mSizeEditText = findViewById(R.id.phone_storage_size_editText);
		mUnitSpinner = findViewById(R.id.phone_storage_unit_spinner);

		RadioGroup radioGroup = findViewById(R.id.phone_storage_delete_radioGroup);
		if (radioGroup != null) {
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Size and unit can only be edited while the delete option is checked.
					toggleSizeOptions(checkedId == R.id.phone_storage_delete_radioButton);
				}
			});
		}
		mDeleteRadioButton = findViewById(R.id.phone_storage_delete_radioButton);
		mDoNotDeleteRadioButton = findViewById(R.id.phone_storage_do_not_delete_radioButton);

		// Loads usage off the UI thread and fills the form when it finishes.
		new StorageUsageTask().execute();
	}

	/**
	 * Takes 5% of total storage in MB, capped at 800. The cast applies before the multiply, so 8
	 * GiB gives 8192 * 5 / 100 = 409 MB, while 64 GiB gives 3276 and is capped to 800.
	 */
	private int getDefaultSizeValue() {
		int defaultSizeInMb = (int) (mTotalStorage / (1024 * 1024)) * DEFAULT_STORAGE_PERCENTAGE / 100;
		return Math.min(defaultSizeInMb, DEFAULT_STORAGE_MAX_MB);
	}

	private void saveData() {
		int value;
		// A stored 0 means do not delete, so no size is kept in that case.
		if (mDoNotDeleteRadioButton.isChecked()) {
			value = PHONE_STORAGE_DO_NOT_DELETE;
		} else {
			mSizeEditText.clearFocus();
			String thresholdString = mSizeEditText.getText().toString();
			// An empty field is saved as 1 of the selected unit.
			thresholdString = TextUtils.isEmpty(thresholdString) ? "1" : thresholdString;
			int size = Integer.parseInt(thresholdString);
			// GB entries are stored in MB, so 2 GB becomes 2048.
			int inMbValue = mUnitSpinner.getSelectedItemPosition() == GB_POSITION ? size * 1024 : size;

			// Negative results are clamped to 0, which reads back as do not delete.
			if (inMbValue < 0) {
				inMbValue = 0;
			}
			value = inMbValue;
		}
		PreferenceHelper.setIntPreference(this, "storage_threshold_value", value);
	}

	private void setSize(int sizeInMB) {
		// Only exact GB multiples above 1000 MB are shown in GB, so 2048 shows as 2 GB, while 1024
		// and 1500 stay in MB.
		if (sizeInMB > 1000 && sizeInMB % 1024 == 0) {
			int sizeInGB = Math.max(sizeInMB / 1024, 1);
			mSizeEditText.setText(String.valueOf(sizeInGB));
			mUnitSpinner.setSelection(GB_POSITION, true);
		} else {
			mSizeEditText.setText(String.valueOf(sizeInMB));
			mUnitSpinner.setSelection(MB_POSITION, true);
		}
		// A size of 0 leaves the fields disabled.
		toggleSizeOptions(sizeInMB > 0);
	}

	private void toggleSizeOptions(boolean enabled) {
		mSizeEditText.setEnabled(enabled);
		mUnitSpinner.setEnabled(enabled);
	}

	private class StorageUsageTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... isUpdate) {

			// Writes the activity fields from the background thread; onPostExecute reads them
			// afterwards.
			mBackupFileUsage = BackupFileHelper.Instance().getBackupFileUsage(PhoneStorageActivity.this);
			if (mBackupFileUsage == null) {
				LogHelper.logError(getApplicationContext(), "Backup file usage returned null");
				return false;
			}

			mTotalStorage = StorageHelper.getTotalStorage(PhoneStorageActivity.this);
			// Zero or unknown total storage counts as failure, since the default size is derived
			// from it.
			if (mTotalStorage <= 0) {
				LogHelper.logError(getApplicationContext(), "Total storage returned 0");
				return false;
			}

			LogHelper.logDebug(String
					.format(Locale.US, "Usage numbers loaded. Total storage: %1$d, number of files: %2$d, space occupied by backups: %3$d",
							mTotalStorage, mBackupFileUsage.getNumFiles(), mBackupFileUsage.getTotalBytes()));
			return true;
		}


		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				if (mBackupFileUsage != null) {
					if (mCurrentUsageTextView != null) {
						int numberOfFiles = mBackupFileUsage.getNumFiles();
						// The usage line and its note are hidden when there are no backup files.
						if (numberOfFiles == 0) {
							mCurrentUsageTextView.setVisibility(View.GONE);
						} else {
							mCurrentUsageTextView.setVisibility(View.VISIBLE);
							mCurrentUsageTextView.setText(getResources().getQuantityString(R.plurals.current_phone_storage_usage, numberOfFiles, StorageHelper.getSizeDisplay(mBackupFileUsage.getTotalBytes()), numberOfFiles));
						}
						if ( mCurrentUsageNoteTextView != null ) {
							mCurrentUsageNoteTextView.setVisibility(mCurrentUsageTextView.getVisibility());
						}
					}
				}
				if (PreferenceHelper.preferenceExists(PhoneStorageActivity.this, "storage_threshold_value")) {
					int phoneStorageMaxRecords = PreferenceHelper.getIntPreference(PhoneStorageActivity.this,
							"storage_threshold_value");
					// Zero or negative is shown as do not delete, with the computed default in the
					// disabled size field. setSize runs first because it enables the fields for a
					// positive size, and checking the radio button afterwards disables them again
					// through the listener.
					if (phoneStorageMaxRecords <= PHONE_STORAGE_DO_NOT_DELETE) {
						setSize(getDefaultSizeValue());
						mDoNotDeleteRadioButton.setChecked(true);
					} else {
						mDeleteRadioButton.setChecked(true);
						setSize(phoneStorageMaxRecords);
					}
				} else {
					// With no preference yet, the default is shown with deletion on and saved
					// straight away.
					int defaultValue = getDefaultSizeValue();
					setSize(defaultValue);
					mDeleteRadioButton.setChecked(true);
					PreferenceHelper.setIntPreference(PhoneStorageActivity.this, "storage_threshold_value", defaultValue);
				}
				if (mProgressDialog != null) {
					dismissDialogSafely(mProgressDialog);
				}
			} else {
				if (mProgressDialog != null) {
					dismissDialogSafely(mProgressDialog);
				}
				// On failure the user can close the screen with OK or send logs.
				AlertDialogHelper.DisplayMessage(PhoneStorageActivity.this, getString(R.string.something_went_wrong_send_logs), R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, R.string.send_log, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogHelper.sendLogs(PhoneStorageActivity.this, "StorageUsageTask");
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			// The wait dialog cannot be cancelled, so the form stays covered until the task ends.
			mProgressDialog = new ProgressDialogFragment.Builder(PhoneStorageActivity.this)
					.setMessage(getString(R.string.please_wait))
					.setCancelable(false)
					.setShowCancelButton(false)
					.build();

			showDialogSafely(mProgressDialog, null);
			super.onPreExecute();
		}
	}
}
