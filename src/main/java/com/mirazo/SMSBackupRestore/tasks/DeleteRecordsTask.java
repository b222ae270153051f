/*
 * Wipes the device's call log, SMS, MMS and RCS records as a background task fragment, driven by a
 * serialized DeleteOptions in the fragment arguments. deleteAllRecords walks the enabled
 * categories in a fixed order, reports a stage code through reportProgress before each one,
 * deletes every row behind the matching content URI and notifies observers. If any message
 * category was deleted, it then clears obsolete conversation threads. Failures become a
 * CustomException with a localized message, which doInBackground returns as its result; success
 * returns null.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.models.DeleteOptions;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class DeleteRecordsTask extends AsyncTaskFragment {
    private static final String ARGS_DELETE_OPTIONS = "delete_options";
    public static final String DEFAULT_INSTANCE_TAG = "delete_records_task";

    /**
     * Stage codes in the order deleteAllRecords reports them. Skipped categories are never
     * reported, and DELETE_FINISHED is sent only when every delete succeeded.
     */
    public static final int DELETING_CALLS = 1;
    public static final int DELETING_SMS = 2;
    public static final int DELETING_MMS = 3;
    public static final int DELETING_RCS = 4;
    public static final int DELETING_THREADS = 5;
    public static final int DELETE_FINISHED = 6;

    /**
     * Stays null if the fragment had no arguments. deleteAllRecords then throws a
     * NullPointerException on its first option read, and its general handler catches it and turns
     * it into a CustomException message.
     */
    private DeleteOptions mDeleteOptions;

    public static DeleteRecordsTask newInstance(DeleteOptions deleteOptions) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_DELETE_OPTIONS, deleteOptions);
        DeleteRecordsTask fragment = new DeleteRecordsTask();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mDeleteOptions = (DeleteOptions)arguments.getSerializable(ARGS_DELETE_OPTIONS);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Object doInBackground(Object... objects) {
        try {
            deleteAllRecords(getContext(), mDeleteOptions);
        } catch (CustomException e) {
            return e.getMessage();
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    private void deleteAllRecords(Context context, DeleteOptions deleteOptions) throws CustomException {
        try {
            ContentResolver cr = context.getContentResolver();
            // Set by SMS, MMS or RCS deletion but not by call logs, so deleting call logs alone
            // skips the thread cleanup step.
            boolean smsMmsDeleted = false;

            if (deleteOptions.CallLogs)
            {
                reportProgress(DELETING_CALLS);
                // A null selection deletes every row under the URI, and notifyChange then tells
                // registered observers that the data changed.
                cr.delete(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, null, null);
                cr.notifyChange(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, null);
            }

            if (deleteOptions.Sms) {
                reportProgress(DELETING_SMS);
                cr.delete(BackupRestoreConstants.SMS_CONTENT_URI, null, null);
                cr.notifyChange(BackupRestoreConstants.SMS_CONTENT_URI, null);
                smsMmsDeleted = true;
            }

            if (deleteOptions.Mms) {
                reportProgress(DELETING_MMS);
                cr.delete(BackupRestoreConstants.MMS_CONTENT_URI, null, null);
                cr.notifyChange(BackupRestoreConstants.MMS_CONTENT_URI, null);
                smsMmsDeleted = true;
            }

            if (deleteOptions.Rcs) {
                reportProgress(DELETING_RCS);
                cr.delete(BackupRestoreConstants.RCS_CHAT_CONTENT_URI, null, null);
                cr.notifyChange(BackupRestoreConstants.RCS_CHAT_CONTENT_URI, null);

                // Delete RCS media files
                cr.delete(BackupRestoreConstants.RCS_FILES_URI, null, null);
                cr.notifyChange(BackupRestoreConstants.RCS_FILES_URI, null);

                smsMmsDeleted = true;
            }

            if (smsMmsDeleted) {
                reportProgress(DELETING_THREADS);
                // Runs after all message deletions so that the mms-sms provider can drop
                // conversation threads that no longer have messages.
                Uri uri = Uri.parse("content://mms-sms/conversations/obsolete");
                cr.delete(uri, null, null);
                cr.notifyChange(uri, null);
            }

            reportProgress(DELETE_FINISHED);
        }
        catch (SQLiteException sqle)
        {
            // SQLiteException is caught before the general Exception because it is a subclass.
            // Here the wipe_needed text plus the SQLite message fills the format, while other
            // errors use only their own message.
            LogHelper.logError(context, "Could not delete all records", sqle);

            String errorMessageFormat = context.getString(R.string.error_during_delete_all);
            String errorMessage = context.getString(R.string.wipe_needed) + sqle.getMessage();

            throw new CustomException(String.format(errorMessageFormat, errorMessage));
        }
        catch (Exception e) {
            LogHelper.logError(context, "Could not delete all records", e);

            String errorMessageFormat = context.getString(R.string.error_during_delete_all);
            throw new CustomException(String.format(errorMessageFormat, e.getMessage()));
        }
    }
}
