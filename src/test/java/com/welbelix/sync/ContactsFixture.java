package com.welbelix.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welbelix.stubs.ContactsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Rows in the contacts provider stand-in, written as the system's contacts app writes them. */
public class ContactsFixture {
    public static final String GOOGLE = "com.google";

    public static ContentResolver register() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static long addRawContact(String accountName, String accountType, String name) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, accountName);
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        ContentValues data = new ContentValues();
        data.put(Data.RAW_CONTACT_ID, rawId);
        data.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        data.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, data);
        return rawId;
    }

    public static long contactIdOf(long rawId) {
        return com.welbelix.sync.support.ContactUtils.findContactId(RuntimeEnvironment.getApplication(), rawId);
    }

    public static void hide(long rawId) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 0);
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdOf(rawId));
        RuntimeEnvironment.getApplication().getContentResolver().update(contact, values, null, null);
    }

    public static void keepTogether(long rawId1, long rawId2) {
        ContentValues values = new ContentValues();
        values.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        values.put(AggregationExceptions.RAW_CONTACT_ID1, rawId1);
        values.put(AggregationExceptions.RAW_CONTACT_ID2, rawId2);
        RuntimeEnvironment.getApplication().getContentResolver().update(AggregationExceptions.CONTENT_URI, values, null, null);
    }
}
