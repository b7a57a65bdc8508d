/*
 * Address-book variant of the DAV sync base class. It supplies the vCard content type, the
 * ContactResource factory for a location and ETag, and the address-book multiget report type. Each
 * resource creation also writes a warning-level log line.
 */
package com.welbelix.sync.dav;

import android.content.Context;

import com.welbelix.sync.common.AppLogger;
import com.welbelix.sync.webdav.DavMultiget;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

import java.net.URISyntaxException;

public class ContactsAdapter extends DavSyncBase<ContactResource> {
    public ContactsAdapter(Context context, CloseableHttpClient conn, String url, String userName, String password,
                           boolean preemptive) throws URISyntaxException {
        super(context, conn, url, userName, password, preemptive);
    }

    /**
     * Logs at warning level every time it is called, so it can produce one log line per resource
     * created during a sync.
     */
    protected ContactResource newContactResource(final String location, final String eTag) {
        AppLogger.warn("CardDavAddressBook", "newResourceSkeleton");
        return new ContactResource(location, eTag);
    }

    @Override
    protected String getContentType() {
        // Content type used for contact resources.
        return "text/vcard";
    }

    @Override
    protected ContactResource newResource(final String location, final String eTag) {
        // Factory override that delegates to newContactResource.
        return newContactResource(location, eTag);
    }

    @Override
    protected DavMultiget.Type getMultigetType() {
        return DavMultiget.Type.ADDRESS_BOOK;
    }
}
