/*
 * Drives printing end to end under Robolectric, with the PrintHost shadows standing in for the
 * print service and the WebView. Before each test a fake telephony provider and a messages backup
 * are set up; the test walks the screens to a thread or contact, picks print, and polls until the
 * print shadow records a job. The recorded page HTML is then checked for the chosen thread's text
 * and for the absence of the other thread's.
 */
package com.mirazo.SMSBackupRestore.viewer;

import android.content.Intent;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.PrintActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.mirazo.SMSBackupRestore.viewer.Viewer.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintHost.PrintService.class, PrintHost.LoadingWebView.class})
public class PrintConversationTest {

	private File mFile;

	@Before
	public void setUp() throws Exception {
		FakeTelephonyProvider.install();
		// The job and page lists are static and outlive a test, so they are emptied before each
		// one.
		PrintHost.sJobs.clear();
		PrintHost.sPages.clear();
		mFile = Viewer.write("sms-1.xml", Viewer.MESSAGES);
	}

	/** Drawer "Print" -> the backup -> tap a thread: a print job with that thread's messages goes to the print service. */
	@Test
	public void printingAThreadStartsAPrintJobWithItsMessages() throws Exception {
		ContactListActivity contacts = openPrintViewer();
		ListView threads = Viewer.waitForRows(contacts.getListView(), 2);

		Viewer.tapRow(threads, 1);
		// The test polls until a job appears rather than asserting right after the tap.
		Viewer.waitFor(() -> !PrintHost.sJobs.isEmpty());

		// Exactly one job, named after the app.
		assertEquals("[" + app().getString(R.string.app_name) + " Document]", PrintHost.sJobs.toString());
		String page = PrintHost.sPages.get(0);
		assertTrue(page, page.contains("the pizza was cold"));
		// The second thread's page holds its own message and not the first thread's, so only the
		// tapped thread was rendered.
		assertTrue(page, !page.contains("pizza tonight?"));
	}

	/** A calls viewer's menu "Print" hands that contact's calls to the print service. */
	@Test
	public void printingFromACallsViewerMenu() throws Exception {
		Viewer.write("calls-1.xml", Viewer.CALLS);
		SelectFileActivity files = Viewer.start(SelectFileActivity.class,
				new Intent(app(), SelectFileActivity.class).putExtra("FileOperation", 3));
		Viewer.tapFile(files, "calls-1.xml");
		CallsSummaryActivity summary = Viewer.start(CallsSummaryActivity.class, Viewer.nextStarted(files, CallsSummaryActivity.class));
		ListView contacts = Viewer.waitForRows(summary.getListView(), 2);

		Viewer.chooseFromContextMenu(contacts, 1, R.string.menu_print);
		Viewer.waitFor(() -> !PrintHost.sJobs.isEmpty());

		String page = PrintHost.sPages.get(0);
		// The second contact's number appears on the page and the first contact's does not.
		assertTrue(page, page.contains("5550002") && !page.contains("5550001"));
	}

	/** A backup that can no longer be read says so instead of printing. */
	@Test
	public void unreadableBackupReportsThePrintFailure() throws Exception {
		ContactListActivity contacts = openPrintViewer();
		ListView threads = Viewer.waitForRows(contacts.getListView(), 2);
		// Deleting the file after the thread list has loaded makes the later read for printing
		// fail.
		assertTrue(mFile.delete());

		Viewer.tapRow(threads, 0);
		Viewer.waitFor(() -> {
			String message = Viewer.messageOf(Viewer.latestDialog());
			// The placeholder is stripped from the failure string so only its fixed prefix is
			// compared with the dialog text.
			return message != null && message.startsWith(app().getString(R.string.print_failed).replace("%1$s", "").trim());
		});
		// No job reaches the print service when the read fails.
		assertTrue(PrintHost.sJobs.isEmpty());
	}

	private static ContactListActivity openPrintViewer() throws Exception {
		MainActivity home = Viewer.start(MainActivity.class, new Intent(app(), MainActivity.class));
		NavigationView drawer = home.findViewById(R.id.drawer_navigationView);
		assertTrue(drawer.getMenu().performIdentifierAction(R.id.drawer_print_menu, 0));
		// The started activity is only recorded, so the test pauses home itself and starts
		// PrintActivity from the recorded intent.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		PrintActivity files = Viewer.start(PrintActivity.class, Viewer.nextStarted(home, PrintActivity.class));
		Viewer.tapFile(files, "sms-1.xml");
		return Viewer.start(ContactListActivity.class, Viewer.nextStarted(files, ContactListActivity.class));
	}
}
