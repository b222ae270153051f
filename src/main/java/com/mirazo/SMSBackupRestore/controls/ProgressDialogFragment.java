/*
 * Shows a progress dialog whose state is held in fields of the fragment and copied into an
 * AlertDialog built from the progress_dialog layout. Callers use the set, reset and increment
 * methods, which change fields and post one shared Runnable to the UI thread. updateProgressDialog
 * then writes the fields into the views, and reapplies the message, bounds and indeterminate mode
 * only while mDialogRefreshNeeded is set. The nested Builder packs options into the argument
 * Bundle that initializeDialogComponents reads back. An optional cancel button either reports the
 * cancel straight to the click handler or first shows a yes/no confirmation, whose positive click
 * returns through onDialogPositiveClick.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.text.NumberFormat;
import java.util.Locale;

public class ProgressDialogFragment extends DialogFragmentCommon implements
        IProgressUpdater, DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * Tag given to the yes/no confirmation dialog; onDialogPositiveClick acts only on clicks
     * carrying this tag.
     */
    private static final String CONFIRM_CANCEL_DIALOG_TAG
            = "confirm_progress_dialog_cancel";
    public static final String DEFAULT_NUMBER_FORMAT = "%1d/%2d";
    /**
     * Bundle keys that Builder.build writes and initializeDialogComponents reads, so both sides
     * must use the same constants.
     */
    private static final String KEY_CANCELED_ON_TOUCH_OUTSIDE = "canceled_on_touch_outside";
    private static final String KEY_CONFIRM_CANCEL = "confirm_cancel";
    private static final String KEY_IS_INDETERMINATE = "indeterminate";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NUMBER_FORMAT = "number_format";
    private static final String KEY_SHOW_CANCEL_BUTTON = "show_cancel_button";
    /**
     * Receives onDialogCancel when the user cancels; set explicitly or resolved from the parent
     * fragment or activity in setupParentHandler.
     */
    private IAlertDialogClickHandler mAlertDialogClickHandler;
    private boolean mCanceledOnTouchOutside;
    private boolean mConfirmCancel;
    /**
     * When true, the next update reapplies message, touch-outside, indeterminate mode and max;
     * when false, only the progress position and the two texts are refreshed.
     */
    private boolean mDialogRefreshNeeded = true;
    private boolean mIndeterminate;
    private CharSequence mMessage;
    private String mNumberFormat;
    /**
     * Created in createAlertDialog; while null the percentage text is left untouched.
     */
    private NumberFormat mPercentageFormat;
    private ProgressBar mProgressBar;
    private AlertDialog mProgressDialog;
    private int mProgressMax;
    private TextView mProgressNumberTextView;
    private TextView mProgressPercentageTextView;
    private int mProgressValue;
    private boolean mShowCancelButton;

    /**
     * Changes only the value, so the refresh flag stays as it is and the bounds are not reapplied.
     */
    public void incrementProgress() {
        mProgressValue++;
        updateProgressDialogOnUIThread();
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        if (CONFIRM_CANCEL_DIALOG_TAG.equals(tag) && mAlertDialogClickHandler != null) {
            if (mProgressDialog != null) {
                Button cancelButton = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                if (cancelButton != null) {
                    cancelButton.setText(R.string.cancelling);
                    cancelButton.setEnabled(false);
                }

                String parentTag = getTag();
                if (parentTag != null) {
                    mAlertDialogClickHandler.onDialogCancel(parentTag, mProgressDialog);
                }
            }
        }
    }

    @Override
    public void resetProgress(CharSequence message, int maxValue, String numberFormat) {
        mMessage = message;
        mIndeterminate = false;
        mProgressMax = maxValue;
        mProgressValue = 0;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    /**
     * Same as the three-argument reset, but starts from a given value and replaces the "value/max"
     * format used for the number text.
     */
    public void resetProgress(CharSequence message, int maxValue, int value, String numberFormat) {
        mMessage = message;
        mIndeterminate = false;
        mProgressMax = maxValue;
        mProgressValue = value;
        mNumberFormat = numberFormat;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    /**
     * Indeterminate mode blanks both texts and leaves the stored value and max in place for a
     * later determinate reset.
     */
    public void setIndeterminateProgress(CharSequence message) {
        mMessage = message;
        mIndeterminate = true;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    public void setMaxProgressValue(int maxValue) {
        mProgressMax = maxValue;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    /**
     * Sets message, max and value together without changing the indeterminate mode.
     */
    public void setProgress(CharSequence message, int maxValue, int value) {
        mMessage = message;
        mProgressMax = maxValue;
        mProgressValue = value;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    /**
     * Lightweight update for frequent calls: the refresh flag is not set, so only the bar position
     * and the texts change.
     */
    public void setProgressValue(int value) {
        mProgressValue = value;
        updateProgressDialogOnUIThread();
    }

    @Override
    protected AlertDialog createAlertDialog(Context activity, Bundle previousState) {
        // The views below are new, so everything must be written to them once.
        mDialogRefreshNeeded = true;
        mPercentageFormat = NumberFormat.getPercentInstance();
        mPercentageFormat.setMaximumFractionDigits(0);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog, null);
        mProgressBar = view.findViewById(R.id.progress_dialog_progressBar);
        mProgressNumberTextView = view.findViewById(R.id.progress_dialog_number_textView);
        mProgressPercentageTextView = view.findViewById(R.id.progress_dialog_percent_textView);
        builder.setView(view);

        // A negative button only appears if it is given a listener, so an empty one is supplied
        // here; its real behavior is attached in the show listener.
        if (mShowCancelButton) {
            builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {

            });
        }

        mProgressDialog = builder.create();
        // Writes the current fields into the new views before the dialog is returned.
        updateProgressDialog();

        if (mShowCancelButton) {
            // Dialog buttons are only available once the dialog is shown. Setting the button's own
            // click listener replaces AlertDialog's default handling, so pressing cancel does not
            // dismiss the dialog.
            mProgressDialog.setOnShowListener(dialog -> {
                final Button cancelButton = ((AlertDialog) dialog).getButton(
                        DialogInterface.BUTTON_NEGATIVE);

                cancelButton.setOnClickListener(view1 -> {
                    // With confirmation on, the cancel is reported only after "yes" arrives in
                    // onDialogPositiveClick.
                    if (mConfirmCancel) {
                        showDialogSafely(
                                AlertDialogFragment.newInstance(
                                        null,
                                        getString(R.string.confirm_cancel_operation),
                                        getString(R.string.button_yes),
                                        getString(R.string.button_no)
                                ),
                                CONFIRM_CANCEL_DIALOG_TAG);
                    } else {
                        cancelButton.setText(R.string.cancelling);
                        mAlertDialogClickHandler.onDialogCancel(getTag(), mProgressDialog);
                    }
                });
            });
        }

        return mProgressDialog;
    }

    @Override
    protected void initializeDialogComponents(Bundle args) {
        mMessage = args.getCharSequence(KEY_MESSAGE, getString(R.string.loading));
        mNumberFormat = args.getString(KEY_NUMBER_FORMAT, DEFAULT_NUMBER_FORMAT);
        mIndeterminate = args.getBoolean(KEY_IS_INDETERMINATE, true);
        mCanceledOnTouchOutside = args.getBoolean(KEY_CANCELED_ON_TOUCH_OUTSIDE, false);
        mProgressValue = 0;
        mProgressMax = 1;
        mShowCancelButton = args.getBoolean(KEY_SHOW_CANCEL_BUTTON, false);
        mConfirmCancel = args.getBoolean(KEY_CONFIRM_CANCEL, false);
    }

    /**
     * Only positive clicks from the confirmation dialog are acted on; this and the following
     * callbacks do nothing.
     */
    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    protected void removeParentHandler() {
    }

    @Override
    protected void setupParentHandler(Context activity) {
        if (getActivity() != null) {
            mDialogRefreshNeeded = true;
            updateProgressDialog();
        } else {
            LogHelper.logWarn("Call to set up parent handler but no activity attached");
        }

        if (mAlertDialogClickHandler == null) {
            // try and resolve to a valid parent handler if one has not
            // already been explicitly set

            Fragment targetFragment = getParentFragment();

            if (targetFragment instanceof IAlertDialogClickHandler) {
                mAlertDialogClickHandler = (IAlertDialogClickHandler) targetFragment;
            } else if (activity instanceof IAlertDialogClickHandler) {
                mAlertDialogClickHandler = (IAlertDialogClickHandler) activity;
            }
        }
    }

    /**
     * Sets the handler directly; because resolution only fills an empty handler, this one takes
     * precedence.
     */
    public void setupParentHandler(@NonNull IAlertDialogClickHandler handler) {
        mAlertDialogClickHandler = handler;
    }

    private void updateProgressDialog() {
        // Updates that arrive before createAlertDialog has built the views are skipped here; they
        // are applied once the views exist.
        if (mProgressDialog == null || mProgressBar == null) {
            return;
        }

        if (mDialogRefreshNeeded) {
            mDialogRefreshNeeded = false;
            mProgressDialog.setMessage(mMessage);
            mProgressDialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            mProgressBar.setIndeterminate(mIndeterminate);
            mProgressBar.setMax(mProgressMax);
            mProgressBar.setProgress(mProgressValue);
        } else {
            mProgressBar.setProgress(mProgressValue);
        }

        // In indeterminate mode both texts are cleared, so no stale count or percentage remains.
        if (mIndeterminate) {
            mProgressNumberTextView.setText("");
            mProgressPercentageTextView.setText("");
        } else {
            if (mNumberFormat != null) {
                // Locale.US keeps the digits ASCII whatever the device locale is; the arguments
                // are the value, then the max.
                mProgressNumberTextView.setText(String.format(Locale.US, mNumberFormat,
                        mProgressValue, mProgressMax));
            }

            if (mPercentageFormat != null) {
                // Example: value 2 with max 3 gives 0.666…, which the percent format with no
                // fraction digits shows as 67%.
                double percentage = (double) mProgressValue / (double) mProgressMax;
                mProgressPercentageTextView.setText(mPercentageFormat.format(percentage));
            }
        }
    }

    /**
     * Lets worker threads report progress. runOnUiThread runs the update at once when already on
     * the UI thread. With no activity attached, the flag ensures the next update reapplies
     * everything.
     */
    private void updateProgressDialogOnUIThread() {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(mUpdateProgressDialogRunnable);
        } else {
            mDialogRefreshNeeded = true;
        }
    }

    /**
     * One shared instance, so repeated posts reuse the same object and each run reads the latest
     * field values.
     */
    private final Runnable mUpdateProgressDialogRunnable = new Runnable() {
        public void run() {
            updateProgressDialog();
        }
    };

    /**
     * Collects options for a new dialog. By default it starts indeterminate with the "loading"
     * message, confirms a cancel, and cannot be canceled by back or touch.
     */
    public static class Builder {

        private boolean mShowCancelButton;
        private String mNumberFormat = DEFAULT_NUMBER_FORMAT;
        private boolean mConfirmCancel = true;
        private boolean mCancelable = false;
        private CharSequence mMessage;
        private boolean mIndeterminate;
        private boolean mCanceledOnTouchOutside;

        public Builder(Context context) {
            mMessage = context.getString(R.string.loading);
            this.mIndeterminate = true;
            this.mCanceledOnTouchOutside = false;
        }

        public ProgressDialogFragment build() {
            Bundle args = new Bundle();

            // A null or empty message is left out, so initializeDialogComponents falls back to the
            // "loading" string.
            if (!TextUtils.isEmpty(mMessage)) {
                args.putCharSequence(KEY_MESSAGE, mMessage);
            }
            args.putBoolean(KEY_IS_INDETERMINATE, mIndeterminate);
            args.putBoolean(KEY_CANCELED_ON_TOUCH_OUTSIDE, mCanceledOnTouchOutside);
            args.putBoolean(KEY_SHOW_CANCEL_BUTTON, mShowCancelButton);
            args.putBoolean(KEY_CONFIRM_CANCEL, mConfirmCancel);
            args.putString(KEY_NUMBER_FORMAT, mNumberFormat);

            ProgressDialogFragment dialog = new ProgressDialogFragment();
            dialog.setArguments(args);

            // Applies to the fragment as a whole, separately from the touch-outside flag stored in
            // the arguments.
            dialog.setCancelable(mCancelable);

            return dialog;
        }

        public Builder setCancelable(boolean cancelable) {
            this.mCancelable = cancelable;

            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.mCanceledOnTouchOutside = canceledOnTouchOutside;

            return this;
        }

        public Builder setConfirmCancel(boolean confirmCancel) {
            this.mConfirmCancel = confirmCancel;

            return this;
        }

        public Builder setIndeterminate(boolean indeterminate) {
            this.mIndeterminate = indeterminate;

            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.mMessage = message;

            return this;
        }

        public Builder setNumberFormat(String numberFormat) {
            this.mNumberFormat = numberFormat;

            return this;
        }

        public Builder setShowCancelButton(boolean enabled) {
            this.mShowCancelButton = enabled;

            return this;
        }
    }
}
