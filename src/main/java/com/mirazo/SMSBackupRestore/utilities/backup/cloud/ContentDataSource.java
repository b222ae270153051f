/*
 * Lets a backup file serve as a mail attachment: the content type comes from the file name, the
 * name is the file name, and each read asks BackupFileHelper for a stream on the file's full path.
 * Writing is refused.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A backup file as a mail attachment, read as it is stored (a plain path or a document provider
 * Uri).
 */
class ContentDataSource implements DataSource {
	private final Context mContext;
	private final BackupFile mBackupFile;

	ContentDataSource(Context context, BackupFile backupFile) {
		mContext = context;
		mBackupFile = backupFile;
	}

	@Override
	public String getContentType() {
		return BackupFileHelper.getMimeTypeFromFileName(mBackupFile.getFileName());
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// A new stream is requested on each call, so the attachment can be read more than once.
		return BackupFileHelper.createNormalInputStream(mContext, mBackupFile.getFullPath());
	}

	@Override
	public String getName() {
		return mBackupFile.getFileName();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Backup attachments cannot be written");
	}
}
