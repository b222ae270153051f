package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.FilesPasswordHolder;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens each backup file of a FilesPasswordHolder with its password and reads its details (type,
 * record count, date, backup set). The result is true only when every file could be opened and is
 * a valid backup; otherwise the files carry the reason (hasWrongPassword / isValid).
 */
public class LoadFilesDetailsTask extends AsyncTask<FilesPasswordHolder, Void, Boolean> {
    public interface ITaskHolder {
        Context getHolderContext();

        void onFilesDetailsLoaded(boolean success, FilesPasswordHolder holder);
    }

    private final ITaskHolder mTaskHolder;
    private Context mContext;
    private FilesPasswordHolder mFilesPasswordHolder;

    public LoadFilesDetailsTask(ITaskHolder taskHolder) {
        mTaskHolder = taskHolder;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The holder is asked on the UI thread; the background work only keeps the application
        // context.
        Context context = mTaskHolder.getHolderContext();
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    @Override
    protected Boolean doInBackground(FilesPasswordHolder... holders) {
        mFilesPasswordHolder = holders[0];

        if (mContext == null) {
            LogHelper.logWarn("No context to load the backup file details");
            return false;
        }

        // A single file, or the calls and messages files of a restore.
        List<BackupFile> files = new ArrayList<>();
        if (mFilesPasswordHolder.getFile() != null) {
            files.add(mFilesPasswordHolder.getFile());
        }
        files.addAll(mFilesPasswordHolder.getCallsFiles());
        files.addAll(mFilesPasswordHolder.getMessagesFiles());

        boolean allValid = true;
        String password = mFilesPasswordHolder.getPassword();
        BackupFileHelper backupFileHelper = BackupFileHelper.Instance();

        for (BackupFile file : files) {
            if (isCancelled()) {
                return false;
            }

            backupFileHelper.setFileDetails(mContext, file, password);

            // The first failing file ends the check, so its flags decide what the holder shows.
            if (file.hasWrongPassword() || !file.isValid()) {
                LogHelper.logDebug("Could not load details of " + file.getFullPath()
                        + (file.hasWrongPassword() ? " (wrong password)" : " (invalid file)"));
                allValid = false;
                break;
            }
        }

        return allValid;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        mTaskHolder.onFilesDetailsLoaded(success != null && success, mFilesPasswordHolder);
    }
}
