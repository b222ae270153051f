/*
 * Creates a folder under a parent folder through an IFileListProvider on a background thread and
 * reports the outcome to an optional holder. onPreExecute forwards to the holder, and
 * doInBackground runs the provider call and stores any exception in mException. onPostExecute
 * reads that field on the UI thread to choose between onFolderCreated and onErrorOccurred. When
 * the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the holder
 * receives onCancelled.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class CreateFolderTask extends AsyncTask<Void, Integer, BackupFolder> {
    public interface ICreateFolderTaskHolder
    {
        void onPreExecute();
        void onFolderCreated(BackupFolder folder);
        void onErrorOccurred(Exception error);
        void onCancelled();
    }

    private ICreateFolderTaskHolder mTaskHolder;
    private IFileListProvider mProvider;
    private Context mContext;
    private BackupFolder mParentFolder;
    private String mNewFolderName;
    /**
     * Set only in doInBackground; a non-null value makes onPostExecute report an error rather than
     * a folder.
     */
    private Exception mException;

    public CreateFolderTask(Context context, IFileListProvider provider, ICreateFolderTaskHolder taskHolder, BackupFolder parentFolder, String newFolderName)
    {
        mProvider = provider;
        mTaskHolder = taskHolder;
        mParentFolder = parentFolder;
        mContext = context;
        mNewFolderName = newFolderName;
    }

    protected BackupFolder doInBackground(Void... args) {
        BackupFolder result = null;
        try
        {
            result = mProvider.createFolder(mContext, mParentFolder, mNewFolderName);

            // Cancellation is checked only after the provider call returns, so the call has
            // already run and only its result is dropped.
            if(isCancelled())
            {
                LogHelper.logDebug("Task was cancelled so not returning a result");
                result = null;
            }
        }
        catch (Exception error)
        {
            LogHelper.logError(mContext, "Failed to create folder", error);
            mException = error;
        }
        return result;
    }

    protected void onCancelled(BackupFolder folder)
    {
        super.onCancelled(folder);
        if (mTaskHolder != null)
        {
            mTaskHolder.onCancelled();
        }
    }

    protected void onPostExecute(BackupFolder folder)
    {
        super.onPostExecute(folder);
        if (mTaskHolder != null)
        {
            if (mException == null)
                mTaskHolder.onFolderCreated(folder);
            else
                mTaskHolder.onErrorOccurred(mException);
        }
    }

    protected void onPreExecute()
    {
        super.onPreExecute();
        if (mTaskHolder != null)
        {
            mTaskHolder.onPreExecute();
        }
    }
}
