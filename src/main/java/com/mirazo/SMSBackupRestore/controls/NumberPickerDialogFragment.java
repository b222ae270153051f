/*
 * Shows a dialog with a NumberPicker and reports the chosen value to whoever hosts it. newInstance
 * packs the title, range, starting value and labels into the fragment arguments.
 * initializeDialogComponents copies them into fields and builds the OK listener, and
 * createAlertDialog builds the dialog from those fields, so both must be set before the dialog is
 * created. The picker keeps mSelectedValue current, the value survives recreation, and OK sends it
 * with the fragment tag to a handler found in the parent fragment or the context.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class NumberPickerDialogFragment extends DialogFragmentCommon {
    /**
     * Implemented by a parent fragment or the host context; the tag lets one receiver tell several
     * picker dialogs apart.
     */
    public interface INumberPickerDialogValueSelectedHandler {
        void onNumberPickerDialogValueSelected(String tag, int value);
    }

    private static final String ARGS_MIN_VALUE = "min_value";
    private static final String ARGS_MAX_VALUE = "max_value";
    private static final String ARGS_SELECTED_VALUE = "selected_value";
    private static final String ARGS_DISPLAYED_VALUES = "displayed_values";
    private static final String ARGS_TITLE = "title";

    private int mMinValue;
    private int mMaxValue;
    /**
     * Starts from the argument, follows the picker as the user scrolls, and is replaced by the
     * saved value after recreation.
     */
    private int mSelectedValue;

    private String[] mDisplayValues;
    private String mTitle;

    private INumberPickerDialogValueSelectedHandler mValueSelectedHandler;
    private DialogInterface.OnClickListener mPositiveClickListener;

    /**
     * displayedValues may be null to show plain numbers; otherwise it should hold one label per
     * value in the range, e.g. min 1 and max 5 need five strings.
     */
    public static NumberPickerDialogFragment newInstance(String title, int minValue, int maxValue, int selectedValue, String[] displayedValues) {
        final NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putInt(ARGS_MIN_VALUE, minValue);
        args.putInt(ARGS_MAX_VALUE, maxValue);
        args.putInt(ARGS_SELECTED_VALUE, selectedValue);
        args.putStringArray(ARGS_DISPLAYED_VALUES, displayedValues);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the user's current choice rather than the original argument, so a recreated dialog
        // reopens where the user left it.
        outState.putInt(ARGS_SELECTED_VALUE, mSelectedValue);
    }

    @Override
    protected AlertDialog createAlertDialog(Context context, Bundle savedInstanceState) {
        // A saved value overrides the argument: if the arguments say 3 and the user scrolled to 7,
        // the picker opens on 7 after rotation.
        if (savedInstanceState != null) {
            mSelectedValue = savedInstanceState.getInt(ARGS_SELECTED_VALUE);
        }
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        // A null listener means Cancel only dismisses the dialog, and no value is reported.
        dialogBuilder.setNegativeButton(getString(R.string.button_cancel), null);
        dialogBuilder.setPositiveButton(getString(R.string.button_ok), mPositiveClickListener);

        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogLayout = inflater.inflate(R.layout.number_picker_dialog, null);

        NumberPicker numberPicker = dialogLayout.findViewById(R.id.number_picker_numberPicker);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSelectedValue = newVal;
            }
        });
        // The range is set before the labels and the value, so the labels line up with the range
        // and the value falls inside it.
        numberPicker.setMinValue(mMinValue);
        numberPicker.setMaxValue(mMaxValue);
        numberPicker.setDisplayedValues(mDisplayValues);
        numberPicker.setValue(mSelectedValue);

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setTitle(mTitle);

        return dialogBuilder.create();
    }

    @Override
    protected void initializeDialogComponents(Bundle arguments) {
        mMinValue = arguments.getInt(ARGS_MIN_VALUE);
        mMaxValue = arguments.getInt(ARGS_MAX_VALUE);
        // Keys missing from the Bundle read as 0.
        mSelectedValue = arguments.getInt(ARGS_SELECTED_VALUE);
        mDisplayValues = arguments.getStringArray(ARGS_DISPLAYED_VALUES);
        mTitle = arguments.getString(ARGS_TITLE);

        mPositiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mValueSelectedHandler != null) {
                    // Posting runs the callback on a later pass of this thread's message queue,
                    // after the click handling returns, and reads mSelectedValue at that moment.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mValueSelectedHandler.onNumberPickerDialogValueSelected(getTag(), mSelectedValue);
                        }
                    });
                } else {
                    // Reached when setupParentHandler found no implementer or removeParentHandler
                    // cleared it; the chosen value goes nowhere.
                    LogHelper.logError(getContext(), "No handler to respond to dialog onNumberPickerDialogValueSelected event!");
                }
            }
        };
    }


    @Override
    protected void removeParentHandler() {
        mValueSelectedHandler = null;
    }

    @Override
    protected void setupParentHandler(Context context) {
        final Fragment targetFragment = getParentFragment();

        // The parent fragment is checked before the context; if neither implements the interface,
        // the field keeps its previous value.
        if (targetFragment instanceof INumberPickerDialogValueSelectedHandler) {
            mValueSelectedHandler = (INumberPickerDialogValueSelectedHandler) targetFragment;
        } else if (context instanceof INumberPickerDialogValueSelectedHandler) {
            mValueSelectedHandler = (INumberPickerDialogValueSelectedHandler) context;
        }
    }
}
