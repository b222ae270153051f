/*
 * Exposes the app's default shared preferences, and read-only access to files, to other apps
 * through a ContentProvider. query returns every preference as a name/value row of strings and
 * ignores the URI and all selection arguments. openFile resolves the "file" query parameter
 * against the last-used backup folder preference and opens the file read only. Insert, update and
 * delete change nothing.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/**
 * Content provider giving the Pro app access to the settings and to files in the last used backup folder
 */
public class SettingsProvider extends ContentProvider {
    /**
     * Column names for the query cursor; every value in it is converted with toString.
     */
    private static final String NameColumnName = "Name";
    private static final String ValueColumnName = "Value";

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Not supported
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The same MIME type is returned for any URI.
        return "tmp/com.mirazo.SMSBackupRestore.SettingsProvider";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Not supported
        return null;
    }

    @Override
    public boolean onCreate() {
        // No setup is needed; both read paths fetch preferences on each call.
        return true;
    }

    @Override
    @Nullable
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) {
        try {
            String folder = PreferenceHelper.getStringPreference(getContext(), "last_used_backup_folder");
            // The name is appended directly to the folder string. For example, folder "/a/b" plus
            // "x.xml" gives "/a/bx.xml", which the containment check below rejects.
            String path = folder
                    + uri.getQueryParameter("file");
            LogHelper.logDebug("Trying to send " + path);
            File file = new File(path);
            // Only files inside the backup folder may be sent
            String folderPath = new File(String.valueOf(folder)).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(folderPath)) {
                throw new FileNotFoundException("File is outside the backup folder: " + path);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            LogHelper.logError(getContext(), "Failed to send file to Pro app", e);
            return null;
        }
    }

    @Override
    @NonNull
    public <T> ParcelFileDescriptor openPipeHelper(@NonNull Uri uri, @NonNull String mimeType, @Nullable Bundle opts, @Nullable T args, @NonNull PipeDataWriter<T> func) throws FileNotFoundException {
        // Delegates to the base implementation unchanged.
        return super.openPipeHelper(uri, mimeType, opts, args, func);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LogHelper.logDebug("Query method called");

        // getAll reads the current values on every query.
        Map<String, ?> preferences = PreferenceManager.getDefaultSharedPreferences(getContext()).getAll();
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{NameColumnName, ValueColumnName});
        for (String key : preferences.keySet()) {
            // Each value becomes text, so boolean true becomes "true" and the number 5 becomes
            // "5"; the value types are not preserved.
            matrixCursor.addRow(new String[]{key, preferences.get(key).toString()});
        }

        return matrixCursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Not supported
        return 0;
    }
}
