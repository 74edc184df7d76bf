/*
 * Converts Date, Calendar, String and Long values to epoch milliseconds, and formats milliseconds
 * or a Date as a timestamp with a numeric zone offset.
 */
package com.esri.core.internal.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Provides utility methods for date and time manipulation.
 */
public final class DateUtils {

    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static long toMillis(Object value) {
        // Long.MIN_VALUE is returned for null or for any other type, such as an Integer.
        long millis = Long.MIN_VALUE;

        if (value != null) {
            if (value instanceof Date) {
                millis = ((Date) value).getTime();
            } else if (value instanceof Calendar) {
                millis = ((Calendar) value).getTimeInMillis();
            } else if (value instanceof String) {
                // Relies on the parsing of the Date(String) constructor, which throws
                // IllegalArgumentException on text it cannot read.
                millis = new Date((String)value).getTime();
            } else if (value instanceof Long) {
                millis = ((Long)value).longValue();
            }
        }
        return millis;
    }

    public static String formatMillis(Long millis) {
        String result = null;
        if (millis != null) {
            result = format2(new Date(millis));
        }
        return result;
    }

    public static String format2(Date date) {
        String result = null;
        if (date != null) {
            // A new formatter on each call keeps one SimpleDateFormat from being shared across
            // threads. It uses the default time zone, so formatMillis(0L) under UTC gives
            // "1970-01-01T00:00:00+0000".
            DateFormat df = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
            result = df.format(date);
        }
        return result;
    }

}
