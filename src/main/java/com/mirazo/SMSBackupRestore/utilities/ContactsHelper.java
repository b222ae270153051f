/*
 * Resolves SMS addresses to contact names by querying the platform's phone_lookup provider once
 * per number, with no cached data. getContactForNumber starts from an "(Unknown)" placeholder. For
 * a single address it copies the name and id from lookupContactForNumber, and for '~'-joined group
 * addresses it appends each name it finds. With onlyKnownContacts set, it returns null unless a
 * single address matched a contact. Database errors and permission failures during lookup are
 * logged and treated as no match.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupContact;

public class ContactsHelper {
    private static final String CONTACT_NAME_COLUMN_NAME = "display_name";
    private static final String CONTACT_ID_COLUMN_NAME = "_id";
    private static final Uri CONTACT_URI = Uri.parse("content://com.android.contacts/phone_lookup");

    public static BackupContact getContactForNumber(Context context, final String address,
            final boolean onlyKnownContacts) {
        final BackupContact result = new BackupContact();
        result.setId("(Unknown)" + address);
        result.setName("(Unknown)");
        result.setNumber(address);

        // isValid starts true when unknown contacts are allowed; with onlyKnownContacts only a
        // single-address match sets it, so group addresses then give null.
        boolean isValid = !onlyKnownContacts;
        if (!TextUtils.isEmpty(address)) {
            if (address.contains("~")) {
                result.setName("");
                final String[] numbers = address.split("~");
                for (final String number : numbers) {
                    final BackupContact tempContact = lookupContactForNumber(context, number);
                    if (tempContact != null) {
                        result.appendName(tempContact.getName());
                    }
                }
            } else {
                final BackupContact tempContact = lookupContactForNumber(context, address);
                if (tempContact != null) {
                    result.setName(tempContact.getName());
                    result.setId(tempContact.getId());
                    isValid = true;
                }
            }
        }
        // By default, set count to 1.
        result.setCount(1);

        return isValid ? result : null;
    }

    private static BackupContact lookupContactForNumber(Context context, final String address) {
        // Addresses that are empty, or that hold only separators, are rejected before any query
        // runs.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(PhoneNumberUtils.stripSeparators(address))) {
            return null;
        }

        Cursor cursor = null;
        try {
            // The address is URI-encoded so characters such as '#' or '/' stay inside the single
            // path segment appended to the lookup URI.
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(CONTACT_URI, Uri.encode(address)),
                    new String[] {
                            CONTACT_NAME_COLUMN_NAME, CONTACT_ID_COLUMN_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final BackupContact contact = new BackupContact();
                final String name = cursor.getString(0);
                // An empty display name falls back to the same "(Unknown)" label the caller uses
                // as its default.
                contact.setName(TextUtils.isEmpty(name) ? "(Unknown)" : name);
                // The id column is found by name, and "-1" is used when the cursor lacks it.
                final int columnIndex = cursor.getColumnIndex(CONTACT_ID_COLUMN_NAME);
                if (columnIndex >= 0) {
                    contact.setId(cursor.getString(columnIndex));
                } else {
                    contact.setId("-1");
                }
                return contact;
            }
        } catch (SQLiteException e) {
            LogHelper.logError(context, "Could not find contact for a number", e);
        } catch (SecurityException e) {
            // A SecurityException, such as one caused by missing contacts permission, is only
            // logged as a warning, and the method returns null.
            LogHelper.logWarn("Security exception when looking up for a contact. We might not have been given permission to access contacts.");
        } finally {
            // The cursor is closed on every path, including early returns; a null cursor is only
            // logged.
            if (cursor != null) {
                cursor.close();
            } else {
                LogHelper.logInfo("Could not find contact for: a number, cursor was null");
            }
        }

        return null;
    }
}
