package com.welbelix.sync.syncadapter.model;

/**
 * A calendar on the server: its collection URL as name, its display name, colour ("#RRGGBB" or
 * "#RRGGBBAA", may be null), whether the user may only read it, and its time zone id (may be null).
 */
public class CalendarSettings {
    private final String name;
    private final String displayName;
    private final String color;
    private final boolean readOnly;
    private final String timeZone;

    public CalendarSettings(String name, String displayName, String color, boolean readOnly, String timeZone) {
        this.name = name;
        this.displayName = displayName;
        this.color = color;
        this.readOnly = readOnly;
        this.timeZone = timeZone;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getColor() {
        return color;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
