package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

/**
 * A folder of a storage location: its id (a cloud item id, or the path for local storage and
 * path-based clouds), its display name (path) and the folder it was opened from.
 */
public class BackupFolder implements Serializable {

	private static final long serialVersionUID = 5412690253713262473L;

	private String mId;
	private String mName;
	private BackupFolder mParent;

	public BackupFolder() {
	}

	public BackupFolder(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public BackupFolder getParent() {
		return mParent;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setParent(BackupFolder parent) {
		mParent = parent;
	}
}
