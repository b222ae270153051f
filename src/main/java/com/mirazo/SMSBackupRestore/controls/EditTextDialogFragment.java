/*
 * Shows a Material alert dialog holding a single text field. The title, message, button labels,
 * starting text and outside-touch flag are all kept in the fragment's arguments bundle.
 * newInstance and the two chainable setters write that bundle, initializeDialogComponents copies
 * it into fields, and createAlertDialog builds the dialog from those fields. Button clicks go to a
 * handler found on the parent fragment or, failing that, on the host context, and each carries
 * this fragment's tag so one handler can serve several dialogs. The positive button leaves the
 * dialog open; the negative one closes it after notifying the handler.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;

public class EditTextDialogFragment extends DialogFragmentCommon {
    /**
     * Bundle keys: each value written by newInstance or a setter is read back under the same key
     * in initializeDialogComponents.
     */
    private static final String ARGS_TITLE = "title",
            ARGS_POSITIVE_TEXT = "positive_text",
            ARGS_NEGATIVE_TEXT = "negative_text",
            ARGS_MESSAGE = "message",
            ARGS_PRE_POPULATED_TEXT = "pre_populated_text",
            ARGS_CANCEL_OUTSIDE_TOUCH = "cancel_outside_touch";
    private String mPositiveButtonText,
            mNegativeButtonText,
            mTitle,
            mPrePopulatedText;
    private boolean mCancelOnOutsideTouch = false;
    private CharSequence mMessage;
    private IEditTextDialogOnClickHandler mIEditTextDialogOnClickHandler;

    /**
     * Stores only the title, message and button labels; the starting text and outside-touch flag
     * are added afterward through the chainable setters, e.g.
     * newInstance(...).setPrePopulatedText("x").setCanceledOnTouchOutside(true).
     */
    public static EditTextDialogFragment newInstance(String title, CharSequence message, String positiveText, String negativeText) {

        EditTextDialogFragment itemsDialogFragment = new EditTextDialogFragment();
        Bundle args = new Bundle();

        args.putString(ARGS_TITLE, title);
        args.putCharSequence(ARGS_MESSAGE, message);
        args.putString(ARGS_POSITIVE_TEXT, positiveText);
        args.putString(ARGS_NEGATIVE_TEXT, negativeText);

        itemsDialogFragment.setArguments(args);
        return itemsDialogFragment;
    }

    /**
     * Writes into the existing arguments when present, so the values from newInstance are kept; a
     * new bundle is created only when none is set yet. Returns this for chaining.
     */
    public EditTextDialogFragment setCanceledOnTouchOutside(boolean val) {
        Bundle args = getArguments();
        if (args != null) {
            args.putBoolean(ARGS_CANCEL_OUTSIDE_TOUCH, val);
        } else {
            args = new Bundle();
            args.putBoolean(ARGS_CANCEL_OUTSIDE_TOUCH, val);
            this.setArguments(args);
        }
        return this;
    }

    /**
     * Same bundle handling as setCanceledOnTouchOutside; a null value is stored as is, and
     * createAlertDialog then leaves the field with whatever the layout supplies.
     */
    public EditTextDialogFragment setPrePopulatedText(String prepopulatedText) {

        Bundle args = getArguments();
        if (args != null) {
            args.putString(ARGS_PRE_POPULATED_TEXT, prepopulatedText);
        } else {
            args = new Bundle();
            args.putString(ARGS_PRE_POPULATED_TEXT, prepopulatedText);
            this.setArguments(args);
        }
        return this;
    }

    @Override
    protected AlertDialog createAlertDialog(Context context, Bundle savedInstanceState) {

        final AlertDialog dialog;

        // Null click listeners are passed so the builder attaches no handler of its own; the real
        // listeners are set in onShow, once the buttons exist.
        dialog = new MaterialAlertDialogBuilder(context)
                .setPositiveButton(mPositiveButtonText, null)
                .setNegativeButton(mNegativeButtonText, null)
                .create();

        final View view = View.inflate(context, R.layout.edittext_dialog, null);

        final EditText editText = view.findViewById(R.id.edittext_dialog_editText);
        if (mPrePopulatedText != null) {
            editText.setText(mPrePopulatedText);
        }
        dialog.setView(view);
        dialog.setMessage(mMessage);

        // Cancelling at the fragment level is turned off, while the outside-touch flag from the
        // arguments is applied to the dialog separately.
        this.setCancelable(false);
        dialog.setCanceledOnTouchOutside(mCancelOnOutsideTouch);

        // An empty or null title leaves the dialog without one.
        if (!TextUtils.isEmpty(mTitle)) {
            dialog.setTitle(mTitle);
        }

        // Buttons returned by getButton exist only after the dialog is shown, so the listeners are
        // replaced here. Because the button's own click listener is overridden, the positive
        // button does not close the dialog by itself; the handler receives the dialog and decides.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The tag is read when the dialog shows and passed to every callback, so a shared
                // handler can tell which dialog fired.
                final String tag = getTag();
                final AlertDialog currentDialog = (AlertDialog) dialog;

                Button b = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mIEditTextDialogOnClickHandler != null) {
                            // Sends the field's current text, e.g. "" when it is empty; with no
                            // handler attached the click does nothing.
                            mIEditTextDialogOnClickHandler.onDialogPositiveClick(tag, dialog, editText.getText().toString());
                        }
                    }
                });

                b = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mIEditTextDialogOnClickHandler != null) {
                            mIEditTextDialogOnClickHandler.onDialogNegativeClick(tag, dialog, AlertDialog.BUTTON_NEGATIVE);
                        }

                        // Let the handler act on the cancel button before the dialog is closed
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    protected void initializeDialogComponents(Bundle args) {
        mTitle = args.getString(ARGS_TITLE);
        // The positive label falls back to the app's OK string when the key is absent; the other
        // strings default to null and the flag to false.
        mPositiveButtonText = args.getString(ARGS_POSITIVE_TEXT, getString(R.string.button_ok));
        mMessage = args.getCharSequence(ARGS_MESSAGE);
        mPrePopulatedText = args.getString(ARGS_PRE_POPULATED_TEXT);
        mNegativeButtonText = args.getString(ARGS_NEGATIVE_TEXT);
        mCancelOnOutsideTouch = args.getBoolean(ARGS_CANCEL_OUTSIDE_TOUCH);
    }

    @Override
    protected void removeParentHandler() {
        mIEditTextDialogOnClickHandler = null;
    }

    @Override
    protected void setupParentHandler(Context context) {
        Fragment parentFragment = getParentFragment();

        if (parentFragment instanceof IEditTextDialogOnClickHandler) {
            mIEditTextDialogOnClickHandler = (IEditTextDialogOnClickHandler) parentFragment;
        } else if (context instanceof IEditTextDialogOnClickHandler) {
            mIEditTextDialogOnClickHandler = (IEditTextDialogOnClickHandler) context;
        }
    }
}
