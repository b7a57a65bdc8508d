/*
 * Static helpers over a Context: one maps a raw contact to its aggregate contact id, the other
 * checks whether an intent has an activity to handle it.
 */
package com.welbelix.sync.support;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactUtils {

    public static int findContactId(Context context, long rawContactId) {
        String[] projection = new String[]{ContactsContract.RawContacts.CONTACT_ID};
        String selection = ContactsContract.RawContacts._ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(rawContactId)};

        Cursor cursor = context.getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);

        int contactId;
        // The _ID match yields at most one row. With no row, for example an unknown raw id, the
        // result is -1.
        if (cursor.moveToFirst()) {
            contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
        } else {
            contactId = -1;
        }
        cursor.close();

        return contactId;
    }

    public static boolean canResolveIntent(Context c, Intent intent) {
        return intent.resolveActivity(c.getPackageManager()) != null;
    }
}
