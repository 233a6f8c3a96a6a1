package com.cyvolix.chorus.utils;

import android.util.Log;

/**
 * Writes to the Android log under the "Chorus" tag, only while logging is switched on.
 */
public class Logger {

    private static final String TAG = "Chorus";

    private static boolean logging = false;

    public static void setLogging(boolean logging) {
        Logger.logging = logging;
    }

    public static void log(Object message) {
        if (logging) Log.d(TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        if (logging) Log.e(TAG, "Error", throwable);
    }
}
