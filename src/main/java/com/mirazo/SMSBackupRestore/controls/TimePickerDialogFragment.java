/*
 * Shows a time picker in a dialog, seeded with an hour and minute passed through the fragment
 * arguments, and reports the chosen time to a handler when OK is pressed. newInstance stores the
 * starting values. initializeDialogComponents reads them into mHour and mMinute and builds the OK
 * listener. createAlertDialog then builds the dialog from those fields, so it expects
 * initializeDialogComponents to have run first. setupParentHandler picks the parent fragment or
 * the activity as the receiver, and removeParentHandler clears it. The tag passed to the handler
 * is the fragment's own tag, so one handler can tell several pickers apart.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

public class TimePickerDialogFragment extends DialogFragmentCommon {

    /**
     * Callback that gets the fragment tag plus the hour (0 to 23) and minute read from the picker
     * at the moment OK is handled.
     */
    public interface ITimePickerDialogTimeSetHandler {
        void onTimePickerDialogTimeSet(String tag, int hourOfDay, int minute);
    }

    private final static String ARGS_HOUR = "hour";
    private final static String ARGS_MINUTE = "minute";

    /**
     * Latest hour and minute, first taken from the arguments and then kept in step with the picker
     * by its change listener.
     */
    private int mHour;
    private int mMinute;

    private TimePicker mTimePicker;
    private ITimePickerDialogTimeSetHandler mTimeSetHandler;
    private DialogInterface.OnClickListener mPositiveClickListener;

    /**
     * The values go into the arguments bundle, so they are restored if the framework recreates the
     * fragment; no range check is done here.
     */
    public static TimePickerDialogFragment newInstance(int hour, int minute) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGS_MINUTE, minute);
        arguments.putInt(ARGS_HOUR, hour);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected AlertDialog createAlertDialog(Context activityContext, Bundle arguments) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activityContext);
        // A null listener means Cancel just closes the dialog and the handler is never called.
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        builder.setPositiveButton(getString(R.string.button_ok), mPositiveClickListener);

        LayoutInflater inflater = LayoutInflater.from(activityContext);
        View containingView = inflater.inflate(R.layout.time_picker_dialog, null);

        mTimePicker = containingView.findViewById(R.id.time_picker_timePicker);
        // Any change, including the programmatic ones just below, overwrites mHour and mMinute.
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
            }
        });

        // The values are copied first because setMinute fires onTimeChanged with the picker's
        // current hour, which overwrites mHour. If mHour were read after that, setHour would get
        // the picker's default hour instead of the requested one.
        int minute = mMinute;
        int hour = mHour;

        // setHour and setMinute exist from API 23 on; older devices use the setCurrentHour and
        // setCurrentMinute forms.
        if (SdkHelper.hasMarshmallow()) {
            mTimePicker.setMinute(minute);
            mTimePicker.setHour(hour);
        } else {
            mTimePicker.setCurrentMinute(minute);
            mTimePicker.setCurrentHour(hour);
        }

        // Follows the device's 12 or 24 hour setting; the values passed back stay 0 to 23 either
        // way.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(activityContext));

        builder.setView(containingView);

        return builder.create();
    }

    @Override
    protected void initializeDialogComponents(Bundle arguments) {
        mMinute = arguments.getInt(ARGS_MINUTE);
        mHour = arguments.getInt(ARGS_HOUR);

        // Runs when OK is clicked; the handler is checked at click time, so it must be set by
        // then.
        mPositiveClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mTimeSetHandler != null) {
                    // Change completed
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (SdkHelper.hasMarshmallow()) {
                                mTimeSetHandler.onTimePickerDialogTimeSet(getTag(), mTimePicker.getHour(),
                                        mTimePicker.getMinute());
                            } else {
                                mTimeSetHandler.onTimePickerDialogTimeSet(getTag(), mTimePicker.getCurrentHour(),
                                        mTimePicker.getCurrentMinute());
                            }
                        }
                    });
                } else {
                    // With no handler attached, the chosen time is dropped and only an error is
                    // logged.
                    LogHelper.logError(getContext(),
                            "No handler to respond to dialog onNumberPickerDialogValueSelected event!");
                }
            }
        };
    }

    /**
     * Once cleared, a later OK click logs an error instead of calling the old receiver.
     */
    @Override
    protected void removeParentHandler() {
        mTimeSetHandler = null;
    }

    /**
     * If neither the parent fragment nor the activity implements the interface, mTimeSetHandler
     * keeps whatever value it had before.
     */
    @Override
    protected void setupParentHandler(Context activityContext) {
        // Prefer the parent fragment as handler, otherwise fall back to the activity
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ITimePickerDialogTimeSetHandler) {
            mTimeSetHandler = (ITimePickerDialogTimeSetHandler) parentFragment;
        } else if (activityContext instanceof ITimePickerDialogTimeSetHandler) {
            mTimeSetHandler = (ITimePickerDialogTimeSetHandler) activityContext;
        }
    }
}
