/*
 * Lets the user pick one of three backup modes (full, archive or incremental) along with their
 * split options, and stores the choice in preferences. onCreate loads the saved day intervals,
 * builds the views through setupView, and then checks the saved radio buttons so that the attached
 * listeners show the matching panels. The day intervals live in fields: number picker callbacks
 * change them, and they are written only when saving. Saving goes through saveChanges. In archive
 * mode, a changed filename first opens a rename/create dialog whose callbacks finish the save
 * through saveArchiveModeSettings.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.NumberPickerDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Activity that asks for the type of backup.
 */
public class BackupTypeActivity extends ProtectedActivity implements NumberPickerDialogFragment.INumberPickerDialogValueSelectedHandler, DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * Identifies results from the archive picker in onNumberPickerDialogValueSelected.
     */
    private static final String SELECT_ARCHIVE_SPLIT_DAYS_DIALOG_TAG = "select_archive_split_days_dialog_tag";

    private static final String SELECT_INCREMENTAL_SPLIT_DAYS_DIALOG_TAG = "select_incremental_split_days_dialog_tag";

    /**
     * Routes clicks from the rename/create dialog into onDialogPositiveClick and
     * onDialogNegativeClick; callbacks with other tags are ignored there.
     */
    private static final String CREATE_NEW_OR_RENAME_ARCHIVE_DIALOG_TAG = "create_new_or_rename_archive_dialog_tag";

    private ViewGroup mFullBackupLayout;

    private ViewGroup mArchiveModeLayout;

    private RadioButton mFullBackupRadioButton;

    private RadioButton mArchiveModeRadioButton;

    private RadioButton mArchiveNoSplitRadioButton;

    private RadioButton mArchiveDailySplitRadioButton;

    private RadioButton mArchiveMonthlySplitRadioButton;

    private TextView mArchiveDailySplitFrequencyTextView;

    private ViewGroup mIncrementalLayout;

    private RadioButton mIncrementalRadioButton;

    private RadioButton mIncrementalDailySplitRadioButton;

    private RadioButton mIncrementalMonthlySplitRadioButton;

    private TextView mIncrementalDailySplitFrequencyTextView;

    private EditText mArchiveMessagesEditText;

    private EditText mArchiveCallsEditText;

    private CheckBox mIncrementalForceNewFullBackupCheckBox;

    private CheckBox mArchiveSplitNextBackupCheckBox;

    /**
     * Labels shown by both number pickers; index i holds the text of i + 1, so the 180 entries
     * read "1" through "180".
     */
    private String[] mSplitDayNames;

    /**
     * Days between archive splits. It defaults to 7 when unset, changes when the picker reports a
     * value, and is persisted only by saveArchiveModeSettings.
     */
    private int mArchiveSplitDaysInterval;

    /**
     * Days before a new full incremental backup. It defaults to 7 and is persisted only by the
     * incremental branch of saveChanges.
     */
    private int mIncrementalSplitDaysInterval;

    /**
     * Upper bound of both pickers and the size of mSplitDayNames.
     */
    private static final int MAX_DAYS = 180;

    /**
     * Shared by the three mode buttons. It ignores which button fired and recomputes every panel
     * from the current checked states. Because of this, the state that remains after both the
     * uncheck and the check events of a switch is correct either way.
     */
    private final CompoundButton.OnCheckedChangeListener mMainRadioButtonsCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mFullBackupRadioButton.isChecked()) {
                mFullBackupLayout.setVisibility(View.VISIBLE);
            } else {
                mFullBackupLayout.setVisibility(View.GONE);
            }

            if (mArchiveModeRadioButton.isChecked()) {
                mArchiveModeLayout.setVisibility(View.VISIBLE);
            } else {
                mArchiveModeLayout.setVisibility(View.GONE);
            }

            if (mIncrementalRadioButton.isChecked()) {
                mIncrementalLayout.setVisibility(View.VISIBLE);
            } else {
                mIncrementalLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Keeps the three archive split buttons mutually exclusive in code. Unchecking a button here
     * fires this listener again with isChecked false, and the early return stops that second call
     * from doing anything.
     */
    private final CompoundButton.OnCheckedChangeListener mArchiveSplitRadioButtonsCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                // do nothing
                return;
            }

            // The daily frequency text is shown only while daily is checked. For example, checking
            // monthly unchecks daily and no-split and hides the text.
            if (buttonView.equals(mArchiveDailySplitRadioButton)) {
                mArchiveDailySplitFrequencyTextView.setVisibility(View.VISIBLE);
            } else {
                mArchiveDailySplitRadioButton.setChecked(false);
                mArchiveDailySplitFrequencyTextView.setVisibility(View.GONE);
            }

            if (!buttonView.equals(mArchiveMonthlySplitRadioButton)) {
                mArchiveMonthlySplitRadioButton.setChecked(false);
            }

            if (!buttonView.equals(mArchiveNoSplitRadioButton)) {
                mArchiveNoSplitRadioButton.setChecked(false);
            }
        }
    };

    /**
     * Does the same job for the two incremental buttons: checking one unchecks the other, and the
     * frequency text follows the daily button.
     */
    private final CompoundButton.OnCheckedChangeListener mIncrementalSplitRadioButtonsCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                // do nothing
                return;
            }

            if (buttonView.equals(mIncrementalDailySplitRadioButton)) {
                mIncrementalMonthlySplitRadioButton.setChecked(false);
                mIncrementalDailySplitFrequencyTextView.setVisibility(View.VISIBLE);
            } else {
                mIncrementalDailySplitRadioButton.setChecked(false);
                mIncrementalDailySplitFrequencyTextView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Doing nothing here means a neutral click on the rename/create dialog saves nothing and
     * leaves the screen open.
     */
    @Override
    public void onDialogNeutralClick(
            String tag,
            DialogInterface dialog,
            int which) {
        // do nothing
    }

    /**
     * Cancelling the rename/create dialog likewise writes no preferences, so the user can edit and
     * save again.
     */
    @Override
    public void onDialogCancel(
            String tag,
            DialogInterface dialog) {
        // do nothing
    }

    /**
     * "Create new" was chosen: save the new archive settings.
     */
    @Override
    public void onDialogNegativeClick(
            String tag,
            DialogInterface dialog,
            int which) {
        // Other tags are ignored, so only the rename/create dialog can trigger a save.
        if (CREATE_NEW_OR_RENAME_ARCHIVE_DIALOG_TAG.equals(tag)) {
            saveArchiveModeSettings();
        }
    }

    /**
     * "Rename" was chosen: remember the previous archive filenames, then save the new archive settings.
     */
    @Override
    public void onDialogPositiveClick(
            String tag,
            DialogInterface dialog,
            int which) {
        if (CREATE_NEW_OR_RENAME_ARCHIVE_DIALOG_TAG.equals(tag)) {
            // The old name is recorded only if no previous name is stored yet. For example,
            // renaming A to B and then B to C keeps A recorded as long as that preference stays
            // set.
            if (!PreferenceHelper.preferenceExists(this, "archive_previous_calls_filename")) {
                PreferenceHelper.setStringPreference(this,
                        "archive_previous_calls_filename",
                        PreferenceHelper.getStringPreference(this, "calls_archive_filename"));
            }
            if (!PreferenceHelper.preferenceExists(this, "archive_previous_messages_filename")) {
                PreferenceHelper.setStringPreference(this,
                        "archive_previous_messages_filename",
                        PreferenceHelper.getStringPreference(this, "Archive Filename"));
            }

            // saveArchiveModeSettings runs after the old names are recorded and overwrites the
            // current-name preferences.
            saveArchiveModeSettings();
        }
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
        // not used
    }

    /**
     * Number Selected Handler for Number Picker Dialog.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public void onNumberPickerDialogValueSelected(String tag, int selectedValue) {
        // Tags other than the two picker tags are ignored.
        switch (tag) {
            case SELECT_ARCHIVE_SPLIT_DAYS_DIALOG_TAG:
                mArchiveSplitDaysInterval = selectedValue;
                // The label uses a plural resource with the count also formatted in, so 1 and 14
                // can pick different grammatical forms.
                mArchiveDailySplitRadioButton.setText(getResources().getQuantityString(R.plurals.after_every_x_days,
                        selectedValue,
                        selectedValue));
                break;
            case SELECT_INCREMENTAL_SPLIT_DAYS_DIALOG_TAG:
                mIncrementalSplitDaysInterval = selectedValue;
                mIncrementalDailySplitRadioButton.setText(getResources().getQuantityString(R.plurals.after_every_x_days,
                        selectedValue,
                        selectedValue));
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before setupView, because both picker click handlers pass this array.
        mSplitDayNames = new String[MAX_DAYS];
        for (int i = 0; i < mSplitDayNames.length; i++) {
            mSplitDayNames[i] = String.valueOf(i + 1);
        }

        // Loaded before setupView, because setupView formats the daily radio labels from these two
        // fields.
        mArchiveSplitDaysInterval = PreferenceHelper.getIntPreference(this, "archive_split_after_days", 7);
        mIncrementalSplitDaysInterval = PreferenceHelper.getIntPreference(this, "incremental_full_after_days", 7);

        // Must run before the setChecked calls below: the listeners are attached there, and
        // checking a button afterwards makes them set panel and frequency-text visibility.
        setupView();

        // make current choice selected (split type: 1 = daily, 2 = monthly, otherwise no split)
        int currentArchiveSplitType = PreferenceHelper.getIntPreference(this, "archive_split_type");
        // A stored 1 means daily and 2 means monthly; any other stored value selects no split.
        // These match the values written by saveArchiveModeSettings.
        if (currentArchiveSplitType == 1) {
            mArchiveDailySplitRadioButton.setChecked(true);
        } else if (currentArchiveSplitType == 2) {
            mArchiveMonthlySplitRadioButton.setChecked(true);
        } else {
            mArchiveNoSplitRadioButton.setChecked(true);
        }

        mArchiveSplitNextBackupCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this,
                "archive_force_split_on_next"));

        int currentIncrementalSplitType = PreferenceHelper.getIntPreference(this, "incremental_force_full_type");
        // Only 1 selects daily; every other value selects monthly, matching the 1 and 2 written by
        // saveChanges.
        if (currentIncrementalSplitType == 1) {
            mIncrementalDailySplitRadioButton.setChecked(true);
        } else {
            mIncrementalMonthlySplitRadioButton.setChecked(true);
        }

        mIncrementalForceNewFullBackupCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this,
                "incremental_force_full_on_next"));

        // backup type: 1 = full, 2 = archive, 3 = incremental
        int currentBackupType = PreferenceHelper.getIntPreference(this, "backup_type");
        // Mode 1 is full, 2 archive and 3 incremental; any other stored value falls back to full.
        switch (currentBackupType) {
            case 1:
                mFullBackupRadioButton.setChecked(true);
                break;
            case 2:
                mArchiveModeRadioButton.setChecked(true);
                break;
            case 3:
                mIncrementalRadioButton.setChecked(true);
                break;
            default:
                mFullBackupRadioButton.setChecked(true);
                break;

        }
    }

    private void saveChanges() {
        // Starts as full and is overridden only if incremental or archive is checked, with
        // incremental tested first.
        int newBackupType = 1;
        if (mIncrementalRadioButton.isChecked()) {
            newBackupType = 3;
        } else if (mArchiveModeRadioButton.isChecked()) {
            newBackupType = 2;
        }

        switch (newBackupType) {
            case 2:
                // Filenames are normalized the same way as in saveArchiveModeSettings, so the
                // comparison below uses the names that would actually be saved.
                String backupFileSuffix = BackupFileHelper.getFileNameSuffix(this);
                String messageFilename = BackupFileHelper.Instance().fixFileName(this,
                        mArchiveMessagesEditText.getText().toString(),
                        "sms" + backupFileSuffix);
                String callsFilename = BackupFileHelper.Instance().fixFileName(this,
                        mArchiveCallsEditText.getText().toString(),
                        "calls" + backupFileSuffix);

                // If the archive filenames changed, ask the user whether to rename or create new files
                String existingCallsArchiveFilename = PreferenceHelper.getStringPreference(this, "calls_archive_filename");
                String existingMessagesArchiveFilename = PreferenceHelper.getStringPreference(this, "Archive Filename");
                // The dialog appears only when a stored name exists and differs from the new one.
                // With both stored names empty, as when no archive name has been saved yet,
                // settings are saved directly.
                if (((!TextUtils.isEmpty(existingCallsArchiveFilename) && !existingCallsArchiveFilename.equals(callsFilename)) ||
                        (!TextUtils.isEmpty(existingMessagesArchiveFilename) && !existingMessagesArchiveFilename.equals(messageFilename)))) {
                    showDialogSafely(AlertDialogFragment.newInstance(null,
                            getString(R.string.create_new_or_rename_archive),
                            getString(R.string.rename),
                            getString(R.string.create_new),
                            getString(R.string.button_cancel)),
                            CREATE_NEW_OR_RENAME_ARCHIVE_DIALOG_TAG);
                } else {
                    saveArchiveModeSettings();
                }
                // Returns before the shared backup_type write: saveArchiveModeSettings writes type
                // 2 and finishes itself. If the dialog is cancelled, nothing is saved.
                return;
            case 3:
                // Monthly is stored as 2 and daily as 1, which onCreate reads back.
                int incrementalSplitType =
                        mIncrementalMonthlySplitRadioButton.isChecked() ?
                                2 :
                                1;

                PreferenceHelper.setIntPreference(this, "incremental_force_full_type", incrementalSplitType);
                PreferenceHelper.setIntPreference(this, "incremental_full_after_days", mIncrementalSplitDaysInterval);
                PreferenceHelper.setBooleanPreference(this,
                        "incremental_force_full_on_next",
                        mIncrementalForceNewFullBackupCheckBox.isChecked());
                break;
        }

        // Full mode writes only the type, so the archive and incremental preferences keep their
        // earlier values.
        PreferenceHelper.setIntPreference(this, "backup_type", newBackupType);
        finish();
    }

    /**
     * Filenames are recomputed from the text fields because this method is also reached from
     * dialog callbacks, after saveChanges has already returned.
     */
    private void saveArchiveModeSettings() {
        String backupFileSuffix = BackupFileHelper.getFileNameSuffix(this);

        String messageFilename = BackupFileHelper.Instance().fixFileName(this,
                mArchiveMessagesEditText.getText().toString(),
                "sms" + backupFileSuffix);
        String callsFilename = BackupFileHelper.Instance().fixFileName(this,
                mArchiveCallsEditText.getText().toString(),
                "calls" + backupFileSuffix);

        // Save filenames
        PreferenceHelper.setStringPreference(this, "calls_archive_filename", callsFilename);
        PreferenceHelper.setStringPreference(this, "Archive Filename", messageFilename);

        // Monthly maps to 2, daily to 1 and none to 0, matching the values onCreate decodes.
        int archiveSplitType;
        if (mArchiveMonthlySplitRadioButton.isChecked()) {
            archiveSplitType = 2;
        } else if (mArchiveDailySplitRadioButton.isChecked()) {
            archiveSplitType = 1;
        } else {
            archiveSplitType = 0;
        }

        // The interval is saved even when daily split is not selected, so the picker reopens with
        // the last chosen value.
        PreferenceHelper.setIntPreference(this, "archive_split_after_days", mArchiveSplitDaysInterval);
        PreferenceHelper.setIntPreference(this, "archive_split_type", archiveSplitType);
        PreferenceHelper.setBooleanPreference(this,
                "archive_force_split_on_next",
                mArchiveSplitNextBackupCheckBox.isChecked());
        PreferenceHelper.setIntPreference(this, "backup_type", 2);

        finish();
    }

    private void setupView() {
        setContentView(R.layout.backup_type_activity);

        mFullBackupLayout = findViewById(R.id.backup_type_full_linearLayout);
        mArchiveModeLayout = findViewById(R.id.backup_type_archive_relativeLayout);
        mIncrementalLayout = findViewById(R.id.backup_type_incremental_linearLayout);

        mFullBackupRadioButton = findViewById(R.id.backup_type_full_radioButton);
        mArchiveModeRadioButton = findViewById(R.id.backup_type_archive_radioButton);
        mIncrementalRadioButton = findViewById(R.id.backup_type_incremental_radioButton);

        mArchiveNoSplitRadioButton = findViewById(R.id.backup_type_archive_no_split_radioButton);
        mArchiveDailySplitRadioButton = findViewById(R.id.backup_type_archive_split_daily_radioButton);
        mArchiveMonthlySplitRadioButton = findViewById(R.id.backup_type_archive_split_monthly_radioButton);
        mArchiveDailySplitFrequencyTextView = findViewById(R.id.backup_type_archive_split_daily_textView);
        mArchiveMessagesEditText = findViewById(R.id.backup_type_archive_messages_editText);
        mArchiveCallsEditText = findViewById(R.id.backup_type_archive_calls_editText);

        // The picker offers 1 to MAX_DAYS with the current interval preselected, and its result
        // comes back tagged to onNumberPickerDialogValueSelected.
        mArchiveDailySplitFrequencyTextView.setOnClickListener(v -> showDialogSafely(NumberPickerDialogFragment.newInstance(getString(R.string.select_days),
                1, MAX_DAYS, mArchiveSplitDaysInterval, mSplitDayNames),
                SELECT_ARCHIVE_SPLIT_DAYS_DIALOG_TAG));

        // set archive filenames
        mArchiveMessagesEditText.setText(BackupFileHelper.getBackupArchiveFileName(this, "sms"));
        mArchiveCallsEditText.setText(BackupFileHelper.getBackupArchiveFileName(this, "calls"));

        mIncrementalDailySplitRadioButton = findViewById(R.id.backup_type_incremental_split_daily_radioButton);
        mIncrementalMonthlySplitRadioButton = findViewById(R.id.backup_type_incremental_split_monthly_radioButton);
        mIncrementalDailySplitFrequencyTextView = findViewById(R.id.backup_type_incremental_split_daily_textView);
        mIncrementalForceNewFullBackupCheckBox = findViewById(R.id.backup_type_incremental_force_full_checkBox);
        mArchiveSplitNextBackupCheckBox = findViewById(R.id.backup_type_archive_force_split_checkBox);

        mIncrementalDailySplitFrequencyTextView.setOnClickListener(v -> showDialogSafely(NumberPickerDialogFragment.newInstance(
                getString(R.string.select_days),
                1,
                MAX_DAYS,
                mIncrementalSplitDaysInterval,
                mSplitDayNames), SELECT_INCREMENTAL_SPLIT_DAYS_DIALOG_TAG));

        // add handlers
        mFullBackupRadioButton.setOnCheckedChangeListener(mMainRadioButtonsCheckChangeListener);
        // Listeners are attached before onCreate checks the saved buttons, so the initial
        // visibility is set through them.
        mArchiveModeRadioButton.setOnCheckedChangeListener(mMainRadioButtonsCheckChangeListener);
        mIncrementalRadioButton.setOnCheckedChangeListener(mMainRadioButtonsCheckChangeListener);
        mArchiveNoSplitRadioButton.setOnCheckedChangeListener(mArchiveSplitRadioButtonsCheckChangeListener);
        mArchiveDailySplitRadioButton.setOnCheckedChangeListener(mArchiveSplitRadioButtonsCheckChangeListener);
        mArchiveMonthlySplitRadioButton.setOnCheckedChangeListener(mArchiveSplitRadioButtonsCheckChangeListener);

        mIncrementalDailySplitRadioButton.setOnCheckedChangeListener(mIncrementalSplitRadioButtonsCheckChangeListener);
        mIncrementalMonthlySplitRadioButton.setOnCheckedChangeListener(mIncrementalSplitRadioButtonsCheckChangeListener);

        Resources resources = getResources();
        // Shows the intervals loaded in onCreate; later picker selections replace these labels.
        mArchiveDailySplitRadioButton.setText(resources.getQuantityString(R.plurals.after_every_x_days,
                mArchiveSplitDaysInterval,
                mArchiveSplitDaysInterval));
        mIncrementalDailySplitRadioButton.setText(resources.getQuantityString(R.plurals.after_every_x_days,
                mIncrementalSplitDaysInterval,
                mIncrementalSplitDaysInterval));

        // Cancel closes the screen without writing any preference.
        findViewById(R.id.backup_type_cancel_button).setOnClickListener(v -> finish());

        // Save may not close the screen at once, because archive mode can open the rename/create
        // dialog first.
        findViewById(R.id.backup_type_save_button).setOnClickListener(v -> saveChanges());
    }
}
