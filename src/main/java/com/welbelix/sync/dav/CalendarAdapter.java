/*
 * Calendar-specific variant of the DAV sync base class. It supplies the pieces that differ between
 * resource kinds: the content type, how a CalendarResource is created from a location and ETag,
 * and the multiget report type.
 */
package com.welbelix.sync.dav;

import android.content.Context;

import com.welbelix.sync.webdav.DavMultiget;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

import java.net.URISyntaxException;

public class CalendarAdapter extends DavSyncBase<CalendarResource> {
    public CalendarAdapter(Context context, CloseableHttpClient conn, String url, String userName, String password,
                           boolean preemptive) throws URISyntaxException {
        super(context, conn, url, userName, password, preemptive);
    }

    protected CalendarResource newCalendarResource(final String location, final String eTag) {
        return new CalendarResource(location, eTag);
    }

    @Override
    protected String getContentType() {
        // Content type used for calendar resources.
        return "text/calendar";
    }

    @Override
    protected CalendarResource newResource(final String location, final String eTag) {
        // Factory override that delegates to newCalendarResource, so subclasses can customise
        // creation there.
        return newCalendarResource(location, eTag);
    }

    @Override
    protected DavMultiget.Type getMultigetType() {
        return DavMultiget.Type.CALENDAR;
    }
}
