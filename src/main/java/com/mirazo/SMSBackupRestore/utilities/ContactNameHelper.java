/*
 * Resolves SMS addresses to contact names from an in-memory copy of the device's phone contacts.
 * initialize must run before any lookup: it loads the phone rows, normalizes each number with
 * fixNumber and sorts the list. lookupContactForNumber then binary-searches that list using a
 * reused probe contact. getContactForNumber starts from an "(Unknown)" placeholder and fills in
 * the name and id on a match, or joins the names for '~'-separated group addresses. Stored and
 * searched numbers both pass through fixNumber, so matching compares only their trailing
 * characters.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactNameHelper {
    /**
     * Number of trailing characters fixNumber keeps; stored and searched numbers are cut to the
     * same length, so their ends line up.
     */
    private static final int NUMBER_COMPARISION_LENGTH = 8;
    // for now we take NUMBER_COMPARISION_LENGTH  digits from the right-side of the number for matching.
    public static String fixNumber(final String address) {
        if (TextUtils.isEmpty(address)) {
            return address;
        }
        // Group addresses are returned joined; callers split them on '~' and fix each part
        // separately.
        if (address.contains("~")) {
            return address;
        }
        final String result = Common.cleanPhoneNumber(address);
        // For a cleaned 12-character value the substring starts at 12 - 8 = 4, keeping the last
        // eight characters; shorter values are compared whole.
        if (result.length() > NUMBER_COMPARISION_LENGTH) {
            return result.substring(result.length() - NUMBER_COMPARISION_LENGTH);
        }
        return result;
    }

    /**
     * Filled by initialize and kept sorted, which binarySearch in lookupContactForNumber requires.
     */
    private List<BackupContact> mContacts;
    /**
     * Probe whose number is overwritten on each lookup instead of allocating a new contact per
     * search.
     */
    private BackupContact mBackupContactForSearch;

    public BackupContact getContactForNumber(Context context, final String address) {
        final BackupContact result = new BackupContact();
        // These defaults stand when nothing matches, and the id embeds the raw address so
        // different unknown senders get distinct ids.
        result.setId("(Unknown)" + address);
        result.setName("(Unknown)");
        result.setNumber(address);
        // By default, set count to 1.
        result.setCount(1);

        if (!TextUtils.isEmpty(address)) {
            if (address.contains("~")) {
                // The name is cleared so that only names found for the parts are appended; parts
                // with no match add nothing, and the id keeps its unknown form.
                result.setName("");
                final String[] numbers = address.split("~");
                for (final String number : numbers) {
                    final BackupContact tempContact = lookupContactForNumber(fixNumber(number));
                    if (tempContact != null) {
                        result.appendName(tempContact.getName());
                    }
                }
            } else {
                final BackupContact tempContact = lookupContactForNumber(fixNumber(address));
                if (tempContact != null) {
                    result.setName(tempContact.getName());
                    result.setId(tempContact.getId());
                }
            }
        }

        return result;
    }


    // a method to initialize the contacts.
    public void initialize(Context context) {
        mContacts = new ArrayList<>();
        mBackupContactForSearch = new BackupContact();

        final Uri URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Columns are read by position below, so this order (number, display name, id) must match
        // the indexes 0, 1 and 2.
        final String[] PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone._ID };
        final String SELECTION = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;

        try (Cursor cursor = context.getContentResolver().query(URI, PROJECTION, SELECTION, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String contactNumber = cursor.getString(0);
                    if (contactNumber != null) {
                        final BackupContact contact = new BackupContact();
                        contact.setNumber(fixNumber(contactNumber));
                        contact.setName(cursor.getString(1));
                        contact.setId(cursor.getString(2));
                        mContacts.add(contact);
                    }
                }
            }
        } catch (Exception e) {
            // On any exception the error is logged, and the list keeps whatever rows were read
            // before the failure.
            LogHelper.logError(context, "Failed to load contacts", e);
        }

        // Sorting also runs after a failed load, so the search still works on an ordered list.
        Collections.sort(mContacts);
    }

    private BackupContact lookupContactForNumber(final String address) {
        mBackupContactForSearch.setNumber(address);
        final int position = Collections.binarySearch(mContacts, mBackupContactForSearch);
        // binarySearch returns a negative insertion point when no element compares equal to the
        // probe, and that becomes null.
        if (position < 0) {
            return null;
        } else {
            return mContacts.get(position);
        }
    }

}
