package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.mirazo.SMSBackupRestore.Definitions;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.exceptions.InvalidZipFileException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Backup files on the phone: their names, the folders they live in (plain file paths or
 * content:// trees of the storage access framework), reading and writing them (plain XML or a
 * possibly password protected .xml.zip), moving, copying and deleting them, and the list of files
 * chosen for a search. It is also the file list provider for local storage.
 */
public class BackupFileHelper implements IFileListProvider {

	/**
	 * Used when no file name date format was chosen. The string default_date_format shows it to
	 * the user, so both must stay the same.
	 */
	private static final String DEFAULT_FILE_NAME_DATE_FORMAT = "yyyyMMddHHmmss";
	private static final String XML_SUFFIX = ".xml";
	private static final String ZIP_SUFFIX = ".xml.zip";
	private static final String ATTACHMENTS_FOLDER_NAME = "attachments";
	private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
	private static final int BUFFER_SIZE = 8192;

	private static final BackupFileHelper sBackupFileHelper = new BackupFileHelper();

	private String mAppFolderName;
	private List<BackupFile> mSelectedFiles;
	private volatile boolean mCancelRequested = false;
	private volatile boolean mCancelSearchRequested = false;

	private BackupFileHelper() {
	}

	public static BackupFileHelper Instance() {
		return sBackupFileHelper;
	}

	/**
	 * Called once when the application starts. The name is the folder created for backups at the
	 * top of the external storage, and under a whole storage volume picked by the user.
	 */
	public void initialize(String appFolderName) {
		mAppFolderName = appFolderName;
	}

	/**
	 * Holds how many backup files the backup folder has and how much space they take.
	 */
	public static class BackupFileUsage {
		private final int mNumFiles;
		private final long mTotalBytes;

		BackupFileUsage(int numFiles, long totalBytes) {
			mNumFiles = numFiles;
			mTotalBytes = totalBytes;
		}

		public int getNumFiles() {
			return mNumFiles;
		}

		public long getTotalBytes() {
			return mTotalBytes;
		}
	}

	// region File names

	/**
	 * Password used to open zipped backups: the one the user typed in for the current session
	 * first, then the encryption password from the settings when encryption is on. Null when
	 * there is neither.
	 */
	public static String getEncryptionPassword(Context context) {
		String temporaryPassword = ProductHelper.getCurrentTemporaryPassword();
		if (!TextUtils.isEmpty(temporaryPassword)) {
			return temporaryPassword;
		}

		if (PreferenceHelper.getBooleanPreference(context, "encryption_enabled")) {
			String password = PreferenceHelper.getStringPreference(context, "encryption_password");
			if (!TextUtils.isEmpty(password)) {
				return password;
			}
		}

		return null;
	}

	/**
	 * Ending of new backup file names: ".xml.zip" while compression or encryption is on,
	 * otherwise ".xml".
	 */
	public static String getFileNameSuffix(Context context) {
		if (PreferenceHelper.getBooleanPreference(context, "compression_enabled")
				|| PreferenceHelper.getBooleanPreference(context, "encryption_enabled")) {
			return ZIP_SUFFIX;
		}

		return XML_SUFFIX;
	}

	/**
	 * Builds a name such as "sms-20240131235959.xml" from the backup type ("sms" or "calls") and
	 * the current time in the chosen file name date format. Files made for a transfer to another
	 * phone are always plain XML, since the receiving phone gets the XML content anyway.
	 */
	public static String getNewBackupFileName(Context context, String backupMode, boolean forTransfer) {
		String dateFormat = PreferenceHelper.getStringPreference(context, "Filename Date Format");
		SimpleDateFormat formatter;

		try {
			formatter = new SimpleDateFormat(
					TextUtils.isEmpty(dateFormat) ? DEFAULT_FILE_NAME_DATE_FORMAT : dateFormat, Locale.US);
		} catch (IllegalArgumentException e) {
			LogHelper.logWarn("Invalid file name date format " + dateFormat + ", using the default one");
			formatter = new SimpleDateFormat(DEFAULT_FILE_NAME_DATE_FORMAT, Locale.US);
		}

		String suffix = forTransfer ? XML_SUFFIX : getFileNameSuffix(context);
		return removeInvalidCharacters(backupMode + "-" + formatter.format(new Date())) + suffix;
	}

	/**
	 * Name of the archive mode backup file of the type: the one chosen in the backup type
	 * settings, or "sms.xml" / "calls.xml" (with the current suffix) when none was chosen.
	 */
	public static String getBackupArchiveFileName(Context context, String backupMode) {
		String fileName = PreferenceHelper.getStringPreference(context,
				"calls".equals(backupMode) ? "calls_archive_filename" : "Archive Filename");

		if (TextUtils.isEmpty(fileName)) {
			return backupMode + getFileNameSuffix(context);
		}

		return fileName;
	}

	/**
	 * Name offered for a backup of the given backup type (1 = full, 2 = archive, 3 =
	 * incremental): the archive file name in archive mode, otherwise a new dated name.
	 */
	public String getBackupFileName(Context context, String backupMode, int backupType) {
		if (backupType == 2) {
			return getBackupArchiveFileName(context, backupMode);
		}

		return getNewBackupFileName(context, backupMode, false);
	}

