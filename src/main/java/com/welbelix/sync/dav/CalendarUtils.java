/*
 * Helpers for the Android calendar provider on behalf of a sync account: building the provider
 * URI, reading a time zone id from an iCalendar text, and inserting a new calendar row.
 * insertCalendar converts the settings into ContentValues, including a color parsed from a hex
 * string, and inserts them through buildCalendarUri so the write is made as a sync adapter for
 * that account.
 */
package com.welbelix.sync.dav;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.welbelix.sync.common.AppLogger;
import com.welbelix.sync.syncadapter.model.CalendarSettings;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VTimeZone;

public class CalendarUtils {

    @SuppressLint("NewApi")
    public static Uri buildCalendarUri(final Account account) {
        final Uri.Builder builder = Calendars.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

        return builder.build();
    }

    /**
     * Parses the definition with ical4j and returns the TZID of its VTIMEZONE component; any
     * exception, for example malformed input, is logged and yields null instead of being thrown.
     */
    public static String parseTimeZoneId(String definition) {
        String id = null;
        try {
            final CalendarBuilder builder = new CalendarBuilder();
            final Calendar calendar = builder.build(new StringReader(definition));
            final VTimeZone timeZone = calendar.getComponent(Component.VTIMEZONE);
            id = timeZone.getTimeZoneId().getValue();
        } catch (Exception e) {
            AppLogger.warn(CalendarUtils.class.getSimpleName(), "Can't understand time zone definition", e);
        }

        return id;
    }

    @SuppressLint("InlinedApi")
    public static void insertCalendar(Account account, ContentResolver resolver, CalendarSettings item)
            throws RemoteException {
        // The client is released in the finally block around the insert, so it is freed even if
        // the insert throws.
        final ContentProviderClient client = resolver.acquireContentProviderClient(CalendarContract.AUTHORITY);

        // Default color used when the settings carry no color or the string has no hex match.
        int color = -3937682;
        if (item.getColor() != null) {
            // find() accepts the pattern anywhere in the string: six hex digits for RGB,
            // optionally followed by two for alpha.
            final Matcher parser = Pattern.compile("#(\\p{XDigit}{6})(\\p{XDigit}{2})?").matcher(item.getColor());
            if (parser.find()) {
                // Example: "#336699" gives 0x336699 here; with no alpha group the alpha is 0xFF,
                // so the result is 0xFF336699. "#33669980" gives alpha 0x80 and 0x80336699.
                color = Integer.parseInt(parser.group(1), 16);
                int alpha = parser.group(2) == null ? 0xFF : Integer.parseInt(parser.group(2), 16) & 0xFF;
                // Shifting alpha into the top byte produces an ARGB int, which is negative
                // whenever alpha is 0x80 or higher.
                color |= alpha << 24;
            }
        }

        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
        values.put(CalendarContract.Calendars.NAME, item.getName());
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, item.getDisplayName());
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account.name);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.ALLOWED_REMINDERS, 1);

        // Read-only calendars get read access only; writable ones get owner access and may respond
        // as organizer and change the time zone.
        if (item.isReadOnly()) {
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
        } else {
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(Calendars.CAN_ORGANIZER_RESPOND, 1);
            values.put(Calendars.CAN_MODIFY_TIME_ZONE, 1);
        }

        // Availability and attendee type restrictions are only set from API level 15 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            values.put(CalendarContract.Calendars.ALLOWED_AVAILABILITY, "0,1,2");
            values.put(CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES, "0,2,1,3");
        }

        // The time zone column is left unset when the settings have none.
        if (item.getTimeZone() != null) {
            values.put(Calendars.CALENDAR_TIME_ZONE, item.getTimeZone());
        }

        AppLogger.debug(CalendarUtils.class.getSimpleName(),
                "Inserting calendar: " + values + " -> " + buildCalendarUri(account));
        try {
            // The same sync-adapter URI is built again for the insert so the account query
            // parameters accompany the write.
            client.insert(buildCalendarUri(account), values);
        } finally {
            client.release();
        }
    }
}
