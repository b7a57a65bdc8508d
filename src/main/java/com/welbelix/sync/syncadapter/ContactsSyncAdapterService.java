/*
 * Binds the system sync framework to a contacts sync adapter held in a static field. onCreate
 * builds it once from the application context, onBind hands out its binder, and onDestroy closes
 * and clears it. For each sync the adapter builds, from the account's stored settings, one pairing
 * of a local account syncer with a ContactsAdapter that talks to the account's server URL.
 */
package com.welbelix.sync.syncadapter;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welbelix.sync.common.AppLogger;
import com.welbelix.sync.dav.AccountSyncer;
import com.welbelix.sync.dav.ContactsAdapter;
import com.welbelix.sync.dav.DavSyncBase;
import com.welbelix.sync.dav.SyncDataType;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class ContactsSyncAdapterService extends Service {
    /**
     * Shared across service instances; onBind depends on onCreate having set it.
     */
    private static ContactsSyncAdapter adapter;

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        if (adapter == null)
            adapter = new ContactsSyncAdapter(getApplicationContext());
    }


    @Override
    public void onDestroy() {
        // Clearing after close lets the next onCreate build a fresh adapter.
        adapter.close();
        adapter = null;
    }

    private static class ContactsSyncAdapter extends SyncAdapterBase {
        private final static String TAG = ContactsSyncAdapter.class.getSimpleName();

        private ContactsSyncAdapter(Context context) {
            super(context);
        }


        /**
         * Returns null when the account has no URL or the address book URI cannot be built.
         * Otherwise it returns one entry pairing the account's syncer on roClient with a
         * ContactsAdapter on the inherited HTTP client.
         */
        @Override
        protected Map<SyncDataType<?>, DavSyncBase<?>> buildSyncers(Account account,
                                                                    ContentProviderClient roClient) {
            // Stays null unless both objects below are built, which is how callers see that
            // nothing can sync.
            Map<SyncDataType<?>, DavSyncBase<?>> tasks = null;

            AccountSettings settings = new AccountSettings(getContext(), account, true);
            String user = settings.getUserName();
            String pass = settings.getPassword();
            boolean preemptive = settings.isPreemptive();
            String baseUrl = settings.getUrl();
            if (baseUrl != null) {
                try {
                    AccountSyncer syncer = new AccountSyncer(getContext(), account, roClient, settings, true);
                    ContactsAdapter adp = new ContactsAdapter(getContext(), httpClient, baseUrl, user, pass, preemptive);
                    // The map is created only after both constructors succeed, so a
                    // URISyntaxException leaves the result null.
                    tasks = new HashMap<>();
                    tasks.put(syncer, adp);
                } catch (URISyntaxException ex) {
                    AppLogger.error(TAG, "Couldn't build address book URI", ex);
                }
            }
            return tasks;
        }
    }
}
