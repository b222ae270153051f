/*
 * Stands in for the phone's SMS, MMS, thread, call-log, contacts and im providers by sending each
 * content URI to a table in one in-memory SQLite database held in a static field. install() must
 * run before anything else: it creates the database and tables and registers this class under each
 * authority. route() turns a URI into a table, a row filter and the values an insert implies.
 * query, insert, update and delete then run against that table, adding missing columns through
 * ensureColumn, either up front or after SQLite reports one. The static helpers add test rows
 * through the application's content resolver, so they take the same path as the app's own writes,
 * and rows() reads tables back for assertions.
 */
package com.mirazo.SMSBackupRestore.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test host: the phone's SMS, MMS, threads, call-log, contacts and RCS providers, which Robolectric
 * does not have. Every table lives in one in-memory SQLite database, so the app's own selections
 * run as SQL; a column that a caller inserts or names and the table lacks is added on the fly.
 */
public class FakeTelephonyProvider extends ContentProvider {

	/**
	 * Each authority is registered in install(); com.android.contacts has no case in route(), so a
	 * query to it falls through to an empty cursor.
	 */
	private static final String[] AUTHORITIES = {"sms", "mms", "mms-sms", "call_log", "com.android.contacts", "im"};
	/**
	 * Captures the bare column name from SQLite's error and drops an optional table prefix, e.g.
	 * "no such column: sms.seen" yields "seen".
	 */
	private static final Pattern NO_SUCH_COLUMN = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");
	/**
	 * Only plain names qualify, so projection entries such as count(*) or other expressions are
	 * not passed to ensureColumn.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	/**
	 * Shared by every provider instance and every static helper; install() replaces it, so each
	 * test starts with empty tables.
	 */
	private static SQLiteDatabase sDb;

