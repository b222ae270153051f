package com.mirazo.SMSBackupRestore.models;

import java.util.List;

/**
 * Contacts found in a backup file.
 *
 * @param <T> CallContactNumbers or MessageContactNumbers.
 */
public class ContactListResult<T> {

	public final List<T> Contacts;
	/**
	 * Whether the records come from more than one SIM.
	 */
	public final boolean MultipleSimsFound;

	public ContactListResult(List<T> contacts, boolean multipleSimsFound) {
		Contacts = contacts;
		MultipleSimsFound = multipleSimsFound;
	}
}
