/*
 * Screen for choosing and setting up how backups are emailed: a preset provider, Gmail sign-in
 * through Google Play Services, or a custom SMTP server. In onCreate it loads the stored
 * preferences into the form, infers the service type if none was saved, and wires listeners that
 * show only the fields the chosen spinner position needs. Save checks the fields in validate,
 * builds a MailSettings in createMailSettings, and writes it back to preferences with the password
 * encrypted. Test builds the same settings from the current, unsaved fields and sends a message on
 * a background AsyncTask. Gmail sign-in state lives in the "gmail_authenticated" and
 * "gmail_account" preferences, and updateAuthenticationStatus redraws the form from them.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GmailHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleAuthTokenFetcher;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.MailHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.MailSender;

import javax.mail.AuthenticationFailedException;

/**
 * Also acts as the token consumer for GoogleAuthTokenFetcher, so sign-in and token results come
 * back through onRequestAuthResult and onTokenFetched.
 */
public class EmailSetupActivity extends CustomActionBarActivity implements
		GoogleAuthTokenFetcher.IGoogleTokenConsumer {
	private TextView mAppPasswordTextView;
	private TextView mAuthenticateTextView;
	private TextView mAuthenticatedUserTextView;
	private TextView mAuthenticationStatusTextView;
	// Controls
	private CheckBox mUseAuthenticationCheckBox;
	private EditText mPasswordEditText;
	private EditText mSenderEditText;
	private EditText mRecipientEditText;
	private EditText mSubjectEditText;
	private EditText mUserNameEditText;
	private EditText mBodyEditText;
	private Spinner mSecuritySpinner;
	private Spinner mServiceTypeSpinner;

	private LinearLayout mAuthenticationLinearLayout;
	private LinearLayout mControlsLinearLayout;
	private TextView mPortTextView, mServerTextView, mSecurityTextView,
			mSenderEmailTextView;
	private EditText mPortEditText;
	private EditText mServerEditText;

	// Data
	private GmailHelper mHelper;

	/**
	 * Decides whether logging out asks for confirmation. It comes from the "upload_enabled" intent
	 * extra when one is present, otherwise from the "send_backup_email" preference, read once in
	 * onCreate.
	 */
	private boolean mUploadEnabled;

	@Override
	public void onBackPressed() {
		// The result is RESULT_OK only when the stored settings pass MailHelper's check. Otherwise
		// the activity's default result (RESULT_CANCELED) stays, so unsaved edits in the form do
		// not count.
		if (MailHelper.areMailSettingsValid(this)) {
			setResult(Activity.RESULT_OK);
		}

		super.onBackPressed();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_setup_activity);
		mAppPasswordTextView = findViewById(R.id.gmail_app_password_textView);
		mAppPasswordTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mServerTextView = findViewById(R.id.smtp_server_textView);
		mPortTextView = findViewById(R.id.smtp_port_textView);
		mSecurityTextView = findViewById(R.id.smtp_security_type_textView);
		mSenderEmailTextView = findViewById(R.id.smtp_sender_textView);
		mServerEditText = findViewById(R.id.smtp_server_editText);
		mPortEditText = findViewById(R.id.smtp_port_editText);
		mUserNameEditText = findViewById(R.id.smtp_username_editText);
		mPasswordEditText = findViewById(R.id.smtp_password_editText);
		mSenderEditText = findViewById(R.id.smtp_sender_editText);
		mRecipientEditText = findViewById(R.id.smtp_recipient_editText);
		mSubjectEditText = findViewById(R.id.smtp_subject_editText);
		mBodyEditText = findViewById(R.id.smtp_body_editText);
		mUseAuthenticationCheckBox = findViewById(R.id.smtp_require_login_checkbox);
		mSecuritySpinner = findViewById(R.id.smtp_security_type_spinner);
		mServiceTypeSpinner = findViewById(R.id.smtp_service_type_spinner);
		mAuthenticationLinearLayout = findViewById(R.id.smtp_login_settings_layout);
		mControlsLinearLayout = findViewById(R.id.smtp_controls_layout);
		mAuthenticationStatusTextView = findViewById(R.id.gmail_authentication_status_textView);
		mAuthenticatedUserTextView = findViewById(R.id.gmail_user_textView);
		mAuthenticateTextView = findViewById(R.id.gmail_authenticate_textView);
		mAuthenticateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The same link signs in or out depending on the stored flag. It is visible
					// only for position 1, where mHelper has been assigned.
					if (PreferenceHelper.getBooleanPreference(EmailSetupActivity.this, "gmail_authenticated")) {
						handleLogOut();
					} else {
						// Check if Google Play Services is available
						GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
						int connectionStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(EmailSetupActivity.this);

						// A status of zero means Play Services is usable. Any other value goes to
						// getErrorDialog as the error code, with 37 as its request code, and a
						// plain message is shown if no dialog is offered.
						if (connectionStatusCode == 0) {
							mHelper.startAuthentication(EmailSetupActivity.this);
						} else {
							Dialog errorDialog = googleApiAvailability.getErrorDialog(EmailSetupActivity.this,
									connectionStatusCode,
									37);

							if (errorDialog != null) {
								errorDialog.show();
							} else {
								AlertDialogHelper.DisplayMessage(
										EmailSetupActivity.this,
										EmailSetupActivity.this
												.getString(R.string.common_google_play_services_unknown_issue));
							}
						}
					}
				} catch (Exception e) {
					LogHelper.logError(getApplicationContext(), "could not authenticate", e);
				}

				// Runs whether or not sign-in or log-out threw. Any dialog opened above is still
				// waiting for the user at this point.
				updateAuthenticationStatus();
			}
		});
		// Service spinner
		String[] services = {getString(R.string.smtp_service_select),
				"Gmail",
				"Hotmail/Outlook.com",
				"Yahoo! Mail",
				"Gmail (Legacy)",
				getString(R.string.smtp_service_custom)};
		// The array order defines the positions used everywhere below: 0 none chosen, 1 Gmail, 2
		// Hotmail/Outlook.com, 3 Yahoo, 4 legacy Gmail, 5 custom server.
		ArrayAdapter<String> serviceAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item,
				services);
		serviceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mServiceTypeSpinner.setAdapter(serviceAdapter);
		mServiceTypeSpinner.setPromptId(R.string.smtp_service_label);

		// Checkbox
		mUseAuthenticationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				mAuthenticationLinearLayout
						.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		// Security type-spinner
		String[] truncationTypes = {
				getString(R.string.smtp_security_none_label),
				getString(R.string.smtp_security_ssl_label),
				getString(R.string.smtp_security_starttls_label)};
		// Positions here are the stored security type: 0 none, 1 SSL, 2 STARTTLS.
		// createMailSettings hard-codes presets against this order.
		ArrayAdapter<String> truncationAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item,
				truncationTypes);
		truncationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSecuritySpinner.setAdapter(truncationAdapter);
		mSecuritySpinner.setPromptId(R.string.smtp_security_label);

		// Save Button
		findViewById(R.id.smtp_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
			}
		});

		// Test button
		findViewById(R.id.smtp_test_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Position 0 is caught before validate because validate would offer to close the
				// screen for that position instead of just warning.
				if (mServiceTypeSpinner.getSelectedItemPosition() == 0) {
					showMessage(R.string.smtp_service_test_select);
				} else if (validate()) {
					TestMailSenderTask task = new TestMailSenderTask();
					task.execute(false);
				}
			}
		});

		// Form fields are filled from the saved preferences. A test or save later reads the
		// fields, not the preferences.
		mServerEditText.setText(PreferenceHelper.getStringPreference(this, "email_server"));
		mPortEditText.setText(PreferenceHelper.getStringPreference(this, "email_port"));
		mUserNameEditText.setText(PreferenceHelper.getStringPreference(this, "email_username"));
		String encryptedPassword = PreferenceHelper
				.getStringPreference(this, "email_password");

		// The password is stored encrypted. An empty value means none was saved. If decryption
		// fails, the error is logged and shown and the field keeps whatever it held.
		if (!encryptedPassword.equals("")) {
			try {
				mPasswordEditText.setText(CryptoHelper
						.decryptData(encryptedPassword));
			} catch (Exception e) {
				LogHelper.logError(this, "Could not set password text", e);
				showMessage(e.getMessage());
			}
		} else {
			mPasswordEditText.setText("");
		}

		mSenderEditText.setText(PreferenceHelper.getStringPreference(this, "email_sender"));
		mRecipientEditText.setText(PreferenceHelper.getStringPreference(this, "email_recipient"));
		mSubjectEditText.setText(PreferenceHelper.getStringPreference(this, "email_subject"));
		mBodyEditText.setText(PreferenceHelper.getStringPreference(this, "email_body"));
		mUseAuthenticationCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this,
				"email_use_authentication"));
		// The stored integer is used directly as a spinner index in the security order above.
		mSecuritySpinner.setSelection(PreferenceHelper.getIntPreference(this, "email_security_type"), true);
		// Select the service type
		mServiceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
									   int position, long id) {
				// Position 0 hides the whole settings block, leaving only the service spinner.
				if (position == 0) {
					mControlsLinearLayout.setVisibility(View.GONE);
				} else {
					mControlsLinearLayout.setVisibility(View.VISIBLE);
				}
				// Gmail sign-in and app-password views are hidden on every change, and only the
				// branches below show them again.
				mAppPasswordTextView.setVisibility(View.GONE);
				mAuthenticationStatusTextView.setVisibility(View.GONE);
				mAuthenticatedUserTextView.setVisibility(View.GONE);
				mAuthenticateTextView.setVisibility(View.GONE);
				// Custom server shows every SMTP field so the user can enter server, port,
				// security and sender by hand.
				if (position == 5) {
					mPortEditText.setVisibility(View.VISIBLE);
					mPortTextView.setVisibility(View.VISIBLE);
					mSecurityTextView.setVisibility(View.VISIBLE);
					mSecuritySpinner.setVisibility(View.VISIBLE);
					mSenderEditText.setVisibility(View.VISIBLE);
					mSenderEmailTextView.setVisibility(View.VISIBLE);
					mServerEditText.setVisibility(View.VISIBLE);
					mServerTextView.setVisibility(View.VISIBLE);
					mUseAuthenticationCheckBox.setVisibility(View.VISIBLE);
					// The preset branches hide the checkbox but leave its checked state changed,
					// so the saved flag is reapplied here. The login fields are then shown or
					// hidden to match the checkbox.
					mUseAuthenticationCheckBox.setChecked(
						PreferenceHelper.getBooleanPreference(EmailSetupActivity.this,
							"email_use_authentication"));
					mAuthenticationLinearLayout.setVisibility(
						mUseAuthenticationCheckBox.isChecked() ? View.VISIBLE : View.GONE);
				} else {
					// A VerifyError or any other failure while creating the helper leaves mHelper
					// null and shows the device-not-supported message. The sign-in views are still
					// shown below.
					if (position == 1) {
						try {
							if (mHelper == null) {
								mHelper = getHelper();
							}
						} catch (VerifyError error) {
							LogHelper.logInfo("Could not initialize Gmail Helper");
							AlertDialogHelper.DisplayMessage(
									EmailSetupActivity.this,
									EmailSetupActivity.this.getString(R.string.device_not_supported_gmail));
						} catch (Exception e) {
							LogHelper.logError(getApplicationContext(), "Could not initialize Gmail Helper", e);
							AlertDialogHelper.DisplayMessage(
									EmailSetupActivity.this,
									EmailSetupActivity.this.getString(R.string.device_not_supported_gmail));
						}

						// Gmail sends through the signed-in account, so all SMTP fields and the
						// login block are hidden and the sign-in status views are shown.
						mSecurityTextView.setVisibility(View.GONE);
						mSecuritySpinner.setVisibility(View.GONE);
						mPortEditText.setVisibility(View.GONE);
						mPortTextView.setVisibility(View.GONE);
						mSenderEditText.setVisibility(View.GONE);
						mSenderEmailTextView.setVisibility(View.GONE);
						mServerEditText.setVisibility(View.GONE);
						mServerTextView.setVisibility(View.GONE);
						mUseAuthenticationCheckBox.setVisibility(View.GONE);
						mAuthenticationLinearLayout.setVisibility(View.GONE);
						mAuthenticationStatusTextView.setVisibility(View.VISIBLE);
						mAuthenticatedUserTextView.setVisibility(View.VISIBLE);
						mAuthenticateTextView.setVisibility(View.VISIBLE);
					} else {
						// Presets 2, 3 and 4 fill in server, port, security and sender themselves,
						// so only the login block with username and password stays visible.
						mSecurityTextView.setVisibility(View.GONE);
						mSecuritySpinner.setVisibility(View.GONE);
						mPortEditText.setVisibility(View.GONE);
						mPortTextView.setVisibility(View.GONE);
						mSenderEditText.setVisibility(View.GONE);
						mSenderEmailTextView.setVisibility(View.GONE);
						mServerEditText.setVisibility(View.GONE);
						mServerTextView.setVisibility(View.GONE);
						mUseAuthenticationCheckBox.setVisibility(View.GONE);
						mAuthenticationLinearLayout.setVisibility(View.VISIBLE);
						// Only the legacy Gmail preset shows the app-password text, whose links
						// are clickable because of the LinkMovementMethod set earlier.
						if (position == 4) {
							mAppPasswordTextView.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Do nothing
			}
		});

		// The item listener is registered before this selection so that the chosen position drives
		// the field layout.
		int serviceType = PreferenceHelper
				.getIntPreference(this, "email_service_type");

		// A saved service type above zero wins. Otherwise the position is inferred from older
		// settings that only stored a server.
		if (serviceType > 0) {
			mServiceTypeSpinner.setSelection(serviceType, true);
		} else {
			// Determine the service type based on the server address
			String serverAddress = PreferenceHelper
					.getStringPreference(this, "email_server");

			if (TextUtils.isEmpty(serverAddress)) {
				mServiceTypeSpinner.setSelection(0, true);
			} else if (!TextUtils.isEmpty(PreferenceHelper.
					getStringPreference(this, "gmail_account"))) {
				// A stored Gmail account takes precedence over the server. For example, server
				// "smtp.gmail.com" with an account saved gives position 1, and with no account
				// gives position 4.
				mServiceTypeSpinner.setSelection(1, true);
			} else if (serverAddress.equalsIgnoreCase("smtp.gmail.com")) {
				mServiceTypeSpinner.setSelection(4, true);
			} else if (serverAddress.equalsIgnoreCase("smtp-mail.outlook.com")) {
				mServiceTypeSpinner.setSelection(2, true);
			} else if (serverAddress.equalsIgnoreCase("smtp.mail.yahoo.com")) {
				mServiceTypeSpinner.setSelection(3, true);
			} else {
				mServiceTypeSpinner.setSelection(5, true);
			}
		}

		// Set the recipient address to the username if the Email is blank
		if (TextUtils.isEmpty(mRecipientEditText.getText())
				&& mUserNameEditText != null) {
			// Prefills the recipient from the username when the recipient is blank: copied at once
			// if a username exists, otherwise copied when the username field first loses focus
			// with text in it.
			Editable editable = mUserNameEditText.getText();

			if (TextUtils.isEmpty(editable)) {
				// Fires each time the username field loses focus while this listener is still
				// attached.
				mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							Editable editable1 = mUserNameEditText.getText();

							if (!TextUtils.isEmpty(editable1)) {
								mRecipientEditText.setText(editable1);
							}
						}
					}
				});
				// Any change to the recipient, including the copy made by the focus listener,
				// detaches that listener. This stops later username edits from overwriting a
				// recipient the user has set.
				mRecipientEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable arg0) {
						mUserNameEditText.setOnFocusChangeListener(null);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
					}
				});
			} else {
				mRecipientEditText.setText(editable);
			}
		}

		Intent intent = getIntent();

		// The extra takes precedence so a caller can say whether sending was on when it opened
		// this screen.
		if (intent != null && intent.hasExtra("upload_enabled")) {
			mUploadEnabled = intent.getBooleanExtra("upload_enabled", false);
		} else {
			mUploadEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_email");
		}

		setGoBackOnUp(true);
	}

	/**
	 * Called after a sign-in attempt. It shows a toast and redraws the status from the stored
	 * flag.
	 */
	@Override
	public void onRequestAuthResult(boolean isSuccessful) {
		if (isSuccessful) {
			Toast.makeText(this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
		}

		updateAuthenticationStatus();
	}

	@Override
	public void onTokenFetched(GoogleAuthTokenFetcher.TokenResult result) {
		// Only the "result_need_auth" code leads to a recovery screen. It is started with request
		// code 31, and its result reaches onActivityResult.
		if (result == null || !result.getResultCode().equals("result_need_auth")) {
			updateAuthenticationStatus();
		} else {
			// Let the user resolve the authentication problem
			startActivityForResult(result.getUserRecoverableAuthException().getIntent(),
					31);
		}
	}

	/**
	 * Redraws the Gmail sign-in views from preferences alone. It is called on resume, after the
	 * sign-in link, after auth and token callbacks, and after a test send.
	 */
	public void updateAuthenticationStatus() {
		boolean isAuthenticated = PreferenceHelper.getBooleanPreference(this, "gmail_authenticated");

		mAuthenticationStatusTextView
				.setText(String.format(this.getString(R.string.authentication_status), this.getString(isAuthenticated ? R.string.authenticated
						: R.string.not_authenticated)));
		// The link text follows the flag, and so does what the next tap on it does (log out or log
		// in).
		mAuthenticateTextView.setText(this
				.getString(isAuthenticated ? R.string.log_out
						: R.string.log_in));

		if (isAuthenticated) {
			String userName = PreferenceHelper.getStringPreference(this, "gmail_account");
			mAuthenticatedUserTextView.setText(userName);

			// Set the recipient address to the username if the Email is blank
			if (TextUtils.isEmpty(mRecipientEditText.getText())) {
				// As in onCreate, the recipient is filled only when it is blank, here with the
				// Gmail account name.
				mRecipientEditText.setText(userName);
			}
			mAuthenticatedUserTextView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
			// signing in or out.
			mAuthenticatedUserTextView.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result, including those for request codes 31 and 37 started on this
		// screen, is handed to mHelper, when it exists, together with its request code.
		if (mHelper != null) {
			mHelper.processAuthenticatedIntent(this, requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the status on every return, for example after the Play Services or recovery
		// screens close.
		updateAuthenticationStatus();
	}

	/**
	 * Nothing is written unless validate passes. On an exception partway through, some preferences
	 * may already be written and the screen stays open.
	 */
	protected void saveSettings() {
		if (validate()) {
			try {
				MailSettings settings = createMailSettings();
				// createMailSettings leaves the password unset, so it is encrypted here before
				// storing.
				settings.Password = CryptoHelper
						.encryptData(mPasswordEditText.getText().toString());
				PreferenceHelper.setStringPreference(this, "email_body", settings.Body);
				PreferenceHelper.setStringPreference(this, "email_password", settings.Password);
				PreferenceHelper.setStringPreference(this, "email_port", settings.Port);
				PreferenceHelper.setStringPreference(this, "email_recipient", settings.RecipientEmail);
				PreferenceHelper.setIntPreference(this, "email_security_type", settings.SecurityType);
				PreferenceHelper.setStringPreference(this, "email_sender", settings.SenderEmail);
				PreferenceHelper.setStringPreference(this, "email_server", settings.Server);
				PreferenceHelper.setStringPreference(this, "email_subject", settings.Subject);
				PreferenceHelper.setBooleanPreference(this, "email_use_authentication", settings.UseAuthentication);
				PreferenceHelper.setStringPreference(this, "email_username", settings.UserName);
				// The spinner position is stored so the next onCreate can select it directly
				// instead of inferring it from the server.
				PreferenceHelper.setIntPreference(this, "email_service_type", mServiceTypeSpinner.getSelectedItemPosition());

				// Any service other than Gmail clears the stored Gmail account and flag, so the
				// service-type inference no longer picks position 1.
				if (mServiceTypeSpinner.getSelectedItemPosition() != 1) {
					// Clear gmail settings
					PreferenceHelper.setStringPreference(this, "gmail_account", null);
					PreferenceHelper.setBooleanPreference(this, "gmail_authenticated", false);
				}
			} catch (Exception e) {
				LogHelper.logError(this, "Could not save settings", e);
				showMessage(e.getMessage());
				return;
			}

			// Retry any queued Email files
			PendingUploadService.retryQueuedFilesWithSettingsFailure(this, "Email");

			// Queued email uploads are retried before the screen closes with RESULT_OK.
			setResult(Activity.RESULT_OK);

			finish();
		}
	}

	/**
	 * Builds settings from the current form, then overrides fields per service type. The password
	 * is left for the caller. On an exception it shows the message and returns the partly filled
	 * settings.
	 */
	private MailSettings createMailSettings() {
		MailSettings settings = new MailSettings();

		try {
			settings.Subject = mSubjectEditText.getText().toString();
			settings.Body = mBodyEditText.getText().toString();
			settings.RecipientEmail = mRecipientEditText.getText().toString();
			settings.SenderEmail = mSenderEditText.getText().toString();
			settings.UserName = mUserNameEditText.getText().toString();
			settings.Port = mPortEditText.getText().toString();
			settings.Server = mServerEditText.getText().toString();
			// Zero is the default. Only the presets and the custom server change it.
			settings.SecurityType = 0;
			settings.UseAuthentication = mUseAuthenticationCheckBox.isChecked();

			// update server/port if service type is yahoo/gmail/live
			switch (mServiceTypeSpinner.getSelectedItemPosition()) {
				// With nothing selected, the server, login and body are blanked. Subject and
				// recipient keep the form values.
				case 0:
					// Nothing selected
					settings.SenderEmail = "";
					settings.UserName = "";
					settings.Port = "";
					settings.Server = "";
					settings.UseAuthentication = false;
					settings.SecurityType = 0;
					settings.Body = "";
					break;

				// Gmail does not use SMTP, so server, port, sender and login are blanked. Subject,
				// body and recipient are kept for the message.
				case 1:
					// Gmail
					settings.SenderEmail = "";
					settings.UserName = "";
					settings.Port = "";
					settings.Server = "";
					settings.UseAuthentication = false;
					settings.SecurityType = 0;
					break;

				case 2:
					// Microsoft Live/Hotmail
					settings.Server = "smtp-mail.outlook.com";
					settings.SenderEmail = settings.UserName;
					settings.SecurityType = 2;
					settings.Port = "587";
					settings.UseAuthentication = true;
					break;

				case 3:
					// Yahoo
					settings.Server = "smtp.mail.yahoo.com";
					settings.SenderEmail = settings.UserName;
					settings.SecurityType = 1;
					settings.Port = "465";
					settings.UseAuthentication = true;
					break;

				case 4:
					// Gmail (Legacy)
					settings.Server = "smtp.gmail.com";
					settings.SenderEmail = settings.UserName;
					settings.SecurityType = 1;
					settings.Port = "465";
					settings.UseAuthentication = true;
					break;

				// Custom keeps the typed server, port, sender and checkbox, taking the security
				// type from that spinner.
				case 5:
					// Custom server
					settings.SecurityType = mSecuritySpinner.getSelectedItemPosition();
					break;
			}

		} catch (Exception e) {
			LogHelper.logError(this, "Couldn't create mail settings", e);
			showMessage(e.getMessage());
		}

		return settings;
	}

	/**
	 * GmailHelper is a shared instance and is initialized only the first time it is needed.
	 */
	private GmailHelper getHelper() {
		GmailHelper helper = GmailHelper.getInstance();

		if (!helper.isInitialized()) {
			helper.initialize(this);
		}

		return helper;
	}

	/**
	 * Gmail log-out has three paths: with queued files, with sending enabled, or a direct log-out.
	 * The first two wait for confirmation, and only a confirmed choice closes the screen.
	 */
	private void handleLogOut() {
		// Ask user to confirm if there are files in the queue
		int fileCountInQueue = PendingUploadService.getFileCountInQueue(this, "Email");

		// Queued files make the confirmation stronger. Continuing turns sending off, logs out,
		// removes the email destination from the queue and closes the screen. Cancel does nothing.
		if (fileCountInQueue > 0) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceHelper.setBooleanPreference(EmailSetupActivity.this, "send_backup_email", false);
					mHelper.logOut(EmailSetupActivity.this);

					// Remove all files from the queue for this cloud
					PendingUploadService.removeCloudFromQueue(EmailSetupActivity.this, "Email");

					// Close activity
					finish();
				}
			};

			// The wording depends on whether backups are also kept locally. Without them, the
			// message states how many queued files would be deleted, using the plural resource
			// with that count.
			if (PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")) {
				AlertDialogHelper.DisplayMessage(this,
						R.string.pending_files_warning,
						getString(R.string.confirm_cloud_removal, getString(R.string.email)),
						R.string.button_continue,
						listener,
						R.string.button_cancel,
						null);
			} else {
				// For example, with 3 files queued, getQuantityString receives 3 twice: once to
				// choose the plural form and once as the format argument.
				AlertDialogHelper.DisplayMessage(this,
						R.string.deleting_files_warning,
						getString(
								R.string.confirm_cloud_only_removal,
								getString(R.string.email),
								getResources().getQuantityString(
										R.plurals.number_of_files,
										fileCountInQueue,
										fileCountInQueue)),
						R.string.button_yes,
						listener,
						R.string.button_no,
						null);
			}
		} else if (mUploadEnabled) {
			// Ask user to confirm if "Send backup Email" was enabled at the time the activity was invoked
			AlertDialogHelper.DisplayMessage(
					this,
					getString(R.string.confirm_cloud_logout, getString(R.string.email)),
					R.string.button_no,
					null,
					R.string.button_yes,
					new DialogInterface.OnClickListener() {
						// The negative button is passed first here, so this listener belongs to
						// the yes button. It turns sending off, logs out and closes the screen.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceHelper.setBooleanPreference(EmailSetupActivity.this, "send_backup_email", false);
							mHelper.logOut(EmailSetupActivity.this);
							finish();
						}
					});
		} else {
			// With nothing queued and sending off, log-out happens at once and the screen stays
			// open, and the click handler then redraws the status.
			mHelper.logOut(this);
		}
	}

	/**
	 * Shows a message and returns false when the recipient is empty or fails MailHelper's email
	 * pattern.
	 */
	private boolean isRecipientValid() {
		String recipient = mRecipientEditText.getText().toString();

		if (TextUtils.isEmpty(recipient)) {
			showMessage(R.string.smtp_please_enter_recipient);
			return false;
		}

		if (!MailHelper.EMAIL_ADDRESS.matcher(recipient).matches()) {
			showMessage(R.string.smtp_please_enter_valid_recipient);
			return false;
		}

		return true;
	}

	/**
	 * Both overloads show a plain message dialog, one from a string resource and one from text.
	 */
	private void showMessage(int stringResourceId) {
		AlertDialogHelper.DisplayMessage(this, getString(stringResourceId));
	}

	private void showMessage(String s) {
		AlertDialogHelper.DisplayMessage(this, s);
	}

	/**
	 * Checks only the fields the selected service uses, stops at the first problem and shows a
	 * message for it. Positions outside 0 to 5, such as no selection, fall through to false.
	 */
	private boolean validate() {
		switch (mServiceTypeSpinner.getSelectedItemPosition()) {
			case 0: // Nothing selected
				// Always returns false. Answering yes closes the screen without saving.
				AlertDialogHelper.DisplayMessage(
						EmailSetupActivity.this,
						String.format(EmailSetupActivity.this.getString(R.string.cloud_settings_incomplete),
								EmailSetupActivity.this.getString(R.string.email)),
						R.string.button_no,
						null,
						R.string.button_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				return false;
			case 1: // Gmail
				// Gmail needs a completed sign-in, not typed credentials, plus a valid recipient.
				if (!PreferenceHelper.getBooleanPreference(this, "gmail_authenticated")) {
					showMessage(R.string.login_required);
					return false;
				} else {
					return isRecipientValid();
				}
			case 2: // Microsoft Hotmail/Microsoft live
			case 3: // Yahoo
			case 4: // Gmail Legacy
				String userName;
				// The presets log in with the username as an email address, so it must match the
				// email pattern and a password must be given.
				if (TextUtils.isEmpty(mUserNameEditText.getText())) {
					showMessage(R.string.smtp_please_enter_username);
					return false;
				}

				userName = mUserNameEditText.getText().toString();

				if (!MailHelper.EMAIL_ADDRESS.matcher(userName).matches()) {
					showMessage(R.string.smtp_please_enter_valid_username);
					return false;
				}

				if (TextUtils.isEmpty(mPasswordEditText.getText())) {
					showMessage(R.string.smtp_please_enter_password);
					return false;
				}

				return isRecipientValid();
			case 5: // Custom Server

				// Custom server checks, in order: sender, recipient, server, port, then username
				// and password only when login is required.
				if (TextUtils.isEmpty(mSenderEditText.getText())) {
					showMessage(R.string.smtp_please_enter_sender);
					return false;
				}

				if (!isRecipientValid()) {
					return false;
				}

				if (TextUtils.isEmpty(mServerEditText.getText())) {
					showMessage(R.string.smtp_please_enter_server);
					return false;
				}

				if (TextUtils.isEmpty(mPortEditText.getText())) {
					showMessage(R.string.smtp_please_enter_port);
					return false;
				}

				// Verify if we have the username/Password
				if (mUseAuthenticationCheckBox.isChecked()) {
					if (TextUtils.isEmpty(mUserNameEditText.getText())) {
						showMessage(R.string.smtp_please_enter_username);
						return false;
					}

					if (TextUtils.isEmpty(mPasswordEditText.getText())) {
						showMessage(R.string.smtp_please_enter_password);
						return false;
					}
				}

				return true;
		}

		// Reached only for positions outside the cases above.
		return false;
	}

	/**
	 * Supplies this screen to the token fetcher as the activity it works with.
	 */
	@Override
	public CustomActionBarActivity getConsumerActivity() {
		return this;
	}

	/**
	 * Sends a test message built from the unsaved form. Setup runs on the UI thread in
	 * onPreExecute, sending runs in the background, and the result is shown in onPostExecute.
	 */
	private class TestMailSenderTask extends AsyncTask<Boolean, Boolean, String> {
		private ProgressDialogFragment mProgressDialog;
		private MailSettings mMailSettings;
		private MailSender mSmtpSender;
		private GmailHelper mGmailHelper;

		@Override
		protected String doInBackground(Boolean... arg0) {
			String messageString;

			try {
				// Exactly one of the two senders is set in onPreExecute, and which one depends on
				// whether Gmail was selected.
				if (mGmailHelper != null) {
					mGmailHelper.sendMessage(mMailSettings, null, false, null, EmailSetupActivity.this);
				} else {
					mSmtpSender.send(null, getApplicationContext());
				}

				messageString = getString(R.string.smtp_test_successful);
			} catch (AuthenticationFailedException ex) {
				LogHelper.logError(getApplicationContext(), "Failed to send email", ex);
				messageString = String.format(getString(R.string.smtp_test_unsuccessful), getString(R.string.authentication_failed));
			} catch (UserRecoverableAuthIOException ex) {
				// An auth error the user can fix clears the Gmail sign-in, so the status refresh
				// in onPostExecute shows the user as logged out and the message asks them to sign
				// in again.
				mHelper.logOut(EmailSetupActivity.this);
				messageString = getString(R.string.gmail_authenticate_again);
			} catch (Exception ex) {
				LogHelper.logError(getApplicationContext(), "Failed to send email", ex);
				messageString = String.format(getString(R.string.smtp_test_unsuccessful), ex.getMessage());
			}

			return messageString;
		}

		@Override
		protected void onPostExecute(String result) {
			// The result is shown only together with the progress dialog. Any exception here, such
			// as the screen having closed, is ignored.
			if (mProgressDialog != null) {
				try {
					dismissDialogSafely(mProgressDialog);
					showMessage(result);
				} catch (Exception exception) {
					// Do nothing
				}
			}

			// Runs after every test so the sign-in status matches any log-out made during the
			// send.
			updateAuthenticationStatus();

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialogFragment.Builder(
					EmailSetupActivity.this)
					.setMessage(
							EmailSetupActivity.this
									.getString(R.string.smtp_testing))
					.setShowCancelButton(false).build();
			showDialogSafely(mProgressDialog, null);
			// Settings come from the form at the moment Test is pressed. Unlike saveSettings, the
			// password is kept in plain text and nothing is stored.
			mMailSettings = createMailSettings();

			// Gmail uses the shared helper, initialized here each time. Every other service gets a
			// new MailSender built from these settings.
			if (mServiceTypeSpinner.getSelectedItemPosition() == 1) {
				mGmailHelper = GmailHelper.getInstance();
				mGmailHelper.initialize(EmailSetupActivity.this);
				mSmtpSender = null;
			} else {
				mMailSettings.Password = mPasswordEditText.getText().toString();
				mSmtpSender = new MailSender(mMailSettings);
				mGmailHelper = null;
			}

			super.onPreExecute();
		}
	}
}
