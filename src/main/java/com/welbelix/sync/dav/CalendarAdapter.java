package com.welbelix.sync.dav;

import android.content.Context;

import com.welbelix.sync.webdav.DavMultiget;

import java.net.URISyntaxException;

/**
 * DAV sync over iCalendar data. Resources are CalendarResource objects, sent as text/calendar and
 * fetched with a calendar multiget.
 */
public class CalendarAdapter extends DavSyncBase {
    public CalendarAdapter(Context context, a.a.a.i.b.e conn, String userName, String password,
                           String localPath, boolean readOnly) throws URISyntaxException {
        super(context, conn, userName, password, localPath, readOnly);
    }

    /**
     * newResource goes through this method, so overriding it changes every resource this adapter
     * creates.
     */
    protected CalendarResource newCalendarResource(final String location, final String eTag) {
        return new CalendarResource(location, eTag);
    }

    @Override
    protected String getContentType() {
        return "text/calendar";
    }

    @Override
    protected DavResource newResource(final String location, final String eTag) {
        return newCalendarResource(location, eTag);
    }

    @Override
    protected DavMultiget.Type getMultigetType() {
        return DavMultiget.Type.CALENDAR;
    }
}
