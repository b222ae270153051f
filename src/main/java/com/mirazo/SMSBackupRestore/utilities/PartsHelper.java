/*
 * Moves MMS part data between the device and backup XML. exportPartBinaryData reads a part's bytes
 * through the content resolver and writes them base64-encoded, in bounded chunks, as the "data"
 * attribute on the serializer's current element. exportFileAndCreateViewIntent scans a backup file
 * with a pull parser until it reaches the chosen message and part. It then hands the parser to
 * saveContentToFile, which decodes that part's base64 data into a temp file and returns an
 * ACTION_VIEW intent for it. getAttachmentFileName first reduces the stored name to a bare file
 * name.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;

import net.iharder.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PartsHelper {

    /**
     * Returns false without touching the serializer when the part cannot be opened. Returns false
     * after writing a partial attribute when the channel reports a zero-byte read, and true
     * otherwise. The serializer must be at a point where an attribute may start, because the
     * "data" attribute is opened here and closed in the finally block once started.
     */
    public static boolean exportPartBinaryData(Context context, long partID, KXmlSerializer serializer, String partURIPrefix)
            throws IOException {

        AssetFileDescriptor fileDescriptor;
        FileInputStream stream = null;
        FileChannel channel = null;
        boolean result = true;
        try {
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(partURIPrefix + partID), "r");
            if (fileDescriptor == null) {
                LogHelper.logError(context, "Could not get a fileDescriptor for Part: " + partID);
                return false;
            }
        } catch (FileNotFoundException e) {
            LogHelper.logError(context, "Could not read file for Part: " + partID);
            return false;
        }

        boolean attributeStarted = false;
        try {
            stream = fileDescriptor.createInputStream();
            channel = stream.getChannel();
            // The input buffer holds 30000 bytes, a multiple of 3, so each full chunk encodes to
            // exactly 30000 / 3 * 4 = 40000 chars with no padding, which is the output buffer's
            // size.
            ByteBuffer in = ByteBuffer.allocate(30 * 1000);
            CharBuffer out = CharBuffer.allocate(40 * 1000);
            // The attribute is started before the raw writer is taken, so the encoded text lands
            // inside its value. attributeStarted makes the finally block end the attribute only if
            // it was opened.
            serializer.startAttribute("data");
            attributeStarted = true;
            Writer writer = serializer.getWriter();
            encodeLoop:
            while (true) {
                in.clear(); // zero position; limit to capacity; mark cleared
                int bytesRead;
                // we need to write out chunks of 3, unless the file is exhausted.
                do {
                    // Reads repeat until the buffer holds a multiple of 3 bytes or the end of
                    // stream (-1) is hit; for example, reads of 1000 then 500 bytes give 1500 and
                    // stop. Padding can then appear only on the last chunk, so the chunks join
                    // into one valid base64 string. A full buffer (30000) is already a multiple of
                    // 3, so read is never called on a full buffer.
                    bytesRead = channel.read(in);
                    if (bytesRead == 0) {
                        // this should not really happen (we are in blocking mode), but just in case..
                        LogHelper.logError(context, "Zero bytes read from channel!");
                        result = false;
                        break encodeLoop;
                    }
                } while (bytesRead >= 0 && in.position() % 3 != 0);

                // Reached when the end of stream comes with an empty buffer: on the pass after a
                // final short chunk, or at once for an empty part.
                if (in.position() == 0) {
                    break; // nothing needs to be written out.
                }

                in.flip(); // limit to position; position zero
                out.clear(); // zero position; limit to capacity; mark cleared
                // Encodes the flipped input into out; the writer is flushed after every chunk
                // before both buffers are cleared for reuse.
                Base64.encode(in, out);
                out.flip(); // limit to position; position zero
                writer.write(out.toString());
                writer.flush();
            }
        } finally {
            if (attributeStarted) {
                serializer.endAttribute();
            }
            if (channel != null) {
                channel.close();
            }
            if (stream != null) {
                stream.close();
            }
            // The descriptor is closed last, after the stream and channel created from it.
            fileDescriptor.close();
        }
        return result;
    }

    /**
     * Decodes the current part's deferred binary data into a temp file named from the part's cl
     * attribute, first deleting any file of that name. Returns a view intent typed with the part's
     * content type. The decoding stream is closed before the underlying stream so its buffered
     * final bytes are written out.
     */
    private static Intent saveContentToFile(Context context, KXmlParser parser, String fileName, String fileType)
            throws IOException, XmlPullParserException {
        fileName = getAttachmentFileName(fileName);
        File tempFile = BackupFileHelper.Instance().getTempFile(context, fileName);
        BackupFileHelper.Instance().deleteFile(context, fileName);
        Base64.OutputStream decoder = null;
        OutputStream out = null;
        LogHelper.logDebug("Start decode and save");
        try {
            out = BackupFileHelper.Instance().createOutputStream(context, tempFile.getAbsolutePath());
            decoder = new Base64.OutputStream(out, 0);
            parser.readAndAppendBinaryDataToStream(decoder);
        } finally {
            if (decoder != null) {
                decoder.close();
            }
            if (out != null) {
                out.close();
            }
        }
        LogHelper.logDebug("End decode and save");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (SdkHelper.hasNougat()) {
            // Share the file through the FileProvider
            Uri uri = FileProvider.getUriForFile(context, "com.mirazo.SMSBackupRestore.provider", tempFile);
            intent.setDataAndType(uri, fileType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(tempFile), fileType);
        }
        return intent;
    }

    /**
     * Keeps only the last path element, so "a/b/photo.jpg" becomes "photo.jpg" and the directory
     * parts of a stored path are dropped. Names that come out empty, "." or ".." raise
     * IOException; a null name is returned as null.
     */
    private static String getAttachmentFileName(String fileName) throws IOException {
        if (fileName == null) {
            return null;
        }
        String name = new File(fileName).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IOException("Invalid attachment file name: " + fileName);
        }
        return name;
    }

    /**
     * messageIndex counts sms and mms start tags from 1, because count is raised on the tag before
     * it is compared. partIndex counts part tags inside that message from 0. Returns the view
     * intent for the matching part, or null when no exportable part is found or decoding fails for
     * a reason other than a full device. Read and parse failures become a CustomException carrying
     * a user-facing message.
     */
    static Intent exportFileAndCreateViewIntent(Context context, BackupFile file, int messageIndex, int partIndex)
            throws CustomException {
        KXmlParser parser = new KXmlParser();

        String backupFileFullPath = file.getFullPath();
        InputStream stream = null;
        int count = 0;
        try {
            stream = BackupFileHelper.Instance().createInputStream(context,
                    file.getFileName(),
                    backupFileFullPath,
                    BackupFileHelper.getEncryptionPassword(context));
            parser.setInput(stream, null);
            // Set before the first event, so the part's binary data is left for saveContentToFile
            // to pull through readAndAppendBinaryDataToStream.
            parser.setDeferBinaryDataProcessing(true);
            int eventType = parser.getEventType();
            int partCount = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Once the start tag of the next message raises count past messageIndex, no later
                // part can match, so the scan stops early.
                if (count > messageIndex) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("sms") || tagName.equalsIgnoreCase("mms")) {
                        count++;
                    }
                    // partCount advances only while inside the target message, so it counts that
                    // message's parts; for example, partIndex 1 passes over the first part and
                    // exports the second.
                    if (messageIndex == count && tagName.equalsIgnoreCase("part")) {
                        if (partCount != partIndex) {
                            partCount++;
                        } else {
                            String contentType = parser.getAttributeValue(null, "ct");
                            // Parts with no content type, SMIL layout parts and plain-text parts
                            // are not exported as files.
                            if (!TextUtils.isEmpty(contentType) &&
                                    !contentType.equalsIgnoreCase("application/smil") &&
                                    !contentType.equalsIgnoreCase("text/plain")) {
                                String fileName = parser.getAttributeValue("", "cl");
                                try {
                                    return saveContentToFile(context, parser, fileName, contentType);
                                } catch (IOException e) {
                                    LogHelper.logError(context, "Couldn't decode base64 data", e);
                                    // A full device is the only decode failure reported to the
                                    // caller; any other failure ends the scan and the method
                                    // returns null.
                                    if (Common.isDeviceFullException(e)) {
                                        throw new CustomException(context.getString(R.string.device_full));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (FileNotFoundException e) {
            LogHelper.logError(context, "Could not read messages", e);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(String.format(context.getString(R.string.file_not_found), backupFileFullPath));
        } catch (StringIndexOutOfBoundsException | XmlPullParserException e) {
            LogHelper.logError(context, "Could not read messages", e);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (CustomException e) {
            throw e;
        } catch (Exception e) {
            LogHelper.logError(context, "Could not read messages", e);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file), backupFileFullPath));
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                LogHelper.logDebug("IOException ", e);
            }
        }
        return null;
    }
}
