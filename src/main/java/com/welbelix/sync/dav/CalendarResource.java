/*
 * Parses the resource body as iCalendar on each call and exposes its first event, which toString
 * turns into a display text.
 */
package com.welbelix.sync.dav;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import java.io.StringReader;

/**
 * An iCalendar object holding one event.
 */
public class CalendarResource extends DavResource {

    public CalendarResource(String name, String eTag) {
        super(name, eTag);
    }

    public VEvent getEvent() throws SyncException {
        try {
            Calendar calendar = new CalendarBuilder().build(new StringReader(getBody()));
            // Null when the calendar holds no VEVENT; a null body or any parse error ends in the
            // catch as SyncException.
            return calendar.getComponent(Component.VEVENT);
        } catch (Exception e) {
            throw new SyncException("Can't read the event " + getName(), e);
        }
    }

    /** The summary, as notifications show the event. */
    @Override
    public String toString() {
        try {
            VEvent event = getEvent();
            // Falls back to the resource name when the summary is absent or the body can't be
            // parsed.
            return event.getSummary() == null ? getName() : event.getSummary().getValue();
        } catch (SyncException e) {
            return getName();
        }
    }
}
