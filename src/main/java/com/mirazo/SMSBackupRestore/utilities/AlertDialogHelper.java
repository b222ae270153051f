/*
 * Builds and shows alert dialogs through the Material dialog builder. The DisplayMessage overloads
 * funnel into a few full forms, each of which creates the AlertDialog from the builder, sets
 * message and buttons on the dialog itself, ignores touches outside, shows it and returns it so
 * the caller can dismiss it later. DisplayMessageWithCheckBox inflates a layout holding a message
 * and a checkbox, and hands the checkbox state to ICheckboxDialogOnClickListener callbacks when a
 * button is clicked. createDialogFromResult maps an OperationResult to a title, a message or
 * result view, and extra buttons, and returns the dialog without showing it.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationSelectionDialogFragment;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;

public class AlertDialogHelper {
    public static AlertDialog DisplayMessage(final Context context, String message) {
        // A negative text id of -1 means no negative button, because the full overload adds one
        // only for ids of zero or more.
        return DisplayMessage(context, message, R.string.button_ok, null, -1, null);
    }

    public static AlertDialog DisplayMessage(final Context context, String message, DialogInterface.OnClickListener positiveClickListener) {
        return DisplayMessage(context, message, R.string.button_ok, positiveClickListener, -1, null);
    }

    public static AlertDialog DisplayMessage(final Context context, String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        // This overload and the seven-argument form it calls are the only DisplayMessage paths
        // that attach a cancel listener.
        return DisplayMessage(context, message, R.string.button_ok, positiveClickListener, -1, null, cancelListener);
    }

    public static AlertDialog DisplayMessage(final Context context, String message, int positiveButtonTextId, DialogInterface.OnClickListener positiveClickListener) {
        return DisplayMessage(context, message, positiveButtonTextId, positiveClickListener, -1, null);
    }

    public static AlertDialog DisplayMessage(final Context context, CharSequence message, int positiveButtonTextId, DialogInterface.OnClickListener positiveClickListener, int negativeButtonTextId, DialogInterface.OnClickListener negativeClickListener) {
        return DisplayMessage(context, message, positiveButtonTextId, positiveClickListener, negativeButtonTextId, negativeClickListener, null);
    }

    public static AlertDialog DisplayMessage(final Context context, CharSequence message, int positiveButtonTextId, DialogInterface.OnClickListener positiveClickListener, int negativeButtonTextId, DialogInterface.OnClickListener negativeClickListener, DialogInterface.OnCancelListener cancelListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // The dialog is created first and then configured directly, so message and buttons go
        // through AlertDialog setters rather than the builder.
        AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(message);
        // Touches outside do not close the dialog, but the back key can still cancel it, which is
        // when cancelListener fires.
        alertDialog.setCanceledOnTouchOutside(false);
        // A null listener still gives a working button; the AlertDialog closes itself when any of
        // its buttons is clicked.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(positiveButtonTextId), positiveClickListener);

        // Callers pass -1 to leave out the negative button.
        if (negativeButtonTextId >= 0) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(negativeButtonTextId), negativeClickListener);
        }

        if (cancelListener != null) {
            alertDialog.setOnCancelListener(cancelListener);
        }

        alertDialog.show();

        return alertDialog;
    }

    public static AlertDialog DisplayMessage(final Context context, CharSequence message, String positiveButtonText, DialogInterface.OnClickListener positiveClickListener, String negativeButtonText, DialogInterface.OnClickListener negativeClickListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(message);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText, positiveClickListener);

        // Here a null or empty negative text, not -1, leaves out the negative button; this form
        // attaches no cancel listener.
        if (!TextUtils.isEmpty(negativeButtonText)) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText, negativeClickListener);
        }

        alertDialog.show();

        return alertDialog;
    }

    public static AlertDialog DisplayMessage(final Context context,
                                             @StringRes int titleId,
                                             CharSequence message,
                                             @StringRes int positiveButtonTextId,
                                             DialogInterface.OnClickListener positiveClickListener,
                                             @StringRes int negativeButtonTextId,
                                             DialogInterface.OnClickListener negativeClickListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(titleId);
        alertDialog.setMessage(message);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(positiveButtonTextId), positiveClickListener);

        // Same -1 rule as the id-based forms; getString is used instead of getText, so any styling
        // in these button strings is dropped.
        if (negativeButtonTextId >= 0) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(negativeButtonTextId), negativeClickListener);
        }

        alertDialog.show();

        return alertDialog;
    }

    public static void DisplayMessageWithCheckBox(final Context context, String message, int positiveButtonTextId, final ICheckboxDialogOnClickListener positiveClickListener,
                                                  int negativeButtonTextId, final ICheckboxDialogOnClickListener negativeClickListener,
                                                  int checkBoxTextId,
                                                  boolean defaultCheckState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertWithCheckboxView = inflater.inflate(R.layout.alert_with_checkbox, null);
        // Final so the button wrappers below can read its state at click time instead of at build
        // time.
        final CheckBox checkbox = alertWithCheckboxView.findViewById(R.id.alert_with_checkbox_checkbox);
        checkbox.setText(checkBoxTextId);
        checkbox.setChecked(defaultCheckState);

        TextView textView = alertWithCheckboxView.findViewById(R.id.alert_with_checkbox_textView);
        textView.setText(message);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(alertWithCheckboxView);
        // Unlike the DisplayMessage dialogs, the back key cannot cancel this one, so only a button
        // closes it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        // With a null positiveClickListener the positive button is still added and simply closes
        // the dialog.
        DialogInterface.OnClickListener onPositiveButtonClickListener = null;

        if (positiveClickListener != null) {
            onPositiveButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    positiveClickListener.onClick(dialog, which, checkbox.isChecked());
                }
            };
        }

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(positiveButtonTextId), onPositiveButtonClickListener);

        // The negative button is added only when a listener is given; negativeButtonTextId is
        // ignored otherwise.
        if (negativeClickListener != null) {
            DialogInterface.OnClickListener onNegativeButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    negativeClickListener.onClick(dialog, which, checkbox.isChecked());
                }
            };

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(negativeButtonTextId), onNegativeButtonClickListener);
        }

        // Nothing is returned, so callers cannot dismiss this dialog themselves.
        alertDialog.show();
    }

    /**
     * The lint suppression allows a switch that handles only some FileOperation values.
     */
    @SuppressLint("SwitchIntDef")
    public static AlertDialog createDialogFromResult(final Context context,
                                                     final OperationResult result,
                                                     DialogInterface.OnClickListener positiveClickListener) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        String title;
        String operationSummary = "";
        // Default title resource; Transfer replaces it with operation_succeeded, and cancellation
        // replaces either.
        int operationResult = R.string.operation_completed;
        int fileOperation = result.getFileOperation();

        // Unlisted operation codes keep an empty summary. FileOperation.Transfer also switches
        // the title resource to operation_succeeded.
        switch (fileOperation) {
            case FileOperation.Backup:
                operationSummary = context.getString(R.string.backup);
                break;

            case FileOperation.Restore:
                operationSummary = context.getString(R.string.restore);
                break;

            case FileOperation.DeleteBackups:
                operationSummary = context.getString(R.string.delete_backups);
                break;

            case FileOperation.Transfer:
                operationSummary = context.getString(R.string.transfer);
                operationResult = R.string.operation_succeeded;
                break;
        }

        // Checked after the switch so a cancelled transfer shows operation_cancelled rather than
        // operation_succeeded.
        if (result.isCancelled()) {
            operationResult = R.string.operation_cancelled;
        }

        // A non-null exception message marks failure whatever the cancel flag says;
        // operationResult is not used in that branch.
        final String exceptionMessage = result.getExceptionMessage();

        if (exceptionMessage != null) {
            title = String.format(context.getString(R.string.operation_failed), operationSummary);
            builder.setMessage(exceptionMessage);

            // At most one negative button is added: the folder button, the result's settings
            // button, or Help together with an optional Send log button.
            if (result.showBackupFolderSettingsButton()) {
                // When the context is not an activity, this branch adds no negative button.
                if (context instanceof AppCompatActivity) {
                    builder.setNegativeButton(R.string.change_backup_folder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CustomActionBarActivity) context).showDialogSafely(BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(), null);
                        }
                    });
                }
            } else if (result.getSettingsButtonText() != null) {
                builder.setNegativeButton(result.getSettingsButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Action and URI both come from the result; a launch failure, such as
                            // no activity matching the intent, is logged rather than allowed to
                            // escape the click handler.
                            context.startActivity(new Intent(result.getSettingsIntentAction(), Uri.parse(result.getSettingsIntentUri())));
                        } catch (Exception ex) {
                            LogHelper.logError(context, "Could not start " + result.getSettingsButtonText() + " activity", ex);
                        }
                    }
                });
            } else {
                builder.setNegativeButton(R.string.button_help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Common.openHelp(context);
                    }
                });

                if (result.showSendLogButton()) {
                    builder.setNeutralButton(R.string.send_log, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The log is labelled with the exception message captured when the
                            // dialog was built.
                            LogHelper.sendLogs(context,
                                    "createDialogFromResult - " +
                                            exceptionMessage);
                        }
                    });
                }
            }
        } else {
            String message = result.getMessage();

            // A non-empty message takes priority over the result view and uses the app name as
            // title.
            if (!TextUtils.isEmpty(message)) {
                title = context.getString(R.string.app_name);
                builder.setMessage(message);
            } else {
                // FileOperation.Transfer with zero records is shown as failed even though no
                // exception was set.
                if (fileOperation == FileOperation.Transfer &&
                        result.getTotalCount() == 0) {
                    title = String.format(context.getString(R.string.operation_failed), operationSummary);
                    builder.setMessage(context.getString(R.string.could_not_find_records));
                } else {
                    // For a completed backup, for example, the title is operation_completed
                    // formatted with the backup string, and the body is the view the result
                    // generates for itself.
                    title = String.format(context.getString(operationResult), operationSummary);
                    View view = result.generateOperationResultDialogView(context);
                    builder.setView(view);
                }
            }
        }

        builder.setTitle(title);
        builder.setPositiveButton(R.string.button_close, positiveClickListener);
        // Not cancellable, so Close is the way out; the dialog is returned unshown and the caller
        // must show it.
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Button callback that also receives the checkbox state read at click time.
     */
    public interface ICheckboxDialogOnClickListener {
        void onClick(DialogInterface dialog, int which, boolean isChecked);
    }
}
