/*
 * Wizard step where the user turns scheduled backups on or off and picks an hourly, daily or
 * weekly schedule, its time, interval or weekday, plus an exact-time switch and a notification
 * switch. initializeStep copies the shared ScheduleBackupWizardData into the controls each time
 * the step is shown. storeSelection copies the controls back when the user moves to another step
 * or the state is saved. Picker and confirmation dialogs report back through the handler
 * callbacks, matched by tag, and write straight into the wizard data before updateTimeDisplay
 * refreshes the labels. Choosing a schedule type first checks the scheduled-backup permissions,
 * and a later grant is routed back by request code.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.NumberPickerDialogFragment;
import com.mirazo.SMSBackupRestore.controls.TimePickerDialogFragment;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Allows the user to specify when to execute automatic backups.
 */
public class ScheduleBackupWizardWhenFragment extends WizardStepBaseFragment implements NumberPickerDialogFragment.INumberPickerDialogValueSelectedHandler, TimePickerDialogFragment.ITimePickerDialogTimeSetHandler {
    /**
     * Dialog tags are the only way the shared dialog callbacks tell which dialog answered, so each
     * tag must stay unique within this fragment.
     */
    private static final String confirmDisableScheduleDialogTag = "confirm_disable_schedule_dialog";
    private static final String confirmExactDialogTag = "confirm_exact_dialog";
    private static final String isScheduleEnabledBundleName = "key_is_schedule_backups_enabled";
    /**
     * The request codes are distinct so that onPermissionGranted and onRetryPermissionRequest can
     * tell which radio button, or the Wi-Fi case, started the request.
     */
    private static final int permissionRequestScheduleDaily = 29;
    private static final int permissionRequestScheduleHourly = 23;
    private static final int permissionRequestScheduleWeekly = 19;
    private static final int permissionRequestWifiBackup = 17;
    private static final String selectDayDialogTag = "select_day";
    private static final String selectRepeatDaysDialogTag = "select_repeat_days";
    private static final String selectRepeatHoursDialogTag = "select_repeat_hours";
    private static final String showExactScheduleDialogBundleName = "exact_schedule_confirmation_dialog";
    private static final String advancedOptionsVisibleBundleName = "advanced_options_visible";

    private ViewGroup mAdvancedOptionsLayout;
    private TextView mAdvancedOptionsTextView;
    private RadioButton mDailyRadioButton;
    private TextView mDailyRepeatTextView;
    private ViewGroup mDailySelectionLayout;
    private TextView mDailyTextView;
    private SwitchCompat mDisableNotificationSwitch;
    private SwitchCompat mExactTimeSwitch;
    private RadioButton mHourlyRadioButton;
    private TextView mHourlyRepeatTextView;
    private ViewGroup mHourlySelectionLayout;
    /**
     * Set once in initializeStep, so the name arrays and the wizard data reference are built only
     * on the first visit.
     */
    private boolean mInitialized = false;
    private String[] mRepeatDayNames;
    private String[] mRepeatHourNames;
    /**
     * Mirrors the main switch and decides whether the settings wrapper is shown; restored in
     * onCreate before the view exists.
     */
    private boolean mScheduleBackupsEnabled;
    private SwitchCompat mScheduleBackupsSwitch;
    private LinearLayout mSettingsWrapperLayout;
    /**
     * When restored as true, onResume shows the exact-time confirmation again once and then clears
     * the flag.
     */
    private boolean mShowExactScheduleConfirmationDialog;
    private String[] mWeekdayNames;
    private TextView mWeeklyDayTextView;
    private RadioButton mWeeklyRadioButton;
    private ViewGroup mWeeklySelectionLayout;
    private TextView mWeeklyTimeTextView;
    /**
     * Shared wizard model; the pickers write into it directly, while the switches and radio
     * buttons are copied into it only by storeSelection.
     */
    private ScheduleBackupWizardData mWizardData;
    /**
     * Guards onSaveInstanceState, because storeSelection reads view fields that are null before
     * onCreateView runs.
     */
    private boolean mViewCreated = false;
    /**
     * False while initializeStep sets the controls from the wizard data, so setting the exact-time
     * switch there does not open its confirmation dialog; true once the step is fully shown, and
     * false again when leaving it.
     */
    private boolean mProcessSelectionChangeEvents = false;
    private boolean mAdvancedOptionsVisible = false;

