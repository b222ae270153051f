/*
 * Shows a Material alert dialog whose title, message, button captions, optional checkbox and
 * optional operation-result view all travel in the fragment's arguments Bundle. The static
 * factories and the fluent setters only write into that Bundle. The base class's onCreate passes
 * it to initializeDialogComponents, which copies it into fields and builds the three click
 * listeners, and onCreateDialog then calls createAlertDialog to assemble the dialog from those
 * fields. Button clicks, cancel and dismiss are forwarded, keyed by the fragment tag, to a handler
 * found on attach in the parent fragment or else in the hosting context.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class AlertDialogFragment extends DialogFragmentCommon {

    // Argument constants
    private static final String ARGS_TITLE = "title";
    private static final String ARGS_MESSAGE = "message";
    private static final String ARGS_POSITIVE_TEXT = "positive_text";
    private static final String ARGS_NEGATIVE_TEXT = "negative_text";
    private static final String ARGS_NEUTRAL_TEXT = "neutral_text";
    private static final String ARGS_CANCEL_OUTSIDE_TOUCH = "cancel_outside_touch";
    private static final String ARGS_CHECKBOX_TEXT = "checkbox_text";
    private static final String ARGS_EXTRA_BUNDLE = "extra_bundle";
    private static final String ARGS_OPERATION_RESULT = "operation_result";
    // Instance of the clicks handler
    private IAlertDialogClickHandler mAlertDialogClickHandler;

    private String mTitle;
    private CharSequence mMessage;
    private String mPositiveButtonText;
    private String mNegativeButtonText;
    private String mNeutralButtonText;
    /**
     * Overwritten from the arguments in initializeDialogComponents, so this initializer has no
     * lasting effect.
     */
    private boolean mCancelOnOutsideTouch = false;
    private String mCheckBoxText;
    private OperationResult mOperationResult;
    /**
     * Built once per fragment instance in initializeDialogComponents and attached to the buttons
     * in createAlertDialog, which runs later.
     */
    private DialogInterface.OnClickListener mPositiveClickListener;
    private DialogInterface.OnClickListener mNegativeClickListener;
    private DialogInterface.OnClickListener mNeutralClickListener;

    /**
     * With only a message, the dialog has no title and a single positive button captioned by the
     * button_ok string, because the positive text key is absent.
     */
    public static AlertDialogFragment newInstance(CharSequence message) {
        var fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putCharSequence(ARGS_MESSAGE, message);
        fragment.setArguments(args);

        return fragment;
    }

    public static AlertDialogFragment newInstance(String title, CharSequence message) {
        var fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putCharSequence(ARGS_MESSAGE, message);
        fragment.setArguments(args);

        return fragment;
    }

    public static AlertDialogFragment newInstance(String title, CharSequence message, String positiveButtonText) {
        var fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putCharSequence(ARGS_MESSAGE, message);
        args.putString(ARGS_POSITIVE_TEXT, positiveButtonText);
        fragment.setArguments(args);

        return fragment;
    }

    public static AlertDialogFragment newInstance(String title,
                                                  CharSequence message,
                                                  String positiveButtonText,
                                                  String negativeButtonText) {
        var fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putCharSequence(ARGS_MESSAGE, message);
        args.putString(ARGS_POSITIVE_TEXT, positiveButtonText);
        args.putString(ARGS_NEGATIVE_TEXT, negativeButtonText);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds through the four-argument overload, then adds the extra Bundle under its own key in
     * the same arguments; the null check guards against getArguments returning null.
     */
    public static AlertDialogFragment newInstance(String title,
                                                  CharSequence message,
                                                  String positiveButtonText,
                                                  String negativeButtonText,
                                                  Bundle extraBundle) {
        var fragment = newInstance(title, message, positiveButtonText, negativeButtonText);

        Bundle args = fragment.getArguments();
        if (args != null) {
            args.putBundle(ARGS_EXTRA_BUNDLE, extraBundle);
        }

        return fragment;
    }

    /**
     * Passing null or an empty string for the negative or neutral caption leaves that button out,
     * because createAlertDialog adds those buttons only when TextUtils.isEmpty is false.
     */
    public static AlertDialogFragment newInstance(String title,
                                                  CharSequence message,
                                                  String positiveButtonText,
                                                  String negativeButtonText,
                                                  String neutralButtonText) {
        var fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putCharSequence(ARGS_MESSAGE, message);
        args.putString(ARGS_POSITIVE_TEXT, positiveButtonText);
        args.putString(ARGS_NEGATIVE_TEXT, negativeButtonText);
        args.putString(ARGS_NEUTRAL_TEXT, neutralButtonText);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (mAlertDialogClickHandler != null) {
            String tag = getTag();

            if (tag != null) {
                mAlertDialogClickHandler.onDialogCancel(tag, dialog);
            }
        } else {
            LogHelper.logError(getContext(), "No valid handler to respond to dialog cancel event!");
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mAlertDialogClickHandler != null) {
            String tag = getTag();

            if (tag != null) {
                mAlertDialogClickHandler.onDialogDismiss(tag, dialog);
            }
        }
    }

    /**
     * Writes into the existing arguments or creates them, and returns this for chaining. The value
     * is only read in initializeDialogComponents during onCreate, so it must be set before the
     * fragment is created to take effect.
     */
    public AlertDialogFragment setCanceledOnTouchOutside(boolean cancelOnOutsideTouch) {
        Bundle args = getArguments();
        if (args != null) {
            args.putBoolean(ARGS_CANCEL_OUTSIDE_TOUCH, cancelOnOutsideTouch);
        } else {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARGS_CANCEL_OUTSIDE_TOUCH, cancelOnOutsideTouch);
            setArguments(arguments);
        }

        return this;
    }

    /**
     * Non-empty text switches the dialog to the checkbox layout, where the message moves into that
     * layout's TextView and click callbacks can report the checkbox state.
     */
    public AlertDialogFragment setCheckBoxText(String text) {
        Bundle args = getArguments();
        if (args != null) {
            args.putString(ARGS_CHECKBOX_TEXT, text);
        } else {
            Bundle arguments = new Bundle();
            arguments.putString(ARGS_CHECKBOX_TEXT, text);
            setArguments(arguments);
        }

        return this;
    }

    /**
     * Stored as a Serializable in the arguments; when present, createAlertDialog puts its
     * generated view into the dialog.
     */
    public AlertDialogFragment setOperationResult(OperationResult result) {
        Bundle args = getArguments();
        if (args != null) {
            args.putSerializable(ARGS_OPERATION_RESULT, result);
        } else {
            Bundle arguments = new Bundle();
            arguments.putSerializable(ARGS_OPERATION_RESULT, result);
            setArguments(arguments);
        }

        return this;
    }

    @Override
    protected AlertDialog createAlertDialog(Context context, Bundle savedInstanceState) {
        // The dialog starts empty from the Material builder and is filled in below through
        // AlertDialog setters.
        var dialog = new MaterialAlertDialogBuilder(context).create();

        // A later setView replaces this one, so when checkbox text is also set, the checkbox
        // layout is what shows and the operation-result view is dropped.
        if (mOperationResult != null) {
            dialog.setView(mOperationResult.generateOperationResultDialogView(context));
        }

        if (!TextUtils.isEmpty(mCheckBoxText)) {
            // Inflated with a null parent because the dialog, not a view group, hosts this view.
            var view = LayoutInflater.from(context).inflate(R.layout.alert_with_checkbox, null);

            ((CheckBox) view.findViewById(R.id.alert_with_checkbox_checkbox)).setText(mCheckBoxText);
            ((TextView) view.findViewById(R.id.alert_with_checkbox_textView)).setText(mMessage);

            dialog.setView(view);
        } else {
            dialog.setMessage(mMessage);
        }

        // The outside-touch flag is false unless setCanceledOnTouchOutside stored it, because
        // getBoolean returns false for a missing key. It also decides whether back cancels.
        setCancelable(mCancelOnOutsideTouch);
        dialog.setCanceledOnTouchOutside(mCancelOnOutsideTouch);

        // Negative and neutral buttons appear only with non-empty captions; the positive button
        // below is added unconditionally.
        if (!TextUtils.isEmpty(mNegativeButtonText)) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mNegativeButtonText, mNegativeClickListener);
        }

        if (!TextUtils.isEmpty(mNeutralButtonText)) {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, mNeutralButtonText, mNeutralClickListener);
        }

        if (!TextUtils.isEmpty(mTitle)) {
            dialog.setTitle(mTitle);
        }

        // The caption falls back to button_ok when no positive text was stored; for example,
        // newInstance(title, message) gives an OK button.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mPositiveButtonText, mPositiveClickListener);


        return dialog;
    }

    @Override
    protected void initializeDialogComponents(Bundle savedInstanceState) {
        // The parameter is the arguments Bundle passed by the base onCreate, not saved state, so
        // these reads see exactly what the factories and setters stored. Bundle.getString with a
        // default returns that default both for a missing key and for a null value, so a null
        // positive caption still becomes OK.
        mTitle = savedInstanceState.getString(ARGS_TITLE);
        mPositiveButtonText = savedInstanceState.getString(ARGS_POSITIVE_TEXT, getString(R.string.button_ok));
        mMessage = savedInstanceState.getCharSequence(ARGS_MESSAGE);
        mNegativeButtonText = savedInstanceState.getString(ARGS_NEGATIVE_TEXT);
        mNeutralButtonText = savedInstanceState.getString(ARGS_NEUTRAL_TEXT);
        mCancelOnOutsideTouch = savedInstanceState.getBoolean(ARGS_CANCEL_OUTSIDE_TOUCH);
        mCheckBoxText = savedInstanceState.getString(ARGS_CHECKBOX_TEXT);
        // Null when setOperationResult was never called, which skips the result view.
        mOperationResult = (OperationResult) savedInstanceState.getSerializable(ARGS_OPERATION_RESULT);

        // Each listener reads the handler field at click time rather than now, so whichever
        // handler is attached when the button is pressed is the one called.
        mPositiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (mAlertDialogClickHandler != null) {
                    String tag = getTag();

                    if (tag != null) {
                        // Posting to a Handler on the current thread's looper runs the callback in
                        // a later message, after the dialog's own click processing has returned;
                        // the handler field is read again when the runnable runs.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // findViewById on the dialog returns null unless the checkbox
                                // layout was used, and a null result selects the plain positive
                                // callback.
                                CheckBox checkBox = ((AlertDialog) dialog).findViewById(R.id.alert_with_checkbox_checkbox);

                                // The checkbox callback needs the handler to also implement
                                // ICheckBoxDialogOnClickHandler, a separate interface. Otherwise
                                // the checkbox state is not reported and the ordinary positive
                                // callback is used.
                                if (checkBox != null && mAlertDialogClickHandler instanceof ICheckBoxDialogOnClickHandler) {
                                    ((ICheckBoxDialogOnClickHandler) mAlertDialogClickHandler)
                                            .onCheckBoxDialogButtonClick(tag, dialog, which, checkBox.isChecked());
                                } else {
                                    mAlertDialogClickHandler.onDialogPositiveClick(tag, dialog, which);
                                }
                            }
                        });
                    }
                } else {
                    LogHelper.logError(getContext(), "No handler to respond to dialog positive click event!");
                }
            }
        };

        // Same flow as the positive listener, ending in onDialogNegativeClick when no checkbox
        // callback applies; which tells the checkbox handler which button was pressed.
        mNegativeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (mAlertDialogClickHandler != null) {
                    String tag = getTag();

                    if (tag != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                CheckBox checkBox = ((AlertDialog) dialog).findViewById(R.id.alert_with_checkbox_checkbox);

                                if (checkBox != null && mAlertDialogClickHandler instanceof ICheckBoxDialogOnClickHandler) {
                                    ((ICheckBoxDialogOnClickHandler) mAlertDialogClickHandler)
                                            .onCheckBoxDialogButtonClick(tag, dialog, which, checkBox.isChecked());
                                } else {
                                    mAlertDialogClickHandler.onDialogNegativeClick(tag, dialog, which);
                                }
                            }
                        });
                    }
                } else {
                    LogHelper.logError(getContext(), "No handler to respond to dialog negative click event!");
                }
            }
        };

        // Same flow again for the neutral button.
        mNeutralClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (mAlertDialogClickHandler != null) {
                    String tag = getTag();

                    if (tag != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                CheckBox checkBox = ((AlertDialog) dialog).findViewById(R.id.alert_with_checkbox_checkbox);

                                if (checkBox != null && mAlertDialogClickHandler instanceof ICheckBoxDialogOnClickHandler) {
                                    ((ICheckBoxDialogOnClickHandler) mAlertDialogClickHandler)
                                            .onCheckBoxDialogButtonClick(tag, dialog, which, checkBox.isChecked());
                                } else {
                                    mAlertDialogClickHandler.onDialogNeutralClick(tag, dialog, which);
                                }
                            }
                        });
                    }
                } else {
                    LogHelper.logError(getContext(), "No handler to respond to dialog neutral click event!");
                }
            }
        };
    }

    @Override
    protected void removeParentHandler() {
        // Called from the base onDetach, so callbacks arriving after detach find no handler
        // instead of a detached host.
        mAlertDialogClickHandler = null;
    }

    @Override
    protected void setupParentHandler(Context context) {
        // A parent fragment that implements the interface takes priority over the context; if
        // neither does, the field keeps its current value.
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof IAlertDialogClickHandler) {
            mAlertDialogClickHandler = (IAlertDialogClickHandler) targetFragment;
        } else if (context instanceof IAlertDialogClickHandler) {
            mAlertDialogClickHandler = (IAlertDialogClickHandler) context;
        }
    }
}
