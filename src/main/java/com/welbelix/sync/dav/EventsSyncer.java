/*
 * Keeps one device calendar's events in step with the server by reading them from and writing them
 * to the Android calendar provider. Reads query at once and turn each row into a CalendarResource
 * with its name and ETag; when a body is asked for, an iCalendar is rebuilt from the stored copy
 * with the mapped properties replaced from the row. Writes from addResource, updateResource, purge
 * and markSynced only queue ContentProviderOperations in one shared list, and nothing reaches the
 * provider until sync() applies that list as a batch and empties it. getDirty is the one read that
 * also writes, at once: it gives every UID-less event of the calendar a random UID before reading.
 */
package com.welbelix.sync.dav;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The device side of one calendar's events as iCalendar VEVENTs: UID, summary, start and end or
 * all-day, repeat rule with its duration, description and location. _SYNC_ID holds the resource
 * name, SYNC_DATA1 its ETag and SYNC_DATA2 the iCalendar last synced, which an upload starts from,
 * so that what the device doesn't map stays on the server. Writes come from the sync adapter, so
 * they leave no dirty mark.
 */
public class EventsSyncer implements SyncDataType<CalendarResource> {
    /**
     * Cursor positions are fixed by this order and read by index elsewhere: 0 _ID, 1 _SYNC_ID, 2
     * SYNC_DATA1, 3 UID_2445, 4 TITLE, 5 DTSTART, 6 DTEND, 7 ALL_DAY, 8 DESCRIPTION, 9
     * EVENT_LOCATION, 10 EVENT_TIMEZONE, 11 SYNC_DATA2, 12 RRULE, 13 DURATION; reordering it
     * breaks query and toICalendar.
     */
    private static final String[] COLUMNS = {Events._ID, Events._SYNC_ID, Events.SYNC_DATA1, Events.UID_2445,
            Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.DESCRIPTION, Events.EVENT_LOCATION,
            Events.EVENT_TIMEZONE, Events.SYNC_DATA2, Events.RRULE, Events.DURATION};
    /**
     * The VEVENT properties that toICalendar always rewrites from columns; any other property in
     * the stored iCalendar passes through unchanged.
     */
    private static final String[] MAPPED = {Property.UID, Property.SUMMARY, Property.DTSTART, Property.DTEND,
            Property.DURATION, Property.RRULE, Property.DESCRIPTION, Property.LOCATION};
    /**
     * One registry is shared by every instance and used to turn a column's zone ID into an
     * iCalendar zone.
     */
    private static final TimeZoneRegistry ZONES = TimeZoneRegistryFactory.getInstance().createRegistry();

    private final Account account;
    private final ContentProviderClient provider;
    private final long calendarId;
    /**
     * Pending writes, kept until sync() applies them together and then cleared.
     */
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    public EventsSyncer(Account account, ContentProviderClient provider, long calendarId) {
        this.account = account;
        this.provider = provider;
        this.calendarId = calendarId;
    }

