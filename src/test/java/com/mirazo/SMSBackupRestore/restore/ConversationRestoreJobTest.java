/*
 * Drives the two viewer screens from a written backup file to a finished restore, and checks that
 * the context-menu restore on one list row brings back only that row's number. Each test writes
 * one backup and fills in its details through BackupFileHelper. It opens the viewer with the file
 * as an extra, then calls pressRestoreConversation, which waits for the list, long-presses the
 * matching row and uses clickMenuItem to choose the item. The messages test also becomes the
 * default SMS app before running the started service; the calls test goes straight to the service.
 * Results are read back from FakeTelephonyProvider tables.
 */
package com.mirazo.SMSBackupRestore.restore;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.mirazo.SMSBackupRestore.restore.Backups.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationRestoreJobTest {

	/** Viewing a backup, the user long-presses contact 5550001 and picks "Restore conversation": only that contact's messages come back. */
	@Test
	public void restoreConversationFromTheViewerRestoresOnlyThatContact() throws Exception {
		String folder = Backups.preparePhone();
		Backups.write(folder, "sms-1.xml", Backups.MESSAGES);
		BackupFile file = new BackupFile(folder, "sms-1.xml");
		// The details are filled in on the same BackupFile object that is then put into the
		// intent, so the viewer receives the file in that state.
		BackupFileHelper.Instance().setFileDetails(app(), file, null);
		// The viewer is opened with the file, the "delete_after_processing_finished" flag set to
		// false, and the "FileOperation" value the restore tests use.
		Intent intent = new Intent(app(), ContactListActivity.class)
				.putExtra("CurrentBackupFile", file)
				.putExtra("delete_after_processing_finished", false)
				.putExtra("FileOperation", 3);
		// setup() takes the activity through create, start and resume, so its list is built before
		// the row is pressed.
		ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();

		// The press comes first; becoming the default SMS app and running the service follow, and
		// only then are the tables read.
		pressRestoreConversation(activity, activity.getListView(), "5550001");
		Backups.becomeDefaultSmsApp(activity);
		Backups.runStartedService();

		List<ContentValues> sms = FakeTelephonyProvider.rows("sms", null);
		// The full restore yields two SMS (one to 5550002) and one MMS whose address is 5550001.
		// Restoring the 5550001 conversation must therefore leave exactly one SMS and one pdu row.
		assertEquals(1, sms.size());
		assertEquals("5550001", sms.get(0).getAsString("address"));
		assertEquals(1, FakeTelephonyProvider.rows("pdu", null).size());
	}

	/** The calls viewer restores the calls with one number only (no default SMS app needed). */
	@Test
	public void restoreConversationFromTheCallsViewerRestoresOnlyThatNumber() throws Exception {
		String folder = Backups.preparePhone();
		Backups.write(folder, "calls-1.xml", Backups.CALLS);
		BackupFile file = new BackupFile(folder, "calls-1.xml");
		BackupFileHelper.Instance().setFileDetails(app(), file, null);
		Intent intent = new Intent(app(), CallsSummaryActivity.class)
				.putExtra("CurrentBackupFile", file)
				.putExtra("delete_after_processing_finished", false)
				.putExtra("FileOperation", 3);
		CallsSummaryActivity activity = Robolectric.buildActivity(CallsSummaryActivity.class, intent).setup().get();

		// There is no becomeDefaultSmsApp step here, because a calls-only restore does not need
		// it.
		pressRestoreConversation(activity, activity.getListView(), "5550002");
		Backups.runStartedService();

		List<ContentValues> calls = FakeTelephonyProvider.rows("calls", null);
		assertEquals(1, calls.size());
		assertEquals("5550002", calls.get(0).getAsString("number"));
	}

	/** Long-presses the row of the number and picks "Restore conversation" in the context menu. */
	private static void pressRestoreConversation(Activity activity, ListView list, String number) {
		// The backup holds two numbers, so the list must show both rows before any choice is made.
		// The row pick below only tells row 0 from row 1.
		Backups.waitFor(() -> list.getAdapter().getCount() == 2);
		// Robolectric does not lay out list children by itself; populateItems creates them so that
		// getChildAt returns a view to long-press.
		shadowOf(list).populateItems();
		// If row 0 is not the wanted number, row 1 is taken without checking it.
		int row = number.equals(((ContactNumbers) list.getItemAtPosition(0)).getNumber()) ? 0 : 1;
		list.getChildAt(row).performLongClick();
		// The context menu shows up as the latest dialog, and its item is found by its localized
		// title rather than by position.
		clickMenuItem(ShadowDialog.getLatestDialog(), activity.getString(R.string.menu_restore_conversation));
	}

	private static void clickMenuItem(Dialog menuDialog, String title) {
		// The menu is read as a platform AlertDialog; any other dialog type would fail here with a
		// ClassCastException.
		ListView items = ((android.app.AlertDialog) menuDialog).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Each item is turned into a String first, so CharSequence titles match the plain
			// title text.
			if (title.contentEquals(String.valueOf(items.getItemAtPosition(i)))) {
				items.performItemClick(null, i, items.getItemIdAtPosition(i));
				// Idling lets the work posted by the click run before the caller goes on.
				Backups.idle();
				return;
			}
		}
		// No item carried the title, so the test fails with the title it looked for.
		throw new AssertionError("no menu item " + title);
	}
}
