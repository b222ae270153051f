/*
 * Builds a support email from a message the user types, either as feedback or as an error-log
 * report. The mode flag and log cause come from the launching intent on first creation and from
 * saved state after recreation. On the button press the message is checked, an ACTION_SEND intent
 * is filled with a subject and body, and sendEmailIntent opens an app chooser, shows a toast and
 * closes the screen.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class SendSupportActivity extends ProtectedActivity implements
    DialogFragmentCommon.IEditTextDialogOnClickHandler
{

  /**
   * Used both as an intent extra name and as a saved-state key.
   */
  public static final String LOG_CAUSE = "log_cause";

  public static final String CONTACT_MODE_EXTRA_NAME = "contact_mode";

  /**
   * False means log mode, where the body carries the app logs and the cause.
   */
  private boolean mContactMode = false;

  /**
   * Stays null when the launching intent has no cause extra, and the log body then reads "Cause:
   * null".
   */
  private String mCause;

  private EditText mMessageEditText;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A null bundle means first creation, so values come from the intent; otherwise the copies
    // saved in onSaveInstanceState are used.
    if (savedInstanceState == null)
    {
      Intent intent = getIntent();
      mContactMode = intent.getBooleanExtra(CONTACT_MODE_EXTRA_NAME, false);
      mCause = intent.getStringExtra(LOG_CAUSE);
    }
    else
    {
      mContactMode = savedInstanceState.getBoolean(CONTACT_MODE_EXTRA_NAME, false);
      mCause = savedInstanceState.getString(LOG_CAUSE);
    }

    setupView();

    setDrawerEnabled(false);
    setGoBackOnUp(true);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    outState.putBoolean(CONTACT_MODE_EXTRA_NAME, mContactMode);
    outState.putString(LOG_CAUSE, mCause);

    super.onSaveInstanceState(outState);
  }

  /**
   * All dialog callbacks do nothing, because the only dialog shown here is the prompt about a
   * too-short message.
   */
  @Override
  public void onDialogCancel(String dialogId, DialogInterface dialog)
  {
  }

  @Override
  public void onDialogDismiss(String dialogId, DialogInterface dialog)
  {
  }

  @Override
  public void onDialogNegativeClick(String dialogId, DialogInterface dialog, int which)
  {
  }

  @Override
  public void onDialogNeutralClick(String dialogId, DialogInterface dialog, int which)
  {
  }

  @Override
  public void onDialogPositiveClick(String dialogId, DialogInterface dialog, int which)
  {
  }

  @Override
  public void onDialogPositiveClick(String dialogId, DialogInterface dialog, String value)
  {
  }

  private void sendEmailIntent(Intent emailIntent)
  {
    // EXTRA_EMAIL takes an array of recipient addresses.
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
        { "support@mail.example" });

    // set the type, of what kind of files/data we're trying to send
    emailIntent.setType("message/rfc822");
    // The chooser lets the user pick which email app handles the message/rfc822 intent.
    startActivity(Intent.createChooser(emailIntent, getText(R.string.select_email_app)));

    // wait a second before showing the toast
    try
    {
      // The calling thread blocks for one second so the toast follows the chooser; an interrupt is
      // only logged, and the toast still shows.
      Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
      LogHelper.logError(this, "Could not sleep", e);
    }

    Toast.makeText(this, getString(R.string.select_preferred_email_app,
        getString(mContactMode ? R.string.feedback : R.string.app_logs)), Toast.LENGTH_SHORT)
        .show();

    // Closes this screen once the email intent has been handed off.
    finish();
  }

  private void setupView()
  {
    setContentView(R.layout.send_support_activity);

    mMessageEditText = findViewById(R.id.send_support_editText);

    TextView headerTextView = findViewById(R.id.send_support_textView);
    headerTextView.setText(getString(R.string.select_email_app_on_next_screen, getString(mContactMode ? R.string.feedback : R.string.app_logs)));

    Button button = findViewById(R.id.send_support_next_button);

    button.setOnClickListener(view ->
    {
      String text = mMessageEditText.getText().toString();
      // A message passes only if it has at least 15 characters and a space. For example, "app
      // crashes" has 11 characters and is rejected, while "it crashed on restore" passes.
      if (TextUtils.isEmpty(text) || text.length() < 15 || !text.contains(" "))
      {
        // The prompt text depends on the mode, and the dialog is shown with no tag.
        showDialogSafely(AlertDialogFragment.newInstance(
            getString(mContactMode ? R.string.write_message_prompt : R.string.write_message_prompt_long)), null);
        return;
      }

      if (mContactMode)
      {
        Intent contactIntent = new Intent(Intent.ACTION_SEND);

        contactIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name) + " Feedback");

        // The body is a blank line, the message, a blank line, then the device details.
        contactIntent.putExtra(Intent.EXTRA_TEXT,
            "\n" + text + "\n\n" + LogHelper.getDeviceDetails(SendSupportActivity.this));

        sendEmailIntent(contactIntent);
      }
      else
      {
        Intent supportIntent = new Intent(Intent.ACTION_SEND);
        supportIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name) + " Error Log");

        // Here the body holds the message, then the collected logs, then the cause line.
        supportIntent.putExtra(Intent.EXTRA_TEXT,
            "\n" + text + "\n\n" + LogHelper.getLogsToSend(SendSupportActivity.this) + "Cause: "
                + mCause + "\n\n");
        sendEmailIntent(supportIntent);
      }
    });

    // set the title
    setTitle(mContactMode ? R.string.menu_contact_developer : R.string.send_log);
  }
}
