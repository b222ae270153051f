package com.mirazo.SMSBackupRestore.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri handed to the app (a file opened from another app, or picked in the system file
 * browser) into a BackupFile. A file Uri is used where it is; any other Uri is copied into a
 * temporary file in the internal app folder, because the permission to read it ends with the
 * receiving screen, and the restore needs no storage permission for that folder. The holder is
 * told about such a copy so it can delete it when done. A null result means the Uri could not be
 * read.
 */
public class ProcessIntentDataUriTask extends AsyncTask<Uri, Void, BackupFile> {
    public interface ITaskHolder {
        Context getHolderContext();

        void onPreProcessIntentDataUriTaskExecute();

        void onDataIntentUriProcessed(BackupFile backupFile);

        void setTemporaryFileDownloaded();
    }

    private final ITaskHolder mTaskHolder;
    private Context mContext;
    private boolean mTemporaryFileCreated;

    public ProcessIntentDataUriTask(ITaskHolder taskHolder) {
        mTaskHolder = taskHolder;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = mTaskHolder.getHolderContext();
        if (context != null) {
            mContext = context.getApplicationContext();
        }

        mTaskHolder.onPreProcessIntentDataUriTaskExecute();
    }

    @Override
    protected BackupFile doInBackground(Uri... uris) {
        Uri uri = uris[0];

        if (uri == null || mContext == null) {
            return null;
        }

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return BackupFile.fromUri(mContext, uri.getPath());
        }

        return copyToTemporaryFile(uri);
    }

    @Override
    protected void onPostExecute(BackupFile backupFile) {
        super.onPostExecute(backupFile);

        // The holder learns about the copy first, so it owns the file before it handles it.
        if (mTemporaryFileCreated) {
            mTaskHolder.setTemporaryFileDownloaded();
        }

        mTaskHolder.onDataIntentUriProcessed(backupFile);
    }

    private BackupFile copyToTemporaryFile(Uri uri) {
        String fileName = getDisplayName(uri);

        String folder = BackupFileHelper.Instance().getInternalAppFolder(mContext);

        // A backup of the same name in that folder is kept: the copy takes a name of its own.
        File file = new File(folder, fileName);
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, i + "-" + fileName);
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = mContext.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                LogHelper.logError(mContext, "Could not open " + uri);
                return null;
            }

            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // A cancelled task leaves no partial copy behind.
                if (isCancelled()) {
                    outputStream.close();
                    outputStream = null;
                    deleteFile(file);
                    return null;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            outputStream = null;

            mTemporaryFileCreated = true;
            LogHelper.logDebug("Copied " + uri + " to " + file.getAbsolutePath());

            BackupFile backupFile = new BackupFile(folder, file.getName());
            backupFile.setLastModified(file.lastModified());
            backupFile.setSize(file.length());
            return backupFile;
        } catch (IOException | SecurityException e) {
            LogHelper.logError(mContext, "Could not copy " + uri + " to a local file", e);
            deleteFile(file);
            return null;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * The name the providing app gives the file; otherwise the last segment of the Uri.
     */
    private String getDisplayName(Uri uri) {
        String fileName = null;

        try (Cursor cursor = mContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                fileName = cursor.getString(0);
            }
        } catch (Exception e) {
            LogHelper.logDebug("Could not query the display name of " + uri, e);
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = uri.getLastPathSegment();
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = "backup.xml";
        }

        // Only the name is kept; a provider may report a path.
        return new File(fileName).getName();
    }

    private static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            LogHelper.logDebug("Could not delete " + file.getAbsolutePath());
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogHelper.logDebug("Could not close stream", e);
            }
        }
    }
}
