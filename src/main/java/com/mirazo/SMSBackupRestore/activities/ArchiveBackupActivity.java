/*
 * Runs a backup in archive mode and leads the user through dialogs about any archive files that
 * already exist for calls or messages. The run button first checks that a backup location is set,
 * then whether archive files exist, and offers to keep them, overwrite them or save under new
 * names. Each dialog is shown with a tag string, and the click callbacks switch on that tag to
 * pick the next step. Every path that goes ahead ends in prepareArchiveModeBackup, which starts
 * the backup or offers to queue it, then returns to MainActivity.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.EditTextDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class ArchiveBackupActivity extends ProtectedActivity implements DialogFragmentCommon.IEditTextDialogOnClickHandler {

	private static final String TAG_SELECT_BACKUP_LOCATION_DIALOG = "select_backup_location_dialog";

	private static final String TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION = "continue_using_existing_archive";
	private static final String TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION = "old_archive_backup_file_found";
	private static final String TAG_TURN_OFF_ARCHIVE_BACKUP = "turn_off_archive_backup";
	private static final String TAG_OPERATION_IN_PROGRESS_ENQUEUE_BACKUP = "operation_in_progress_enqueue_backup";
	private static final String TAG_ARCHIVE_BACKUP_CALLS_FILE_NAME = "archive_backup_calls_file_name";
	private static final String TAG_ARCHIVE_BACKUP_MESSAGES_FILE_NAME = "archive_backup_messages_file_name";

	/**
	 * Intent extra read in onCreate; when true on a fresh launch, the overwrite-or-new-file dialog
	 * appears straight away, before the user taps anything.
	 */
	public static final String OLD_ARCHIVE_BACKUP_FOUND = "old_archive_backup_found";

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupView();
		setDrawerEnabled(true);
		setDrawerMenuItem(R.id.drawer_backup_menu);

		// Skipped when the activity is recreated from saved state, so the dialog is not queued a
		// second time on top of one that may already be showing.
		if (savedInstanceState == null) {
			final Intent intent = getIntent();

			if (intent != null && intent.getBooleanExtra(OLD_ARCHIVE_BACKUP_FOUND, false))
				showDialogSafely(AlertDialogFragment.newInstance(null,
						getString(R.string.delete_old_archive_or_overwrite),
						getString(R.string.button_overwrite),
						getString(R.string.button_new_file),
						getString(R.string.button_cancel)),TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION);
		}
	}

	@Override
	public void onDialogPositiveClick(final String tag,
	                                  final DialogInterface dialog,
	                                  final int which) {
		// A null tag returns here, before the switch on the tag.
		if (tag == null)
			return;

		switch (tag) {
			case TAG_SELECT_BACKUP_LOCATION_DIALOG:
				startActivity(new Intent(this, BackupLocationPreferencesActivity.class));
				break;
			case TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION:
				LogHelper.logDebug("User tapped OVERWRITE old Archive Files");
				// Overwrite deletes the old archive files first, so the backup started next begins
				// from empty files instead of adding to them.
				BackupFileHelper.Instance().deleteOldArchiveFiles(this);
				prepareArchiveModeBackup();
				break;

			case TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION:
				LogHelper.logDebug("User selected to continue using old Archive Files");
				prepareArchiveModeBackup();
				break;

			// The user agreed to queue behind the running operation, so the backup is started
			// anyway and the screen returns to MainActivity.
			case TAG_OPERATION_IN_PROGRESS_ENQUEUE_BACKUP:
				Common.startArchiveModeBackup(this);
				startMainActivity();
				break;

			case TAG_TURN_OFF_ARCHIVE_BACKUP:
				// Type 1 moves the app out of archive mode; finishing this activity keeps Back
				// from returning to an archive screen that no longer applies.
				PreferenceHelper.setIntPreference(this, "backup_type", 1); // Change the Setting
				startActivity(new Intent(this, CreateBackupActivity.class));
				finish();
				break;
		}
	}

	@Override
	public void onDialogNegativeClick(final String tag, final DialogInterface dialog, final int which) {
		switch (tag) {
			case TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION:
				LogHelper.logDebug("User tapped NEW FILE for Archive File names");
				// Ask for a new file name for the old type Archive files that were found.
				final BackupFileHelper backupFileHelper = BackupFileHelper.Instance();

				// Calls are checked before messages. If both old files exist, only the calls name
				// dialog opens here, and its OK handler then opens the messages dialog. If neither
				// exists, no dialog appears and the flow stops.
				if (backupFileHelper.oldArchiveBackupFileFound(this, "calls"))
					showDialogSafely(EditTextDialogFragment.newInstance(
							null,
							getString(R.string.calls_archive_filename_new),
							getString(R.string.button_ok),
							getString(R.string.button_cancel))
							.setPrePopulatedText(backupFileHelper.getNewArchiveBackupFileName(this,
									"calls")),
							TAG_ARCHIVE_BACKUP_CALLS_FILE_NAME);

				else if (backupFileHelper.oldArchiveBackupFileFound(this, "sms"))
					showDialogSafely(EditTextDialogFragment.newInstance(
							null,
							getString(R.string.messages_archive_filename),
							getString(R.string.button_ok),
							getString(R.string.button_cancel))
							.setPrePopulatedText(backupFileHelper.getNewArchiveBackupFileName(this,
									"sms")),
							TAG_ARCHIVE_BACKUP_MESSAGES_FILE_NAME);
				break;

			case TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION:
				// Answering No to keeping the existing archive leads to the overwrite-or-new-file
				// choice instead of cancelling.
				askReplaceArchive();
				break;
		}
	}

	@Override
	public void onDialogNeutralClick(final String tag, final DialogInterface dialog, final int which) {
		// Not used in this activity
	}

	@Override
	public void onDialogPositiveClick(final String tag,
	                                  final DialogInterface dialog,
	                                  final String value)
	{
		final BackupFileHelper backupFileHelper = BackupFileHelper.Instance();

		// An empty value or a name that already exists shows a toast and returns without
		// dismissing, so the user can correct the name in the same dialog. The existence check
		// builds the name with an empty third argument to fixFileName, unlike the saved names
		// below.
		if (TextUtils.isEmpty(value))
			Toast.makeText(this, R.string.please_fill_the_field, Toast.LENGTH_SHORT).show();

		else if (backupFileHelper.backupExists(this, new BackupFile(backupFileHelper.getBackupFolder(this),
				backupFileHelper.fixFileName(this, value, ""))))
			Toast.makeText(this, R.string.backup_file_already_exists, Toast.LENGTH_SHORT).show();

		else {
			// The dialog is dismissed only here, after the name has passed both checks.
			dialog.dismiss();

			switch (tag) {
				case TAG_ARCHIVE_BACKUP_CALLS_FILE_NAME:
					LogHelper.logDebug("New Archive File name :" + value);
					// The calls name is saved under "calls_archive_filename", built by fixFileName
					// with "calls" plus the file name suffix as its third argument.
					PreferenceHelper.setStringPreference(this,
							"calls_archive_filename",
							backupFileHelper.fixFileName(this, value,
									"calls"
											+ BackupFileHelper.getFileNameSuffix(this)));
					// Chains to the messages dialog when an old messages archive also exists.
					// Otherwise both names are settled and the backup can start.
					if (backupFileHelper.oldArchiveBackupFileFound(this, "sms"))
						showDialogSafely(EditTextDialogFragment.newInstance(
								null,
								getString(R.string.messages_archive_filename),
								getString(R.string.button_ok),
								getString(R.string.button_cancel))
								.setPrePopulatedText(backupFileHelper.getNewArchiveBackupFileName(this,
										"sms")),
								TAG_ARCHIVE_BACKUP_MESSAGES_FILE_NAME);
					else
						prepareArchiveModeBackup();
					break;

				case TAG_ARCHIVE_BACKUP_MESSAGES_FILE_NAME:
					LogHelper.logDebug("New Archive File name :" + value);
					// The messages name goes under the key "Archive Filename", not a key named
					// after sms. Code that reads this setting must use the same string.
					PreferenceHelper.setStringPreference(this,
							"Archive Filename",
							backupFileHelper.fixFileName(this, value,
									"sms"
											+ BackupFileHelper.getFileNameSuffix(this)));
					// Messages is always the last name asked for, so the backup starts right after
					// it is saved.
					prepareArchiveModeBackup();
					break;
			}
		}
	}

	@Override
	public void onDialogCancel(final String tag, final DialogInterface dialog) {
		// Not used in this activity
	}

	@Override
	public void onDialogDismiss(final String tag, final DialogInterface dialog) {
		// Not used in this activity
	}

	private void checkExistingBackups(){
		// If there are existing Archive files, ask whether to keep using them.
		final BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
		// An old file of either type is enough to ask. The user's answer is handled under
		// TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION in both click callbacks.
		if (backupFileHelper.oldArchiveBackupFileFound(this, "calls") ||
				backupFileHelper.oldArchiveBackupFileFound(this, "sms"))
			showDialogSafely(AlertDialogFragment.newInstance(null,
					getString(R.string.existing_archive_found),
					getString(R.string.button_yes),
					getString(R.string.button_no),
					getString(R.string.button_cancel)), TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION);
		else
			prepareArchiveModeBackup();
	}

	/**
	 * Same dialog and tag that onCreate shows, so both paths are handled by the
	 * TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION cases.
	 */
	private void askReplaceArchive() {
		showDialogSafely(AlertDialogFragment.newInstance(null,
				getString(R.string.delete_old_archive_or_overwrite),
				getString(R.string.button_overwrite),
				getString(R.string.button_new_file),
				getString(R.string.button_cancel)),
				TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION);
	}

	private void prepareArchiveModeBackup() {
		// While another backup or restore runs, the user is asked to queue this one. OK starts it
		// through the TAG_OPERATION_IN_PROGRESS_ENQUEUE_BACKUP case, and Cancel does nothing.
		if (BackupRestoreService.isOperationInProgress())
			showDialogSafely(AlertDialogFragment.newInstance(null,
					getString(R.string.backup_restore_in_progress_adding_to_queue,
							getString(R.string.backup)),
					getString(R.string.button_ok),
					getString(R.string.button_cancel)),
					TAG_OPERATION_IN_PROGRESS_ENQUEUE_BACKUP);

		else {
			Common.startArchiveModeBackup(this);
			startMainActivity();
		}
	}

	private void setupView() {
		setContentView(R.layout.archive_backup_activity);

		// Without a backup location the user is sent to the location settings, through the
		// positive click of TAG_SELECT_BACKUP_LOCATION_DIALOG, instead of starting a backup.
		findViewById(R.id.archive_backup_run_button).setOnClickListener((view) -> {
			if (Common.isBackupLocationSet(this))
				checkExistingBackups();
			else
				showDialogSafely(AlertDialogFragment.newInstance(null,
						getString(R.string.select_backup_location_before_backup),
						getString(R.string.button_ok)
				), TAG_SELECT_BACKUP_LOCATION_DIALOG);
		});

		// Turning off archive mode asks for confirmation first. Only Yes reaches the preference
		// change in onDialogPositiveClick.
		findViewById(R.id.archive_backup_turn_off_button).setOnClickListener((view) -> {
			showDialogSafely(AlertDialogFragment.newInstance(null,
					getString(R.string.turn_off_archive_mode_warning),
					getString(R.string.button_yes),
					getString(R.string.button_no)), TAG_TURN_OFF_ARCHIVE_BACKUP);
		});
	}

	private void startMainActivity() {
		final Intent intent = new Intent(this, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity to the front instead of stacking a new
		// copy, and finish() removes this screen from the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}
