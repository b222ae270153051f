/*
 * Receives a batch of backup files over a socket in a background task and saves them into a local
 * backup folder. It first writes the user's accept or reject flag. If accepted, it reads a
 * transfer set id, a file count, a total size, and then a name, a size and the raw bytes for each
 * file. It then writes an acknowledgement string back. A holder (the parent fragment or else the
 * context) supplies the socket and receives the id. onAttach and onCreate must run before
 * doInBackground, because it needs both the holder and the accept flag.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringDef;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Receives files from a sender over the holder's client socket.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class FileReceiverTask extends AsyncTaskFragment
{
    /**
     * Status strings carried by FileReceiverTaskResult; FileReceiverTaskStatus limits the
     * constructor's status argument to these four.
     */
    public static final String TRANSFER_ERROR = "error";
    public static final String TRANSFER_CANCELLED = "cancelled";
    public static final String TRANSFER_COMPLETED = "completed";
    public static final String TRANSFER_NO_FILES = "no_files";
    private static final String KEY_USER_ACCEPTED = "user_accepted";
    /**
     * Written back with writeUTF after every file is read, including when the count is zero, so
     * the sender must expect exactly this string.
     */
    private static final String FILES_RECEIVED_ACK = "files_received_ack";
    /**
     * Set in onAttach and never cleared here; doInBackground takes the socket from it and hands it
     * the transfer set id.
     */
    private IFileReceiverTaskHolder mFileReceiverTaskHolder;
    /**
     * Read from the arguments in onCreate; it decides the first value written to the socket.
     */
    private boolean mUserAccepted;

    /**
     * Stores the flag in the fragment arguments, so onCreate can read it back instead of relying
     * on a constructor parameter.
     */
    public static FileReceiverTask newInstance(boolean userAccepted)
    {
        Bundle args = new Bundle();
        args.putBoolean(KEY_USER_ACCEPTED, userAccepted);
        FileReceiverTask fragment = new FileReceiverTask();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A parent fragment that implements the holder wins over the activity context; if neither
        // implements it, attaching fails with an exception.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof IFileReceiverTaskHolder)
        {
            mFileReceiverTaskHolder = (IFileReceiverTaskHolder) parentFragment;
        }
        else if (context instanceof IFileReceiverTaskHolder)
        {
            mFileReceiverTaskHolder = (IFileReceiverTaskHolder) context;
        }
        else
        {
            throw new RuntimeException("Context must implement IFileReceiverTaskHolder");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();
        // The default of true only applies when the bundle lacks the key.
        mUserAccepted = bundle.getBoolean(KEY_USER_ACCEPTED, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected FileReceiverTaskResult doInBackground(Object... params)
    {
        // Collects every received BackupFile; it is returned only on the completed or no-files
        // paths, and error paths return null instead.
        BackupFileListResult result = new BackupFileListResult();
        // Declared outside the loop so the finally block can close a file stream left open by a
        // failed read or write.
        OutputStream stream = null;
        Socket socket;
        DataOutputStream socketOutputStream = null;
        DataInputStream socketInputStream = null;
        Context context = getContext();
        try
        {
            socket = mFileReceiverTaskHolder.getClientSocket();

            // Buffer the streams
            socketOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The decision goes out before anything is read. A rejection returns at once without
            // reading, and the finally block still closes the output stream.
            socketOutputStream.writeBoolean(mUserAccepted);
            socketOutputStream.flush();

            if (mUserAccepted)
            {
                LogHelper.logDebug("User chose to accept the file transfer");
            }
            else
            {
                LogHelper.logDebug("User chose to reject the file transfer");
                return new FileReceiverTaskResult(null, TRANSFER_CANCELLED);
            }

            // Buffer the streams
            socketInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            // Get transfer set GUID
            mFileReceiverTaskHolder.setTransferSetId(socketInputStream.readUTF());
            LogHelper.logDebug("Received transferSetGuid");

            // Get the number of files being sent
            int fileCount = socketInputStream.readInt();
            LogHelper.logDebug("Sender is sending " + fileCount + " files.");

            // Get each file and its size
            if (fileCount > 0)
            {
                // Store all the received backup files in the backup location with the most free space.
                String newBackupFolder = StorageHelper.findLocationWithMostSpace(context);
                DocumentFile treeRoot = null;
                boolean usesDocumentProvider = BackupFileHelper.pathUsesDocumentProvider(newBackupFolder);
                if (usesDocumentProvider)
                {
                    treeRoot = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, newBackupFolder);
                    // If the document tree is missing or read-only, the task falls back to the
                    // default folder and goes through the plain File checks below. treeRoot keeps
                    // its value.
                    if (!(treeRoot.exists() && treeRoot.canWrite()))
                    {
                        LogHelper.logError(context, "Folder " + newBackupFolder + " does not exist or is not writable, switching to internal storage");
                        usesDocumentProvider = false;
                        newBackupFolder = BackupFileHelper.Instance().getDefaultBackupFolder(context);
                    }
                }

                if (!usesDocumentProvider)
                {
                    // Check if the backup folder exists.
                    File backupDir = new File(newBackupFolder);
                    if (!backupDir.exists())
                    {
                        //Attempt to create it.
                        if (backupDir.mkdirs())
                        {
                            LogHelper.logInfo(newBackupFolder + " did not exist, it was created to store the returned file");
                        }
                        else
                        {
                            //Default to internal app storage
                            String defaultBackupFolder = BackupFileHelper.Instance().getDefaultBackupFolder(context);
                            // When the default folder is the folder that just failed, there is no
                            // second attempt. In neither case does the transfer stop here.
                            if (!defaultBackupFolder.equals(newBackupFolder))
                            {
                                LogHelper.logError(
                                        context,
                                        "Folder " + newBackupFolder + " does not exist and cannot be created, switching to internal storage");
                                backupDir = new File(defaultBackupFolder);
                                if (!backupDir.exists() && !backupDir.mkdirs())
                                {
                                    LogHelper.logError(
                                            context,
                                            "Unable to create folder " + defaultBackupFolder + ", remote file will not be retrieved.");
                                }
                                newBackupFolder = defaultBackupFolder;
                            }
                        }
                    }
                }

                // Get total size of transfer
                long totalSize = socketInputStream.readLong();
                reportProgress(0, (int) (totalSize / 1024));
                long totalBytesRead = 0;

                long start = System.nanoTime();

                for (int fileNumber = 0; fileNumber < fileCount; fileNumber++)
                {
                    String fullPath;
                    // Only the last path component of the sender's name is kept, so the file is
                    // always placed directly inside newBackupFolder.
                    String fileName = getBaseFileName(socketInputStream.readUTF());
                    long size = socketInputStream.readLong();
                    LogHelper.logDebug("Preparing to receive " + fileName + ", size: " + size + " bytes...");
                    BackupFile backupFile = new BackupFile(newBackupFolder, fileName);
                    backupFile.setSize(size);
                    // Prefixes until the name is free: if a.xml and new_a.xml exist, the file
                    // becomes new_new_a.xml.
                    while (BackupFileHelper.Instance().backupExists(context, backupFile))
                    {
                        //This file already exists locally.
                        backupFile.setFileName("new_" + backupFile.getFileName());
                    }
                    result.Files.add(backupFile);
                    result.HasFiles = true;
                    fullPath = backupFile.getFullPath();
                    LogHelper.logDebug("Saving file " + fullPath);

                    // The path is tested again because a fallback above may have replaced the
                    // document-tree folder with a plain one.
                    if (BackupFileHelper.pathUsesDocumentProvider(newBackupFolder) && treeRoot != null)
                    {
                        // The document is created first with a MIME type taken from the name; the
                        // output stream is then opened by the backup's full path. A null result
                        // aborts the whole transfer.
                        DocumentFile backupDocumentFile = treeRoot.createFile(
                                BackupFileHelper.getMimeTypeFromFileName(fileName),
                                backupFile.getFileName());
                        if (backupDocumentFile != null)
                        {
                            stream = BackupFileHelper.Instance().createOutputStream(context, backupFile.getFullPath());
                        }
                        else
                        {
                            LogHelper.logError(context, "Could not create file to transfer " + fullPath);
                            return new FileReceiverTaskResult(null, TRANSFER_ERROR);
                        }
                    }
                    else
                    {
                        stream = BackupFileHelper.Instance().createOutputStream(context, backupFile.getFullPath());
                    }

                    // Read data in and save to backup file.
                    long totalReadForFile = 0;
                    byte buffer[] = new byte[1024];
                    int bufferSize;

                    // The read is capped at the bytes left for this file so the next file's name
                    // and size stay in the stream. If the stream ends early, the transfer ends
                    // with TRANSFER_ERROR.
                    while (size > 0 && (bufferSize = socketInputStream.read(
                            buffer, 0, (int) Math.min(buffer.length, size))) != -1)
                    {
                        stream.write(buffer, 0, bufferSize);
                        // With a 2500-byte file the reads are 1024, 1024 and then a capped 452,
                        // which leaves size at 0 and ends the loop without reading into the next
                        // file's header.
                        size -= bufferSize;
                        totalBytesRead += bufferSize;
                        totalReadForFile += bufferSize;
                        // Uses the same KiB units as the maximum passed before the loop.
                        reportProgress((int) (totalBytesRead / 1024));
                    }
                    if (size > 0)
                    {
                        throw new IOException("Connection ended with " + size + " bytes missing for " + backupFile.getFullPath());
                    }

                    LogHelper.logDebug("Finished receiving " + totalReadForFile + " bytes for " + backupFile.getFullPath());

                    // Closing and nulling here keeps the finally block from closing the finished
                    // file a second time.
                    stream.close();
                    stream = null;
                    // Called only after the stream is closed, that is, once the file's bytes are
                    // complete on disk.
                    BackupFileHelper.Instance().setFileDetails(context, backupFile, null);
                }

                long end = System.nanoTime();
                // The conversion truncates, and the floor of 1 keeps the division safe for
                // sub-second transfers. For 3,000,000 bytes in 2.7 s: 2 s, 24,000,000/1024 =
                // 23437, giving 11718 kbps.
                long timeTakenInSeconds = Math.max(1, TimeUnit.SECONDS.convert(end - start, TimeUnit.NANOSECONDS));
                long bitrateKbps = 0;
                if (timeTakenInSeconds > 0L && totalBytesRead > 0)
                {
                    bitrateKbps = (totalBytesRead * 8) / 1024 / timeTakenInSeconds;
                }
                LogHelper.logDebug("Received " + fileCount + " files. Total " + totalBytesRead + " bytes in " + timeTakenInSeconds + " seconds (" + bitrateKbps + "kbps).");
            }

            // Send ACK back to sender
            LogHelper.logDebug("Sending Ack to sender");
            socketOutputStream.writeUTF(FILES_RECEIVED_ACK);
            socketOutputStream.flush();

            socketInputStream.close();

            // Wait for sender to receive the ACK
            Thread.sleep(1000);
            // A negative count also lands on TRANSFER_NO_FILES.
            String transferStatus = fileCount > 0 ? TRANSFER_COMPLETED : TRANSFER_NO_FILES;
            result.setBackupFilesFromList();
            return new FileReceiverTaskResult(result, transferStatus);
        }
        catch (Exception e)
        {
            LogHelper.logError(context, "Transfer failed", e);
            return new FileReceiverTaskResult(null, TRANSFER_ERROR);
        }
        finally
        {
            // Runs after every return, including rejection and errors. Each close has its own try,
            // so one failing close does not skip the others.
            if (socketInputStream != null)
            {
                try
                {
                    socketInputStream.close();
                }
                catch (IOException e)
                {
                    LogHelper.logError(context, "Could not close stream", e);
                }
            }
            if (socketOutputStream != null)
            {
                try
                {
                    socketOutputStream.close();
                }
                catch (IOException e)
                {
                    LogHelper.logError(context, "Could not close socketOutputStream", e);
                }
            }
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    LogHelper.logError(context, "Could not close stream", e);
                }
            }
        }
    }

    /**
     * Takes the last path component: "dir/x.xml" becomes "x.xml". Empty names, "." and ".." are
     * rejected, so "a/.." or "/" throws and the transfer fails.
     */
    private static String getBaseFileName(String fileName) throws IOException
    {
        String name = new File(fileName).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name))
        {
            throw new IOException("Invalid file name " + fileName);
        }
        return name;
    }

    /**
     * Implemented by whichever parent fragment or context onAttach accepts.
     */
    public interface IFileReceiverTaskHolder
    {
        Socket getClientSocket();

        void setTransferSetId(String transferSetGuid);
    }

    /**
     * Source-retained, so it only lets lint check status arguments and has no runtime effect.
     */
    @StringDef(value = {TRANSFER_ERROR, TRANSFER_COMPLETED, TRANSFER_CANCELLED, TRANSFER_NO_FILES})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FileReceiverTaskStatus
    {
    }

    /**
     * The constructor is private, so only the task builds results. The file list is null for the
     * error and cancelled statuses.
     */
    public class FileReceiverTaskResult
    {
        private final BackupFileListResult mBackupFileListResult;
        private final String mFileReceiverTaskStatus;

        private FileReceiverTaskResult(BackupFileListResult backupFileListResult, @FileReceiverTaskStatus String status)
        {
            mBackupFileListResult = backupFileListResult;
            mFileReceiverTaskStatus = status;
        }

        public BackupFileListResult getBackupFileListResult()
        {
            return mBackupFileListResult;
        }

        public String getFileReceiverTaskStatus()
        {
            return mFileReceiverTaskStatus;
        }
    }
}
