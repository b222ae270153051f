package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;

/**
 * Stores the result of the Dropbox sign-in screen off the UI thread (it ends with a network call)
 * while a progress dialog is shown through the holder's fragment manager.
 */
public class DropboxProcessAuthenticationResultTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG_PROGRESS_DIALOG = "dropbox_authentication_progress";

    public interface ITaskHolder {
        Context getContext();

        FragmentManager getFragmentManager();

        void onAuthenticationResultProcessed(boolean success);
    }

    private final ITaskHolder mTaskHolder;
    private Context mApplicationContext;
    private ProgressDialogFragment mProgressDialog;

    public DropboxProcessAuthenticationResultTask(ITaskHolder taskHolder) {
        mTaskHolder = taskHolder;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = mTaskHolder.getContext();
        FragmentManager fragmentManager = mTaskHolder.getFragmentManager();

        // The holder is asked on the UI thread; the background work only keeps the application
        // context.
        if (context != null) {
            mApplicationContext = context.getApplicationContext();
        }

        // Without a fragment manager the work still runs, only without the dialog.
        if (context != null && fragmentManager != null) {
            mProgressDialog = new ProgressDialogFragment.Builder(context)
                    .setMessage(context.getString(R.string.please_wait))
                    .setIndeterminate(true)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setShowCancelButton(false)
                    .build();

            // State loss is allowed: the dialog only covers the screen while the task runs.
            fragmentManager.beginTransaction().add(mProgressDialog, TAG_PROGRESS_DIALOG).commitAllowingStateLoss();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (mApplicationContext == null) {
            LogHelper.logWarn("No context to process the Dropbox authentication result");
            return false;
        }

        return DropboxHelper.getInstance().processAuthenticationResult(mApplicationContext);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (mProgressDialog != null && mProgressDialog.isAdded()) {
            mProgressDialog.dismissAllowingStateLoss();
        }
        mProgressDialog = null;

        mTaskHolder.onAuthenticationResultProcessed(success != null && success);
    }
}
