/*
 * Base for the contact queries, reading the raw contacts of one account either as one ContactInfo
 * per contact or as a flat list of contact ids. Subclasses implement the three-argument
 * observeContacts. They use readContactIds to leave out contacts the account already has.
 */
package com.welbelix.sync.contacts;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

public  abstract class ContactQuery {
    /**
     * fromCallable defers readContacts until subscription and delivers any thrown exception as
     * onError.
     */
    public Observable<List<ContactInfo>> observeContacts(final Context context, final Account account) {
        return Observable.fromCallable(new Callable<List<ContactInfo>>() {
            @Override
            public List<ContactInfo> call() {
                return readContacts(context, account);
            }
        });
    }

    /**
     * Matches the account's type and name exactly and skips deleted rows and rows without a name.
     * With no sort order given, rows come in the provider's default order.
     */
    public Cursor queryRawContacts(Account account, Context context) {

        // The selection leaves its outer parentheses to the provider, which wraps it in them
        Cursor cursor = context
                .getContentResolver()
                .query(RawContactColumns.uri,
                        RawContactColumns.columns, RawContacts.DISPLAY_NAME_PRIMARY
                                + " NOTNULL" + ") AND (" + RawContacts.DISPLAY_NAME_PRIMARY + " !='' ) "
                                + "AND (" + RawContacts.ACCOUNT_TYPE + " =? ) "
                                + "AND (" + RawContacts.ACCOUNT_NAME	+ " =?) "
                                + "AND (" + RawContacts.DELETED + " !=1",

                        new String[] { account.type, account.name },
                        null);

        return cursor;
    }

    public interface RawContactColumns {
        /** Raw contacts query columns */
        static final Uri uri = RawContacts.CONTENT_URI;

        final static String[] columns = new String[] {
                RawContacts.CONTACT_ID,
                RawContacts.DISPLAY_NAME_PRIMARY,
                RawContacts.CONTACT_ID,
                RawContacts.ACCOUNT_TYPE,
                RawContacts._ID,
                RawContacts.ACCOUNT_NAME,
                RawContacts.SOURCE_ID,
                RawContacts.SYNC2};
    }

    abstract public Observable<List<ContactInfo>> observeContacts(final Context context, final Account account
    									,final boolean isGoogleType);

    public List<ContactInfo> readContacts(Context context, Account account) {
        List<ContactInfo> contactinfoList = new ArrayList<ContactInfo>();
        Cursor cursor = queryRawContacts(account, context);
        // -1 stands for "no previous row", so the first row always creates an entry.
        long currentId = -1;
        int contactIdColumn = cursor.getColumnIndex(RawContacts.CONTACT_ID);
        int displayNameColumn = cursor.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY);
        int rawIdColumn = cursor.getColumnIndex(RawContacts._ID);
        int accountTypeCol = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
        int accountNameCol = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);

        while (cursor.moveToNext()) {
            // Only the previous row's contact id is compared, so two raw contacts of one contact
            // collapse into one entry only when they are adjacent.
            long id = cursor.getLong(contactIdColumn);
            if (currentId != id) {
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.setContactId(cursor.getLong(contactIdColumn));
                contactInfo.setRawId(cursor.getLong(rawIdColumn));
                contactInfo.setDisplayName(cursor.getString(displayNameColumn));
                contactInfo.setAccountName(cursor.getString(accountNameCol));
                contactInfo.setAccountType(cursor.getString(accountTypeCol));
                contactinfoList.add(contactInfo);
            }
            currentId = id;
        }
        cursor.close();
        return contactinfoList;
    }

    /**
     * Every row adds its contact id, so a contact with two raw contacts in the account appears
     * twice; readContactsFiltered only tests this list with contains, where repeats do no harm.
     */
    public List<Long> readContactIds(Context context, Account account) {
        Cursor cursor = queryRawContacts(account, context);
        // An account with no rows yields an empty list, which excludes nothing.
        List<Long> contactIds = new ArrayList<Long>(cursor.getCount());
        int contactIdCol = cursor.getColumnIndex(RawContacts.CONTACT_ID);
        while (cursor.moveToNext()) {
            contactIds.add(cursor.getLong(contactIdCol));
        }
        cursor.close();
        return contactIds;
    }

}
