/*
 * Holds the steps the backup tests take in place of the user and the Android host, plus readers
 * for the XML files a backup writes. The setup helpers grant permissions and store the backup
 * folder preferences. The host helpers idle the main looper, start the next queued activity, press
 * a dialog's positive button, and run the queued backup service on the test thread. The readers
 * then check the folder and pull attributes out of the files. Each host helper that takes a
 * started intent consumes it, so the calls must follow the order in which the app started things.
 */
package com.mirazo.SMSBackupRestore.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the backup tests share: the user's grants and folder, the host's steps, reading the files. */
final class BackupTestSupport {

	private BackupTestSupport() {
	}

	static void grantBackupPermissions(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WAKE_LOCK);
	}

	/** The user chose the app's own folder on the phone for local backups. */
	static File chooseInternalFolder(Application app) {
		// Stores the app's internal folder as the backup folder with local backups on; the
		// returned File is where the tests look for output.
		String folder = BackupFileHelper.Instance().getInternalAppFolder(app);
		PreferenceHelper.setStringPreference(app, "Backup Folder", folder);
		PreferenceHelper.setBooleanPreference(app, "keep_backups_locally", true);
		return new File(folder);
	}

	static <T extends Activity> T startNextActivity(Application app, Class<T> activityClass) {
		// Idling first runs posted work, so a startActivity queued by a click is recorded before
		// the intent is taken.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		// Building the activity with the started intent passes that intent's extras to it.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	static void clickPositive(FragmentActivity activity, String dialogTag) {
		// The DialogFragment is only added once the main looper runs its transaction, so without
		// this idle findFragmentByTag would return null.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
		assertNotNull("dialog " + dialogTag + " not shown", dialog);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button posted, such as starting the service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the backup service the app started, as the host runs an IntentService's work. */
	static void runStartedBackupService(Application app) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(BackupRestoreService.class.getName(), intent.getComponent().getClassName());
		// onHandleIntent is protected, hence the reflection; invoking it after create() runs the
		// whole backup synchronously on the test thread.
		BackupRestoreService service = Robolectric.buildIntentService(BackupRestoreService.class, intent).create().get();
		Method onHandleIntent = BackupRestoreService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// Delivers what the service posted to the main thread, such as toasts or home screen
		// updates, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File onlyFile(File folder, String prefix) {
		List<File> found = new ArrayList<>();
		// listFiles returns null for a missing folder; found then stays empty, and the assertion
		// fails with the folder named.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(prefix) && file.getName().endsWith(".xml")) {
					found.add(file);
				}
			}
		}
		// Exactly one match is required, so both zero matches and two matches fail.
		assertEquals("files " + prefix + "* in " + folder, 1, found.size());
		return found.get(0);
	}

	/** Attributes of every element of the name, in file order. */
	static List<Map<String, String>> records(File file, String element) throws Exception {
		List<Map<String, String>> records = new ArrayList<>();
		try (InputStream in = new FileInputStream(file)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Matches START_TAG events at any depth, so nested elements such as the parts inside
			// an mms are found; attribute values come back with XML entities decoded.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals(element)) {
					Map<String, String> attributes = new HashMap<>();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					records.add(attributes);
				}
			}
		}
		return records;
	}

	static String rootAttribute(File file, String name) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// nextTag skips the prolog and stops at the root element; getAttributeValue returns
			// null when the root lacks the attribute.
			parser.nextTag();
			return parser.getAttributeValue(null, name);
		}
	}
}
