/*
 * Moves the backup folder from one location to another as a background task fragment, with both
 * paths passed through the fragment arguments. newInstance stores the paths, onCreate copies them
 * into fields, and doInBackground hands them to BackupFileHelper. doInBackground returns null on
 * success or a localized error message on failure.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class ChangeBackupFolderTask extends AsyncTaskFragment {
    private static final String ARGS_CURRENT_FOLDER = "current_folder";
    private static final String ARGS_NEW_FOLDER = "new_folder";
    public static final String DEFAULT_INSTANCE_TAG = "change_backup_folder_task";

    private String mCurrentFolder;
    private String mNewFolder;

    /**
     * Use this factory rather than the constructor, because onCreate reads both paths from the
     * arguments bundle it sets.
     */
    public static ChangeBackupFolderTask newInstance(String currentFolder, String newFolder) {
        Bundle args = new Bundle();
        args.putString(ARGS_CURRENT_FOLDER, currentFolder);
        args.putString(ARGS_NEW_FOLDER, newFolder);
        ChangeBackupFolderTask fragment = new ChangeBackupFolderTask();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Assumes the arguments were set by newInstance, since unlike DeleteRecordsTask there is
        // no null check here.
        mCurrentFolder = arguments.getString(ARGS_CURRENT_FOLDER);
        mNewFolder = arguments.getString(ARGS_NEW_FOLDER);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Object doInBackground(Object... objects) {
        Context context = getContext();
        try {
            BackupFileHelper.Instance().moveFolderAndUpdateQueues(context, mCurrentFolder, mNewFolder);
        } catch (Exception e) {
            // Log the error and return a message describing it.
            LogHelper.logError(context, "File move failed", e);

            // A full device gets its own message, and every other failure maps to the generic
            // could-not-move text.
            if (Common.isDeviceFullException(e))
                return getString(R.string.device_full);
            else
                return getString(R.string.could_not_move_file);
        }
        return null;
    }
}