	/** Registers the providers with an empty database; call from each test's setUp. */
	public static void install() {
		// A null path gives a database that lives only in memory.
		sDb = SQLiteDatabase.create(null);
		// DEFAULT clauses fill columns the add helpers leave out, e.g. a row from addSms reads
		// back with status -1, sub_id -1 and error_code 0.
		sDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)");
		sDb.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)");
		sDb.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
		sDb.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
		sDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1, duration INTEGER, date INTEGER, type INTEGER, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, is_read INTEGER DEFAULT 0, subscription_id TEXT, subscription_component_name TEXT, features INTEGER DEFAULT 0, post_dial_digits TEXT DEFAULT '', via_number TEXT DEFAULT '', geocoded_location TEXT)");
		sDb.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, snippet TEXT, read INTEGER DEFAULT 1)");
		sDb.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
		sDb.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER)");
		sDb.execSQL("CREATE TABLE ft (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER)");
		// Robolectric sets up a provider for each authority, but all of them read and write the
		// one static database.
		for (String authority : AUTHORITIES) {
			Robolectric.setupContentProvider(FakeTelephonyProvider.class, authority);
		}
	}

	// region Test data

	public static long addSms(String address, String body, long date, int type) {
		// read is always 1; thread_id is left out here because insert() derives it from the
		// address.
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("type", type);
		values.put("read", 1);
		return ContentUris.parseId(resolve().insert(Uri.parse("content://sms"), values));
	}

	/** An incoming MMS from address with a text part and, when image isn't null, a PNG part. */
	public static long addMms(String address, String text, byte[] image, long dateSeconds) throws IOException {
		// The pdu row goes in first because its id is needed in the addr and part URIs below.
		// thread_id comes from threadIdFor, so an MMS shares its thread with SMS from the same
		// single address.
		ContentValues pdu = new ContentValues();
		pdu.put("date", dateSeconds);
		pdu.put("msg_box", 1);
		pdu.put("m_type", 132);
		pdu.put("ct_t", "application/vnd.wap.multipart.related");
		pdu.put("read", 1);
		pdu.put("thread_id", threadIdFor(address));
		long id = ContentUris.parseId(resolve().insert(Uri.parse("content://mms"), pdu));
		ContentValues from = new ContentValues();
		from.put("address", address);
		from.put("type", 137);
		from.put("charset", 106);
		resolve().insert(Uri.parse("content://mms/" + id + "/addr"), from);
		ContentValues textPart = new ContentValues();
		textPart.put("ct", "text/plain");
		textPart.put("seq", 0);
		textPart.put("chset", 106);
		textPart.put("text", text);
		// Likewise, a part URI under the message sets mid; this text part has seq 0 and no backing
		// file.
		resolve().insert(Uri.parse("content://mms/" + id + "/part"), textPart);
		if (image != null) {
			ContentValues imagePart = new ContentValues();
			imagePart.put("ct", "image/png");
			imagePart.put("seq", 1);
			imagePart.put("name", "image.png");
			imagePart.put("cl", "image.png");
			Uri partUri = resolve().insert(Uri.parse("content://mms/" + id + "/part"), imagePart);
			// openOutputStream reaches openFile in write mode, which creates the part's file and
			// records its path in _data before the bytes are written.
			try (java.io.OutputStream os = resolve().openOutputStream(partUri)) {
				os.write(image);
			}
		}
		return id;
	}

	public static long addCall(String number, long date, int durationSeconds, int type) {
		// Columns not set here, such as presentation, new and is_read, take their table defaults.
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("date", date);
		values.put("duration", durationSeconds);
		values.put("type", type);
		return ContentUris.parseId(resolve().insert(Uri.parse("content://call_log/calls"), values));
	}

	/** Rows of a table (sms, pdu, addr, part, calls, threads) for assertions. */
	public static List<ContentValues> rows(String table, String orderBy) {
		// Reads sDb directly, skipping route() and column adding; a null orderBy leaves the order
		// to SQLite.
		List<ContentValues> rows = new ArrayList<>();
		try (Cursor cursor = sDb.query(table, null, null, null, null, null, orderBy)) {
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				android.database.DatabaseUtils.cursorRowToContentValues(cursor, row);
				rows.add(row);
			}
		}
		return rows;
	}

	/** Bytes stored for an MMS part. */
	public static byte[] partData(long partId) throws IOException {
		// Only parts written through openFile have a file; asking for any other part throws an
		// IOException from readAllBytes.
		return java.nio.file.Files.readAllBytes(partFile(partId).toPath());
	}

	private static android.content.ContentResolver resolve() {
		// Using the application's resolver sends the helpers' inserts to this provider by
		// authority, the same way the app's own calls arrive.
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	// endregion

	@Override
	public boolean onCreate() {
		// Nothing is kept per instance; the database is static and is created by install().
		return true;
	}

	/** Where a request goes: the table, the rows it is limited to, and what an insert sets. */
	private static final class Target {
		String table;
		String where;
		final ContentValues implied = new ContentValues();
		Uri itemBase;
	}

	private static Target route(Uri uri) {
		Target t = new Target();
		List<String> s = uri.getPathSegments();
		// An empty path becomes "", which box() maps to 0 and isId() rejects, so the whole table
		// is addressed.
		String first = s.isEmpty() ? "" : s.get(0);
		switch (uri.getAuthority()) {
			case "sms":
				t.table = "sms";
				t.itemBase = Uri.parse("content://sms");
				int box = box(first);
				if (box > 0) {
					t.where = "type=" + box;
					t.implied.put("type", box);
				} else if (isId(first)) {
					t.where = "_id=" + first;
				}
				break;
			case "mms":
				if (first.equals("part")) {
					t.table = "part";
					t.itemBase = Uri.parse("content://mms/part");
					if (s.size() > 1) {
						t.where = "_id=" + s.get(1);
					}
				} else if (isId(first) && s.size() > 1) {
					// Any second segment other than addr selects the part table.
					t.table = s.get(1).equals("addr") ? "addr" : "part";
					String owner = t.table.equals("addr") ? "msg_id" : "mid";
					t.where = owner + "=" + first;
					t.implied.put(owner, Long.parseLong(first));
					t.itemBase = t.table.equals("part") ? Uri.parse("content://mms/part") : Uri.parse("content://mms/" + first + "/addr");
				} else {
					t.table = "pdu";
					t.itemBase = Uri.parse("content://mms");
					int mmsBox = box(first);
					if (mmsBox > 0) {
						t.where = "msg_box=" + mmsBox;
						t.implied.put("msg_box", mmsBox);
					} else if (isId(first)) {
						t.where = "_id=" + first;
					}
				}
				break;
			case "mms-sms":
				// Every first segment other than canonical-addresses, e.g. conversations,
				// addresses the threads table.
				t.table = first.equals("canonical-addresses") ? "canonical_addresses" : "threads";
				t.itemBase = Uri.parse("content://mms-sms/conversations");
				if (s.size() > 1 && isId(s.get(1))) {
					t.where = "_id=" + s.get(1);
				}
				break;
			case "call_log":
				t.table = "calls";
				t.itemBase = Uri.parse("content://call_log/calls");
				if (s.size() > 1 && isId(s.get(1))) {
					t.where = "_id=" + s.get(1);
				}
				break;
			case "im":
				// No row filter is set here, so an id in the path is ignored.
				t.table = first.equals("chat") ? "chat" : "ft";
				t.itemBase = Uri.parse("content://im/" + t.table);
				break;
			default:
				return null;
		}
		return t;
	}

	/**
	 * Maps folder names to the numbers stored in sms.type and pdu.msg_box; 0 means the segment is
	 * not a folder.
	 */
	private static int box(String segment) {
		switch (segment) {
			case "inbox": return 1;
			case "sent": return 2;
			case "draft": case "drafts": return 3;
			case "outbox": return 4;
			case "failed": return 5;
			case "queued": return 6;
			default: return 0;
		}
	}

	private static boolean isId(String segment) {
		// Digits only, so "", "-1" and "part" are all rejected.
		return segment.matches("\\d+");
	}

	/**
	 * Returns the other clause when either one is null or empty. The parentheses keep an OR in the
	 * caller's selection from escaping the route's filter: "type=1" and "a OR b" become "(type=1)
	 * AND (a OR b)".
	 */
	private static String and(String a, String b) {
		if (a == null || a.isEmpty()) {
			return b;
		}
		if (b == null || b.isEmpty()) {
			return a;
		}
		return "(" + a + ") AND (" + b + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if ("mms-sms".equals(uri.getAuthority()) && uri.getPathSegments().size() > 0
				&& uri.getPathSegments().get(0).equals("threadID")) {
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
			cursor.addRow(new Object[]{getOrCreateThread(uri.getQueryParameters("recipient"))});
			return cursor;
		}
		Target t = route(uri);
		if (t == null) {
			// contacts: nobody is saved on this phone
			return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
		}
		// Adding projected columns before the query makes selecting a column the table lacks
		// return nulls instead of failing.
		if (projection != null) {
			for (String column : projection) {
				if (IDENTIFIER.matcher(column).matches()) {
					ensureColumn(t.table, column);
				}
			}
		}
		// Each failure that names a missing column adds it and retries. Any other error is
		// rethrown at once, and the twelfth missing-column failure is rethrown too.
		for (int attempt = 0; ; attempt++) {
			try {
				Cursor cursor = sDb.query(t.table, projection, and(t.where, selection), selectionArgs, null, null, sortOrder);
				// Counting forces the query to run here, so an unknown column in the caller's
				// selection fails inside this try instead of later, when the app reads the cursor.
				cursor.getCount();
				return cursor;
			} catch (SQLiteException e) {
				if (!addMissingColumn(t.table, e) || attempt > 10) {
					throw e;
				}
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = route(uri);
		// Copies the values so the caller's ContentValues stays unchanged.
		ContentValues row = new ContentValues(values);
		for (String key : t.implied.keySet()) {
			if (!row.containsKey(key)) {
				// implied values are copied as strings; the INTEGER columns they go into store a
				// numeric string such as "5" as an integer.
				row.put(key, t.implied.getAsString(key));
			}
		}
		// An SMS without a thread_id joins its address's thread, so messages from one address
		// share a thread.
		if (t.table.equals("sms") && !row.containsKey("thread_id") && row.containsKey("address")) {
			row.put("thread_id", threadIdFor(row.getAsString("address")));
		}
		// Every key the table lacks becomes a new untyped column before the insert.
		for (String key : row.keySet()) {
			ensureColumn(t.table, key);
		}
		long id = sDb.insertOrThrow(t.table, null, row);
		return ContentUris.withAppendedId(t.itemBase, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = route(uri);
		if (t == null) {
			// Unknown authorities, contacts among them, delete nothing.
			return 0;
		}
		// With no route filter and a null selection, every row in the table is deleted.
		return sDb.delete(t.table, and(t.where, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = route(uri);
		// Columns named in the new values are added first so the update cannot fail on them.
		for (String key : values.keySet()) {
			ensureColumn(t.table, key);
		}
		return sDb.update(t.table, values, and(t.where, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target t = route(uri);
		if (t == null || !t.table.equals("part") || uri.getLastPathSegment() == null || !isId(uri.getLastPathSegment())) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = partFile(Long.parseLong(uri.getLastPathSegment()));
		// The first write creates an empty file and stores its path in _data. A read-only open of
		// a part that was never written finds no file and fails.
		if (mode.contains("w") && !file.exists()) {
			try {
				new FileOutputStream(file).close();
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
			ContentValues data = new ContentValues();
			data.put("_data", file.getAbsolutePath());
			sDb.update("part", data, "_id=" + uri.getLastPathSegment(), null);
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	private static File partFile(long partId) {
		Context context = RuntimeEnvironment.getApplication();
		// The folder is created on each call; the same part id always maps to the same file.
		File dir = new File(context.getCacheDir(), "fake-mms-parts");
		dir.mkdirs();
		return new File(dir, partId + ".bin");
	}

	private static long threadIdFor(String address) {
		// A thread with exactly one recipient.
		List<String> recipients = new ArrayList<>();
		recipients.add(address);
		return getOrCreateThread(recipients);
	}

	private static long getOrCreateThread(List<String> recipients) {
		// Each address is looked up in canonical_addresses or inserted there, and the ids are
		// joined with spaces in the given order. E.g. two new addresses give "1 2". A thread whose
		// recipient_ids equals that string is reused, otherwise a new one is inserted, so the same
		// addresses in reverse order ("2 1") get another thread.
		StringBuilder ids = new StringBuilder();
		for (String recipient : recipients) {
			long id;
			try (Cursor c = sDb.query("canonical_addresses", new String[]{"_id"}, "address=?", new String[]{recipient}, null, null, null)) {
				if (c.moveToFirst()) {
					id = c.getLong(0);
				} else {
					ContentValues v = new ContentValues();
					v.put("address", recipient);
					id = sDb.insert("canonical_addresses", null, v);
				}
			}
			if (ids.length() > 0) {
				ids.append(' ');
			}
			ids.append(id);
		}
		try (Cursor c = sDb.query("threads", new String[]{"_id"}, "recipient_ids=?", new String[]{ids.toString()}, null, null, null)) {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		}
		ContentValues v = new ContentValues();
		v.put("recipient_ids", ids.toString());
		return sDb.insert("threads", null, v);
	}

	private static void ensureColumn(String table, String column) {
		try (Cursor c = sDb.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (c.moveToNext()) {
				if (c.getString(1).equalsIgnoreCase(column)) {
					return;
				}
			}
		}
		// The new column has no type and its name is quoted.
		sDb.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"");
	}

	private static boolean addMissingColumn(String table, SQLiteException e) {
		// Returns false when the message does not name a missing column, which makes query()
		// rethrow the error.
		Matcher m = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
		if (!m.find()) {
			return false;
		}
		ensureColumn(table, m.group(1));
		return true;
	}
}