    /**
     * Marks the caller as the sync adapter and names the account, so writes may set sync columns
     * and do not set DIRTY on the rows.
     */
    private Uri uri(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Events.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Events.ACCOUNT_TYPE, account.type).build();
    }

    /**
     * Every query is limited to this calendar, with the caller's selection joined by AND; each
     * resource gets its name from column 1, its ETag from column 2 and its local id from column 0,
     * and any failure becomes a SyncException whose status is 0.
     */
    private List<CalendarResource> query(String selection, boolean withBody) throws SyncException {
        List<CalendarResource> resources = new ArrayList<>();
        try (Cursor cursor = provider.query(Events.CONTENT_URI, COLUMNS, Events.CALENDAR_ID + "=? AND " + selection,
                new String[]{String.valueOf(calendarId)}, null)) {
            while (cursor.moveToNext()) {
                CalendarResource resource = new CalendarResource(cursor.getString(1), cursor.getString(2));
                resource.setLocalId(cursor.getLong(0));
                if (withBody) {
                    resource.setBody(toICalendar(cursor));
                }
                resources.add(resource);
            }
        } catch (Exception e) {
            throw new SyncException("Can't read events", e);
        }
        return resources;
    }

    /** The iCalendar last synced, or an empty one, with what the device maps taken from its columns. */
    private static String toICalendar(Cursor event) throws Exception {
        Calendar calendar;
        // With no stored copy, a fresh calendar gets the PRODID and VERSION 2.0 properties that an
        // iCalendar object requires.
        if (event.isNull(11)) {
            calendar = new Calendar();
            calendar.getProperties().add(new ProdId("-//Welbelix Sync//EN"));
            calendar.getProperties().add(Version.VERSION_2_0);
        } else {
            calendar = new CalendarBuilder().build(new StringReader(event.getString(11)));
        }
        // Only the first VEVENT is edited; a calendar without one gets a new one.
        VEvent vEvent = calendar.getComponent(Component.VEVENT);
        if (vEvent == null) {
            vEvent = new VEvent();
            calendar.getComponents().add(vEvent);
        }
        PropertyList<Property> properties = vEvent.getProperties();
        // Removing every mapped property first means the adds below never leave duplicates.
        for (String name : MAPPED) {
            properties.removeAll(properties.getProperties(name));
        }
        boolean allDay = event.getInt(7) == 1;
        // The zone stays null for all-day events, for a missing zone and for UTC, so that date()
        // writes UTC times or plain dates.
        TimeZone zone = allDay || event.isNull(10) || "UTC".equals(event.getString(10)) ? null
                : ZONES.getTimeZone(event.getString(10));
        properties.add(new Uid(event.getString(3)));
        properties.add(new Summary(event.getString(4)));
        properties.add(new DtStart(date(event.getLong(5), allDay, zone)));
        // A row with a DURATION, which withEvent writes for repeating events, gets that duration
        // back instead of an end.
        if (event.isNull(13)) {
            properties.add(new DtEnd(date(event.getLong(6), allDay, zone)));
        } else {
            properties.add(new Duration(new ParameterList(), event.getString(13)));
        }
        if (event.getString(12) != null) {
            properties.add(new RRule(event.getString(12)));
        }
        if (event.getString(8) != null) {
            properties.add(new Description(event.getString(8)));
        }
        if (event.getString(9) != null) {
            properties.add(new Location(event.getString(9)));
        }
        // When the stored calendar already has a VTIMEZONE with the same ID it is returned as it
        // stands; otherwise the zone's definition is put at index 0, ahead of the VEVENT that uses
        // it.
        if (zone != null) {
            for (Object known : calendar.getComponents(Component.VTIMEZONE)) {
                if (zone.getID().equals(((VTimeZone) known).getTimeZoneId().getValue())) {
                    return calendar.toString();
                }
            }
            calendar.getComponents().add(0, zone.getVTimeZone());
        }
        return calendar.toString();
    }

    /** A date for an all-day event, else a time in the zone, or in UTC without one. */
    private static Date date(long time, boolean allDay, TimeZone zone) {
        if (allDay) {
            return new Date(time);
        }
        // Example: 1700000000000 ms with no zone becomes a UTC time; with a zone it is the same
        // instant written with that zone's TZID.
        DateTime dateTime = new DateTime(time);
        if (zone == null) {
            dateTime.setUtc(true);
        } else {
            dateTime.setTimeZone(zone);
        }
        return dateTime;
    }

    @Override
    public List<CalendarResource> getSynced() throws SyncException {
        // Leaves out the body, so each entry has only name, ETag and local id for comparing with
        // the server's listing.
        return query(Events._SYNC_ID + " NOT NULL AND " + Events.DELETED + "=0", false);
    }

    /** A new event gets a UID, and a name after it. */
    @Override
    public List<CalendarResource> getDirty() throws SyncException {
        // The UIDs are written at once, through the sync-adapter URI, so the dirty query below
        // already rebuilds bodies that carry them.
        try (Cursor cursor = provider.query(Events.CONTENT_URI, new String[]{Events._ID}, Events.CALENDAR_ID + "=? AND "
                + Events.UID_2445 + " IS NULL", new String[]{String.valueOf(calendarId)}, null)) {
            while (cursor.moveToNext()) {
                provider.update(uri(ContentUris.withAppendedId(Events.CONTENT_URI, cursor.getLong(0))),
                        values(Events.UID_2445, UUID.randomUUID().toString()), null, null);
            }
        } catch (Exception e) {
            throw new SyncException("Can't give events a UID", e);
        }
        // Bodies are needed here because these items are uploaded.
        List<CalendarResource> dirty = query(Events.DIRTY + "=1 AND " + Events.DELETED + "=0", true);
        for (CalendarResource resource : dirty) {
            // A never-uploaded event has no _SYNC_ID, so it takes its UID with ".ics" as its
            // resource name.
            if (resource.getName() == null) {
                resource.setName(resource.getEvent().getUid().getValue() + ".ics");
            }
        }
        return dirty;
    }

    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    @Override
    public List<CalendarResource> getDeleted() throws SyncException {
        // A deleted event that was never uploaded has a null name, which tells the caller to skip
        // the server delete.
        return query(Events.DELETED + "=1", false);
    }

    @Override
    public CalendarResource getResource(long localId, boolean withBody) throws SyncException {
        // A missing row throws with status 0, so the caller does not treat it as an auth error.
        List<CalendarResource> found = query(Events._ID + "=" + localId, withBody);
        if (found.isEmpty()) {
            throw new SyncException("No event " + localId, 0);
        }
        return found.get(0);
    }

    /**
     * The event's columns from the resource's VEVENT. A repeating event has a duration in place of
     * its end, as the calendar provider wants.
     */
    private ContentProviderOperation.Builder withEvent(ContentProviderOperation.Builder builder, CalendarResource resource)
            throws SyncException {
        VEvent event = resource.getEvent();
        // A DTSTART holding a plain Date, not a DateTime, marks the event as all-day.
        boolean allDay = !(event.getStartDate().getDate() instanceof DateTime);
        DateTime start = allDay ? null : (DateTime) event.getStartDate().getDate();
        Property rRule = event.getProperty(Property.RRULE);
        long begin = event.getStartDate().getDate().getTime();
        long end = event.getEndDate().getDate().getTime();
        // For a repeating event DTEND is null and DURATION is the span: 09:00 to 10:30 gives
        // 5400000 ms and "PT5400S", and two all-day days give 172800000 ms and "P2D". The zone
        // column gets "UTC" for all-day events and for starts without a zone, and SYNC_DATA2 keeps
        // the body that the next upload starts from.
        return builder.withValue(Events.CALENDAR_ID, calendarId)
                .withValue(Events._SYNC_ID, resource.getName())
                .withValue(Events.SYNC_DATA1, resource.getETag())
                .withValue(Events.UID_2445, event.getUid() == null ? null : event.getUid().getValue())
                .withValue(Events.TITLE, event.getSummary() == null ? null : event.getSummary().getValue())
                .withValue(Events.DTSTART, begin)
                .withValue(Events.DTEND, rRule == null ? end : null)
                .withValue(Events.RRULE, rRule == null ? null : rRule.getValue())
                .withValue(Events.DURATION, rRule == null ? null
                        : allDay ? "P" + (end - begin) / 86400000 + "D" : "PT" + (end - begin) / 1000 + "S")
                .withValue(Events.ALL_DAY, allDay ? 1 : 0)
                .withValue(Events.EVENT_TIMEZONE, allDay || start.getTimeZone() == null ? "UTC" : start.getTimeZone().getID())
                .withValue(Events.DESCRIPTION, event.getDescription() == null ? null : event.getDescription().getValue())
                .withValue(Events.EVENT_LOCATION, event.getLocation() == null ? null : event.getLocation().getValue())
                .withValue(Events.SYNC_DATA2, resource.getBody())
                .withValue(Events.DIRTY, 0);
    }

    @Override
    public void addResource(CalendarResource resource) throws SyncException {
        operations.add(withEvent(ContentProviderOperation.newInsert(uri(Events.CONTENT_URI)), resource).build());
    }

    @Override
    public void updateResource(CalendarResource resource) throws SyncException {
        // Targets the row by the resource's local id, which the caller must set first.
        operations.add(withEvent(ContentProviderOperation.newUpdate(
                uri(ContentUris.withAppendedId(Events.CONTENT_URI, resource.getLocalId()))), resource).build());
    }

    @Override
    public void purge(CalendarResource resource) {
        // A delete from the sync adapter takes the row out of the provider, rather than marking it
        // deleted.
        operations.add(ContentProviderOperation.newDelete(
                uri(ContentUris.withAppendedId(Events.CONTENT_URI, resource.getLocalId()))).build());
    }

    @Override
    public void markSynced(CalendarResource resource) {
        // Only the sync columns change, so the event's own fields stay as the user last edited
        // them.
        operations.add(ContentProviderOperation.newUpdate(uri(ContentUris.withAppendedId(Events.CONTENT_URI, resource.getLocalId())))
                .withValue(Events._SYNC_ID, resource.getName())
                .withValue(Events.SYNC_DATA1, resource.getETag())
                .withValue(Events.SYNC_DATA2, resource.getBody())
                .withValue(Events.DIRTY, 0)
                .build());
    }

    @Override
    public void sync() throws SyncException {
        try {
            // The batch gets a copy of the queue; the finally block empties the queue whether or
            // not the batch succeeds, so operations are never carried into the next call.
            provider.applyBatch(new ArrayList<>(operations));
        } catch (Exception e) {
            throw new SyncException("Can't write events", e);
        } finally {
            operations.clear();
        }
    }
}
