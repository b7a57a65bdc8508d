/*
 * Static passthroughs from the app's own level names to android.util.Log, with tag, message and
 * throwable handed on unchanged.
 */
package com.welbelix.sync.common;

import android.util.Log;

/**
 * The app's log, on top of android.util.Log.
 */
public class AppLogger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * log writes at info level; debug is the one that maps to Log.d.
     */
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
