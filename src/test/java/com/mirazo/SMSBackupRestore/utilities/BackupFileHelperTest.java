/*
 * Robolectric tests of backup file handling in BackupFileHelper and ProductHelper. The first test
 * picks each date format offered by FileNameDateFormatSelectionActivity and checks that new backup
 * names follow it. It also checks the zip suffix, the replacement of rejected characters and the
 * fallback for a bad pattern. The second test writes a folder of good, foreign and broken files
 * and checks what listing the folder returns. The third writes an AES zip with zip4j and a plain
 * zip with java.util.zip, then opens and lists them with right, wrong and missing passwords.
 * SMS_XML is the shared sample content, and write and readAll are file helpers.
 */
package com.mirazo.SMSBackupRestore.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.activities.FileNameDateFormatSelectionActivity;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backup file names, the listing of a backup folder and zipped (password protected) backups.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupFileHelperTest {

	/**
	 * Two messages with backup_set and backup_date attributes, which the listing test reads back;
	 * the ampersand is escaped so the XML parses.
	 */
	private static final String SMS_XML = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
			+ "<smses count=\"2\" backup_set=\"set-1\" backup_date=\"1700000000000\">\n"
			+ "  <sms address=\"555\" body=\"Hi &amp; bye\" date=\"1\" type=\"1\" />\n"
			+ "  <sms address=\"555\" body=\"2\" date=\"2\" type=\"2\" />\n"
			+ "</smses>";

	private final Application mContext = RuntimeEnvironment.getApplication();

	@Test
	public void newBackupFileNameFollowsEachDateFormatSetting() throws Exception {
		Intent intent = new Intent(mContext, FileNameDateFormatSelectionActivity.class);
		// Counts the formats offered by the settings screen, so every one of them is checked
		// below.
		int formats = Robolectric.buildActivity(FileNameDateFormatSelectionActivity.class, intent).setup().get()
				.getListView().getAdapter().getCount();
		assertTrue(formats > 1);

		for (int position = 0; position < formats; position++) {
			// The user picks the format in the settings.
			ActivityController<FileNameDateFormatSelectionActivity> controller =
					Robolectric.buildActivity(FileNameDateFormatSelectionActivity.class, intent).setup();
			ListView listView = controller.get().getListView();
			// Clicks the row built by the adapter for this position, which saves that format as
			// the preference.
			listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
			assertTrue(controller.get().isFinishing());

			String pattern = PreferenceHelper.getStringPreference(mContext, "Filename Date Format");
			// Only the first entry stores an empty pattern; the test checks that case against
			// yyyyMMddHHmmss.
			assertEquals(position == 0, pattern.isEmpty());
			long before = System.currentTimeMillis();
			String name = BackupFileHelper.getNewBackupFileName(mContext, "sms", false);

			assertTrue(name, name.startsWith("sms-") && name.endsWith(".xml"));
			SimpleDateFormat format = new SimpleDateFormat(pattern.isEmpty() ? "yyyyMMddHHmmss" : pattern, Locale.US);
			format.setLenient(false);
			// Strips the 4-character "sms-" prefix and the 4-character ".xml" suffix.
			String datePart = name.substring(4, name.length() - 4);
			// A strict parse and format must give back the same text, so the name holds exactly
			// the chosen pattern and nothing else.
			assertEquals(name, format.format(format.parse(datePart)), datePart);
			// The parsed time must lie within two minutes of the moment the name was made.
			assertTrue(name, Math.abs(format.parse(datePart).getTime() - before) < 120_000);
		}

		// Zipped while compression is on, but always plain XML for a transfer; characters that file
		// systems reject are replaced; a broken pattern falls back to the default one.
		PreferenceHelper.setBooleanPreference(mContext, "compression_enabled", true);
		assertTrue(BackupFileHelper.getNewBackupFileName(mContext, "calls", false).matches("calls-.+\\.xml\\.zip"));
		// For a transfer the name ends in .xml, and the character class rules out a ".zip" before
		// it.
		assertTrue(BackupFileHelper.getNewBackupFileName(mContext, "calls", true).matches("calls-.+[^p]\\.xml"));
		PreferenceHelper.setBooleanPreference(mContext, "compression_enabled", false);
		PreferenceHelper.setStringPreference(mContext, "Filename Date Format", "yyyy/MM/dd HH:mm");
		// Slashes and the colon become dashes: "yyyy/MM/dd HH:mm" yields four digits, then
		// dash-separated pairs, a space and a dash-separated time.
		assertTrue(BackupFileHelper.getNewBackupFileName(mContext, "sms", false).matches("sms-\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\.xml"));
		PreferenceHelper.setStringPreference(mContext, "Filename Date Format", "yyyyMMdd-qq");
		// 'q' is not a SimpleDateFormat letter, so this pattern fails and the name gets the
		// 14-digit default date.
		assertTrue(BackupFileHelper.getNewBackupFileName(mContext, "sms", false).matches("sms-\\d{14}\\.xml"));
	}

	@Test
	public void listingAFolderGivesTheDetailsOfItsBackups() throws Exception {
		File folder = new File(mContext.getFilesDir(), "backups");
		// The subfolder should be listed as a folder entry.
		assertTrue(new File(folder, "old backups").mkdirs());
		File sms = write(folder, "sms-1.xml", SMS_XML);
		// The extension is in capitals, and the file must still be listed.
		File calls = write(folder, "calls-1.XML", "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
				+ "<calls count=\"1\"><call number=\"555\" date=\"3\" duration=\"4\" type=\"1\" /></calls>");
		// The text file, the HTML page and the unparsable file must all be left out, leaving three
		// entries.
		write(folder, "notes.txt", SMS_XML);
		write(folder, "page.xml", "<html><body/></html>");
		write(folder, "broken.xml", "not xml at all");
		// The calls file has no backup_date attribute, and the test expects its backup date to
		// equal this modification time.
		assertTrue(calls.setLastModified(1600000000000L));

		BackupFileListResult result = BackupFileHelper.Instance().getBackupFilesInFolder(mContext,
				new BackupFolder(folder.getPath(), folder.getPath()), true);

		Map<String, BackupFile> found = new HashMap<>();
		for (BackupFile file : result.Files) {
			found.put(file.getFileName(), file);
		}
		// The found names are printed when the count is wrong.
		assertEquals(found.keySet().toString(), 3, found.size());
		assertTrue(result.HasFiles);
		assertTrue(found.get("old backups").isFolder());

		BackupFile smsFile = found.get("sms-1.xml");
		assertTrue(smsFile.hasMessages() && smsFile.isValid());
		assertEquals(2, smsFile.getRecordCount());
		// "2 messages" here and "1 call" below show plural and singular wording.
		assertEquals("2 messages", smsFile.getRecordsCountForDisplay());
		assertEquals("set-1", smsFile.getBackupSetId());
		assertEquals(1700000000000L, (long) smsFile.getBackupDate());
		assertEquals(sms.length(), smsFile.getSizeBytes());
		assertEquals(sms.getPath(), smsFile.getFullPath());

		BackupFile callsFile = found.get("calls-1.XML");
		assertTrue(callsFile.hasCalls() && callsFile.isValid());
		assertEquals("1 call", callsFile.getRecordsCountForDisplay());
		assertEquals(1600000000000L, (long) callsFile.getBackupDate());

		// The restore screen offers the newest backup of each type.
		result.setBackupFilesFromList();
		assertEquals(smsFile, result.getMessagesBackupFile());
		assertEquals(callsFile, result.getCallsBackupFile());
	}

	@Test
	public void passwordProtectedZipOpensOnlyWithItsPassword() throws Exception {
		File folder = new File(mContext.getFilesDir(), "zipped");
		assertTrue(folder.mkdirs());
		File zip = new File(folder, "sms-2.xml.zip");
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.AES);
		parameters.setFileNameInZip("sms-2.xml");
		// The entry is AES-encrypted with the password "secret".
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), "secret".toCharArray())) {
			out.putNextEntry(parameters);
			out.write(SMS_XML.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}

		BackupFileHelper helper = BackupFileHelper.Instance();
		// With the right password, the stream yields the original XML text.
		try (InputStream in = helper.createInputStream(mContext, zip.getName(), zip.getPath(), "secret")) {
			assertEquals(SMS_XML, readAll(in));
		}
		// Reads the entry's name and uncompressed size from the zip.
		BackupFile raw = ProductHelper.getRawFileDetailsFromZip(mContext, zip.getPath(), "secret");
		assertEquals("sms-2.xml", raw.getFileName());
		assertEquals(SMS_XML.getBytes(StandardCharsets.UTF_8).length, raw.getSizeBytes());

		// Both a wrong password and a null one must make each call throw
		// IncorrectEncryptionPasswordException.
		for (String wrongPassword : new String[]{"wrong", null}) {
			try {
				helper.createInputStream(mContext, zip.getName(), zip.getPath(), wrongPassword).close();
				fail("opened with " + wrongPassword);
			} catch (IncorrectEncryptionPasswordException expected) {
				// refused
			}
			try {
				ProductHelper.getRawFileDetailsFromZip(mContext, zip.getPath(), wrongPassword);
				fail("read with " + wrongPassword);
			} catch (IncorrectEncryptionPasswordException expected) {
				// refused
			}
		}

		// A zip without a password, streamed as the backup writes it, opens with or without one.
		File plainZip = new File(folder, "sms-3.xml.zip");
		// java.util.zip writes deflated entries with their sizes after the data, so the reader
		// must still report the uncompressed size.
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(plainZip))) {
			out.putNextEntry(new java.util.zip.ZipEntry("sms-3.xml"));
			out.write(SMS_XML.getBytes(StandardCharsets.UTF_8));
		}
		// The password is ignored for an unencrypted zip.
		assertEquals(SMS_XML.getBytes(StandardCharsets.UTF_8).length,
				ProductHelper.getRawFileDetailsFromZip(mContext, plainZip.getPath(), "secret").getSizeBytes());

		// Listing the folder uses the password from the settings, or marks the file when it is
		// wrong.
		PreferenceHelper.setBooleanPreference(mContext, "encryption_enabled", true);
		PreferenceHelper.setStringPreference(mContext, "encryption_password", "secret");
		BackupFolder backupFolder = new BackupFolder(folder.getPath(), folder.getPath());
		// Both zips are listed with the preference password and read as valid message backups of
		// two records each.
		List<BackupFile> listedFiles = helper.getBackupFilesInFolder(mContext, backupFolder, false).Files;
		assertEquals(2, listedFiles.size());
		for (BackupFile listed : listedFiles) {
			assertTrue(listed.hasMessages() && listed.isValid() && !listed.hasWrongPassword());
			assertEquals(2, listed.getRecordCount());
		}

		PreferenceHelper.setStringPreference(mContext, "encryption_password", "wrong");
		BackupFile listed = new BackupFile(folder.getPath(), zip.getName());
		// With the wrong password, the details call marks the file instead of throwing.
		helper.setFileDetails(mContext, listed, BackupFileHelper.getEncryptionPassword(mContext));
		assertTrue(listed.hasWrongPassword());
		assertFalse(listed.isValid());
	}

	private static File write(File folder, String name, String content) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// Reads until end of stream and decodes only once all bytes are in, so a multi-byte
		// character split across buffers stays whole.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}
}
