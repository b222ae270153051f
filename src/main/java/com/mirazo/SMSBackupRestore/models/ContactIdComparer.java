package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders contacts (of messages or calls) by contact id, ignoring case, so that the entries of one
 * contact are next to each other. Contacts without an id come first.
 */
public class ContactIdComparer implements Comparator<BackupContact> {

	@Override
	public int compare(BackupContact lhs, BackupContact rhs) {
		String lhsId = lhs.getId();
		String rhsId = rhs.getId();

		if (lhsId == null || rhsId == null) {
			return lhsId == null ? (rhsId == null ? 0 : -1) : 1;
		}

		return lhsId.compareToIgnoreCase(rhsId);
	}
}
