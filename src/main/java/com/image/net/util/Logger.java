package com.image.net.util;

import android.util.Log;

/**
 * Log of the network and image library, under one tag.
 */
public final class Logger {
    private static final String TAG = "com.image.net";

    private Logger() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
