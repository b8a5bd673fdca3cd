/*
 * Static helpers that format the current time or a millisecond value as text in the default locale
 * and time zone.
 */
package com.dalnorix.ui.performance.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    private static String createTimeFormat(DateFormat df) {
        return df.format(new Date());
    }

    public static String createFileName() {
        // Gives a timestamp-based name with hyphens and an underscore instead of slashes or
        // colons, ending in .txt.
        return createTimeFormat(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()))
                .concat(".txt");
    }

    public static String getCurrentTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        return df.format(System.currentTimeMillis());
    }

    public static String formatTime(String time) {
        ZLog.d("FileUtils", "formatTime : " + time);
        try {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
            // The text is read as epoch milliseconds; a double holds current-era values exactly.
            return df.format(Double.parseDouble(time));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when formatting fails, e.g. a non-numeric value such as "abc" comes back
        // unchanged.
        return time;
    }
}
