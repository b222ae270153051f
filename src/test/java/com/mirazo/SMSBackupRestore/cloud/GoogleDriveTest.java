/*
 * Covers Google Drive in three independent tests. The first runs with Play Services reported as
 * available: it follows the authenticate click through the access type dialog to Google's account
 * picker and feeds back a chosen account. The second runs without that shadow and checks that no
 * picker starts and that a dialog is shown instead. The third points GoogleDriveHelper at a
 * LocalDriveServer through a Drive client built on the server's root URL with a fixed bearer
 * token. It then runs a real backup and checks folder creation, the folder picker's Drive tab,
 * download and trashing, and that an upload is refused once the server expects a different token.
 */
package com.mirazo.SMSBackupRestore.cloud;

import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.idle;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.startNextActivity;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.activities.DriveSetupActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.fragments.DriveFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudUploader;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive. Sign-in starts Google's account picker from the setup screen; a backup is
 * uploaded through CloudUploader and the Drive helper, then listed, downloaded and deleted, against
 * a local Drive API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
	/**
	 * Used both as the AccountManager account and in the picker result, so the stored
	 * drive_account can be compared with it.
	 */
	private static final String ACCOUNT = "me@example.test";

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		FakeTelephonyProvider.install();
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET, Manifest.permission.GET_ACCOUNTS);
		// Backups are written under the app's internal folder and kept locally, as in the e-mail
		// test.
		PreferenceHelper.setStringPreference(mApp, "Backup Folder", BackupFileHelper.Instance().getInternalAppFolder(mApp));
		PreferenceHelper.setBooleanPreference(mApp, "keep_backups_locally", true);
	}

	@Test
	@Config(shadows = ShadowPlayServicesAvailable.class)
	public void setupScreenSignsInThroughGoogleAccountPicker() {
		CreateBackupActivity createBackup = Robolectric.buildActivity(CreateBackupActivity.class,
				new Intent(mApp, CreateBackupActivity.class)).setup().get();
		createBackup.findViewById(R.id.create_backup_drive_configure_textView).performClick();
		DriveSetupActivity setup = startNextActivity(mApp, DriveSetupActivity.class);

		setup.findViewById(R.id.drive_authenticate_textView).performClick();
		idle();
		// Full access is preselected in the access type dialog
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The picker is started for a result, so it is read from the setup activity's shadow
		// rather than from the application's.
		ShadowActivity.IntentForResult picker = shadowOf(setup).getNextStartedActivityForResult();
		// Google's account picker, for Google accounts
		assertEquals(29, picker.requestCode);
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
		assertEquals("com.google", picker.intent.getStringArrayExtra("allowableAccountTypes")[0]);

		// Returns the picked account as a RESULT_OK answer to the setup screen, which must then
		// save the account name.
		shadowOf(setup).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
		idle();
		assertEquals(ACCOUNT, PreferenceHelper.getStringPreference(mApp, "drive_account"));
		// The positive button was pressed with full access still selected, so own-files-only
		// access must be off.
		assertFalse(PreferenceHelper.getBooleanPreference(mApp, "drive_own_files_access_only"));
	}

	@Test
	public void withoutPlayServicesSignInIsNotStarted() {
		DriveSetupActivity setup = Robolectric.buildActivity(DriveSetupActivity.class,
				new Intent(mApp, DriveSetupActivity.class)).setup().get();
		setup.findViewById(R.id.drive_authenticate_textView).performClick();
		idle();
		// Without the Play Services shadow, no activity is started for a result and a dialog is
		// left showing.
		assertNull(shadowOf(setup).getNextStartedActivityForResult());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backupIsUploadedListedDownloadedAndDeletedOnDrive() throws Exception {
		// The server is stopped in finally, so a failed assertion does not leave it listening.
		LocalDriveServer server = new LocalDriveServer();
		try {
			// The account is registered and the preferences mark Drive as signed in, with folder
			// SMS, and chosen for sending, so the backup goes to Drive without any sign-in screen.
			shadowOf(AccountManager.get(mApp)).addAccount(new Account(ACCOUNT, "com.google"));
			PreferenceHelper.setBooleanPreference(mApp, "drive_authenticated", true);
			PreferenceHelper.setStringPreference(mApp, "drive_account", ACCOUNT);
			PreferenceHelper.setStringPreference(mApp, "drive_folder", "SMS");
			PreferenceHelper.setBooleanPreference(mApp, "send_backup_drive", true);
			GoogleDriveHelper drive = GoogleDriveHelper.getInstance();
			// Every request carries the header Bearer good-token, which matches LocalDriveServer's
			// default acceptedToken.
			HttpRequestInitializer credential = request -> request.getHeaders().setAuthorization("Bearer good-token");
			// The helper gets a Drive client whose root URL is the local server, so all of the
			// helper's Drive calls go there.
			drive.initialize(mApp, credential,
					new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
							.setRootUrl(server.rootUrl()).setApplicationName("test").build());

			FakeTelephonyProvider.addSms("+15550001", "Hello there", 1_700_000_000_000L, 1);
			FakeTelephonyProvider.addCall("+15550004", 1_700_000_400_000L, 65, 1);
			CreateBackupActivity createBackup = Robolectric.buildActivity(CreateBackupActivity.class,
					new Intent(mApp, CreateBackupActivity.class)).setup().get();
			createBackup.findViewById(R.id.create_backup_now_textView).performClick();
			idle();
			// Runs the service that the backup click queued, which uploads both backup files.
			runStartedBackupService();

			// Uploaded into the folder the user chose, which was created
			String folderId = PreferenceHelper.getStringPreference(mApp, "drive_folder_id");
			assertEquals("SMS", server.files.get(folderId).name);

			// The Drive tab of the folder picker, opened from the setup screen, lists the folder
			DriveSetupActivity setup = Robolectric.buildActivity(DriveSetupActivity.class,
					new Intent(mApp, DriveSetupActivity.class)).setup().get();
			setup.findViewById(R.id.drive_change_folder_textView).performClick();
			ShadowActivity.IntentForResult picker = shadowOf(setup).getNextStartedActivityForResult();
			// SelectFileActivity is built from the intent that the change-folder click started for
			// a result.
			SelectFileActivity selectFile = Robolectric.buildActivity(SelectFileActivity.class, picker.intent).setup().get();
			DriveFileListFragment driveTab = null;
			// The Drive tab is found by type among the activity's fragments; if several matched,
			// the last one would be kept.
			for (Fragment fragment : selectFile.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof DriveFileListFragment) {
					driveTab = (DriveFileListFragment) fragment;
				}
			}
			ListView driveList = driveTab.getListView();
			// The list fills in the background; the wait ends once it holds more rows than header
			// views, that is, at least one file.
			waitFor("the Drive tab's list", () -> driveList.getAdapter() != null && driveList.getAdapter().getCount() > driveList.getHeaderViewsCount());
			List<String> names = new ArrayList<>();
			BackupFile calls = null;
			// Rows start after the header views, and each item is a BackupFile; the calls file is
			// kept for the download and delete steps.
			for (int i = driveList.getHeaderViewsCount(); i < driveList.getAdapter().getCount(); i++) {
				BackupFile file = (BackupFile) driveList.getAdapter().getItem(i);
				names.add(file.getFileName().replaceAll("-\\d+", ""));
				if (file.getFileName().startsWith("calls")) {
					calls = file;
				}
			}
			Collections.sort(names);
			assertEquals(List.of("calls.xml", "sms.xml"), names);

			// The listed calls file must report calls and a record count of one, matching the
			// single call added above.
			assertTrue(calls.hasCalls());
			assertEquals(1, calls.getRecordCount());
			File downloadFolder = new File(mApp.getCacheDir(), "download");
			// The download goes into a download folder under the cache directory; the result must
			// contain the call's number and equal the server's bytes for that id.
			BackupFile downloaded = drive.downloadFile(mApp, calls, downloadFolder.getPath(), null);
			String content = new String(Files.readAllBytes(new File(downloaded.getFullPath()).toPath()), "UTF-8");
			assertTrue(content, content.contains("+15550004"));
			assertEquals(new String(server.files.get(calls.getCloudId()).content, "UTF-8"), content);

			// Deleting moves the file to the trash: one success is reported, and the server's
			// record is kept but flagged trashed. Listing the initial folder, which skips trashed
			// files, then finds only one file.
			OperationResult deleted = drive.deleteFiles(mApp, List.of(calls));
			assertEquals(1, deleted.getSuccessfulCount());
			assertTrue(server.files.get(calls.getCloudId()).trashed);
			assertEquals(1, drive.getBackupFilesInFolder(mApp, drive.getInitialFolder(mApp), false).Files.size());

			// Drive refuses the credentials: the upload fails as one that needs the user to sign in again
			server.acceptedToken = "another-token";
			// SendType selects Google Drive, and FileName names the downloaded copy to upload
			// again.
			ContentValues values = new ContentValues();
			values.put("SendType", "GoogleDrive");
			values.put("FileName", downloaded.getFullPath());
			CloudUploader.CloudUploadResult refused = CloudUploader.getInstance().upload(mApp, values, null, downloaded);
			assertEquals(-1, refused.getUploadStatus());
			assertEquals(mApp.getString(R.string.something_went_wrong_log_in_cloud, mApp.getString(R.string.google_drive)),
					refused.getMessage());
		} finally {
			server.stop();
		}
	}

	/**
	 * Runs the queued backup service directly. The started intent must target
	 * BackupRestoreService, its protected onHandleIntent is invoked through reflection, and the
	 * looper is idled afterwards so posted work completes.
	 */
	private void runStartedBackupService() throws Exception {
		Intent serviceIntent = shadowOf(mApp).getNextStartedService();
		assertEquals(BackupRestoreService.class.getName(), serviceIntent.getComponent().getClassName());
		BackupRestoreService service = Robolectric.buildIntentService(BackupRestoreService.class, serviceIntent).create().get();
		Method onHandleIntent = BackupRestoreService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, serviceIntent);
		idle();
	}
}