    // region View Creation

    @Override
    public boolean onBeforeNextStep() {
        // update the wizard data based on the user entry
        storeSelection();
        // Stops exact-switch events from opening the dialog until initializeStep runs again on the
        // next visit.
        mProcessSelectionChangeEvents = false;
        return true;
    }

    @Override
    public boolean onBeforePreviousStep() {
        // update the wizard data based on the user entry
        storeSelection();
        // Same reset as when moving forward: later switch changes stay silent until initializeStep
        // runs again.
        mProcessSelectionChangeEvents = false;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle is present only when the fragment is recreated, and each key is read only if
        // onSaveInstanceState wrote it, which needs mViewCreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(showExactScheduleDialogBundleName)) {
                mShowExactScheduleConfirmationDialog = savedInstanceState.getBoolean(showExactScheduleDialogBundleName);
            }
            if (savedInstanceState.containsKey(isScheduleEnabledBundleName)) {
                mScheduleBackupsEnabled = savedInstanceState.getBoolean(isScheduleEnabledBundleName);
            }
            if (savedInstanceState.containsKey(advancedOptionsVisibleBundleName)) {
                mAdvancedOptionsVisible = savedInstanceState.getBoolean(advancedOptionsVisibleBundleName);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schedule_backup_wizard_when_fragment, container, false);

        mHourlyRadioButton = rootView.findViewById(R.id.schedule_backup_when_hourly_radioButton);
        mDailyRadioButton = rootView.findViewById(R.id.schedule_backup_when_daily_radioButton);
        mWeeklyRadioButton = rootView.findViewById(R.id.schedule_backup_when_weekly_radioButton);
        mHourlyRepeatTextView = rootView.findViewById(R.id.schedule_backup_when_hourly_repeat_textView);
        mHourlySelectionLayout = rootView.findViewById(R.id.schedule_backup_when_hourly_selection_layout);
        mDailyTextView = rootView.findViewById(R.id.schedule_backup_when_daily_textView);
        mDailyRepeatTextView = rootView.findViewById(R.id.schedule_backup_when_daily_repeat_textView);
        mDailySelectionLayout = rootView.findViewById(R.id.schedule_backup_when_daily_selection_layout);
        mWeeklyTimeTextView = rootView.findViewById(R.id.schedule_backup_when_weekly_time_textView);
        mWeeklyDayTextView = rootView.findViewById(R.id.schedule_backup_when_weekly_day_textView);
        mWeeklySelectionLayout = rootView.findViewById(R.id.schedule_backup_when_weekly_selection_layout);
        mExactTimeSwitch = rootView.findViewById(R.id.schedule_backup_when_exact_switch);
        mScheduleBackupsSwitch = rootView.findViewById(R.id.schedule_backup_wizard_when_schedule_switch);
        mDisableNotificationSwitch = rootView.findViewById(R.id.schedule_backup_when_notifications_switch);
        // Container for exact time selection controls
        LinearLayout exactTimeSelectionLayout = rootView.findViewById(R.id.schedule_backup_when_exact_components_linearLayout);
        mSettingsWrapperLayout = rootView.findViewById(R.id.schedule_backup_when_settings_wrapper_linearLayout);
        mAdvancedOptionsTextView = rootView.findViewById(R.id.schedule_backup_when_advanced_textView);
        mAdvancedOptionsLayout = rootView.findViewById(R.id.schedule_backup_when_options_layout);

        final Context context = getContext();
        final PermissionManager permissionManager = getPermissionManager();

        // Expand/Collapse advanced options on text click
        mAdvancedOptionsTextView.setOnClickListener(view -> toggleAdvancedOptions());

