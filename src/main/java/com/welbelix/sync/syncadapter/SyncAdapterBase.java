/*
 * Abstract base for the sync adapters: onPerformSync asks the subclass for pairs of a device store
 * and a server collection, then runs syncPair on each one, all over one shared HTTP client that
 * close() releases. Each pair is synced in a fixed order: device deletions, then uploads of dirty
 * items, then a first batch write; after that come the server's ETag listing, fetches of new or
 * changed members, removal of members that are gone, and a second batch. An auth error ends the
 * whole sync and raises a notification, while other upload refusals are only counted and stored as
 * the account's sync-error flag.
 */
package com.welbelix.sync.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.welbelix.sync.common.AppLogger;
import com.welbelix.sync.dav.DavResource;
import com.welbelix.sync.dav.DavSyncBase;
import com.welbelix.sync.dav.SyncDataType;
import com.welbelix.sync.dav.SyncException;
import com.welbelix.sync.model.SyncStatus;
import com.welbelix.sync.support.SyncNotifier;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-way sync of each pair that buildSyncers gives: local deletions and changes go to the server
 * first, then the server's new, changed and removed members come to the device.
 */
public abstract class SyncAdapterBase extends AbstractThreadedSyncAdapter {
    private static final String TAG = SyncAdapterBase.class.getSimpleName();

    /** The HTTP client that every pair's server side uses. */
    protected final CloseableHttpClient httpClient = HttpClients.createDefault();

    protected SyncAdapterBase(Context context) {
        // The second argument is autoInitialize.
        super(context, true);
    }

    protected abstract Map<SyncDataType<?>, DavSyncBase<?>> buildSyncers(Account account, ContentProviderClient roClient)
            throws SyncException;

    public void close() {
        try {
            httpClient.close();
        } catch (IOException e) {
            AppLogger.warn(TAG, "Couldn't close the HTTP client", e);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient client,
                              SyncResult syncResult) {
        AccountSettings settings = new AccountSettings(getContext(), account, true);
        SyncNotifier notifier = new SyncNotifier(getContext(), settings);
        SyncStatus status = new SyncStatus();
        status.startTime = System.currentTimeMillis();
        try {
            Map<SyncDataType<?>, DavSyncBase<?>> syncers = buildSyncers(account, client);
            if (syncers == null) {
                // Returning here also skips the change notification below.
                return;
            }
            int errors = 0;
            for (Map.Entry<SyncDataType<?>, DavSyncBase<?>> pair : syncers.entrySet()) {
                // The raw casts let the wildcard pair call the generic syncPair; buildSyncers
                // pairs matching types.
                errors += syncPair((SyncDataType) pair.getKey(), (DavSyncBase) pair.getValue(), status, syncResult);
            }
            settings.setSyncErrors(errors > 0);
            status.success = true;
        } catch (SyncException e) {
            AppLogger.error(TAG, "Sync failed", e);
            // Status 401 counts as an auth exception and notifies the user; any other
            // SyncException counts as an I/O exception.
            if (e.isAuthError()) {
                syncResult.stats.numAuthExceptions++;
                notifier.notifyAuthError();
            } else {
                syncResult.stats.numIoExceptions++;
            }
        }
        // Runs after a failure too, with success still false.
        status.endTime = System.currentTimeMillis();
        notifier.notifyChanges(status, authority);
    }

    /** Gives the number of items that the server refused. */
    private <T extends DavResource> int syncPair(SyncDataType<T> local, DavSyncBase<T> remote, SyncStatus status,
                                                SyncResult result) throws SyncException {
        int errors = 0;
        // A device deletion with a null name was never uploaded, so only the local purge is queued
        // for it.
        for (T resource : local.getDeleted()) {
            if (resource.getName() != null) {
                remote.delete(resource);
            }
            local.purge(resource);
        }
        for (T resource : local.getDirty()) {
            try {
                // The ETag that put returns is stored by markSynced; when an upload is refused,
                // markSynced never runs, so the item stays dirty and is retried on the next run.
                resource.setETag(remote.put(resource));
                local.markSynced(resource);
            } catch (SyncException e) {
                // An auth error ends the whole sync, since later requests would fail in the same
                // way.
                if (e.isAuthError()) {
                    throw e;
                }
                AppLogger.warn(TAG, "Upload refused", e);
                errors++;
            }
        }
        // Applies the purges and markSynced writes before getSynced runs, so just-uploaded items
        // already have their new name and ETag and are not fetched back.
        local.sync();

        Map<String, String> remoteETags = remote.listETags();
        Map<String, T> synced = new HashMap<>();
        for (T resource : local.getSynced()) {
            synced.put(resource.getName(), resource);
        }
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, String> member : remoteETags.entrySet()) {
            T known = synced.get(member.getKey());
            // A member is fetched when it is unknown on the device or its ETag differs, for
            // example local "e1" against server "e2".
            if (known == null || !member.getValue().equals(known.getETag())) {
                changed.add(member.getKey());
            }
        }
        for (T resource : remote.multiget(changed)) {
            T known = synced.get(resource.getName());
            if (known == null) {
                local.addResource(resource);
                result.stats.numInserts++;
                status.getMessages().add(new SyncStatus.LogEntry(0, resource.toString(), 2));
            } else {
                // The fetched resource takes the existing row's local id so that updateResource
                // replaces that row.
                resource.setLocalId(known.getLocalId());
                local.updateResource(resource);
                result.stats.numUpdates++;
                status.getMessages().add(new SyncStatus.LogEntry(known.getLocalId(), resource.toString(), 1));
            }
        }
        for (T resource : synced.values()) {
            // A synced item that the server's listing lacks was removed there, so it is purged
            // locally.
            if (!remoteETags.containsKey(resource.getName())) {
                local.purge(resource);
                result.stats.numDeletes++;
            }
        }
        // Writes the downloads and purges; the count of refused uploads goes back to
        // onPerformSync.
        local.sync();
        return errors;
    }
}
