/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * does not have: a small SQLite store of the calendars and events tables with the columns this app
 * uses. Registered by the tests and the start with Robolectric.setupContentProvider. Event writes
 * mark the event dirty unless the caller is a sync adapter (caller_is_syncadapter=true, with the
 * account in the URI), and only a sync adapter removes an event for good. Removing a calendar
 * removes its events.
 */
package com.welbelix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, name TEXT, "
                + "calendar_displayName TEXT, calendar_color INTEGER, ownerAccount TEXT, sync_events INTEGER, "
                + "visible INTEGER, allowedReminders TEXT, calendar_access_level INTEGER, canOrganizerRespond INTEGER, "
                + "canModifyTimeZone INTEGER, allowedAvailability TEXT, allowedAttendeeTypes TEXT, calendar_timezone TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, _sync_id TEXT, sync_data1 TEXT, "
                + "uid2445 TEXT, title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, eventTimezone TEXT, "
                + "description TEXT, eventLocation TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, sync_data2 TEXT, "
                + "rrule TEXT, duration TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, ContactsProviderStub.where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri).equals("events") && !ContactsProviderStub.isSyncAdapter(uri)) {
            values.put("dirty", 1);
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (table(uri).equals("events") && !ContactsProviderStub.isSyncAdapter(uri)) {
            values.put("dirty", 1);
        }
        return db.update(table(uri), values, ContactsProviderStub.where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (table(uri).equals("events") && !ContactsProviderStub.isSyncAdapter(uri)) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return update(uri, deleted, selection, selectionArgs);
        }
        int count = db.delete(table(uri), ContactsProviderStub.where(uri, selection), selectionArgs);
        db.delete("events", "calendar_id NOT IN (SELECT _id FROM calendars)", null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