	/**
	 * Name offered when the user starts a new archive file next to an old one. It is dated, so it
	 * does not clash with the existing file.
	 */
	public String getNewArchiveBackupFileName(Context context, String backupMode) {
		return getNewBackupFileName(context, backupMode, false);
	}

	/**
	 * Turns what the user typed into a usable backup file name: characters that file systems
	 * reject are replaced, and the name gets the current suffix (".xml" or ".xml.zip") in place
	 * of any suffix typed. An empty name gives defaultFileName unchanged.
	 */
	public String fixFileName(Context context, String fileName, String defaultFileName) {
		String result = (fileName == null) ? "" : removeInvalidCharacters(fileName.trim());
		String lowerCaseResult = result.toLowerCase(Locale.US);

		if (lowerCaseResult.endsWith(ZIP_SUFFIX)) {
			result = result.substring(0, result.length() - ZIP_SUFFIX.length());
		} else if (lowerCaseResult.endsWith(XML_SUFFIX)) {
			result = result.substring(0, result.length() - XML_SUFFIX.length());
		}

		if (TextUtils.isEmpty(result.trim())) {
			return defaultFileName;
		}

		return result + getFileNameSuffix(context);
	}

	/**
	 * Whether the name ends like a backup file: ".xml" or ".xml.zip", in any letter case.
	 */
	public static boolean hasSupportedFilenameSuffix(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return false;
		}

