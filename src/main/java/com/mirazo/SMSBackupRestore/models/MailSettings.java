package com.mirazo.SMSBackupRestore.models;

/**
 * Settings for sending a backup by e-mail over SMTP.
 */
public class MailSettings {

	public String SenderEmail;
	public String RecipientEmail;
	public String Subject;
	public String Body;
	public String Server;
	public String Port;
	public String UserName;
	public String Password;
	/**
	 * Connection security: 0 none, 1 SSL, 2 STARTTLS.
	 */
	public int SecurityType;
	public boolean UseAuthentication;
}
