/*
 * Checks that the conversation chosen in ConversationListActivity limits the backup to that
 * thread. The first test opens the list from CreateBackupActivity, waits for it to load and ticks
 * one thread. It then closes the list, resumes the backup screen, runs a backup and reads the
 * file. The second test checks that pausing the list before it has loaded leaves the stored
 * selection untouched.
 */
package com.mirazo.SMSBackupRestore.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ConversationListActivity;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.models.Conversation;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Conversations ticked in ConversationListActivity (opened from the backup screen) are the only
 * ones whose messages are backed up.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectedConversationsBackupTest {

	private Application mApp;
	private File mFolder;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		FakeTelephonyProvider.install();
		BackupTestSupport.grantBackupPermissions(mApp);
		mFolder = BackupTestSupport.chooseInternalFolder(mApp);
	}

	@Test
	public void backsUpOnlyTheChosenConversation() throws Exception {
		FakeTelephonyProvider.addSms("+15550001", "Keep one", 1_700_000_000_000L, 1);
		FakeTelephonyProvider.addSms("+15550002", "Leave out", 1_700_000_100_000L, 1);
		FakeTelephonyProvider.addSms("+15550001", "Keep two", 1_700_000_200_000L, 2);
		FakeTelephonyProvider.addMms("+15550003", "Leave out too", null, 1_700_000_300L);
		// Both +15550001 messages are expected in the backup, so they share this thread, the
		// thread of the first SMS row.
		long chosenThread = FakeTelephonyProvider.rows("sms", "_id").get(0).getAsLong("thread_id");

		ActivityController<CreateBackupActivity> createController = Robolectric.buildActivity(CreateBackupActivity.class).setup();
		CreateBackupActivity createBackup = createController.get();
		createBackup.findViewById(R.id.create_backup_selected_conversations_switch).performClick();
		// Turning on selected conversations and tapping change starts ConversationListActivity,
		// and pausing the backup screen stands in for leaving it.
		createBackup.findViewById(R.id.create_backup_conversations_change_selected_textView).performClick();
		createController.pause();

		ActivityController<ConversationListActivity> listController = Robolectric.buildActivity(ConversationListActivity.class,
				shadowOf(mApp).getNextStartedActivity()).setup();
		ListView list = listController.get().getListView();
		// The list loads off the main thread, so this polls for up to 10 seconds and idles the
		// main looper to deliver the result; the three seeded numbers give three conversations.
		long deadline = SystemClock.uptimeMillis() + 10_000;
		while (list.getAdapter().getCount() < 3 && SystemClock.uptimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, list.getAdapter().getCount());
		for (int position = 0; position < 3; position++) {
			// Clicks only the item for the chosen thread, whatever position it was loaded in.
			if (((Conversation) list.getAdapter().getItem(position)).getThreadId() == chosenThread) {
				shadowOf(list).performItemClick(position);
			}
		}
		// The list is closed fully before the backup screen resumes, and the resumed screen then
		// shows one conversation selected.
		listController.pause().stop().destroy();

		createController.resume();
		assertEquals(mApp.getResources().getQuantityString(R.plurals.number_of_conversations_selected, 1, 1),
				((TextView) createBackup.findViewById(R.id.create_backup_conversations_selected_textView)).getText().toString());
		createBackup.findViewById(R.id.create_backup_now_textView).performClick();
		BackupTestSupport.clickPositive(createBackup, "confirm_local_only");
		BackupTestSupport.runStartedBackupService(mApp);

		File smsFile = BackupTestSupport.onlyFile(mFolder, "sms-");
		// The two SMS from the chosen thread make a count of 2; the other SMS and the MMS are left
		// out.
		assertEquals("2", BackupTestSupport.rootAttribute(smsFile, "count"));
		List<Map<String, String>> sms = BackupTestSupport.records(smsFile, "sms");
		assertEquals(2, sms.size());
		assertEquals("Keep one", sms.get(0).get("body"));
		assertEquals("Keep two", sms.get(1).get("body"));
		assertTrue(BackupTestSupport.records(smsFile, "mms").isEmpty());
	}

	/** Paused at the permission prompt, before any conversation is loaded, the list keeps the stored selection. */
	@Test
	public void pausingBeforeTheListIsLoadedKeepsTheStoredSelection() {
		// Without READ_SMS the list stops at the permission prompt and never loads any
		// conversations.
		shadowOf(mApp).denyPermissions(Manifest.permission.READ_SMS);
		PreferenceHelper.setStringPreference(mApp, "Selected Conversations", "5");

		Robolectric.buildActivity(ConversationListActivity.class).setup().pause();

		// The pause did not overwrite the stored "5" with the empty selection of the unloaded
		// list.
		assertEquals("5", PreferenceHelper.getStringPreference(mApp, "Selected Conversations"));
	}
}
