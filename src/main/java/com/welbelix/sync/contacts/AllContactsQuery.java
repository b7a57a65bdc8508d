/*
 * Lists the contacts that can be offered for an account, taken from the raw contacts of every
 * other account and sorted by display name. Two lookups run first: queryVisibleContactIds finds
 * the contacts in a visible group, and the inherited readContactIds finds the contacts the account
 * already has. readContactsFiltered then walks queryAccountCursor against both lists and builds
 * one ContactInfo per contact. observeContacts wraps that walk so that it runs only on
 * subscription.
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

public class AllContactsQuery extends ContactQuery {
    /**
     * Queries the aggregated Contacts table, not raw contacts, so each value is a contact id that
     * compares directly with RawContacts.CONTACT_ID. Only named contacts in a visible group are
     * returned.
     */
    public List<Long> queryVisibleContactIds(Context context) {
        Cursor cursor = context
                .getContentResolver()
                .query(ContactIdColumns.uri,
                        ContactIdColumns.idColumns, Contacts.DISPLAY_NAME
                                + "<>''"+" AND "+Contacts.IN_VISIBLE_GROUP+"=1",
                        new String[] {}, null);

        // Pre-sized from the row count; an empty cursor gives an empty list.
        List<Long> contactIds = new ArrayList<Long>(cursor.getCount());

        int idCol = cursor.getColumnIndex(Data._ID);
        while (cursor.moveToNext()) {
            contactIds.add(cursor.getLong(idCol));
        }
        cursor.close();

        return contactIds;
    }

    /**
     * Projection for queryVisibleContactIds: only the id column of Contacts.CONTENT_URI.
     */
    public interface ContactIdColumns {
        /** {@link Contacts} query columns */
        static final Uri uri = Contacts.CONTENT_URI;

        @SuppressLint("InlinedApi")
        final static String[] idColumns = new String[] { Data._ID };
    }

    @Override
    public Observable<List<ContactInfo>> observeContacts(final Context context, final Account account, final boolean isGoogleType) {
        // Nothing is queried until subscription; the subscriber then gets exactly one list
        // followed by completion, on the subscribing thread.
        return Observable.create(new Observable.OnSubscribe<List<ContactInfo>>() {
            @Override
            public void call(Subscriber<? super List<ContactInfo>> subscriber) {
                subscriber.onNext(readContactsFiltered(context, account, isGoogleType));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * A row is dropped only when both its type and its name match, so account ("A", "B") keeps a
     * row of type "C" named "B". Under SQL rules a NULL type or name counts as a match.
     */
    public Cursor queryAccountCursor(Account account, Context context) {
        // The selection leaves its outer parentheses to the provider, which wraps it in them
        Cursor cursor = context
                .getContentResolver()
                .query(RawContactListColumns.uri,
                        RawContactListColumns.columns,
                      RawContacts.DISPLAY_NAME_PRIMARY 		+ " NOTNULL" 		+ ") AND "
                      + "(" + RawContacts.DISPLAY_NAME_PRIMARY 		+ " !='' ) AND "
                      + "(" + RawContacts.ACCOUNT_TYPE 		+ " !=? OR "		
                      + RawContacts.ACCOUNT_NAME 		+ " !=?) AND "
                    + "(" + RawContacts.DELETED 			+ " !=1",
                        new String[] { account.type, account.name },
                        Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        return cursor;
    }

    public List<ContactInfo> readContactsFiltered(Context context, Account account, final boolean isGoogleType) {
        List<ContactInfo> contactinfoList = new ArrayList<ContactInfo>();
        // Exclusion list; the given account's own raw contacts never appear because the cursor
        // already filters them by type and name.
        List<Long> contactIds = readContactIds(context, account);
        List<Long> visibleContactIds = queryVisibleContactIds(context);

        Cursor cursor = queryAccountCursor(account, context);

        // -1 matches no real contact id, so the first row is never taken as a repeat.
        long currentId = -1;
        // Every name looked up here is in RawContactListColumns.columns, so no index is -1.
        int contactIdColumn = cursor.getColumnIndex(RawContacts.CONTACT_ID);
        int displayNameColumn = cursor.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY);
        int rawIdColumn = cursor.getColumnIndex(RawContacts._ID);
        int accountTypeCol = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
        int accountNameCol = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(contactIdColumn);
            // A row becomes an entry when its contact differs from the previous row's, the account
            // has no raw contact of it, and it is visible or isGoogleType is set, which drops the
            // visibility test. Only the immediately previous row is compared: contact ids 5, 5, 7,
            // 5 in that order yield entries for 5, 7 and 5.
            if (currentId != id && !contactIds.contains(id) && (visibleContactIds.contains(id) || isGoogleType)) {
                ContactInfo contactinfo = new ContactInfo();
                contactinfo.setContactId(cursor.getLong(contactIdColumn));
                contactinfo.setRawId(cursor.getLong(rawIdColumn));
                contactinfo.setDisplayName(cursor.getString(displayNameColumn));
                contactinfo.setAccountName(cursor.getString(accountNameCol));
                contactinfo.setAccountType(cursor.getString(accountTypeCol));
                contactinfoList.add(contactinfo);
            }
            // Set for every row, kept or not, so a directly following raw contact of a skipped
            // contact is skipped too.
            currentId = id;
        }
        cursor.close();

        return contactinfoList;
    }

    /**
     * Projection for queryAccountCursor; readContactsFiltered reads five of these seven columns,
     * leaving SOURCE_ID and SYNC2 unread.
     */
    public interface RawContactListColumns {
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
