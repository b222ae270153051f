package com.mirazo.SMSBackupRestore.viewer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.LocalFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Backup files in the app's format and the steps a user takes through the viewer screens. */
final class Viewer {

	/** Thread 5550001: two SMS and an MMS with an image; thread 5550002: one SMS, older. */
	static final String MESSAGES = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
			+ "<smses count=\"4\" backup_set=\"set-1\" backup_date=\"1700000900000\">\n"
			+ "<sms protocol=\"0\" address=\"5550002\" date=\"1700000000000\" type=\"1\" body=\"the pizza was cold\" read=\"1\" status=\"-1\" locked=\"0\" date_sent=\"0\" />\n"
			+ "<sms protocol=\"0\" address=\"5550001\" date=\"1700000100000\" type=\"1\" body=\"pizza tonight?\" read=\"1\" status=\"-1\" locked=\"0\" date_sent=\"0\" />\n"
			+ "<sms protocol=\"0\" address=\"5550001\" date=\"1700000200000\" type=\"2\" body=\"Sure, at eight\" read=\"1\" status=\"-1\" locked=\"0\" date_sent=\"0\" />\n"
			+ "<mms date=\"1700000300000\" msg_box=\"1\" read=\"1\" m_type=\"132\" ct_t=\"application/vnd.wap.multipart.related\" text_only=\"0\" address=\"5550001\">"
			+ "<parts><part seq=\"0\" ct=\"text/plain\" chset=\"106\" text=\"Look\" />"
			+ "<part seq=\"1\" ct=\"image/png\" name=\"image.png\" cl=\"image.png\" data=\"iVBORw0KGgo=\" /></parts>"
			+ "<addrs><addr address=\"5550001\" type=\"137\" charset=\"106\" /></addrs></mms>\n"
			+ "</smses>\n";

	/** Two calls with 5550001 and one with 5550002. */
	static final String CALLS = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
			+ "<calls count=\"3\" backup_set=\"set-1\" backup_date=\"1700000900000\">\n"
			+ "<call number=\"5550001\" duration=\"30\" date=\"1700000300000\" type=\"1\" presentation=\"1\" />\n"
			+ "<call number=\"5550002\" duration=\"0\" date=\"1700000400000\" type=\"3\" presentation=\"1\" />\n"
			+ "<call number=\"5550001\" duration=\"75\" date=\"1700000500000\" type=\"2\" presentation=\"1\" />\n"
			+ "</calls>\n";

	private Viewer() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The default backup folder (the app's own folder from Android 11 on). */
	static File write(String fileName, String content) throws IOException {
		File file = new File(app().getFilesDir(), fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (loaders post their results to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** The next activity the screen started, checked to be the expected screen. */
	static Intent nextStarted(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the list to hold count rows. */
	static ListView waitForRows(ListView list, int count) throws InterruptedException {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	/** Taps the row showing the item at the adapter position, as the list would. */
	static void tapRow(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** In the local file tab of a file list screen, taps the file with that name. */
	static void tapFile(FragmentActivity activity, String fileName) throws InterruptedException {
		ListView list = tab(activity, LocalFileListFragment.class).getListView();
		waitFor(() -> positionOf(list, fileName) >= 0);
		tapRow(list, positionOf(list, fileName));
	}

	/** The tab of a file list screen that shows that kind of location. */
	static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
		T fragment = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				fragment = type.cast(f);
			}
		}
		assertNotNull("no " + type.getSimpleName() + " tab", fragment);
		return fragment;
	}

	private static int positionOf(ListView list, String fileName) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof BackupFile && fileName.equals(((BackupFile) item).getFileName())) {
				return i;
			}
		}
		return -1;
	}

	/** Lets the background loaders of list screens finish and their results reach the screen. */
	static void waitForLoaders() throws InterruptedException {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.isAlive() && t.getName().equals("loaderBackground")));
		idle();
	}

	/** Presses an entry of the screen's toolbar menu. */
	static void pressMenu(Activity activity, int itemId) {
		idle();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
		idle();
	}

	/** The toolbar shows the title and subtitle, its search waiting behind its icon; the filter box says it filters the list. */
	static void assertToolbarAndFilter(Activity activity, int filterId) {
		idle();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertFalse(toolbar.getMenu().findItem(R.id.menu_contact_list_search).isActionViewExpanded());
		for (CharSequence text : new CharSequence[] {toolbar.getTitle(), toolbar.getSubtitle()}) {
			View shown = null;
			for (int i = 0; i < toolbar.getChildCount(); i++) {
				View child = toolbar.getChildAt(i);
				if (child instanceof TextView && ((TextView) child).getText().toString().equals(text.toString())) {
					shown = child;
				}
			}
			assertTrue("toolbar hides " + text, shown != null && shown.isShown() && shown.getWidth() > 0);
		}
		SearchView filter = activity.findViewById(filterId);
		assertEquals(app().getString(R.string.layout_filter_list), filter.getQueryHint().toString());
	}

	/** Long-presses the row and picks the context menu entry with that id from the menu Android shows. */
	static void chooseFromContextMenu(ListView list, int position, int itemId) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		idle();
		ListView items = ((android.app.AlertDialog) latestDialog()).getListView();
		items.measure(0, 0);
		items.layout(0, 0, 480, 4000);
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				items.performItemClick(items.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		fail("no such menu entry");
	}

	/** Presses a button of the alert dialog shown last. */
	static void pressDialogButton(int whichButton) {
		((AlertDialog) latestDialog()).getButton(whichButton).performClick();
		idle();
	}

	static String messageOf(Dialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	static Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return dialog;
	}
}
