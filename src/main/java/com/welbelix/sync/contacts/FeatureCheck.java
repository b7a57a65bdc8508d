package com.welbelix.sync.contacts;

import android.os.Build;

/**
 * Platform features that depend on the API level.
 */
public class FeatureCheck {
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * The action bar SearchView needs API 11.
     */
    public static boolean isSearchViewSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
