package com.mirazo.SMSBackupRestore.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.LocalBackupFolderException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the result, contact and ordering models that the backup, restore, view and file
 * list jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void operationResultCountsAndOutcomes() {
		// A backup of both types: calls all written, messages with one invalid record (partial).
		OperationResult backup = new OperationResult(FileOperation.Backup);
		backup.getCallsResult().setEnabled(true);
		backup.getMessagesResult().setEnabled(true);
		backup.getCallsResult().setSuccessfulCount(3);
		backup.getMessagesResult().incrementSuccessfulCount();
		backup.getMessagesResult().incrementSuccessfulCount();
		backup.getMessagesResult().incrementInvalidCount();

		assertEquals(6, backup.getTotalCount());
		assertEquals(5, backup.getTotalSuccessfulCount());
		assertFalse(backup.hasFailed());
		assertFalse(backup.hasErrors());
		assertEquals("3", backup.getCallsResult().getResultForDisplay(mContext).toString());
		assertEquals("2 successful\n1 invalid", backup.getMessagesResult().getResultForDisplay(mContext).toString());

		// Stored as JSON for the cards and read back, the outcome and the counts stay.
		OperationResult stored = new Gson().fromJson(new Gson().toJson(backup), OperationResult.class);
		assertEquals(5, stored.getTotalSuccessfulCount());
		assertEquals(1, stored.getMessagesResult().getInvalidCount());
		assertFalse(stored.hasFailed());

		// A failed data type fails the operation and its message is among the errors.
		backup.getCallsResult().setFailed(true);
		backup.getCallsResult().setMessage("Could not read the call log");
		assertTrue(backup.hasFailed());
		assertEquals("Failed", backup.getCallsResult().getResultForDisplay(mContext).toString());
		assertEquals("Could not read the call log", backup.getErrors().toString());
		assertTrue(new Gson().fromJson(new Gson().toJson(backup), OperationResult.class).hasFailed());

		// An exception on the local folder fails the operation and marks the local write as failed.
		OperationResult folderFailure = new OperationResult(FileOperation.Backup);
		assertTrue(folderFailure.wasLocalSuccessful());
		folderFailure.setExceptionMessage(new LocalBackupFolderException("Could not write"));
		assertTrue(folderFailure.hasFailed());
		assertFalse(folderFailure.wasLocalSuccessful());
		assertEquals("Could not write", folderFailure.getErrors().toString());

		// A restore of two files adds up the per-file results into the messages total.
		OperationResult restore = new OperationResult(FileOperation.Restore);
		RestoreResult total = (RestoreResult) restore.getMessagesResult();
		total.setEnabled(true);
		for (int file = 0; file < 2; file++) {
			RestoreResult fileResult = new RestoreResult("sms");
			for (int record = 0; record < 3; record++) {
				fileResult.incrementTotalRecords();
				fileResult.incrementRecordsProcessed();
			}
			fileResult.incrementSuccessfulCount();
			fileResult.incrementDuplicates();
			fileResult.incrementInvalidCount();
			fileResult.addInvalidMessage(new Message());
			total.addRestoreResult(fileResult);
		}
		assertEquals(6, total.getTotalRecords());
		assertEquals(2, total.getDuplicates());
		assertEquals(2, total.getInvalidMessages().size());
		assertEquals(4, restore.getTotalCount());
		assertEquals(2, restore.getTotalSuccessfulCount());
		assertFalse(restore.hasFailed());

		// The restore dialog shows the table: in backup, processed, restored, duplicates, invalid.
		TableLayout table = restore.generateOperationResultDialogView(mContext).findViewById(R.id.operation_result_tableLayout);
		List<String> cells = new ArrayList<>();
		collectTexts(table, cells);
		assertTrue(cells.toString(), cells.containsAll(Arrays.asList(
				"Messages", "Records in backup", "6", "Processed", "Restored", "2", "Duplicates skipped", "Invalid", "2  VIEW")));
	}

	@Test
	public void contactNumbersMatchTheSameNumberInAnyFormat() throws Exception {
		// As the call search result screen builds its filter.
		CallContactNumbers calls = new CallContactNumbers();
		calls.addNumber("+1 (555) 123-4567");
		calls.preparePartialMatches();
		assertTrue(calls.containsNumber("+1 (555) 123-4567"));
		assertTrue(calls.containsNumber("5551234567"));
		assertTrue(calls.containsNumber("+15551234567"));
		assertTrue(calls.containsNumber("555-123-4567"));
		assertFalse(calls.containsNumber("5551234568"));
		assertFalse(calls.containsNumber(null));

		// As the message search result screen builds its conversation: the last digits match
		// whatever the prefix (national trunk 0 against the country code).
		MessageContactNumbers messages = new MessageContactNumbers();
		messages.addNumber("07911 123456", "", 0, 0L);
		messages.preparePartialMatches();
		assertTrue(messages.containsNumber("+447911123456"));
		assertTrue(messages.containsNumber("00447911123456"));
		assertFalse(messages.containsNumber("+447911123457"));

		// Short numbers only match in full, group and alphanumeric addresses only as written.
		MessageContactNumbers shortCode = new MessageContactNumbers("", "12345", "", 1, 1L);
		shortCode.addNumber("Bank", "", 0, 0L);
		shortCode.addNumber("111~222", "", 0, 0L);
		assertTrue(shortCode.containsNumber("12345"));
		assertFalse(shortCode.containsNumber("912345"));
		assertTrue(shortCode.containsNumber("Bank"));
		assertFalse(shortCode.containsNumber("Bank2"));
		assertTrue(shortCode.containsNumber("111~222"));
		assertFalse(shortCode.containsNumber("111"));

		// A number added after the partial matches were prepared is matched too, also in a copy
		// that travelled through an intent.
		messages.addNumber("+33 6 12 34 56 78", "later", 2, 5L);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(messages);
		MessageContactNumbers received = (MessageContactNumbers) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertTrue(received.containsNumber("0612345678"));
		assertTrue(received.containsNumber("+447911123456"));
		assertEquals(2, received.getCount());
		assertEquals("later", received.getBody());
	}

	@Test
	public void comparersOrder() {
		BackupFile older = new BackupFile("/backups", "b.xml", 100, false);
		BackupFile newer = new BackupFile("/backups", "A.xml", 200, false);
		BackupFile sameDate = new BackupFile("/backups", "c.xml", 200, false);
		BackupFile folder = new BackupFile("/backups", "z", 50, true);
		List<BackupFile> files = new ArrayList<>(Arrays.asList(older, folder, sameDate, newer));

		// The file list's sort orders: 1 name ascending (ignoring case), 2 name descending, 3 date
		// ascending, 4 and unset date descending, equal dates by name.
		assertOrder(files, new BackupFileComparer(1), newer, older, sameDate, folder);
		assertOrder(files, new BackupFileComparer(2), folder, sameDate, older, newer);
		assertOrder(files, new BackupFileComparer(3), folder, older, newer, sameDate);
		assertOrder(files, new BackupFileComparer(4), sameDate, newer, older, folder);
		assertOrder(files, new BackupFileComparer(0), sameDate, newer, older, folder);
		assertOrder(files, new BackupFileComparer(4, true), folder, sameDate, newer, older);

		// Selected files are found again by binary search: cloud files by id, local ones by path.
		BackupFileComparerForSelection selection = new BackupFileComparerForSelection();
		List<BackupFile> selected = new ArrayList<>(Arrays.asList(newer, sameDate, older));
		Collections.sort(selected, selection);
		assertTrue(Collections.binarySearch(selected, new BackupFile("/backups/", "b.xml"), selection) >= 0);
		assertTrue(Collections.binarySearch(selected, new BackupFile("/backups", "d.xml"), selection) < 0);
		List<BackupFile> selectedCloud = new ArrayList<>();
		for (String id : new String[]{"id-3", "id-1", "id-2"}) {
			BackupFile cloudFile = new BackupFile("/" + id, "sms.xml");
			cloudFile.setCloudId(id);
			selectedCloud.add(cloudFile);
		}
		Collections.sort(selectedCloud, selection);
		BackupFile sameCloudFile = new BackupFile("/elsewhere", "renamed.xml");
		sameCloudFile.setCloudId("id-2");
		assertEquals(1, Collections.binarySearch(selectedCloud, sameCloudFile, selection));

		// Contacts group by id ignoring case, contacts without an id first.
		List<BackupContact> contacts = new ArrayList<>();
		for (String id : new String[]{"b", null, "A", "a", "B"}) {
			BackupContact contact = new MessageContact();
			contact.setId(id);
			contacts.add(contact);
		}
		Collections.sort(contacts, new ContactIdComparer());
		List<String> ids = new ArrayList<>();
		for (BackupContact contact : contacts) {
			ids.add(contact.getId() == null ? null : contact.getId().toLowerCase());
		}
		assertEquals(Arrays.asList(null, "a", "a", "b", "b"), ids);

		// Calls and messages of a conversation are shown oldest first.
		List<CallDetail> calls = new ArrayList<>();
		List<Message> messages = new ArrayList<>();
		for (long date : new long[]{30, 10, 20}) {
			CallDetail call = new CallDetail();
			call.setDate(date);
			calls.add(call);
			Message message = new Message();
			message.setDate(date);
			messages.add(message);
		}
		Collections.sort(calls, new CallDetailComparerAscending());
		Collections.sort(messages, new MessageComparerAscending());
		assertArrayEquals(new long[]{10, 20, 30}, new long[]{calls.get(0).getDate(), calls.get(1).getDate(), calls.get(2).getDate()});
		assertArrayEquals(new long[]{10, 20, 30}, new long[]{messages.get(0).getDate(), messages.get(1).getDate(), messages.get(2).getDate()});
	}

	private static void assertOrder(List<BackupFile> files, BackupFileComparer comparer, BackupFile... expected) {
		List<BackupFile> sorted = new ArrayList<>(files);
		Collections.sort(sorted, comparer);
		assertEquals(Arrays.asList(expected), sorted);
	}

	private static void collectTexts(android.view.ViewGroup group, List<String> texts) {
		for (int index = 0; index < group.getChildCount(); index++) {
			android.view.View child = group.getChildAt(index);
			if (child instanceof TextView) {
				texts.add(((TextView) child).getText().toString());
			} else if (child instanceof android.view.ViewGroup && child.getVisibility() == android.view.View.VISIBLE) {
				collectTexts((android.view.ViewGroup) child, texts);
			}
		}
	}
}
