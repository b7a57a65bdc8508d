/*
 * Runs the calendar sync adapter end to end against the DavServer test server and the stub
 * calendar provider. Calendars and events created on the server must appear locally, and local
 * inserts, edits and deletes must reach the server. A bad password must end in an auth error
 * notification. Each test builds its own server, adds an account, changes one side and runs sync.
 * It then reads the provider back through rows() or fetches the resource with send().
 */
package com.welbelix.sync.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.welbelix.stubs.CalendarProviderStub;
import com.welbelix.sync.DavServer;
import com.welbelix.sync.dav.CalendarUtils;
import com.welbelix.sync.syncadapter.model.CalendarSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    /**
     * Holds only a VTIMEZONE for Europe/Berlin. It is sent as a collection's time zone and, with a
     * VEVENT spliced in before END:VCALENDAR, as a whole event file.
     */
    static final String BERLIN = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//t//EN\nBEGIN:VTIMEZONE\nTZID:Europe/Berlin\n"
            + "BEGIN:STANDARD\nDTSTART:19701025T030000\nTZOFFSETFROM:+0200\nTZOFFSETTO:+0100\nEND:STANDARD\n"
            + "END:VTIMEZONE\nEND:VCALENDAR\n";
    ContentResolver resolver;

    @Before
    public void setUp() {
        // Registered before each test; the resolver taken next routes calendar URIs to it.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds a one-event file with CRLF line ends. The UTC start and end lie one hour apart, and
     * after sync they read 1799143200000 and 1799146800000 ms, a gap of 3600000.
     */
    static String event(String uid, String summary) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20270101T000000Z\r\n"
                + "DTSTART:20270105T100000Z\r\nDTEND:20270105T110000Z\r\nSUMMARY:" + summary + "\r\nLOCATION:Room 1\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    /**
     * Flattens a query into "v1|v2;" per row, sorted by the first listed column. "events" picks
     * the events table and any other name picks calendars. A null column prints as "null", and no
     * rows give "", which the tests use to assert emptiness.
     */
    String rows(String table, String columns, String where) {
        StringBuilder rows = new StringBuilder();
        Cursor cursor = resolver.query(table.equals("events") ? Events.CONTENT_URI : Calendars.CONTENT_URI, columns.split(","),
                where, null, columns.split(",")[0]);
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                rows.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "|" : ";");
            }
        }
        return rows.toString();
    }

    void sync(Account account) throws Exception {
        DavServer.sync(CalendarSyncAdapterService.class, CalendarContract.AUTHORITY, account);
    }

    @Test
    public void calendarsFromTheServerAndEventsBothWays() throws Exception {
        DavServer server = new DavServer();
        String mkcol = "<mkcol xmlns=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\" xmlns:I=\"http://apple.com/ns/ical/\">"
                + "<set><prop><resourcetype><collection/><C:calendar/></resourcetype><displayname>%s</displayname>"
                + "<I:calendar-color>%s</I:calendar-color>%s</prop></set></mkcol>";
        server.send("MKCOL", "work/", String.format(mkcol, "Work", "#3366CC", "<C:calendar-timezone>" + BERLIN + "</C:calendar-timezone>"), "application/xml");
        server.send("MKCOL", "home/", String.format(mkcol, "Home", "#3366CC80", ""), "application/xml");
        server.send("PUT", "work/e1.ics", event("e1", "Meeting"), "text/calendar");
        Account account = server.addAccount(server.password);
        sync(account);

        // Rows sort by name, the collection URL, so home/ comes before work/. "#3366CC" becomes
        // -13408564 (0xFF3366CC as a signed int). "#3366CC80" becomes -2144114996 (0x803366CC):
        // the trailing alpha moves to the front. 700 is CAL_ACCESS_OWNER, and only work/ sent a
        // calendar-timezone.
        assertEquals(server.url("home/") + "|Home|-2144114996|700|null;" + server.url("work/") + "|Work|-13408564|700|Europe/Berlin;",
                rows("calendars", "name,calendar_displayName,calendar_color,calendar_access_level,calendar_timezone", null));
        // A one-row result is "id;", so dropping the ; leaves the bare id.
        String workId = rows("calendars", "_id", "calendar_displayName='Work'").replace(";", "");
        String homeId = rows("calendars", "_id", "calendar_displayName='Home'").replace(";", "");
        assertEquals(workId + "|Meeting|1799143200000|1799146800000|Room 1;",
                rows("events", "calendar_id,title,dtstart,dtend,eventLocation", null));

        // Inserted with no _sync_id, so the next sync must upload it. It starts 7200000 ms (two
        // hours) after the meeting and lasts 3600000 ms.
        ContentValues lunch = new ContentValues();
        lunch.put(Events.CALENDAR_ID, homeId);
        lunch.put(Events.TITLE, "Lunch");
        lunch.put(Events.DTSTART, 1799150400000L);
        lunch.put(Events.DTEND, 1799154000000L);
        long lunchId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, lunch));
        // This server change and the pending upload are both handled by the single sync that
        // follows, so that sync must work in both directions.
        server.send("PUT", "work/e1.ics", event("e1", "Meeting moved"), "text/calendar");
        sync(account);
        // After upload, the event's _sync_id holds its resource name on the server, which the GETs
        // below use.
        String name = rows("events", "_sync_id", "_id=" + lunchId).replace(";", "");
        assertTrue(server.send("GET", "home/" + name, null, null).contains("SUMMARY:Lunch"));
        assertEquals("Meeting moved;", rows("events", "title", "calendar_id=" + workId));

        ContentValues later = new ContentValues();
        later.put(Events.TITLE, "Late lunch");
        resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, lunchId), later, null, null);
        server.send("DELETE", "work/e1.ics", null, null);
        sync(account);
        assertTrue(server.send("GET", "home/" + name, null, null).contains("SUMMARY:Late lunch"));
        // "" shows that the event deleted on the server was also removed from the device.
        assertEquals("", rows("events", "title", "calendar_id=" + workId));

        resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, lunchId), null, null);
        sync(account);
        // DavServer answers a missing resource with a body that begins "404".
        assertTrue(server.send("GET", "home/" + name, null, null).startsWith("404"));
        // rows() does not filter on the deleted flag, so "" proves no event row remains at all
        // once the local delete is pushed.
        assertEquals("", rows("events", "title", null));
    }

    @Test
    public void repeatingEventKeepsRuleAndAlarmAndRemovedCalendarGoes() throws Exception {
        DavServer server = new DavServer();
        server.send("MKCOL", "work/", "<mkcol xmlns=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><set><prop><resourcetype>"
                + "<collection/><C:calendar/></resourcetype></prop></set></mkcol>", "application/xml");
        // Splicing the VEVENT into BERLIN keeps its VTIMEZONE, so the TZID on DTSTART resolves.
        // The event repeats weekly, runs 30 minutes and carries a 10-minute display alarm.
        server.send("PUT", "work/r1.ics", BERLIN.replace("END:VCALENDAR", "BEGIN:VEVENT\nUID:r1\nDTSTAMP:20270101T000000Z\n"
                + "DTSTART;TZID=Europe/Berlin:20270104T090000\nDTEND;TZID=Europe/Berlin:20270104T093000\nRRULE:FREQ=WEEKLY\n"
                + "SUMMARY:Standup\nBEGIN:VALARM\nACTION:DISPLAY\nDESCRIPTION:Standup\nTRIGGER:-PT10M\nEND:VALARM\n"
                + "END:VEVENT\nEND:VCALENDAR"), "text/calendar");
        Account account = server.addAccount(server.password);
        sync(account);
        // A repeating event is stored with a duration instead of an end: 30 minutes is PT1800S and
        // dtend stays null, while the TZID becomes eventTimezone.
        assertEquals("FREQ=WEEKLY|PT1800S|null|Europe/Berlin;", rows("events", "rrule,duration,dtend,eventTimezone", null));

        ContentValues rename = new ContentValues();
        rename.put(Events.TITLE, "Standup moved");
        // With no selection the update renames every event, and this is the only one.
        resolver.update(Events.CONTENT_URI, rename, null, null);
        sync(account);
        String ics = server.send("GET", "work/r1.ics", null, null);
        // The re-uploaded file must keep the rule, the alarm and the local start time. The end
        // goes back as DURATION:PT30M rather than DTEND.
        for (String line : new String[]{"SUMMARY:Standup moved", "RRULE:FREQ=WEEKLY", "BEGIN:VALARM", "TRIGGER:-PT10M",
                "DTSTART;TZID=Europe/Berlin:20270104T090000", "DURATION:PT30M"}) {
            // Appending CRLF demands each line whole and CRLF-terminated, so an RRULE with extra
            // parts would fail; the file is the message shown on failure.
            assertTrue(ics, ics.contains(line + "\r\n"));
        }

        server.send("DELETE", "work/", null, null);
        sync(account);
        // Joining both results checks that removing the collection on the server deleted the local
        // calendar and its events.
        assertEquals("", rows("calendars", "_id", null) + rows("events", "_id", null));
    }

    @Test
    public void wrongPasswordPostsTheAuthError() throws Exception {
        // Any password other than server.password fails to sign in.
        Account account = new DavServer().addAccount("wrong");
        SyncResult result = DavServer.sync(CalendarSyncAdapterService.class, CalendarContract.AUTHORITY, account);
        // The failure is counted once in the sync stats and is also the first notification posted.
        assertEquals(1, result.stats.numAuthExceptions);
        assertEquals("Sign-in failed", shadowOf(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void timeZoneIdAndCalendarColours() throws Exception {
        // parseTimeZoneId gives the VTIMEZONE's TZID, and null when the calendar has none.
        assertEquals("Europe/Berlin", CalendarUtils.parseTimeZoneId(BERLIN));
        assertNull(CalendarUtils.parseTimeZoneId("BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//t//EN\nEND:VCALENDAR\n"));
        Account account = new Account("ann", "com.welbelix.icloud.sync.account");
        // The null colour also names its calendar "null", since String.valueOf of a null String
        // reference gives "null".
        for (String color : new String[]{"#3366CC", "#3366CC80", null}) {
            CalendarUtils.insertCalendar(account, resolver, new CalendarSettings(String.valueOf(color), "C", color, true, null));
        }
        // Calendars inserted directly get access level 200 (CAL_ACCESS_READ), unlike the 700 of
        // synced ones. Rows come ordered by colour, not by insertion, and the null colour ends up
        // as -3937682.
        assertEquals("-2144114996|200;-13408564|200;-3937682|200;", rows("calendars", "calendar_color,calendar_access_level", null));
    }
}
