package com.welbelix.sync.dav;

/**
 * One member of a DAV collection: its name in the collection, its ETag and its data. localId is
 * the row that holds it on the device, 0 while it has none.
 */
public class DavResource {
    private String name;
    private String eTag;
    private String body;
    private long localId;

    public DavResource(String name, String eTag) {
        this.name = name;
        this.eTag = eTag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }
}
