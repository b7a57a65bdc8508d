package com.welbelix.sync.dav;

import java.util.List;

/**
 * The local side of a sync pair. Reads answer at once; writes are queued until sync().
 */
public interface SyncDataType<T extends DavResource> {
    /** Items that were synced before and are not deleted: name, ETag and local id, no data. */
    List<T> getSynced() throws SyncException;

    /** New and changed items, with their data. A new item gets a new name and no ETag. */
    List<T> getDirty() throws SyncException;

    /** Items deleted on the device; a new one has no name. */
    List<T> getDeleted() throws SyncException;

    T getResource(long localId, boolean withBody) throws SyncException;

    /** Stores a new item. */
    void addResource(T resource) throws SyncException;

    /** Replaces the data of the item with the resource's local id. */
    void updateResource(T resource) throws SyncException;

    /** Removes the item for good. */
    void purge(T resource);

    /** Records the resource's name and ETag after an upload, and clears its dirty mark. */
    void markSynced(T resource);

    void sync() throws SyncException;
}
