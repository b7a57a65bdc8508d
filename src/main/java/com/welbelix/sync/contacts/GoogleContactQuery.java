/*
 * Lists contacts that have a raw contact of the 'com.google' account type, sorted by display name,
 * leaving out those the given account already has. readContactIds supplies that exclusion list,
 * and queryVisibleContactIds supplies the contacts in a visible group. readContactsFiltered walks
 * queryGoogleCursor against both lists and builds one ContactInfo per contact. observeContacts
 * defers the whole walk until subscription.
 */
package com.welbelix.sync.contacts;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class GoogleContactQuery extends ContactQuery {
    /**
     * Reads ids from the aggregated Contacts table, so they compare directly with
     * RawContacts.CONTACT_ID. Only named contacts in a visible group are returned, and an empty
     * cursor gives an empty list.
     */
    public List<Long> queryVisibleContactIds(Context context) {
        Cursor cursor = context
                .getContentResolver()
                .query(GoogleContactIdColumns.uri,
                        GoogleContactIdColumns.idColumns, Contacts.DISPLAY_NAME
                                + "<>''" + " AND " + Contacts.IN_VISIBLE_GROUP + "=1",
                        new String[] {}, null);

        List<Long> contactIds = new ArrayList<Long>(cursor.getCount());

        int idCol = cursor.getColumnIndex(Data._ID);
        while (cursor.moveToNext()) {
            contactIds.add(cursor.getLong(idCol));
        }
        cursor.close();

        return contactIds;
    }

    public interface GoogleContactIdColumns {
        /** {@link Contacts} query columns */
        static final Uri uri = Contacts.CONTENT_URI;

        @SuppressLint("InlinedApi")
        final static String[] idColumns = new String[] { Data._ID };
    }

    @Override
    public Observable<List<ContactInfo>> observeContacts(final Context context, final Account account, final boolean isGoogleType) {
        // Emits exactly one list and then completes, running all three queries on the subscribing
        // thread.
        return Observable.create(new Observable.OnSubscribe<List<ContactInfo>>() {
            @Override
            public void call(Subscriber<? super List<ContactInfo>> subscriber) {
                subscriber.onNext(readContactsFiltered(context, account, isGoogleType));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * The account type is a literal in the selection, so no arguments are passed. This cursor
     * ignores the account and covers every Google account; rows of the given account are removed
     * later by the contactIds check, not here.
     */
    public Cursor queryGoogleCursor(Context context) {
        // The selection leaves its outer parentheses to the provider, which wraps it in them
        Cursor cursor = context
                .getContentResolver()
                .query(GoogleRawContactColumns.uri,
                        GoogleRawContactColumns.columns,
                      RawContacts.DISPLAY_NAME_PRIMARY + " NOTNULL" + ") AND ("
                      + RawContacts.DISPLAY_NAME_PRIMARY + " !='' ) AND " + "(" + RawContacts.ACCOUNT_TYPE
                      + " ='com.google') AND "
                    + "(" + RawContacts.DELETED + " !=1",
                        null,
                        Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        return cursor;
    }

    public List<ContactInfo> readContactsFiltered(Context context, Account account, final boolean isGoogleType) {
        List<ContactInfo> contactinfoList = new ArrayList<ContactInfo>();
        // Contacts with any raw contact in the given account; since the cursor spans all Google
        // accounts, this list is what keeps the account's own contacts out.
        List<Long> contactIds = readContactIds(context, account);
        List<Long> visibleContactIds = queryVisibleContactIds(context);

        Cursor cursor = queryGoogleCursor(context);

        // -1 matches no contact id, so the first row is never treated as a repeat.
        long currentId = -1;
        int contactIdColumn = cursor.getColumnIndex(RawContacts.CONTACT_ID);
        int displayNameColumn = cursor.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY);
        int rawIdColumn = cursor.getColumnIndex(RawContacts._ID);
        int accountTypeCol = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
        int accountNameCol = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(contactIdColumn);
            // A row becomes an entry when its contact differs from the previous row's, is not in
            // the account, and is visible or isGoogleType is true, which drops the visibility
            // test. Take rows for contacts 3, 3, 8, where 8 is in the account and 3 is visible:
            // the first row makes an entry, the second repeats 3, and the third is excluded, so
            // one entry results.
            if (currentId != id && !contactIds.contains(id) && (visibleContactIds.contains(id) || isGoogleType)) {
                ContactInfo contactinfo = new ContactInfo();
                contactinfo.setContactId(cursor.getLong(contactIdColumn));
                contactinfo.setRawId(cursor.getLong(rawIdColumn));
                contactinfo.setDisplayName(cursor.getString(displayNameColumn));
                contactinfo.setAccountName(cursor.getString(accountNameCol));
                contactinfo.setAccountType(cursor.getString(accountTypeCol));
                contactinfoList.add(contactinfo);
            }
            // Set for every row, kept or not, so adjacent rows of a skipped contact are skipped
            // too.
            currentId = id;
        }
        cursor.close();

        return contactinfoList;
    }

    public interface GoogleRawContactColumns {
        /** Raw contacts query columns */
        static final Uri uri = RawContacts.CONTENT_URI;
        final static String[] columns = new String[] {
                RawContacts.DISPLAY_NAME_PRIMARY,
                RawContacts.CONTACT_ID,
                RawContacts.ACCOUNT_TYPE,
                RawContacts._ID,
                RawContacts.ACCOUNT_NAME,
                RawContacts.SOURCE_ID,
                RawContacts.SYNC2};

    }
}
