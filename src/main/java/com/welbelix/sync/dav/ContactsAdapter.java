package com.welbelix.sync.dav;

import android.content.Context;

import com.welbelix.sync.common.AppLogger;
import com.welbelix.sync.webdav.DavMultiget;

import java.net.URISyntaxException;

/**
 * DAV sync over vCard data. Resources are ContactResource objects, sent as text/vcard and fetched
 * with an address book multiget.
 */
public class ContactsAdapter extends DavSyncBase {
    public ContactsAdapter(Context context, a.a.a.i.b.e conn, String userName, String password,
                           String localPath, boolean readOnly) throws URISyntaxException {
        super(context, conn, userName, password, localPath, readOnly);
    }

    /**
     * newResource routes every resource through here, so each one created logs a warning under the
     * CardDavAddressBook tag.
     */
    protected ContactResource newContactResource(final String location, final String eTag) {
        AppLogger.warn("CardDavAddressBook", "newResourceSkeleton");
        return new ContactResource(location, eTag);
    }

    @Override
    protected String getContentType() {
        return "text/vcard";
    }

    @Override
    protected DavResource newResource(final String location, final String eTag) {
        return newContactResource(location, eTag);
    }

    @Override
    protected DavMultiget.Type getMultigetType() {
        return DavMultiget.Type.ADDRESS_BOOK;
    }
}
