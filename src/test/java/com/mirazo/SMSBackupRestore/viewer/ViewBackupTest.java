/*
 * Walks the viewing screens over a messages and a calls backup written before each test, with a
 * fake telephony provider and contacts permission granted. Most tests go home, open the file list
 * from the drawer, tap a file and start the viewer from the intent it recorded, then check rows,
 * counts, sorting, filtering and the intents raised by menu actions. Two tests cover temporary
 * backups: one deleted only once its viewer is really closed, and an encrypted zip whose download
 * finishes while the file list is paused, so the password prompt appears when the list resumes.
 */
package com.mirazo.SMSBackupRestore.viewer;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CallsListActivity;
import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.MessageListActivity;
import com.mirazo.SMSBackupRestore.activities.ProtectedListActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.fragments.DriveFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.restore.Backups;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.mirazo.SMSBackupRestore.viewer.Viewer.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewBackupTest {

	@Before
	public void setUp() throws Exception {
		FakeTelephonyProvider.install();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Viewer.write("sms-1.xml", Viewer.MESSAGES);
		Viewer.write("calls-1.xml", Viewer.CALLS);
	}

	/** Home, drawer "View" -> the messages backup -> two threads with their counts -> the first thread's messages in order. */
	@Test
	public void viewingAMessagesBackupListsThreadsAndTheirMessages() throws Exception {
		ContactListActivity contacts = openFromFileList("sms-1.xml", ContactListActivity.class);
		ListView threads = Viewer.waitForRows(contacts.getListView(), 2);
		MessageContactNumbers first = (MessageContactNumbers) threads.getItemAtPosition(0);
		assertEquals("5550001", first.getNumber());
		// Counts come back as display strings: 3 for the first thread and 1 for the second, 4 in
		// all as the subtitle says.
		assertEquals("3", first.getCountForDisplay());
		assertEquals("1", ((MessageContactNumbers) threads.getItemAtPosition(1)).getCountForDisplay());
		assertEquals("4 messages", contacts.getSupportActionBar().getSubtitle().toString());
		Viewer.assertToolbarAndFilter(contacts, R.id.contact_list_filter_searchView);

		Viewer.tapRow(threads, 0);
		MessageListActivity messages = Viewer.start(MessageListActivity.class, Viewer.nextStarted(contacts, MessageListActivity.class));
		ListView list = Viewer.waitForRows(messages.getListView(), 3);
		// Newest first unless the user asked for oldest first.
		assertEquals(1, ((Message) list.getItemAtPosition(0)).getAttachmentsCount());
		// Then the reply, and last the opening question, the oldest of the three.
		assertEquals("Sure, at eight", ((Message) list.getItemAtPosition(1)).getBody());
		assertEquals("pizza tonight?", ((Message) list.getItemAtPosition(2)).getBody());
	}

	/** A damaged backup says so, and closing the message closes the viewer. */
	@Test
	public void damagedBackupIsReported() throws Exception {
		// The file keeps everything before the first mms and then ends inside an unclosed sms tag,
		// so parsing fails partway through.
		Viewer.write("sms-2.xml", Viewer.MESSAGES.substring(0, Viewer.MESSAGES.indexOf("<mms")) + "<sms address=\"55");
		ContactListActivity contacts = openFromFileList("sms-2.xml", ContactListActivity.class);
		// Waiting for the loaders lets the failed load finish and its dialog appear.
		Viewer.waitForLoaders();

		assertEquals(app().getString(R.string.file_corrupt_or_encrypted), Viewer.messageOf(Viewer.latestDialog()));
		Viewer.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming the message finishes the viewer.
		assertTrue(contacts.isFinishing());
	}

	/** The sort menu turns a thread oldest first and the choice stays; tapping the MMS opens its image in a viewer app. */
	@Test
	public void sortOrderAndAttachment() throws Exception {
		ContactListActivity contacts = openFromFileList("sms-1.xml", ContactListActivity.class);
		Viewer.tapRow(Viewer.waitForRows(contacts.getListView(), 2), 0);
		// The intent is kept so the same screen can be started again to see whether the sort
		// choice was kept.
		Intent open = Viewer.nextStarted(contacts, MessageListActivity.class);
		MessageListActivity messages = Viewer.start(MessageListActivity.class, open);
		ListView list = Viewer.waitForRows(messages.getListView(), 3);

		// Sorting by date flips the order: the oldest message comes first and the MMS moves to the
		// last row.
		Viewer.pressMenu(messages, R.id.menu_sort_date);
		assertEquals("pizza tonight?", ((Message) list.getItemAtPosition(0)).getBody());
		assertEquals(1, ((Message) list.getItemAtPosition(2)).getAttachmentsCount());
		// A new activity from the same intent still lists oldest first, so the choice was stored
		// rather than held by the first screen.
		MessageListActivity again = Viewer.start(MessageListActivity.class, open);
		assertEquals("pizza tonight?", ((Message) Viewer.waitForRows(again.getListView(), 3).getItemAtPosition(0)).getBody());

		// Row 2 is the MMS after the flip.
		Viewer.tapRow(list, 2);
		// The test polls until an activity start is recorded.
		Viewer.waitFor(() -> shadowOf(messages).peekNextStartedActivity() != null);
		Intent view = shadowOf(messages).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/png", view.getType());
		// The image goes out as a content URI with its MIME type set, for another app to display.
		assertEquals("content", view.getData().getScheme());
	}

	/** The calls backup -> its contacts with call counts -> one contact's calls. */
	@Test
	public void viewingACallsBackupListsContactsAndTheirCalls() throws Exception {
		CallsSummaryActivity summary = openFromFileList("calls-1.xml", CallsSummaryActivity.class);
		ListView contacts = Viewer.waitForRows(summary.getListView(), 2);
		CallContactNumbers first = (CallContactNumbers) contacts.getItemAtPosition(0);
		assertEquals("5550001", first.getNumber());
		// 5550001 has two calls, listed below as 75 and 30 seconds.
		assertEquals("2", first.getCountForDisplay());
		Viewer.assertToolbarAndFilter(summary, R.id.calls_summary_list_filter_searchView);

		Viewer.tapRow(contacts, 0);
		CallsListActivity calls = Viewer.start(CallsListActivity.class, Viewer.nextStarted(summary, CallsListActivity.class));
		ListView list = Viewer.waitForRows(calls.getListView(), 2);
		assertEquals(75L, ((CallDetail) list.getItemAtPosition(0)).getDuration());
		assertEquals(30L, ((CallDetail) list.getItemAtPosition(1)).getDuration());
	}

	/** The filter box narrows the threads by number; a thread's menu copies, shares, dials and texts its number. */
	@Test
	public void filterBoxAndThreadActions() throws Exception {
		ContactListActivity contacts = openFromFileList("sms-1.xml", ContactListActivity.class);
		ListView threads = Viewer.waitForRows(contacts.getListView(), 2);
		SearchView filter = contacts.findViewById(R.id.contact_list_filter_searchView);
		// Passing false filters without submitting: 0002 matches only 5550002, text matching no
		// number empties the list, and an empty query brings both rows back.
		filter.setQuery("0002", false);
		assertEquals(1, threads.getCount());
		assertEquals("5550002", ((MessageContactNumbers) threads.getItemAtPosition(0)).getNumber());
		filter.setQuery("nobody", false);
		assertEquals(0, threads.getCount());
		filter.setQuery("", false);
		assertEquals(2, threads.getCount());

		// Each action targets row 1, the 5550002 thread, and is checked by its effect: the
		// clipboard, a share chooser, a dial intent and an SMS compose intent.
		Viewer.chooseFromContextMenu(threads, 1, R.string.menu_clipboard);
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5550002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		Viewer.chooseFromContextMenu(threads, 1, R.string.menu_share);
		Intent chooser = shadowOf(contacts).getNextStartedActivity();
		// The share goes through a chooser, so the text is on the intent wrapped in EXTRA_INTENT.
		assertEquals("5550002", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		Viewer.chooseFromContextMenu(threads, 1, R.string.menu_dial_number);
		Intent dial = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550002", dial.getDataString());
		Viewer.chooseFromContextMenu(threads, 1, R.string.menu_send_message);
		Intent text = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("smsto:5550002", text.getDataString());
	}

	/** A downloaded backup opened for printing stays through a rotation, still for printing, and goes when the viewer closes. */
	@Test
	public void temporaryBackupStaysThroughARotationAndGoesWhenTheViewerCloses() throws Exception {
		// The same check runs for the messages viewer and for the calls viewer.
		assertTemporaryBackupKeptUntilClosed(ContactListActivity.class, "sms-3.xml", Viewer.MESSAGES);
		assertTemporaryBackupKeptUntilClosed(CallsSummaryActivity.class, "calls-3.xml", Viewer.CALLS);
	}

	/** An encrypted backup downloaded from Drive while the file list was away asks for its password on return, again after a wrong one, and opens with the right one. */
	@Test
	public void encryptedDownloadFinishedWhileAwayAsksForItsPasswordUntilItOpens() throws Exception {
		File zip = new File(app().getCacheDir(), "sms-3.xml.zip");
		// An encrypted zip of the messages backup is placed in the cache, where the download
		// result below points.
		Files.write(zip.toPath(), Backups.encryptedZip("sms-3.xml", Viewer.MESSAGES, "secret"));
		ActivityController<SelectFileActivity> fileList = openFileList();
		SelectFileActivity files = fileList.get();
		BackupFileListResult downloaded = new BackupFileListResult();
		// The download result lists just that zip.
		downloaded.Files = new ArrayList<>(List.of(new BackupFile(zip.getParent(), zip.getName())));

		// Pausing before reporting the download has it finish while the list is away; the resume
		// is what must raise the password prompt.
		fileList.pause();
		Viewer.tab(files, DriveFileListFragment.class).performActionsOnDownloadComplete(null, downloaded);
		fileList.resume();
		// A wrong password brings the prompt back; the right one opens the backup.
		Backups.enterPassword(files, "wrong");
		Backups.enterPassword(files, "secret");
		Viewer.waitFor(() -> shadowOf(files).peekNextStartedActivity() != null);

		Intent viewer = Viewer.nextStarted(files, ContactListActivity.class);
		// The viewer is told to delete the file once it is finished with it.
		assertTrue(viewer.getBooleanExtra("delete_after_processing_finished", false));
		Viewer.waitForRows(Viewer.start(ContactListActivity.class, viewer).getListView(), 2);
		// Resets the temporary password so later tests start without one.
		ProductHelper.setCurrentTemporaryPassword(null);
	}

	private static <T extends ProtectedListActivity> void assertTemporaryBackupKeptUntilClosed(Class<T> viewer, String fileName, String content) throws Exception {
		File file = Viewer.write(fileName, content);
		BackupFile backup = new BackupFile(file.getParent(), fileName);
		BackupFileHelper.Instance().setFileDetails(app(), backup, null);
		// The title check below confirms the Print operation survived recreation along with the
		// temporary file.
		ActivityController<T> controller = Robolectric.buildActivity(viewer, new Intent(app(), viewer).putExtra("CurrentBackupFile", backup)
				.putExtra("delete_after_processing_finished", true).putExtra("FileOperation", FileOperation.Print)).setup();

		// recreate() mimics a rotation: the old instance is destroyed without finishing, and the
		// file must survive that.
		controller.recreate();
		Viewer.waitForRows(controller.get().getListView(), 2);
		assertTrue(file.exists());
		assertEquals(app().getString(R.string.select_a_conversation), controller.get().getTitle().toString());

		// Only a real finish followed by destroy removes the file.
		controller.get().finish();
		controller.pause().stop().destroy();
		assertFalse(file.exists());
	}

	private static ActivityController<SelectFileActivity> openFileList() {
		MainActivity home = Viewer.start(MainActivity.class, new Intent(app(), MainActivity.class));
		NavigationView drawer = home.findViewById(R.id.drawer_navigationView);
		assertTrue(drawer.getMenu().performIdentifierAction(R.id.drawer_view_menu, 0));
		// The started activity is only recorded, so the test pauses home itself and builds the
		// file list from the recorded intent.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		// Returns the controller rather than the activity, so a test can pause and resume the
		// list.
		return Robolectric.buildActivity(SelectFileActivity.class, Viewer.nextStarted(home, SelectFileActivity.class)).setup();
	}

	private static <T extends android.app.Activity> T openFromFileList(String fileName, Class<T> viewer) throws Exception {
		SelectFileActivity files = openFileList().get();
		Viewer.tapFile(files, fileName);
		return Viewer.start(viewer, Viewer.nextStarted(files, viewer));
	}
}
