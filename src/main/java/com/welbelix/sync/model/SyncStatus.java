/*
 * Mutable holder for the result of one sync run: cancel and success flags, bytes sent and
 * received, start and end times, and a list of timestamped log entries.
 */
package com.welbelix.sync.model;

import java.util.ArrayList;
import java.util.List;

public class SyncStatus {
    /**
     * Immutable log line with a timestamp, its text and a level value.
     */
    public static class LogEntry {
        public final long timestamp;

        public final String text;

        public final int level;

        public LogEntry(long timestamp, String text, int level) {
            this.timestamp = timestamp;
            this.text = text;
            this.level = level;
        }
    }

    public boolean cancelled;

    public boolean success;

    public long bytesSent;
    public long bytesReceived;

    private List<LogEntry> messages = new ArrayList<SyncStatus.LogEntry>();

    /**
     * Returns the live list, so callers add entries by modifying it directly.
     */
    public List<LogEntry> getMessages() {
        return messages;
    }

    public long startTime;
    public long endTime;
}
