/*
 * Checks the remove-conversation action in the thread list and in the calls summary by reading the
 * backup file back afterwards. Each test opens the file list, taps a file and starts the viewer
 * from the intent it recorded; choosing the context menu item and answering the dialog either
 * rewrites the file without that thread or contact or leaves it unchanged byte for byte. records()
 * flattens a file into one string per element, so a single equality checks both structure and
 * content.
 */
package com.mirazo.SMSBackupRestore.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.mirazo.SMSBackupRestore.viewer.Viewer.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoveConversationTest {

	private File mFile;

	@Before
	public void setUp() throws Exception {
		FakeTelephonyProvider.install();
		// mFile is kept so the tests can read the rewritten file directly.
		mFile = Viewer.write("sms-1.xml", Viewer.MESSAGES);
	}

	/** Viewer -> thread menu "Remove conversation" -> Yes: the file keeps only the other thread and the list shrinks. */
	@Test
	public void removingAThreadRewritesTheFileWithoutIt() throws Exception {
		ContactListActivity contacts = openViewer();
		ListView threads = Viewer.waitForRows(contacts.getListView(), 2);

		Viewer.chooseFromContextMenu(threads, 1, R.string.menu_remove_conversation);
		Viewer.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

		// The test waits for the list to drop to one row before checking it.
		Viewer.waitForRows(threads, 1);
		assertEquals("5550001", ((MessageContactNumbers) threads.getItemAtPosition(0)).getNumber());
		// Three messages: the four in the backup minus the single one in the removed thread.
		assertEquals("3 messages", contacts.getSupportActionBar().getSubtitle().toString());
		// The file list gets the new record count back.
		Intent result = shadowOf(contacts).getResultIntent();
		assertEquals("action_backup_record_count_changed", result.getAction());
		// The result intent carries the updated BackupFile, with the same count of 3 the subtitle
		// shows, for the file list to refresh its row.
		assertEquals(3, ((BackupFile) result.getSerializableExtra("CurrentBackupFile")).getRecordCount());
		// A well-formed file: root count 3, the other thread's SMS and MMS (with its image) untouched.
		List<String> records = records(mFile);
		// The root count is rewritten to 3 and the remaining mms keeps both its parts and its
		// address.
		assertEquals("[smses count=3, sms 5550001, sms 5550001, mms 5550001, part , part iVBORw0KGgo=, addr 5550001]", records.toString());
	}

	/** Answering No leaves the file as it was. */
	@Test
	public void answeringNoKeepsTheFile() throws Exception {
		// The file's exact bytes before the dialog, for an exact comparison after No.
		byte[] before = Files.readAllBytes(mFile.toPath());
		ContactListActivity contacts = openViewer();
		ListView threads = Viewer.waitForRows(contacts.getListView(), 2);

		Viewer.chooseFromContextMenu(threads, 1, R.string.menu_remove_conversation);
		Viewer.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

		// Both threads are still listed.
		assertEquals(2, threads.getCount());
		assertEquals(new String(before, "UTF-8"), new String(Files.readAllBytes(mFile.toPath()), "UTF-8"));
	}

	/** In a calls backup the contact's calls go, the other contact's stay. */
	@Test
	public void removingAContactFromACallsBackupKeepsTheOtherCalls() throws Exception {
		// A calls backup is written next to the messages backup from setUp.
		File calls = Viewer.write("calls-1.xml", Viewer.CALLS);
		CallsSummaryActivity summary = openViewer("calls-1.xml", CallsSummaryActivity.class);
		ListView contacts = Viewer.waitForRows(summary.getListView(), 2);

		Viewer.chooseFromContextMenu(contacts, 0, R.string.menu_remove_conversation);
		Viewer.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

		Viewer.waitForRows(contacts, 1);
		// The first contact's two calls are gone and the root count drops to 1.
		assertEquals("[calls count=1, call 5550002]", records(calls).toString());
	}

	private static ContactListActivity openViewer() throws Exception {
		return openViewer("sms-1.xml", ContactListActivity.class);
	}

	private static <T extends android.app.Activity> T openViewer(String fileName, Class<T> viewer) throws Exception {
		SelectFileActivity files = Viewer.start(SelectFileActivity.class,
				new Intent(app(), SelectFileActivity.class).putExtra("FileOperation", 3));
		Viewer.tapFile(files, fileName);
		return Viewer.start(viewer, Viewer.nextStarted(files, viewer));
	}

	/** Every element of the file, parsed strictly, with the attribute that tells it apart. */
	private static List<String> records(File file) throws Exception {
		// Android's own pull parser rather than KXmlParser, so a file the app writes badly fails
		// here instead of being read back by the same code that wrote it.
		XmlPullParser parser = android.util.Xml.newPullParser();
		List<String> records = new ArrayList<>();
		try (FileInputStream in = new FileInputStream(file)) {
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				// Roots are recorded with their count, parts with their data (empty when absent),
				// calls with their number and any other element with its address.
				String name = parser.getName();
				if (name.equals("smses") || name.equals("calls")) {
					records.add(name + " count=" + parser.getAttributeValue(null, "count"));
				} else if (name.equals("part")) {
					String data = parser.getAttributeValue(null, "data");
					records.add(name + " " + (data == null ? "" : data));
				} else if (name.equals("call")) {
					records.add(name + " " + parser.getAttributeValue(null, "number"));
				} else if (!name.equals("parts") && !name.equals("addrs")) {
					records.add(name + " " + parser.getAttributeValue(null, "address"));
				}
			}
		}
		return records;
	}
}
