package com.dalnorix.ui.performance.utils;

import android.util.Log;

/**
 * The library's log: writes through android.util.Log only while isDebug is on.
 */
public class ZLog {

    private static final String TAG = "ZLog";

    /**
     * Set by STCFrameChecker.setLogPrint().
     */
    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    /**
     * Errors always go under the ZLog tag, whatever the caller would use.
     */
    public static void e(String msg) {
        if (isDebug) Log.e(TAG, msg);
    }
}
