/*
 * Builds JavaMail messages for emailed backups and checks that the saved email preferences are
 * complete for the chosen service. createEmail must run before addAttachment, because
 * addAttachment casts the message content to the Multipart that createEmail set and appends the
 * backup file to it. areMailSettingsValid only reads preferences and returns false at the first
 * missing or malformed value.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailHelper
{
	public static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
			+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	
	/**
	 * These are the values stored under the email_service_type preference. SERVICE_TYPE_SELECT and
	 * any unlisted value make areMailSettingsValid return false.
	 */
	public static final int SERVICE_TYPE_SELECT = 0;
	public static final int SERVICE_TYPE_GMAIL_NEW = 1;
	public static final int SERVICE_TYPE_HOTMAIL = 2;
	public static final int SERVICE_TYPE_YAHOO =  3;
	public static final int SERVICE_TYPE_GMAIL_LEGACY = 4;
	public static final int SERVICE_TYPE_CUSTOM = 5;

	static MimeMessage createEmail(MailSettings settings, Session session) throws MessagingException, IOException
	{
		MimeMessage mimeMessage = new MimeMessage(session);

		if (!TextUtils.isEmpty(settings.SenderEmail))
		{
			mimeMessage.setFrom(new InternetAddress(settings.SenderEmail));
		}

		// Each recipient string is parsed by InternetAddress, which throws AddressException, a
		// MessagingException, for a malformed address.
		String[] mailingList = new String[] { settings.RecipientEmail };

		InternetAddress[] internetAddresses = new InternetAddress[mailingList.length];
		for (int i = 0; i < mailingList.length; i++)
		{
			internetAddresses[i] = new InternetAddress(mailingList[i]);
		}

		mimeMessage.setRecipients(Message.RecipientType.TO, internetAddresses);
		mimeMessage.setSubject(settings.Subject);

		// Create a multi-part to combine the parts
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(settings.Body);
		
		// The body goes into a multipart rather than being set as plain content, so that
		// addAttachment can later add parts to the same content.
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(textPart);		

		mimeMessage.setContent(multipart);

		return mimeMessage;
	}

	static void addAttachment(Context context, MimeMessage mimeMessage, BackupFile file) throws Exception
	{
		MimeBodyPart attachment = new MimeBodyPart();
		DataSource source = new ContentDataSource(context, file);
		attachment.setDataHandler(new DataHandler(source));
		attachment.setFileName(source.getName());
		((Multipart) mimeMessage.getContent()).addBodyPart(attachment);
	}

	public static boolean areMailSettingsValid(Context context)
	{
		String recipientEmail = PreferenceHelper.getStringPreference(context,
				"email_recipient");
		
		// The recipient is checked for every service type before the type itself is looked at.
		if(TextUtils.isEmpty(recipientEmail) 
				|| !EMAIL_ADDRESS.matcher(recipientEmail).matches())
		{
			return false;
		}
		
		int emailServiceType = PreferenceHelper.getIntPreference(context,
				"email_service_type");		
		
		switch(emailServiceType)
		{
			case MailHelper.SERVICE_TYPE_GMAIL_NEW:
				return GmailHelper.isAccountValid(context);
			case MailHelper.SERVICE_TYPE_HOTMAIL:
			case MailHelper.SERVICE_TYPE_YAHOO:
			case MailHelper.SERVICE_TYPE_GMAIL_LEGACY:
				// These three types need a sender that matches EMAIL_ADDRESS and a non-empty
				// password.
				String senderEmail = PreferenceHelper.getStringPreference(context,
						"email_username");
				
				if(TextUtils.isEmpty(senderEmail) 
							|| !EMAIL_ADDRESS.matcher(senderEmail).matches())
				{
					return false;
				}
				
				String senderPassword = PreferenceHelper.getStringPreference(context,
						"email_password");
				
				if(TextUtils.isEmpty(senderPassword))
				{
					return false;
				}
				break;
			// The custom type only needs non-empty sender, host and port strings. The sender is
			// not matched against EMAIL_ADDRESS and the port is not parsed, so a port of "abc"
			// passes.
			case MailHelper.SERVICE_TYPE_CUSTOM:
				// sender
				
				String sender = PreferenceHelper.getStringPreference(context,
						"email_sender");
				
				if(TextUtils.isEmpty(sender)) 
				{
					return false;
				}
				
				// host url
				
				String host = PreferenceHelper.getStringPreference(context,
						"email_server");
				
				if(TextUtils.isEmpty(host)) 
				{
					return false;
				}                   
				
				// port
				
				String port = PreferenceHelper.getStringPreference(context,
						"email_port");
				
				if(TextUtils.isEmpty(port)) 
				{
					return false;
				}
				
				// authentication

				if(PreferenceHelper.getBooleanPreference(context,
						"email_use_authentication"))
				{
					// The username and password are required only when authentication is switched
					// on.
					String username = PreferenceHelper.getStringPreference(context,
							"email_username");
					
					if(TextUtils.isEmpty(username)) 
					{
						return false;
					}
									
					String password = PreferenceHelper.getStringPreference(context,
							"email_password");
					
					if(TextUtils.isEmpty(password)) 
					{
						return false;
					}	
				}
				break;
			default:
				return false;                      
		}
		
		return true;
	}
}
