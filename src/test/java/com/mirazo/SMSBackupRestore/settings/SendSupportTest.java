/*
 * Opens the support screen from the Send logs and Contact developer settings entries, types a
 * message, presses Next and inspects the e-mail intent the screen starts. Both entries lead to
 * SendSupportActivity. The entry used decides the subject: " Error Log" for sending logs, "
 * Feedback" for contacting the developer. For logs, the body holds the typed message followed by
 * the logged error and a cause line. A message that is too short gets a prompt dialog and starts
 * nothing.
 */
package com.mirazo.SMSBackupRestore.settings;

import static com.mirazo.SMSBackupRestore.settings.Screens.follow;
import static com.mirazo.SMSBackupRestore.settings.Screens.latestDialogMessage;
import static com.mirazo.SMSBackupRestore.settings.Screens.openSettings;
import static com.mirazo.SMSBackupRestore.settings.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.SendSupportActivity;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings -> Send logs / Contact developer compose an e-mail to support.
 */
@RunWith(RobolectricTestRunner.class)
public class SendSupportTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void sendLogsStartsAnEmailWithTheLogs() {
		// Logs an error first, so the test can find that text in the mail body.
		LogHelper.logError(mApp, "Upload failed for a test reason");
		SendSupportActivity screen = openFromSettings("send_logs");

		// A long enough message goes straight to the chooser and closes the screen.
		type(screen, "The backup fails every night");

		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(mApp.getString(R.string.app_name) + " Error Log", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with a newline, the typed message and a newline; the log text and the
		// cause line "Settings" for where the screen was opened follow.
		assertTrue(text.startsWith("\nThe backup fails every night\n"));
		assertTrue(text.contains("Upload failed for a test reason"));
		assertTrue(text.contains("Cause: Settings"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tooShortMessageIsRefusedAndContactModeSendsFeedback() {
		SendSupportActivity screen = openFromSettings("contact_developer");

		// This shorter message is refused with the prompt dialog and no activity is started; the
		// longer one below is accepted.
		type(screen, "help me please");
		assertEquals(mApp.getString(R.string.write_message_prompt), latestDialogMessage());
		assertNull(shadowOf(screen).getNextStartedActivity());

		type(screen, "How do I restore one chat?");
		// In contact mode the same chooser wrapping holds, with a Feedback subject.
		Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(mApp.getString(R.string.app_name) + " Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	private static SendSupportActivity openFromSettings(String key) {
		BackupRestorePreferencesActivity settings = openSettings().get();
		// The tap makes the settings screen start SendSupportActivity; follow fails for any other
		// screen.
		tap(settings, key);
		return follow(settings, SendSupportActivity.class);
	}

	private static void type(SendSupportActivity screen, String message) {
		((EditText) screen.findViewById(R.id.send_support_editText)).setText(message);
		// The Next button both checks the message and starts the mail, so each call either shows a
		// dialog or starts the chooser.
		screen.findViewById(R.id.send_support_next_button).performClick();
		Screens.idle();
	}
}
