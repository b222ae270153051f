package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders calls oldest first (the reverse of CallDetail's natural ordering).
 */
public class CallDetailComparerAscending implements Comparator<CallDetail> {

	@Override
	public int compare(CallDetail lhs, CallDetail rhs) {
		return lhs.getDate().compareTo(rhs.getDate());
	}
}
