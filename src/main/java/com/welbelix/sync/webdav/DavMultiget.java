package com.welbelix.sync.webdav;

import java.util.Collection;

/**
 * The REPORT body that fetches several members of an address book or calendar in one request,
 * with their ETags and data.
 */
public class DavMultiget {
    public enum Type {
        ADDRESS_BOOK("urn:ietf:params:xml:ns:carddav", "addressbook-multiget", "address-data"),
        CALENDAR("urn:ietf:params:xml:ns:caldav", "calendar-multiget", "calendar-data");

        final String namespace;
        final String report;
        final String data;

        Type(String namespace, String report, String data) {
            this.namespace = namespace;
            this.report = report;
            this.data = data;
        }

        public String getNamespace() {
            return namespace;
        }

        /** The local name of the property that holds a member's data in the answer. */
        public String getDataProperty() {
            return data;
        }
    }

    public static String build(Type type, Collection<String> hrefs) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<c:")
                .append(type.report).append(" xmlns:d=\"DAV:\" xmlns:c=\"").append(type.namespace).append("\">")
                .append("<d:prop><d:getetag/><c:").append(type.data).append("/></d:prop>");
        for (String href : hrefs) {
            body.append("<d:href>").append(href.replace("&", "&amp;").replace("<", "&lt;")).append("</d:href>");
        }
        return body.append("</c:").append(type.report).append(">").toString();
    }
}
