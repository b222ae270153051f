/*
 * Runs the e-mail backup path against a GreenMail SMTP server on a free local port. On the setup
 * screen, a test with no server and a test with a wrong password must both fail without sending
 * mail, while a correct test sends exactly one message. Saving must store the password encrypted.
 * A backup is then started from the backup screen and its service is run by hand. Afterwards the
 * server must hold three messages: the test mail and two backup mails, whose attachments are
 * sms.xml and calls.xml.
 */
package com.mirazo.SMSBackupRestore.cloud;

import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.dismissShownDialog;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.idle;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.startNextActivity;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.waitFor;
import static com.mirazo.SMSBackupRestore.cloud.CloudTestSupport.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;


import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CreateBackupActivity;
import com.mirazo.SMSBackupRestore.activities.EmailSetupActivity;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

/**
 * The user switches e-mail on for backups, fills in the SMTP settings, tests them and saves;
 * the next backup is e-mailed, each file attached, through a local SMTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailBackupTest {

	private Application mApp;
	/**
	 * Started before and stopped after each test, so every test gets an empty mailbox and its own
	 * port.
	 */
	private GreenMail mMailServer;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		FakeTelephonyProvider.install();
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET);
		// Backups are written under the app's internal folder and kept locally after sending.
		PreferenceHelper.setStringPreference(mApp, "Backup Folder", BackupFileHelper.Instance().getInternalAppFolder(mApp));
		PreferenceHelper.setBooleanPreference(mApp, "keep_backups_locally", true);

		// dynamicPort makes GreenMail pick a free port instead of 3025, so the form is filled with
		// the port read back from getSmtp().getPort().
		mMailServer = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mMailServer.start();
		// The only login the server accepts: user backup with password secret, so the password
		// wrong typed below is refused.
		mMailServer.setUser("backup@phone.test", "backup", "secret");
	}

	@After
	public void tearDown() {
		mMailServer.stop();
	}

	@Test
	public void backupIsEmailedThroughTheUsersSmtpServer() throws Exception {
		// One SMS and one call, both with numbers starting +1555000; each attached backup file is
		// later checked to contain that prefix.
		FakeTelephonyProvider.addSms("+15550001", "Hello there", 1_700_000_000_000L, 1);
		FakeTelephonyProvider.addCall("+15550004", 1_700_000_400_000L, 65, 1);

		CreateBackupActivity createBackup = Robolectric.buildActivity(CreateBackupActivity.class,
				new Intent(mApp, CreateBackupActivity.class)).setup().get();
		createBackup.findViewById(R.id.create_backup_email_switch).performClick();
		EmailSetupActivity setup = startNextActivity(mApp, EmailSetupActivity.class);

		((Spinner) setup.findViewById(R.id.smtp_service_type_spinner)).setSelection(5);
		// Idling lets the spinner's selection be handled before the text fields are filled.
		idle();
		text(setup, R.id.smtp_sender_editText, "backup@phone.test");
		text(setup, R.id.smtp_recipient_editText, "me@home.test");
		text(setup, R.id.smtp_subject_editText, "My backup");
		text(setup, R.id.smtp_port_editText, String.valueOf(mMailServer.getSmtp().getPort()));
		setup.findViewById(R.id.smtp_require_login_checkbox).performClick();
		text(setup, R.id.smtp_username_editText, "backup");
		text(setup, R.id.smtp_password_editText, "wrong");

		// The server field is still empty
		setup.findViewById(R.id.smtp_test_button).performClick();
		waitForMessage(setup.getString(R.string.smtp_please_enter_server));
		dismissShownDialog();

		// The server refuses the login
		text(setup, R.id.smtp_server_editText, "127.0.0.1");
		setup.findViewById(R.id.smtp_test_button).performClick();
		waitForMessage(String.format(setup.getString(R.string.smtp_test_unsuccessful), setup.getString(R.string.authentication_failed)));
		dismissShownDialog();
		// A refused login must deliver nothing.
		assertEquals(0, mMailServer.getReceivedMessages().length);

		text(setup, R.id.smtp_password_editText, "secret");
		setup.findViewById(R.id.smtp_test_button).performClick();
		waitForMessage(setup.getString(R.string.smtp_test_successful));
		dismissShownDialog();
		// The successful test sends a real message, and it stays in the mailbox and counts toward
		// the later total of three.
		assertEquals(1, mMailServer.getReceivedMessages().length);

		setup.findViewById(R.id.smtp_save_button).performClick();
		idle();
		assertTrue(setup.isFinishing());
		// The password is saved encrypted: it differs from secret but decrypts back to it.
		String storedPassword = PreferenceHelper.getStringPreference(mApp, "email_password");
		assertNotEquals("secret", storedPassword);
		assertEquals("secret", CryptoHelper.decryptData(storedPassword));

		createBackup.findViewById(R.id.create_backup_now_textView).performClick();
		idle();
		// The backup click only queues a service intent. The service is built from that intent,
		// and its protected onHandleIntent is invoked through reflection, so the whole backup
		// finishes before the assertions run.
		Intent serviceIntent = shadowOf(mApp).getNextStartedService();
		assertEquals(BackupRestoreService.class.getName(), serviceIntent.getComponent().getClassName());
		BackupRestoreService service = Robolectric.buildIntentService(BackupRestoreService.class, serviceIntent).create().get();
		Method onHandleIntent = BackupRestoreService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, serviceIntent);
		idle();

		MimeMessage[] received = mMailServer.getReceivedMessages();
		// Index 0 is the earlier test mail, so the loop below starts at 1 and looks only at the
		// backup mails.
		assertEquals(3, received.length);
		List<String> attached = new ArrayList<>();
		for (int i = 1; i < received.length; i++) {
			assertEquals("My backup", received[i].getSubject());
			assertEquals("me@home.test", received[i].getAllRecipients()[0].toString());
			Multipart parts = (Multipart) received[i].getContent();
			for (int p = 0; p < parts.getCount(); p++) {
				if (Part.ATTACHMENT.equalsIgnoreCase(parts.getBodyPart(p).getDisposition())) {
					// A hyphen followed by digits is stripped from each attachment name, so
					// calls-123.xml becomes calls.xml and the names compare the same on every run.
					attached.add(parts.getBodyPart(p).getFileName().replaceAll("-\\d+", ""));
					String content = new String(parts.getBodyPart(p).getInputStream().readAllBytes(), "UTF-8");
					assertTrue(content, content.contains("+1555000"));
				}
			}
		}
		// Sorting removes any dependence on the order in which the mails arrived.
		attached.sort(null);
		assertEquals(List.of("calls.xml", "sms.xml"), attached);
	}

	/**
	 * Replaces the text of the EditText with the given id on the setup screen.
	 */
	private static void text(EmailSetupActivity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}
}