        // Turn on/off scheduling
        mScheduleBackupsSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            // The field is updated before updateSettingsVisibility, which reads it to show or hide
            // the settings wrapper.
            mScheduleBackupsEnabled = isChecked;
            updateSettingsVisibility();
            if (isChecked) {
                // When scheduling is turned on, Next is enabled only if a schedule type is already
                // chosen.
                setNextState(mHourlyRadioButton.isChecked() || mDailyRadioButton.isChecked() || mWeeklyRadioButton.isChecked());
            } else {
                // Turning scheduling off asks for confirmation; cancel sets the switch back on,
                // which runs this listener again with isChecked true, and OK enables Next.
                String dialogTitle = getString(R.string.turn_off_scheduling_dialog_title);
                String dialogDescription = getString(R.string.turn_off_scheduling_dialog_body);
                String OkText = getString(R.string.button_ok);
                String cancelText = getString(R.string.button_cancel);
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(dialogTitle, dialogDescription, OkText, cancelText);
                showDialogSafely(dialog, confirmDisableScheduleDialogTag);
            }
        });

        // Enable the next button once the user selects a schedule type and has the needed permissions
        mHourlyRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // With permission already granted, the type's settings appear and Next is enabled.
                // Otherwise a request is started, unless one is already pending, so repeated
                // checks do not stack prompts. A later grant reaches onPermissionGranted with this
                // request code.
                if (PermissionManager.checkPermissionsForScheduledBackups(context)) {
                    mHourlySelectionLayout.setVisibility(View.VISIBLE);
                    setNextState(true);
                } else if (!permissionManager.isAwaitingPermissionResult()) {
                    permissionManager.requestScheduledBackupPermissions(permissionRequestScheduleHourly);
                }
            } else {
                // Unchecking a radio button hides only its own settings panel, so only the checked
                // type's panel stays visible.
                mHourlySelectionLayout.setVisibility(View.GONE);
            }
        });
        mDailyRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (PermissionManager.checkPermissionsForScheduledBackups(context)) {
                    mDailySelectionLayout.setVisibility(View.VISIBLE);
                    setNextState(true);
                } else if (!permissionManager.isAwaitingPermissionResult()) {
                    permissionManager.requestScheduledBackupPermissions(permissionRequestScheduleDaily);
                }
            } else {
                mDailySelectionLayout.setVisibility(View.GONE);
            }
        });
        mWeeklyRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (PermissionManager.checkPermissionsForScheduledBackups(context)) {
                    mWeeklySelectionLayout.setVisibility(View.VISIBLE);
                    setNextState(true);
                } else if (!permissionManager.isAwaitingPermissionResult()) {
                    permissionManager.requestScheduledBackupPermissions(permissionRequestScheduleWeekly);
                }
            } else {
                mWeeklySelectionLayout.setVisibility(View.GONE);
            }
        });

        // Time selection buttons
        rootView.findViewById(R.id.schedule_backup_when_change_weekly_time_textView)
                .setOnClickListener(v -> showTimePickerDialog());
        rootView.findViewById(R.id.schedule_backup_when_change_weekly_day_textView)
                .setOnClickListener(v -> showDayPickerDialog());
        rootView.findViewById(R.id.schedule_backup_when_change_daily_time_textView)
                .setOnClickListener(v -> showTimePickerDialog());
        rootView.findViewById(R.id.schedule_backup_when_change_daily_days_textView)
                .setOnClickListener(v -> showRepeatDaysPickerDialog());
        rootView.findViewById(R.id.schedule_backup_when_change_hourly_time_textView)
                .setOnClickListener(v -> showRepeatHoursPickerDialog());

        // The exact-time option is shown only when SdkHelper.hasMarshmallow() is true; otherwise
        // its container is hidden and the switch gets no listener.
        if (SdkHelper.hasMarshmallow()) {
            exactTimeSelectionLayout.setVisibility(View.VISIBLE);
            mExactTimeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Only the user turning the switch on asks for confirmation; turning it off, or
                // any change made while mProcessSelectionChangeEvents is false, shows nothing.
                if (isChecked && mProcessSelectionChangeEvents) {
                    showExactScheduleConfirmationDialog();
                }
            });
        } else {
            exactTimeSelectionLayout.setVisibility(View.GONE);
        }

        // Set before the view is returned, so a state save from here on may call storeSelection.
        mViewCreated = true;
        updateSettingsVisibility();
        return rootView;
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        // Cancelling the exact-time dialog turns the switch back off; cancelling the turn-off
        // dialog turns scheduling back on. Other tags go to the base class.
        if (confirmExactDialogTag.equals(tag)) {
            mExactTimeSwitch.setChecked(false);
        } else if (confirmDisableScheduleDialogTag.equals(tag)) {
            mScheduleBackupsSwitch.setChecked(true);
        } else {
            super.onDialogNegativeClick(tag, dialog, which);
        }
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        // OK on the exact-time dialog keeps the switch on, so nothing needs to change.
        if (confirmExactDialogTag.equals(tag)) {
            // Continue with current setting
        } else if (confirmDisableScheduleDialogTag.equals(tag)) {
            setNextState(true);
        } else {
            super.onDialogPositiveClick(tag, dialog, which);
        }
    }

    // endregion

    // region I*ValueSelectedHandler Implementation

    @Override
    public void onNumberPickerDialogValueSelected(String tag, int newValue) {
        // The weekday picker returns a 0-based index while RepeatDay is 1-based: index 2 becomes
        // RepeatDay 3, the third name in mWeekdayNames. The hour and day pickers return the
        // interval itself, so both write the same RepeatInterval field.
        switch (tag) {
            case selectDayDialogTag:
                mWizardData.RepeatDay = newValue + 1;
                break;
            case selectRepeatHoursDialogTag:
            case selectRepeatDaysDialogTag:
                mWizardData.RepeatInterval = newValue;
                break;
        }
        updateTimeDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the dialog is shown, so it is shown once per restored flag
        // and not again on a later resume.
        if (mShowExactScheduleConfirmationDialog) {
            mShowExactScheduleConfirmationDialog = false;
            showExactScheduleConfirmationDialog();
        }

        // The control is not available before the view has been created
        //noinspection ConstantConditions
        if (mScheduleBackupsSwitch != null && mScheduleBackupsSwitch.isChecked()) {
            updateSettingsVisibility();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving before the view exists would make storeSelection read null views, so nothing is
        // saved then and onCreate keeps its defaults.
        if (mViewCreated) {
            // update wizard data with user entry
            storeSelection();

            // Remember the UI state
            outState.putBoolean(advancedOptionsVisibleBundleName, mAdvancedOptionsVisible);
            // The switch state is saved directly so onCreate can restore mScheduleBackupsEnabled
            // before the view is rebuilt.
            outState.putBoolean(isScheduleEnabledBundleName, mScheduleBackupsSwitch.isChecked());
            outState.putBoolean(showExactScheduleDialogBundleName, mShowExactScheduleConfirmationDialog);
        }
    }

    @Override
    public void onTimePickerDialogTimeSet(String tag, int hourOfDay, int minute) {
        // The same dialog sets the daily and weekly backup time
        mWizardData.RepeatHour = hourOfDay;
        // The tag is not checked because only showTimePickerDialog opens a time picker, and it
        // uses a null tag.
        mWizardData.RepeatMinute = minute;
        updateTimeDisplay();
    }

    // endregion

    // region Overrides

    @SuppressLint("SwitchIntDef")
    @Override
    protected void initializeStep() {
        // initializeStep runs on every visit to the step, but the arrays and the wizard data
        // lookup are needed only once.
        if (!mInitialized) {
            // Only initialize the step one time; the step is visited several times
            DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance();
            // getWeekdays() is indexed by the Calendar constants, SUNDAY = 1 through SATURDAY = 7,
            // and index 0 holds no day. Copying indices 1 to 7 gives seven names with Sunday at
            // index 0, so RepeatDay matches the Calendar weekday number.
            mWeekdayNames = Arrays.copyOfRange(dateFormatSymbols.getWeekdays(), 1, 8);
            // Labels for the day-interval picker, range 1 to 30 in showRepeatDaysPickerDialog.
            mRepeatDayNames = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
                    "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24",
                    "25", "26", "27", "28", "29", "30"};
            // Labels for the hour-interval picker, range 1 to 23 in showRepeatHoursPickerDialog.
            mRepeatHourNames = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
                    "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};

            // Wizard data is pushed/stored in the collection
            mWizardData = (ScheduleBackupWizardData) getWizardData("schedule_backup_wizard_data");

            mInitialized = true;
        }

        // Select the repeat type radio button
        switch (mWizardData.RepeatType) {
            // Checking a radio button here fires its listener, so restoring a saved type checks
            // permissions again and may start a permission request.
            case AlarmProcessor.REPEAT_TYPE_HOURLY:
                mHourlyRadioButton.setChecked(true);
                break;
            case AlarmProcessor.REPEAT_TYPE_DAILY:
                mDailyRadioButton.setChecked(true);
                break;
            case AlarmProcessor.REPEAT_TYPE_WEEKLY:
                mWeeklyRadioButton.setChecked(true);
                break;
        }

        // The labels are refreshed before the switches are set, so the visible text matches the
        // wizard data even when the settings wrapper is hidden.
        updateTimeDisplay();
        mScheduleBackupsSwitch.setChecked(mWizardData.ScheduleEnabled);
        // Set while mProcessSelectionChangeEvents is still false, so restoring a saved true value
        // opens no confirmation dialog.
        mExactTimeSwitch.setChecked(mWizardData.ExecuteScheduleExact);
        mDisableNotificationSwitch.setChecked(mWizardData.DisableNotifications);

        // The advanced panel is only made visible here; its hidden state when collapsed is left to
        // the layout.
        if (mAdvancedOptionsVisible) {
            mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
            mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            mAdvancedOptionsTextView.setText(R.string.advanced_options);
        }

        // Enable the continue button if scheduling is turned off or user has selected one of the list options
        setNextState(!mScheduleBackupsSwitch.isChecked() || mDailyRadioButton.isChecked() || mWeeklyRadioButton.isChecked() || mHourlyRadioButton.isChecked());
        // From here on, the user's changes to the exact-time switch are handled as real input.
        mProcessSelectionChangeEvents = true;
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // Only the three schedule request codes are handled; the Wi-Fi code and unknown codes
        // change nothing. Showing the panel does not set the Next state.
        switch (requestCode) {
            case permissionRequestScheduleHourly:
                mHourlySelectionLayout.setVisibility(View.VISIBLE);
                break;
            case permissionRequestScheduleDaily:
                mDailySelectionLayout.setVisibility(View.VISIBLE);
                break;
            case permissionRequestScheduleWeekly:
                mWeeklySelectionLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onRetryPermissionRequest(int requestCode, PermissionManager permissionManager) {
        // Retries reuse the original request code, so a grant is still routed to the right panel
        // in onPermissionGranted.
        if (requestCode == permissionRequestWifiBackup) {
            permissionManager.requestWifiOnlyBackupPermissions(requestCode);
        } else {
            // All other requests are for scheduled backups
            permissionManager.requestScheduledBackupPermissions(requestCode);
        }
    }

    // endregion

    // region Private Methods

    private void showDayPickerDialog() {
        String title = getString(R.string.select_a_day);
        // The picker range is 0 to 6 to match the array index, so the 1-based RepeatDay is lowered
        // by one here and raised again in onNumberPickerDialogValueSelected.
        NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(title,
                0, mWeekdayNames.length - 1, mWizardData.RepeatDay - 1, mWeekdayNames);
        showDialogSafely(dialog, selectDayDialogTag);
    }

    private void showExactScheduleConfirmationDialog() {
        // Ask the user to confirm backing up at the exact time
        String dialogTitle = getString(R.string.back_up_at_exact_time);
        String dialogDescription = getString(R.string.schedule_exact_time_confirmation);
        String OkText = getString(R.string.button_ok);
        String cancelText = getString(R.string.button_cancel);
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(dialogTitle, dialogDescription, OkText, cancelText);
        showDialogSafely(dialog, confirmExactDialogTag);
    }

    private void showRepeatDaysPickerDialog() {
        String title = getString(R.string.select_days);
        // The hourly and daily pickers both start from the shared RepeatInterval.
        NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(title,
                1, mRepeatDayNames.length, mWizardData.RepeatInterval, mRepeatDayNames);
        showDialogSafely(dialog, selectRepeatDaysDialogTag);
    }

    private void showRepeatHoursPickerDialog() {
        String title = getString(R.string.select_hours);
        NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(title,
                1, mRepeatHourNames.length, mWizardData.RepeatInterval, mRepeatHourNames);
        showDialogSafely(dialog, selectRepeatHoursDialogTag);
    }

    private void showTimePickerDialog() {
        TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(
                mWizardData.RepeatHour, mWizardData.RepeatMinute);
        // A null tag is enough because onTimePickerDialogTimeSet ignores the tag.
        showDialogSafely(dialog, null /* tag */);
    }

    private void storeSelection() {
        // If no radio button is checked, RepeatType keeps its earlier value, so turning scheduling
        // off does not clear a previous choice.
        if (mHourlyRadioButton.isChecked()) {
            mWizardData.RepeatType = AlarmProcessor.REPEAT_TYPE_HOURLY;
        } else if (mDailyRadioButton.isChecked()) {
            mWizardData.RepeatType = AlarmProcessor.REPEAT_TYPE_DAILY;
        } else if (mWeeklyRadioButton.isChecked()) {
            mWizardData.RepeatType = AlarmProcessor.REPEAT_TYPE_WEEKLY;
        }

        mWizardData.ScheduleEnabled = mScheduleBackupsSwitch.isChecked();
        mWizardData.ExecuteScheduleExact = mExactTimeSwitch.isChecked();
        mWizardData.DisableNotifications = mDisableNotificationSwitch.isChecked();
    }

    /**
     * The flag is flipped after the views change, so it always tells the state just shown;
     * onSaveInstanceState saves it and initializeStep restores it.
     */
    private void toggleAdvancedOptions() {
        if (mAdvancedOptionsVisible) {
            mAdvancedOptionsLayout.setVisibility(View.GONE);
            mAdvancedOptionsTextView.setText(R.string.advanced_options);
        } else {
            mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
            mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
        }
        mAdvancedOptionsVisible = !mAdvancedOptionsVisible;
    }

    private void updateSettingsVisibility() {
        // Reads the field, not the switch, so it also works in onCreateView before the switch
        // state has been set.
        mSettingsWrapperLayout.setVisibility(mScheduleBackupsEnabled ? View.VISIBLE : View.GONE);
    }

    private void updateTimeDisplay() {
        // The calendar is used only to format the time, so the current date it holds does not
        // matter; for example 14:05 prints as the locale's short time, such as 2:05 PM.
        Calendar timeInstance = new GregorianCalendar();
        timeInstance.set(Calendar.HOUR_OF_DAY, mWizardData.RepeatHour);
        timeInstance.set(Calendar.MINUTE, mWizardData.RepeatMinute);
        String timeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(timeInstance.getTime());

        mDailyTextView.setText(getString(R.string.at_time, timeString));
        // The interval is both the plural quantity and the format argument: 1 picks the singular
        // string, 5 the plural with 5 shown. The hourly label below uses the same value.
        mDailyRepeatTextView.setText(getResources().getQuantityString(R.plurals.repeat_days,
                mWizardData.RepeatInterval, mWizardData.RepeatInterval));
        mHourlyRepeatTextView.setText(getResources().getQuantityString(R.plurals.repeat_hours,
                mWizardData.RepeatInterval, mWizardData.RepeatInterval));

        mWeeklyTimeTextView.setText(getString(R.string.at_time, timeString));
        // RepeatDay must be 1 to 7, since it is lowered by one to index the seven weekday names.
        String dayName = mWeekdayNames[mWizardData.RepeatDay - 1];
        mWeeklyDayTextView.setText(getString(R.string.every_day_name, dayName));
    }

    // endregion
}