		String lowerCaseFileName = fileName.toLowerCase(Locale.US);
		return lowerCaseFileName.endsWith(XML_SUFFIX) || lowerCaseFileName.endsWith(ZIP_SUFFIX);
	}

	public static String getMimeTypeFromFileName(String fileName) {
		if (fileName != null && fileName.toLowerCase(Locale.US).endsWith(".zip")) {
			return Definitions.ZIP_BACKUP_FILE_MIME_TYPE;
		}

		return Definitions.XML_BACKUP_FILE_MIME_TYPE;
	}

	/**
	 * Name of the file at a path or content Uri.
	 */
	public String getFileName(Context context, String fullPath) {
		if (pathUsesDocumentProvider(fullPath)) {
			DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(fullPath));
			String name = (documentFile != null) ? documentFile.getName() : null;

			if (TextUtils.isEmpty(name)) {
				// The document id of storage providers ends with the path, e.g. "primary:SMS/sms.xml"
				name = Uri.parse(fullPath).getLastPathSegment();
				if (name != null) {
					name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')) + 1);
				}
			}

			return name;
		}

		return new File(fullPath).getName();
	}

	private static String removeInvalidCharacters(String fileName) {
		return fileName.replaceAll("[\\\\/:*?\"<>|]", "-");
	}

	// endregion

	// region Folders

	public static boolean pathUsesDocumentProvider(String path) {
		return path != null && path.startsWith("content://");
	}

	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public String getDefaultBackupFolderName() {
		return mAppFolderName;
	}

	/**
	 * The app folder at the top of the external storage, e.g. "/storage/emulated/0/SMSBackupRestore/".
	 * Apps can no longer write there from Android 11 on.
	 */
	public String getLegacyDefaultBackupFolder() {
		return getExternalStorageDirectory() + "/" + mAppFolderName + "/";
	}

	/**
	 * The app's own folder in internal storage. It needs no permission but is removed together
	 * with the app.
	 */
	public String getInternalAppFolder(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * Folder used when the user has not chosen one: the legacy folder up to Android 10 and the
	 * internal app folder from Android 11 on, where the legacy one cannot be written.
	 */
	public String getDefaultBackupFolder(Context context) {
		if (SdkHelper.hasAndroid11()) {
			return getInternalAppFolder(context);
		}

		return getLegacyDefaultBackupFolder();
	}

	/**
	 * The backup folder chosen by the user, or the default folder when none was chosen.
	 */
	public String getBackupFolder(Context context) {
		String backupFolder = PreferenceHelper.getStringPreference(context, "Backup Folder");

		if (TextUtils.isEmpty(backupFolder)) {
			return getDefaultBackupFolder(context);
		}

		return backupFolder;
	}

	/**
	 * Folder where new backup files are written: the backup folder when backups are kept on the
	 * phone, otherwise the location with the most free space, where the files only stay until
	 * they are uploaded.
	 */
	public String getFolderForCreatingBackup(Context context) {
		return getFolderForCreatingBackup(context,
				PreferenceHelper.getBooleanPreference(context, "keep_backups_locally"));
	}

	public String getFolderForCreatingBackup(Context context, boolean keepBackupsLocally) {
		if (keepBackupsLocally) {
			return getBackupFolder(context);
		}

		return StorageHelper.findLocationWithMostSpace(context);
	}

	public BackupFolder getLocalBackupFolderForRestore(Context context) {
		return getInitialFolder(context);
	}

	public BackupFileListResult getBackupFilesInDefaultFolder(Context context, boolean fetchFolders) {
		return getBackupFilesInFolder(context, getInitialFolder(context), fetchFolders);
	}

	public DocumentFile getDocumentFileFromTreeUri(Context context, String path) {
		try {
			return DocumentFile.fromTreeUri(context, Uri.parse(path));
		} catch (IllegalArgumentException e) {
			LogHelper.logError(context, "Not a valid folder Uri: " + path, e);
			return null;
		}
	}

	/**
	 * Name of a folder for display. Plain paths are shown as they are, document provider folders
	 * by the name the provider gives them.
	 */
	public String getFolderDisplayName(Context context, String folder) {
		if (!pathUsesDocumentProvider(folder)) {
			return folder;
		}

		DocumentFile documentFile = getDocumentFileFromTreeUri(context, folder);
		String name = (documentFile != null) ? documentFile.getName() : null;

		if (TextUtils.isEmpty(name)) {
			name = Uri.parse(folder).getLastPathSegment();
		}

		return TextUtils.isEmpty(name) ? folder : name;
	}

	/**
	 * File system path of a folder of the external storage provider, ending in "/", so that it can
	 * be compared with plain paths. E.g. the tree "primary:SMSBackupRestore" gives
	 * "/storage/emulated/0/SMSBackupRestore/". Other folders are returned unchanged.
	 */
	public String getDirectFolderPath(Context context, String folder) {
		if (!pathUsesDocumentProvider(folder)) {
			return folder;
		}

		Uri uri = Uri.parse(folder);
		if (!EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
			return folder;
		}

		String documentId;
		try {
			documentId = DocumentsContract.isDocumentUri(context, uri)
					? DocumentsContract.getDocumentId(uri)
					: DocumentsContract.getTreeDocumentId(uri);
		} catch (IllegalArgumentException e) {
			LogHelper.logError(context, "Could not get the document id of " + folder, e);
			return folder;
		}

		int separatorIndex = documentId.indexOf(':');
		String volume = (separatorIndex >= 0) ? documentId.substring(0, separatorIndex) : documentId;
		String relativePath = (separatorIndex >= 0) ? documentId.substring(separatorIndex + 1) : "";
		String path = "primary".equalsIgnoreCase(volume) ? getExternalStorageDirectory() : "/storage/" + volume;

		if (!TextUtils.isEmpty(relativePath)) {
			path += "/" + relativePath;
		}

		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * Whether the folder holds at least one backup file.
	 */
	public boolean folderContainsFiles(Context context, String folder) {
		return !listFolder(context, folder, false).isEmpty();
	}

	// endregion

	// region IFileListProvider

	@Override
	public void cancelSearch() {
		mCancelSearchRequested = true;
	}

	@Override
	public BackupFolder createFolder(Context context, BackupFolder parentFolder, String newFolderName)
			throws IOException {
		String parentPath = parentFolder.getId();
		LogHelper.logDebug("Creating new Folder: " + newFolderName + " inside " + parentPath);

		if (pathUsesDocumentProvider(parentPath)) {
			DocumentFile parent = getDocumentFileFromTreeUri(context, parentPath);
			DocumentFile newFolder = (parent != null) ? parent.createDirectory(newFolderName) : null;

			if (newFolder == null) {
				throw new IOException("Could not create folder " + newFolderName + " in " + parentPath);
			}

			return new BackupFolder(newFolder.getUri().toString(), newFolderName);
		}

		File newFolder = new File(parentPath, newFolderName);
		if (!newFolder.exists() && !newFolder.mkdirs()) {
			throw new IOException("Could not create folder " + newFolder.getAbsolutePath());
		}

		return new BackupFolder(newFolder.getAbsolutePath() + "/", newFolderName);
	}

	/**
	 * Lists the backup files of a folder, each with its details read from the file, and its sub
	 * folders when fetchFolders is set. Files that turn out not to be backups are left out.
	 */
	@Override
	public BackupFileListResult getBackupFilesInFolder(Context context, BackupFolder folder, boolean fetchFolders) {
		mCancelSearchRequested = false;

		BackupFileListResult result = new BackupFileListResult();
		List<BackupFile> foundFiles = new ArrayList<>();
		String password = getEncryptionPassword(context);

		for (BackupFile backupFile : listFolder(context, folder.getId(), fetchFolders)) {
			if (mCancelSearchRequested) {
				LogHelper.logDebug("Local file search cancelled");
				break;
			}

			if (!backupFile.isFolder()) {
				setFileDetails(context, backupFile, password);
				if ("none".equals(backupFile.getBackupMode())) {
					LogHelper.logDebug(backupFile.getFileName() + " is not a backup file");
					continue;
				}

				result.HasFiles = true;
			}

			foundFiles.add(backupFile);
		}

		result.Files = foundFiles;
		return result;
	}

	/**
	 * Folders of the document provider are shown by their name, followed by any sub folders
	 * appended while browsing. Plain paths are shown as they are.
	 */
	@Override
	public String getFolderForDisplay(Context context, String folder, String defaultFolder) {
		if (!pathUsesDocumentProvider(folder)) {
			return folder;
		}

		// A folder Uri is ".../tree/<id>" or ".../tree/<id>/document/<id>" with the ids encoded,
		// so any further "/" comes from sub folder names appended while browsing.
		int treeIndex = folder.indexOf("/tree/");
		int endIndex = (treeIndex < 0) ? -1 : folder.indexOf('/', treeIndex + "/tree/".length());

		if (endIndex >= 0 && folder.startsWith("/document/", endIndex)) {
			endIndex = folder.indexOf('/', endIndex + "/document/".length());
		}

		if (endIndex < 0) {
			return getFolderDisplayName(context, folder);
		}

		return getFolderDisplayName(context, folder.substring(0, endIndex)) + folder.substring(endIndex);
	}

	@Override
	public BackupFolder getInitialFolder(Context context) {
		String backupFolder = getBackupFolder(context);
		return new BackupFolder(backupFolder, backupFolder);
	}

	@Override
	public boolean isFolderCreationSupported() {
		return true;
	}

	@Override
	public String getProviderName(Context context) {
		return context.getString(R.string.local);
	}

	// endregion

	// region File details and streams

	public boolean backupExists(Context context, BackupFile backupFile) {
		String fullPath = backupFile.getFullPath();

		if (TextUtils.isEmpty(fullPath)) {
			return false;
		}

		if (pathUsesDocumentProvider(fullPath)) {
			DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(fullPath));
			return documentFile != null && documentFile.exists();
		}

		return new File(fullPath).exists();
	}

	public long getFileSizeBytes(Context context, String fullPath) {
		if (pathUsesDocumentProvider(fullPath)) {
			DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(fullPath));
			return (documentFile != null) ? documentFile.length() : 0;
		}

		return new File(fullPath).length();
	}

	public long getFileLastModified(Context context, String fullPath) {
		if (pathUsesDocumentProvider(fullPath)) {
			DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(fullPath));
			return (documentFile != null) ? documentFile.lastModified() : 0;
		}

		return new File(fullPath).lastModified();
	}

	/**
	 * Reads the details of a backup file from the root element of its XML: the backup type
	 * ("smses" gives "sms", "calls" gives "calls", anything else "none"), and the attributes
	 * count, backup_set and backup_date (the file date when absent), together with its size. A
	 * zipped file that cannot be opened with the password is marked with a wrong password.
	 */
	public void setFileDetails(Context context, BackupFile backupFile, String password) {
		String fullPath = backupFile.getFullPath();
		long sizeBytes = getFileSizeBytes(context, fullPath);
		long lastModified = getFileLastModified(context, fullPath);

		if (lastModified > 0) {
			backupFile.setLastModified(lastModified);
		}

		backupFile.setWrongPassword(false);
		InputStream inputStream = null;

		try {
			inputStream = createInputStream(context, backupFile.getFileName(), fullPath, password);

			KXmlParser parser = new KXmlParser();
			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
			}

			String backupMode = "none";
			int recordCount = 0;
			long backupDate = backupFile.getLastModified();
			String backupSetId = null;

			if (eventType == XmlPullParser.START_TAG) {
				String rootElement = parser.getName();

				if ("smses".equalsIgnoreCase(rootElement)) {
					backupMode = "sms";
				} else if ("calls".equalsIgnoreCase(rootElement)) {
					backupMode = "calls";
				}

				String countText = parser.getAttributeValue("", "count");
				if (!TextUtils.isEmpty(countText)) {
					try {
						recordCount = Integer.parseInt(countText.trim());
					} catch (NumberFormatException e) {
						LogHelper.logDebug("Could not parse record count " + countText);
					}
				}

				String backupDateText = parser.getAttributeValue("", "backup_date");
				if (!TextUtils.isEmpty(backupDateText)) {
					try {
						backupDate = Long.parseLong(backupDateText.trim());
					} catch (NumberFormatException e) {
						LogHelper.logDebug("Could not parse backup date " + backupDateText);
					}
				}

				backupSetId = parser.getAttributeValue("", "backup_set");
			}

			backupFile.setDetails(context, backupMode, recordCount, backupDate, sizeBytes, backupSetId);
			backupFile.setValid(!"none".equals(backupMode));
		} catch (IncorrectEncryptionPasswordException e) {
			LogHelper.logWarn("Wrong password for " + fullPath);
			backupFile.setWrongPassword(true);
			backupFile.setValid(false);
			backupFile.setSize(sizeBytes);
		} catch (XmlPullParserException | InvalidZipFileException e) {
			LogHelper.logError(context, "Not a valid backup file: " + fullPath, e);
			backupFile.setDetails(context, "none", 0, backupFile.getLastModified(), sizeBytes, null);
			backupFile.setValid(false);
		} catch (Exception e) {
			LogHelper.logError(context, "Could not read the details of " + fullPath, e);
			backupFile.setSize(sizeBytes);
			backupFile.setValid(false);
		} finally {
			closeSilently(inputStream);
		}
	}

	/**
	 * Stream of the file as it is stored, without unzipping it (e.g. for uploads).
	 */
	public static InputStream createNormalInputStream(Context context, String fullPath) throws FileNotFoundException {
		if (pathUsesDocumentProvider(fullPath)) {
			InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(fullPath));

			if (inputStream == null) {
				throw new FileNotFoundException("Could not open " + fullPath);
			}

			return inputStream;
		}

		return new FileInputStream(fullPath);
	}

	/**
	 * Stream of the XML content of a backup. A file named ".zip" is unzipped (with the password
	 * when it is encrypted) and the stream of its first file is returned.
	 */
	public InputStream createInputStream(Context context, String fileName, String fullPath, String password)
			throws IOException, CustomException {
		InputStream inputStream = createNormalInputStream(context, fullPath);

		if (fileName == null || !fileName.toLowerCase(Locale.US).endsWith(".zip")) {
			return inputStream;
		}

		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream),
				TextUtils.isEmpty(password) ? null : password.toCharArray());

		try {
			LocalFileHeader entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					return zipInputStream;
				}
			}
		} catch (ZipException e) {
			closeSilently(zipInputStream);

			if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
				throw new IncorrectEncryptionPasswordException("Incorrect password for " + fileName);
			}

			LogHelper.logError(context, "Could not open zip file " + fullPath, e);
			throw new InvalidZipFileException(context.getString(R.string.file_corrupt_or_encrypted));
		} catch (IOException e) {
			closeSilently(zipInputStream);
			throw e;
		}

		closeSilently(zipInputStream);
		LogHelper.logError(context, "No backup found in zip file " + fullPath);
		throw new InvalidZipFileException(context.getString(R.string.file_corrupt_or_encrypted));
	}

	/**
	 * Stream that writes the file at the path. Plain paths get their folder created; content
	 * Uris must name an existing document.
	 */
	public OutputStream createOutputStream(Context context, String fullPath) throws IOException {
		if (pathUsesDocumentProvider(fullPath)) {
			OutputStream outputStream = context.getContentResolver().openOutputStream(Uri.parse(fullPath));

			if (outputStream == null) {
				throw new FileNotFoundException("Could not write " + fullPath);
			}

			return outputStream;
		}

		File parentFolder = new File(fullPath).getParentFile();
		if (parentFolder != null && !parentFolder.exists() && !parentFolder.mkdirs()) {
			LogHelper.logWarn("Could not create folder " + parentFolder.getAbsolutePath());
		}

		return new FileOutputStream(fullPath);
	}

	// endregion

	// region Downloads

	public boolean isCancelRequested() {
		return mCancelRequested;
	}

	public void resetCancelFlag() {
		mCancelRequested = false;
	}

	/**
	 * Asks the download in progress to stop. The partly written file is deleted.
	 */
	public void cancelDownload() {
		mCancelRequested = true;
	}

	/**
	 * Local file that a download of fileName into the folder is written to. An existing file of
	 * that name is never overwritten: "new_" is put in front of the name until it is free. In a
	 * document provider folder the document is created here. Null when the folder cannot be
	 * written.
	 */
	public BackupFile getBackupFileToRetrieveContent(Context context, String fileName, String destinationFolder) {
		if (TextUtils.isEmpty(destinationFolder)) {
			return null;
		}

		BackupFile backupFile = new BackupFile(destinationFolder, fileName);
		while (backupExists(context, backupFile)) {
			backupFile.setFileName("new_" + backupFile.getFileName());
		}

		if (pathUsesDocumentProvider(destinationFolder)) {
			DocumentFile folder = getDocumentFileFromTreeUri(context, destinationFolder);
			DocumentFile document = (folder != null && folder.canWrite())
					? folder.createFile(getMimeTypeFromFileName(fileName), backupFile.getFileName())
					: null;

			if (document == null) {
				LogHelper.logError(context, "Could not create " + backupFile.getFileName() + " in " + destinationFolder);
				return null;
			}

			backupFile.setUri(document.getUri().toString());
		} else {
			File folder = new File(destinationFolder);
			if (!folder.exists() && !folder.mkdirs()) {
				LogHelper.logError(context, "Could not create folder " + destinationFolder);
				return null;
			}
		}

		return backupFile;
	}

	/**
	 * Writes the downloaded stream into the local file and reads the file's details. Progress is
	 * reported in KB. A cancel stops the download and deletes what was written.
	 */
	public void downloadFile(Context context, InputStream inputStream, BackupFile backupFile, IProgressUpdater progressUpdater)
			throws IOException {
		String fullPath = backupFile.getFullPath();
		boolean cancelled = false;
		OutputStream outputStream = null;

		try {
			outputStream = createOutputStream(context, fullPath);
			byte[] buffer = new byte[BUFFER_SIZE];
			long totalBytes = 0;
			int bytesRead;

			while ((bytesRead = inputStream.read(buffer)) != -1) {
				if (mCancelRequested) {
					cancelled = true;
					break;
				}

				outputStream.write(buffer, 0, bytesRead);
				totalBytes += bytesRead;

				if (progressUpdater != null) {
					progressUpdater.setProgressValue((int) (totalBytes / 1024));
				}
			}
		} finally {
			closeSilently(inputStream);
			closeSilently(outputStream);
		}

		if (cancelled) {
			LogHelper.logDebug("Download cancelled, deleting " + fullPath);
			resetCancelFlag();
			deleteFile(context, fullPath);
			return;
		}

		setFileDetails(context, backupFile, getEncryptionPassword(context));
	}

	// endregion

	// region Copy, move and delete

	public boolean deleteFile(Context context, String fullPath) throws IOException {
		if (TextUtils.isEmpty(fullPath)) {
			return false;
		}

		if (pathUsesDocumentProvider(fullPath)) {
			return DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(fullPath));
		}

		File file = new File(fullPath);
		return file.exists() && file.delete();
	}

	public boolean deleteFile(Context context, BackupFile backupFile) throws IOException {
		return deleteFile(context, backupFile.getFullPath());
	}

	/**
	 * Copies the file into the folder, replacing a file of the same name there.
	 */
	public static Boolean copyFile(Context context, BackupFile backupFile, String destinationFolder) throws IOException {
		if (new BackupFile(destinationFolder, backupFile.getFileName()).getFullPath().equals(backupFile.getFullPath())) {
			LogHelper.logDebug(backupFile.getFullPath() + " is already in " + destinationFolder);
			return true;
		}

		copyToFolder(context, backupFile, destinationFolder);
		return true;
	}

	/**
	 * Moves the file into the folder, replacing a file of the same name there. False when the
	 * file does not exist.
	 */
	public static boolean moveFile(Context context, BackupFile backupFile, String destinationFolder) throws IOException {
		BackupFileHelper backupFileHelper = Instance();
		String sourcePath = backupFile.getFullPath();

		if (!backupFileHelper.backupExists(context, backupFile)) {
			LogHelper.logWarn("Cannot move " + sourcePath + " since it does not exist");
			return false;
		}

		if (new BackupFile(destinationFolder, backupFile.getFileName()).getFullPath().equals(sourcePath)) {
			return true;
		}

		// Within the file system a rename is enough
		if (!pathUsesDocumentProvider(sourcePath) && !pathUsesDocumentProvider(destinationFolder)) {
			File folder = new File(destinationFolder);
			if (!folder.exists() && !folder.mkdirs()) {
				throw new IOException("Could not create folder " + destinationFolder);
			}

			if (new File(sourcePath).renameTo(new File(folder, backupFile.getFileName()))) {
				return true;
			}
		}

		copyToFolder(context, backupFile, destinationFolder);

		if (!backupFileHelper.deleteFile(context, sourcePath)) {
			LogHelper.logWarn("Copied " + sourcePath + " to " + destinationFolder + " but could not delete it");
		}

		return true;
	}

	/**
	 * Moves every backup file of currentFolder into newFolder. Files waiting in the upload queue
	 * are queued again under their new path.
	 */
	public void moveFolderAndUpdateQueues(Context context, String currentFolder, String newFolder) throws IOException {
		List<BackupFile> backupFiles = listFolder(context, currentFolder, false);
		// A copy, since the queue is changed while it is walked
		List<UploadQueueItem> currentQueue = PendingUploadService.getCurrentQueue(context);
		List<UploadQueueItem> queue = (currentQueue != null) ? new ArrayList<>(currentQueue) : null;
		LogHelper.logDebug("Moving " + backupFiles.size() + " files from " + currentFolder + " to " + newFolder);

		for (BackupFile backupFile : backupFiles) {
			String oldPath = backupFile.getFullPath();
			BackupFile movedFile = copyToFolder(context, backupFile, newFolder);

			if (!deleteFile(context, oldPath)) {
				LogHelper.logWarn("Copied " + oldPath + " but could not delete it");
			}

			if (queue == null) {
				continue;
			}

			for (UploadQueueItem queueItem : queue) {
				if (oldPath.equals(queueItem.getFilePath())) {
					setFileDetails(context, movedFile, getEncryptionPassword(context));
					PendingUploadService.removeFromQueue(context, queueItem);
					PendingUploadService.addToQueue(context, movedFile, movedFile.getFullPath(),
							queueItem.getCloudType(), queueItem.getLastUploadStatus(), null,
							queueItem.shouldTrackAnalytics());
				}
			}
		}
	}

	/**
	 * Deletes backups with default names ("sms-..." and "calls-...") older than the date from the
	 * backup folder. The newest backup of each type is always kept.
	 */
	public int deleteOldFiles(long deleteBeforeDate, Context context) throws CustomException {
		List<BackupFile> candidates = getFilesThatMayBeDeleted(context);
		int deletedCount = 0;

		for (BackupFile backupFile : candidates) {
			if (backupFile.getLastModified() < deleteBeforeDate && deleteOldFile(context, backupFile)) {
				deletedCount++;
			}
		}

		LogHelper.logDebug("Deleted " + deletedCount + " old backup files");
		return deletedCount;
	}

	/**
	 * Deletes the oldest backups with default names from the backup folder until at least
	 * bytesToFree bytes are freed. The newest backup of each type is always kept.
	 */
	public int deleteOldFilesToFreeUpSpace(Context context, long bytesToFree) {
		List<BackupFile> candidates;
		try {
			candidates = getFilesThatMayBeDeleted(context);
		} catch (CustomException e) {
			LogHelper.logError(context, "Could not delete old files", e);
			return 0;
		}

		long freedBytes = 0;
		int deletedCount = 0;

		for (BackupFile backupFile : candidates) {
			if (freedBytes >= bytesToFree) {
				break;
			}

			if (deleteOldFile(context, backupFile)) {
				freedBytes += backupFile.getSizeBytes();
				deletedCount++;
			}
		}

		LogHelper.logDebug("Deleted " + deletedCount + " old backup files, freeing " + freedBytes + " bytes");
		return deletedCount;
	}

	/**
	 * Deletes the archive mode backup files found for calls and messages.
	 */
	public void deleteOldArchiveFiles(Context context) {
		for (String backupMode : new String[]{"calls", "sms"}) {
			BackupFile archiveFile = getExistingArchiveBackupFile(context, backupMode);

			if (archiveFile != null) {
				try {
					LogHelper.logDebug("Deleting old archive file " + archiveFile.getFullPath());
					deleteFile(context, archiveFile);
				} catch (IOException e) {
					LogHelper.logError(context, "Could not delete old archive file " + archiveFile.getFullPath(), e);
				}
			}
		}
	}

	private static BackupFile copyToFolder(Context context, BackupFile backupFile, String destinationFolder) throws IOException {
		BackupFileHelper backupFileHelper = Instance();
		String fileName = backupFile.getFileName();
		BackupFile targetFile = new BackupFile(destinationFolder, fileName);

		if (pathUsesDocumentProvider(destinationFolder)) {
			DocumentFile folder = backupFileHelper.getDocumentFileFromTreeUri(context, destinationFolder);
			if (folder == null) {
				throw new FileNotFoundException("Could not open folder " + destinationFolder);
			}

			DocumentFile existingFile = folder.findFile(fileName);
			if (existingFile != null && !existingFile.delete()) {
				throw new IOException("Could not replace " + fileName + " in " + destinationFolder);
			}

			DocumentFile document = folder.createFile(getMimeTypeFromFileName(fileName), fileName);
			if (document == null) {
				throw new IOException("Could not create " + fileName + " in " + destinationFolder);
			}

			targetFile.setUri(document.getUri().toString());
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = createNormalInputStream(context, backupFile.getFullPath());
			outputStream = backupFileHelper.createOutputStream(context, targetFile.getFullPath());

			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			closeSilently(inputStream);
			closeSilently(outputStream);
		}

		// The file date is the backup date of files without one, so it is kept for plain files
		if (!pathUsesDocumentProvider(destinationFolder)) {
			long lastModified = backupFileHelper.getFileLastModified(context, backupFile.getFullPath());
			if (lastModified > 0 && !new File(targetFile.getFullPath()).setLastModified(lastModified)) {
				LogHelper.logDebug("Could not keep the date of " + targetFile.getFullPath());
			}
		}

		targetFile.setLastModified(backupFileHelper.getFileLastModified(context, targetFile.getFullPath()));
		targetFile.setSize(backupFileHelper.getFileSizeBytes(context, targetFile.getFullPath()));
		return targetFile;
	}

	/**
	 * Backup files of the backup folder with default names, oldest first, without the newest
	 * backup of each type.
	 */
	private List<BackupFile> getFilesThatMayBeDeleted(Context context) throws CustomException {
		String backupFolder = getBackupFolder(context);

		if (pathUsesDocumentProvider(backupFolder) && getDocumentFileFromTreeUri(context, backupFolder) == null) {
			throw new CustomException("Could not open the backup folder " + backupFolder);
		}

		List<BackupFile> candidates = new ArrayList<>();
		for (BackupFile backupFile : listFolder(context, backupFolder, false)) {
			String lowerCaseName = backupFile.getFileName().toLowerCase(Locale.US);

			if (lowerCaseName.startsWith("sms-") || lowerCaseName.startsWith("calls-")) {
				candidates.add(backupFile);
			}
		}

		Collections.sort(candidates, (first, second) -> first.getLastModified().compareTo(second.getLastModified()));

		// Walking from the newest, the first file of each type is kept
		Set<String> keptTypes = new HashSet<>();
		for (int index = candidates.size() - 1; index >= 0; index--) {
			String backupMode = candidates.get(index).getFileName().toLowerCase(Locale.US).startsWith("sms-") ? "sms" : "calls";

			if (keptTypes.add(backupMode)) {
				candidates.remove(index);
			}
		}

		return candidates;
	}

	private boolean deleteOldFile(Context context, BackupFile backupFile) {
		String fullPath = backupFile.getFullPath();

		try {
			if (deleteFile(context, fullPath)) {
				LogHelper.logDebug("Deleted old backup file " + fullPath);
				PendingUploadService.removeFromQueue(context, fullPath);
				return true;
			}
		} catch (IOException e) {
			LogHelper.logError(context, "Could not delete old backup file " + fullPath, e);
		}

		return false;
	}

	// endregion

	// region Archive mode

	/**
	 * Folder holding the archive file of the type: the first of the folder for new backups, the
	 * backup folder, the folder last written to and the default folder that has it. The folder
	 * for new backups when none has it.
	 */
	public String findFolderWithExistingArchiveBackup(Context context, String backupMode) {
		String fileName = getBackupArchiveFileName(context, backupMode);
		String folderForNewBackups = getFolderForCreatingBackup(context);
		String[] folders = {
				folderForNewBackups,
				getBackupFolder(context),
				PreferenceHelper.getStringPreference(context, "last_used_backup_folder"),
				getDefaultBackupFolder(context)};

		for (String folder : folders) {
			if (!TextUtils.isEmpty(folder) && backupExists(context, new BackupFile(folder, fileName))) {
				return folder;
			}
		}

		return folderForNewBackups;
	}

	/**
	 * The archive file of the type, or null when there is none.
	 */
	public BackupFile getExistingArchiveBackupFile(Context context, String backupMode) {
		BackupFile archiveFile = new BackupFile(findFolderWithExistingArchiveBackup(context, backupMode),
				getBackupArchiveFileName(context, backupMode));

		return backupExists(context, archiveFile) ? archiveFile : null;
	}

	/**
	 * Whether an archive file of the type exists that this app has not yet written to in archive
	 * mode, so the user must decide whether to continue it.
	 */
	public boolean oldArchiveBackupFileFound(Context context, String backupMode) {
		return getExistingArchiveBackupFile(context, backupMode) != null
				&& !BackupProcessor.haveBackedUpInArchiveModeBefore(context, backupMode);
	}

	// endregion

	// region Usage

	/**
	 * Number and total size of the backup files in the backup folder.
	 */
	public BackupFileUsage getBackupFileUsage(Context context) {
		int numFiles = 0;
		long totalBytes = 0;

		for (BackupFile backupFile : listFolder(context, getBackupFolder(context), false)) {
			numFiles++;
			totalBytes += backupFile.getSizeBytes();
		}

		return new BackupFileUsage(numFiles, totalBytes);
	}

	// endregion

	// region Attachments and selection

	/**
	 * File in the app's cache that an attachment is saved to for viewing.
	 */
	public File getTempFile(Context context, String fileName) {
		File folder = getAttachmentsFolder(context);

		if (!folder.exists() && !folder.mkdirs()) {
			LogHelper.logWarn("Could not create folder " + folder.getAbsolutePath());
		}

		return new File(folder, fileName);
	}

	/**
	 * Deletes the attachments saved earlier for viewing.
	 */
	public void deleteAttachmentFiles(Context context) {
		File[] files = getAttachmentsFolder(context).listFiles();

		if (files == null) {
			return;
		}

		for (File file : files) {
			if (!file.delete()) {
				LogHelper.logDebug("Could not delete attachment file " + file.getAbsolutePath());
			}
		}
	}

	public List<BackupFile> getSelectedFiles() {
		return mSelectedFiles;
	}

	public void setSelectedFiles(List<BackupFile> selectedFiles) {
		mSelectedFiles = selectedFiles;
	}

	private static File getAttachmentsFolder(Context context) {
		// The external cache can be read by viewers that get a file Uri on old Android versions
		File cacheFolder = context.getExternalCacheDir();

		if (cacheFolder == null) {
			cacheFolder = context.getCacheDir();
		}

		return new File(cacheFolder, ATTACHMENTS_FOLDER_NAME);
	}

	// endregion

	/**
	 * Backup files (by name) directly inside the folder, with size and date but without reading
	 * their content, and the sub folders when includeFolders is set. Empty when the folder cannot
	 * be read.
	 */
	private List<BackupFile> listFolder(Context context, String folder, boolean includeFolders) {
		List<BackupFile> files = new ArrayList<>();

		if (TextUtils.isEmpty(folder)) {
			return files;
		}

		if (pathUsesDocumentProvider(folder)) {
			DocumentFile documentFolder = getDocumentFileFromTreeUri(context, folder);

			if (documentFolder == null || !documentFolder.isDirectory()) {
				LogHelper.logWarn("Cannot list folder " + folder);
				return files;
			}

			for (DocumentFile document : documentFolder.listFiles()) {
				String name = document.getName();

				if (TextUtils.isEmpty(name)) {
					continue;
				}

				BackupFile backupFile = null;
				if (document.isDirectory()) {
					if (includeFolders) {
						backupFile = new BackupFile(folder, name, document.lastModified(), true);
					}
				} else if (hasSupportedFilenameSuffix(name)) {
					backupFile = new BackupFile(folder, name, document.lastModified(), false, document.length());
				}

				if (backupFile != null) {
					backupFile.setUri(document.getUri().toString());
					files.add(backupFile);
				}
			}
		} else {
			File[] children = new File(folder).listFiles();

			if (children == null) {
				LogHelper.logDebug("Cannot list folder " + folder);
				return files;
			}

			for (File child : children) {
				if (child.isDirectory()) {
					if (includeFolders) {
						files.add(new BackupFile(folder, child.getName(), child.lastModified(), true));
					}
				} else if (hasSupportedFilenameSuffix(child.getName())) {
					files.add(new BackupFile(folder, child.getName(), child.lastModified(), false, child.length()));
				}
			}
		}

		return files;
	}

	private static void closeSilently(java.io.Closeable closeable) {
		if (closeable == null) {
			return;
		}

		try {
			closeable.close();
		} catch (IOException e) {
			LogHelper.logDebug("Could not close stream", e);
		}
	}
}
