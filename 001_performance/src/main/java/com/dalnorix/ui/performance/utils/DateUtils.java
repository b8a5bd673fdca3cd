/*
 * Formats the current time for file names and timestamps, and renders a millisecond string as
 * clock time; each call builds its own SimpleDateFormat.
 */
package com.dalnorix.ui.performance.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String getTimeFormat(DateFormat df) {
        return df.format(new Date());
    }

    public static String createFileName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return getTimeFormat(df).concat(".txt");
    }

    public static String getCurrentTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return df.format(System.currentTimeMillis());
    }

    /**
     * 换算时间
     */
    public static String formatTime(String time) {
        ZLog.d("DateUtils", "formatTime : " + time);
        try {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
            // Parses the string as epoch milliseconds, and the formatter drops any fraction; hours
            // follow the default time zone.
            return df.format(Double.parseDouble(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when parsing fails, such as non-numeric text, so the input comes back unchanged.
        return time;
    }
}
