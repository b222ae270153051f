/*
 * Tests the search screen reached from the file list: a messages and a calls backup are written
 * before each test, a file is ticked in the search list, and submitting a query through the action
 * bar's SearchView starts a result screen that the test launches from the recorded intent.
 * Messages are matched by body, calls by number. The tests check the result rows, the empty
 * result, the dialog shown when no file is ticked, and that records lacking the searched field are
 * skipped while the rest of the file is still searched.
 */
package com.mirazo.SMSBackupRestore.viewer;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.SearchView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CallsSearchResultActivity;
import com.mirazo.SMSBackupRestore.activities.MessageListActivity;
import com.mirazo.SMSBackupRestore.activities.MessagesSearchResultActivity;
import com.mirazo.SMSBackupRestore.activities.SearchActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mirazo.SMSBackupRestore.viewer.Viewer.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchBackupsTest {

	@Before
	public void setUp() throws Exception {
		FakeTelephonyProvider.install();
		Viewer.write("sms-1.xml", Viewer.MESSAGES);
		Viewer.write("calls-1.xml", Viewer.CALLS);
	}

	/** File list "Search" -> tick the messages backup -> search a word in two messages -> both listed -> view one's conversation. */
	@Test
	public void searchListsTheMatchingMessagesAndOpensTheirConversation() throws Exception {
		SearchActivity search = openSearch();
		tickFile(search, "sms-1.xml");
		// The query is upper case yet finds lower-case bodies, so matching ignores case.
		MessagesSearchResultActivity results = submit(search, "PIZZA", MessagesSearchResultActivity.class);
		ListView list = Viewer.waitForRows(results.getListView(), 2);
		assertEquals("pizza tonight?", ((Message) list.getItemAtPosition(0)).getBody());
		assertEquals("the pizza was cold", ((Message) list.getItemAtPosition(1)).getBody());

		// Viewing the first result opens its thread, which holds three messages.
		Viewer.chooseFromContextMenu(list, 0, R.string.menu_view_conversation);
		MessageListActivity conversation = Viewer.start(MessageListActivity.class, Viewer.nextStarted(results, MessageListActivity.class));
		Viewer.waitForRows(conversation.getListView(), 3);
	}

	/** A word found nowhere lists nothing; a calls backup is searched by number; nothing ticked asks for a file. */
	@Test
	public void searchRules() throws Exception {
		SearchActivity search = openSearch();
		tickFile(search, "sms-1.xml");
		MessagesSearchResultActivity none = submit(search, "anchovies", MessagesSearchResultActivity.class);
		// With no matches there are no rows to wait for, so the test waits for the loaders to
		// finish before checking that the count is zero.
		Viewer.waitForLoaders();
		assertEquals(0, none.getListView().getCount());

		search = openSearch();
		tickFile(search, "calls-1.xml");
		CallsSearchResultActivity calls = submit(search, "5550001", CallsSearchResultActivity.class);
		ListView list = Viewer.waitForRows(calls.getListView(), 2);
		// The first result is the 75-second call.
		assertEquals(75L, ((CallDetail) list.getItemAtPosition(0)).getDuration());
		// The number has no contact: the row shows the number, not "(Unknown)"
		assertEquals("5550001", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.call_details_number_textView)).getText().toString());

		search = openSearch();
		// Submitting with nothing ticked shows a dialog asking for a file and starts no result
		// screen.
		searchView(search).setQuery("pizza", true);
		Viewer.idle();
		assertEquals(app().getString(R.string.select_file_to_be_searched), Viewer.messageOf(Viewer.latestDialog()));
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	/** A message without a body and a call without a number are passed over, and the rest of each file is still searched. */
	@Test
	public void recordsWithoutBodyOrNumberArePassedOver() throws Exception {
		// An SMS with no body is placed before the first existing one; the search must skip it and
		// still find both pizza messages.
		Viewer.write("sms-1.xml", Viewer.MESSAGES.replaceFirst("<sms ", "<sms protocol=\"0\" address=\"5550003\" date=\"1699999000000\" type=\"1\" read=\"1\" /><sms "));
		// Likewise a call with no number is placed before the first existing call.
		Viewer.write("calls-1.xml", Viewer.CALLS.replaceFirst("<call ", "<call duration=\"5\" date=\"1699999000000\" type=\"1\" presentation=\"1\" /><call "));

		SearchActivity search = openSearch();
		tickFile(search, "sms-1.xml");
		Viewer.waitForRows(submit(search, "pizza", MessagesSearchResultActivity.class).getListView(), 2);

		search = openSearch();
		tickFile(search, "calls-1.xml");
		// Two rows mean the calls after the numberless one were still read.
		Viewer.waitForRows(submit(search, "5550001", CallsSearchResultActivity.class).getListView(), 2);
	}

	private static SearchActivity openSearch() throws Exception {
		SelectFileActivity files = Viewer.start(SelectFileActivity.class,
				new Intent(app(), SelectFileActivity.class).putExtra("FileOperation", 3));
		Viewer.waitForLoaders();
		Viewer.pressMenu(files, R.id.select_file_menu_search);
		SearchActivity search = Viewer.start(SearchActivity.class, Viewer.nextStarted(files, SearchActivity.class));
		Viewer.waitForLoaders();
		return search;
	}

	private static void tickFile(SearchActivity search, String fileName) {
		ListView list = search.getListView();
		// Looks for the row by file name and taps it; an unknown name fails the test rather than
		// tapping nothing.
		for (int i = 0; i < list.getCount(); i++) {
			if (fileName.equals(((com.mirazo.SMSBackupRestore.models.BackupFile) list.getItemAtPosition(i)).getFileName())) {
				Viewer.tapRow(list, i);
				return;
			}
		}
		throw new AssertionError("no file " + fileName);
	}

	private static SearchView searchView(SearchActivity search) {
		return (SearchView) search.getSupportActionBar().getCustomView();
	}

	private static <T extends android.app.Activity> T submit(SearchActivity search, String text, Class<T> resultScreen) {
		// Passing true submits the query as a press of search would; idle() then lets queued work
		// run before the started intent is read.
		searchView(search).setQuery(text, true);
		Viewer.idle();
		return Viewer.start(resultScreen, Viewer.nextStarted(search, resultScreen));
	}
}
