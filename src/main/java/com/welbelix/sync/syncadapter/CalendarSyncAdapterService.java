/*
 * Android bound service that hands the system the binder of one CalendarSyncAdapter, kept in a
 * static field. onCreate builds the adapter only when none exists, and onDestroy closes its HTTP
 * client and drops it, so the next onCreate makes a fresh one. During each sync, buildSyncers
 * lists the account's calendar home with a depth-1 PROPFIND and adds a device calendar for each
 * calendar collection it has not seen yet. It then pairs each calendar's EventsSyncer with a
 * CalendarAdapter for the same URL and deletes device calendars that the server no longer lists.
 */
package com.welbelix.sync.syncadapter;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.CalendarContract.Calendars;

import com.welbelix.sync.dav.CalendarAdapter;
import com.welbelix.sync.dav.CalendarUtils;
import com.welbelix.sync.dav.DavSyncBase;
import com.welbelix.sync.dav.EventsSyncer;
import com.welbelix.sync.dav.SyncDataType;
import com.welbelix.sync.dav.SyncException;
import com.welbelix.sync.syncadapter.model.CalendarSettings;

import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.w3c.dom.Element;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The calendar twin of ContactsSyncAdapterService: one pair per calendar under the account's
 * calendar home on the server, each created on the device the first time it is seen.
 */
public class CalendarSyncAdapterService extends Service {
    /**
     * Static, so every instance of the service in the process shares one adapter and its HTTP
     * client.
     */
    private static CalendarSyncAdapter adapter;

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        if (adapter == null)
            adapter = new CalendarSyncAdapter(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        adapter.close();
        adapter = null;
    }

    private static class CalendarSyncAdapter extends SyncAdapterBase {
        /**
         * The CalDAV namespace, used to spot calendar collections and to read calendar-timezone.
         */
        private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";

        private CalendarSyncAdapter(Context context) {
            super(context);
        }

        /** The account's calendars on the device, collection URL to id. */
        private static Map<String, Long> localCalendars(Account account, ContentProviderClient client) throws Exception {
            // Calendars.NAME holds the collection URL; if two rows share a NAME, the later row's
            // id wins.
            Map<String, Long> calendars = new HashMap<>();
            try (Cursor cursor = client.query(Calendars.CONTENT_URI, new String[]{Calendars.NAME, Calendars._ID},
                    Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?", new String[]{account.name, account.type}, null)) {
                while (cursor.moveToNext()) {
                    calendars.put(cursor.getString(0), cursor.getLong(1));
                }
            }
            return calendars;
        }

        /**
         * Returns null when the account has no calendar home. The account's local calendars that the
         * server no longer lists are removed with their events.
         */
        @Override
        protected Map<SyncDataType<?>, DavSyncBase<?>> buildSyncers(Account account, ContentProviderClient roClient)
                throws SyncException {
            AccountSettings settings = new AccountSettings(getContext(), account, true);
            String home = settings.getCalendarUrl();
            // A null result tells onPerformSync there is nothing to sync.
            if (home == null) {
                return null;
            }
            try {
                URI homeUri = new URI(home);
                HttpClientContext context = DavSyncBase.authContext(homeUri, settings.getUserName(), settings.getPassword(),
                        settings.isPreemptive());
                Map<String, Long> local = localCalendars(account, roClient);
                // Starts as every local calendar; each one the server still lists is removed in
                // the loop, and what is left gets deleted afterwards.
                Map<String, Long> gone = new HashMap<>(local);
                Map<SyncDataType<?>, DavSyncBase<?>> tasks = new HashMap<>();
                for (Map.Entry<String, Element> member : DavSyncBase.propfind(httpClient, context, homeUri, 1,
                        "<d:resourcetype/><d:displayname/><ical:calendar-color/><d:current-user-privilege-set/>"
                                + "<cal:calendar-timezone/>").entrySet()) {
                    Element props = member.getValue();
                    // Depth-1 members whose resourcetype has no CalDAV calendar element are
                    // skipped, so they are neither created nor kept.
                    if (props.getElementsByTagNameNS(CALDAV, "calendar").getLength() == 0) {
                        continue;
                    }
                    // Resolving the href against the home turns a server-relative path into the
                    // absolute URL that insertCalendar stores as NAME, so later lookups match.
                    String url = homeUri.resolve(member.getKey()).toString();
                    gone.remove(url);
                    if (!local.containsKey(url)) {
                        String timeZone = DavSyncBase.text(props, CALDAV, "calendar-timezone");
                        // The new calendar is read-only when the privilege set has no DAV write
                        // element, and its zone ID is parsed from calendar-timezone when present.
                        CalendarUtils.insertCalendar(account, getContext().getContentResolver(), new CalendarSettings(url,
                                DavSyncBase.text(props, DavSyncBase.DAV, "displayname"),
                                DavSyncBase.text(props, "http://apple.com/ns/ical/", "calendar-color"),
                                props.getElementsByTagNameNS(DavSyncBase.DAV, "write").getLength() == 0,
                                timeZone == null ? null : CalendarUtils.parseTimeZoneId(timeZone)));
                        // Reads the calendars again so that local.get(url) below finds the id of
                        // the row just inserted.
                        local = localCalendars(account, roClient);
                    }
                    tasks.put(new EventsSyncer(account, roClient, local.get(url)), new CalendarAdapter(getContext(), httpClient,
                            url, settings.getUserName(), settings.getPassword(), settings.isPreemptive()));
                }
                for (long id : gone.values()) {
                    // Only calendars missing from this listing are deleted; when the PROPFIND
                    // fails, the exception is thrown before this loop and nothing is deleted.
                    roClient.delete(ContentUris.withAppendedId(CalendarUtils.buildCalendarUri(account), id), null, null);
                }
                return tasks;
            } catch (Exception ex) {
                // A SyncException passes through with its status, so a 401 still counts as an auth
                // error; any other failure is wrapped with status 0.
                throw ex instanceof SyncException ? (SyncException) ex : new SyncException("Couldn't list the calendars", ex);
            }
        }
    }
}
