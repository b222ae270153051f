/*
 * Loads the list of backup files, and optionally subfolders, in one folder through an
 * IFileListProvider on a background thread and hands the result to a holder. The holder supplies
 * the Context for the provider call. onPostExecute chooses between onFilesLoaded and
 * onErrorOccurred by whether doInBackground stored an exception, and a cancelled task reaches the
 * holder through onCancelled instead.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class FileLoadTask extends AsyncTask<Void, Void, BackupFileListResult> {
    public interface IFileLoadTaskHolder
    {
        Context getHolderContext();
        void onPreExecute();
        void onFilesLoaded(BackupFileListResult result, BackupFolder folder);
        void onErrorOccurred(Exception error);
        void onCancelled();
    }

    private IFileLoadTaskHolder mTaskHolder;
    private IFileListProvider mProvider;
    private BackupFolder mFolder;
    /**
     * Passed straight to the provider to say whether folders are included in the listing.
     */
    private boolean mFetchFolders;
    private Exception mException;

    public FileLoadTask(IFileListProvider provider, IFileLoadTaskHolder taskHolder, BackupFolder folder, boolean fetchFolders)
    {
        mProvider = provider;
        mTaskHolder = taskHolder;
        mFolder = folder;
        mFetchFolders = fetchFolders;
    }

    protected BackupFileListResult doInBackground(Void... args) {
        // The holder is dereferenced here without the null check used by the callbacks, so it must
        // be non-null when the task runs.
        Context context = mTaskHolder.getHolderContext();

        BackupFileListResult result = null;

        try
        {
            // With no provider the result stays null and no exception is set, so onFilesLoaded
            // receives null.
            if (mProvider != null)
            {
                result = mProvider.getBackupFilesInFolder(context, mFolder, mFetchFolders);

                if(isCancelled())
                {
                    LogHelper.logDebug("Task was cancelled so not returning a result");
                    result = null;
                }
            }
        }
        catch (Exception error)
        {
            LogHelper.logError(context, "Failed to load files list", error);
            mException = error;
        }
        return result;
    }

    protected void onCancelled(BackupFileListResult result)
    {
        super.onCancelled(result);
        if (mTaskHolder != null)
        {
            mTaskHolder.onCancelled();
        }
    }

    protected void onPostExecute(BackupFileListResult result)
    {
        super.onPostExecute(result);
        if (mTaskHolder != null)
        {
            // mFolder is passed back alongside the result, identifying which folder was listed.
            if (mException == null)
                mTaskHolder.onFilesLoaded(result, mFolder);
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
