/*
 * Sends backup files, or a test mail, over SMTP with the connection taken from MailSettings. send
 * checks the server, port and recipient, builds JavaMail properties for host, port, timeouts and
 * SSL or STARTTLS, adds an authenticator when login is on, then lets MailHelper create the message
 * and attach each file before sending it.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends backups by e-mail through the SMTP server of the mail settings. MailHelper builds the
 * message; this class adds the connection (host, port, SSL or STARTTLS, login).
 */
public class MailSender {
	/**
	 * Connection security values of MailSettings.SecurityType.
	 */
	private static final int SECURITY_SSL = 1;
	private static final int SECURITY_STARTTLS = 2;
	/**
	 * JavaMail reads these properties as strings in milliseconds: 60 seconds to connect, 5 minutes
	 * for each read or write.
	 */
	private static final String CONNECTION_TIMEOUT_MILLISECONDS = "60000";
	private static final String TIMEOUT_MILLISECONDS = "300000";

	private final MailSettings mSettings;

	public MailSender(MailSettings settings) {
		mSettings = settings;
	}

	/**
	 * Sends the mail with the files attached; without files (null) it is a test mail. Returns false
	 * without sending when the server, port or recipient is missing. Sending errors are thrown
	 * (AuthenticationFailedException, MessagingException, ...).
	 */
	public boolean send(List<BackupFile> attachments, Context context) throws Exception {
		if (TextUtils.isEmpty(mSettings.Server) || TextUtils.isEmpty(mSettings.Port)
				|| TextUtils.isEmpty(mSettings.RecipientEmail)) {
			LogHelper.logWarn("Mail settings incomplete, not sending");
			return false;
		}

		Properties properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");
		// Server and port are trimmed so stray spaces from the settings do not reach the
		// connection.
		properties.put("mail.smtp.host", mSettings.Server.trim());
		properties.put("mail.smtp.port", mSettings.Port.trim());
		properties.put("mail.smtp.auth", String.valueOf(mSettings.UseAuthentication));
		properties.put("mail.smtp.connectiontimeout", CONNECTION_TIMEOUT_MILLISECONDS);
		properties.put("mail.smtp.timeout", TIMEOUT_MILLISECONDS);
		properties.put("mail.smtp.writetimeout", TIMEOUT_MILLISECONDS);

		if (!TextUtils.isEmpty(mSettings.SenderEmail)) {
			// Sets the envelope sender used in the SMTP MAIL FROM command, apart from the
			// message's own From header.
			properties.put("mail.smtp.from", mSettings.SenderEmail);
		}

		// Any other security value adds no property, so the connection stays plain.
		switch (mSettings.SecurityType) {
			case SECURITY_SSL:
				properties.put("mail.smtp.ssl.enable", "true");
				break;
			case SECURITY_STARTTLS:
				properties.put("mail.smtp.starttls.enable", "true");
				// With required set, sending fails when the server does not offer STARTTLS rather
				// than going on unencrypted.
				properties.put("mail.smtp.starttls.required", "true");
				break;
		}

		Authenticator authenticator = null;
		if (mSettings.UseAuthentication) {
			final String userName = mSettings.UserName;
			final String password = mSettings.Password;
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName, password);
				}
			};
		}

		Session session = Session.getInstance(properties, authenticator);

		MimeMessage message = MailHelper.createEmail(mSettings, session);
		// Null entries in the list are skipped.
		if (attachments != null) {
			for (BackupFile attachment : attachments) {
				if (attachment != null) {
					MailHelper.addAttachment(context, message, attachment);
				}
			}
		}
		message.setSentDate(new Date());

		LogHelper.logDebug("Sending mail through " + mSettings.Server + ":" + mSettings.Port);

		// With login on, the user name and password are also passed straight to Transport.send for
		// the connection.
		if (mSettings.UseAuthentication) {
			Transport.send(message, mSettings.UserName, mSettings.Password);
		} else {
			Transport.send(message);
		}

		return true;
	}
}
