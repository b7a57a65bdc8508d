/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: a small SQLite store with the tables and columns this app uses. Registered by the
 * tests and the start with Robolectric.setupContentProvider. A raw contact gets its own aggregate
 * contact unless an aggregation exception keeps it together with another; its display name comes
 * from its structured name row. Writes mark the raw contact dirty unless the caller is a sync
 * adapter (caller_is_syncadapter=true), and only a sync adapter removes rows for good.
 */
package com.welbelix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Routes each URI by its first path segment to a table in one unnamed, in-memory SQLite database,
 * and recomputes display names after data writes.
 */
public class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, "
                        + "raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, "
                        + "account_name TEXT, account_type TEXT, display_name TEXT, deleted INTEGER DEFAULT 0, "
                        + "dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1, sourceid TEXT, "
                        + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, "
                        + "in_visible_group INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    /** The given selection in parentheses, narrowed to the row id when the URI names one. */
    static String where(Uri uri, String selection) {
        String where = selection == null ? null : "(" + selection + ")";
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            // A non-numeric second segment, as in contacts/lookup/key, throws here, unlike the
            // real provider, which resolves lookup URIs; segments after the second, as in
            // raw_contacts/5/data, are ignored.
            String byId = "_id=" + Long.parseLong(segments.get(1));
            where = where == null ? byId : where + " AND " + byId;
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("raw_contacts")) {
            if (!isSyncAdapter(uri)) {
                values.put("dirty", 1);
            }
            ContentValues contact = new ContentValues();
            contact.putNull("display_name");
            values.put("contact_id", db.insert("contacts", null, contact));
        }
        long id = db.insert(table, null, values);
        if (table.equals("data")) {
            dataChanged(id, uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        // Only KEEP_TOGETHER has an effect and the count is fixed at 1; the real provider also
        // applies KEEP_SEPARATE and AUTOMATIC.
        if (table.equals("aggregation_exceptions")) {
            keepTogether(values);
            return 1;
        }
        if (table.equals("raw_contacts") && !isSyncAdapter(uri)) {
            values.put("dirty", 1);
        }
        String where = where(uri, selection);
        long[] ids = ids(table, where, selectionArgs);
        int count = db.update(table, values, where, selectionArgs);
        if (table.equals("data")) {
            for (long id : ids) {
                dataChanged(id, uri);
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = where(uri, selection);
        long[] ids = ids(table, where, selectionArgs);
        if (table.equals("raw_contacts")) {
            if (!isSyncAdapter(uri)) {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                deleted.put("dirty", 1);
                return db.update(table, deleted, where, selectionArgs);
            }
            for (long id : ids) {
                db.delete("data", "raw_contact_id=" + id, null);
            }
            int count = db.delete(table, where, selectionArgs);
            db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
            return count;
        }
        // Deleting from contacts removes only those rows here, while the real provider also
        // deletes the contact's raw contacts.
        long[] rawIds = table.equals("data") ? rawIdsOf(ids) : new long[0];
        int count = db.delete(table, where, selectionArgs);
        for (long rawId : rawIds) {
            rawContactChanged(rawId, uri);
        }
        return count;
    }

    private long[] ids(String table, String where, String[] args) {
        Cursor c = db.query(table, new String[]{"_id"}, where, args, null, null, null);
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    private long[] rawIdsOf(long[] dataIds) {
        long[] rawIds = new long[dataIds.length];
        for (int i = 0; i < dataIds.length; i++) {
            rawIds[i] = longOf("SELECT raw_contact_id FROM data WHERE _id=?", dataIds[i]);
        }
        return rawIds;
    }

    private long longOf(String sql, long arg) {
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(arg)});
        long value = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return value;
    }

    private void dataChanged(long dataId, Uri uri) {
        rawContactChanged(longOf("SELECT raw_contact_id FROM data WHERE _id=?", dataId), uri);
    }

    /** Names the raw contact and its contact after its structured name; a data change makes it dirty. */
    private void rawContactChanged(long rawId, Uri uri) {
        String[] args = {String.valueOf(rawId)};
        // The name comes only from a structured name row, so without one it is null; the real
        // provider falls back to other data such as email or phone.
        db.execSQL("UPDATE raw_contacts SET display_name=(SELECT data1 FROM data WHERE raw_contact_id=?1 AND mimetype='"
                + StructuredName.CONTENT_ITEM_TYPE + "'), version=version+1" + (isSyncAdapter(uri) ? "" : ", dirty=1")
                + " WHERE _id=?1", args);
        db.execSQL("UPDATE contacts SET display_name=(SELECT display_name FROM raw_contacts WHERE contact_id=contacts._id "
                + "ORDER BY _id LIMIT 1) WHERE _id=(SELECT contact_id FROM raw_contacts WHERE _id=?)", args);
    }

    /** KEEP_TOGETHER moves the second raw contact into the first one's contact. */
    private void keepTogether(ContentValues values) {
        if (values.getAsInteger(AggregationExceptions.TYPE) != AggregationExceptions.TYPE_KEEP_TOGETHER) {
            return;
        }
        long contactId = longOf("SELECT contact_id FROM raw_contacts WHERE _id=?",
                values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1));
        db.execSQL("UPDATE raw_contacts SET contact_id=? WHERE _id=?",
                new Object[]{contactId, values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2)});
        db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
    }

    /** contacts/#/photo: the contact's photo blob as a file. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = db.rawQuery("SELECT data15 FROM data JOIN raw_contacts ON data.raw_contact_id=raw_contacts._id "
                + "WHERE contact_id=? AND mimetype=? AND data15 NOT NULL",
                new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE});
        byte[] photo = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        if (photo == null) {
            throw new FileNotFoundException("No photo for " + uri);
        }
        try {
            File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(photo);
            out.close();
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, photo.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the real provider, which gives the row or directory MIME
        // type.
        return null;
    }
}
