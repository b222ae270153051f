/*
 * Checks that choosing a backup in send mode of the file picker shares it: the test writes a
 * backup into the default folder, opens the picker with the send-mode extras, finds the local list
 * fragment and clicks the row holding the file. It then unwraps the chooser intent and reads the
 * shared stream back through the app's content provider to compare it with what was written.
 */
package com.mirazo.SMSBackupRestore.files;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.fragments.LocalFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.restore.Backups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import static com.mirazo.SMSBackupRestore.restore.Backups.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendBackupJobTest {

	/** The file list's Send opens the list in send mode; tapping a backup starts a share chooser with the file's content Uri. */
	@Test
	public void tappingABackupInSendModeSharesItThroughTheFileProvider() throws Exception {
		String folder = Backups.preparePhone();
		Backups.write(folder, "sms-1.xml", Backups.MESSAGES);
		// These extras are the ones the file list's Send uses to open the picker in send mode,
		// starting in the folder just written to.
		Intent sendMode = new Intent(app(), SelectFileActivity.class)
				.putExtra("FileOperation", 1)
				.putExtra("InitialFolder", new BackupFolder(folder, folder));
		SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class, sendMode).setup().get();
		Backups.idle();
		LocalFileListFragment local = null;
		// The last LocalFileListFragment found wins; if none is found, local stays null and the
		// next line throws.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof LocalFileListFragment) {
				local = (LocalFileListFragment) fragment;
			}
		}
		ListView list = local.getListView();
		// The list fills in the background; more than one row must be present because the search
		// below starts at row 1.
		Backups.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		int row = 1;
		while (!"sms-1.xml".equals(((BackupFile) list.getItemAtPosition(row)).getFileName())) {
			row++;
		}

		// The click passes a null view, so the click handling must rely only on the position and
		// id.
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		Backups.idle();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Even a single file is sent with ACTION_SEND_MULTIPLE, so its Uri is the first entry of a
		// list.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		Uri uri = streams.get(0);
		assertEquals("content", uri.getScheme());
		assertEquals("com.mirazo.SMSBackupRestore.provider", uri.getAuthority());
		try (InputStream in = app().getContentResolver().openInputStream(uri)) {
			// The \A delimiter makes the scanner return the whole stream as one token, so the
			// shared content must equal MESSAGES byte for byte.
			assertEquals(Backups.MESSAGES, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}
}
