package com.welbelix.sync;

import android.content.Context;

import com.welbelix.icloud.sync.R;

import java.util.ArrayList;
import java.util.List;

public class AccountSyncHelper {
    /**
     * The intervals the user can pick from, in the order of the resource array.
     */
    public static List<SyncInterval> getIntervals(Context context) {
        int[] values = context.getResources().getIntArray(R.array.sync_interval_values);
        List<SyncInterval> intervals = new ArrayList<>(values.length);
        for (int value : values) {
            intervals.add(new SyncInterval(value, context));
        }
        return intervals;
    }
}
