/*
 * Pairs an interval value with its display label, which the constructor finds by position in two
 * parallel resource arrays.
 */
package com.welbelix.sync;

import android.content.Context;

import com.welbelix.icloud.sync.R;

/**
 * A sync interval in seconds with its label from resources. Two intervals are equal when their
 * values are.
 */
public class SyncInterval {
    private final int value;
    private final String label;

    public SyncInterval(int value, Context context) {
        this.value = value;
        int[] values = context.getResources().getIntArray(R.array.sync_interval_values);
        String[] labels = context.getResources().getStringArray(R.array.sync_interval_labels);
        // Fallback when the value isn't in the array: 900 with no match gets the label "900". With
        // no break, a value listed twice takes the label of its last position.
        String text = String.valueOf(value);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                text = labels[i];
            }
        }
        this.label = text;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Only value counts, so an instance built from a stored number equals the matching one
        // from getIntervals, whatever its label.
        return o instanceof SyncInterval && ((SyncInterval) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
