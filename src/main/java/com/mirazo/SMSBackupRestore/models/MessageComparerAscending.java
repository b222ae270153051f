package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders messages oldest first (the reverse of Message's natural ordering).
 */
public class MessageComparerAscending implements Comparator<Message> {

	@Override
	public int compare(Message lhs, Message rhs) {
		return lhs.getDate().compareTo(rhs.getDate());
	}
}
