/*
 * Time helpers built on System.currentTimeMillis and on a SimpleDateFormat with Locale.US that is
 * created anew for each call.
 */
package com.dc.angry.utils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    /**
     * The Z letter writes and reads offsets in the RFC 822 form, such as +0800.
     */
    private static final String ISO_3339 = "yyyy-MM-dd'T'HH:mm:ssZ";

    private DateUtil() {
    }

    /**
     * @param inSeconds true for epoch seconds, false for epoch milliseconds
     */
    public static long timestamp(boolean inSeconds) {
        long now = System.currentTimeMillis();
        // Integer division truncates, so 12345 ms becomes 12 s.
        return inSeconds ? now / 1000 : now;
    }

    public static String date(long millis, String pattern) {
        // A fresh formatter per call keeps the method free of shared SimpleDateFormat state, which
        // that class does not guard. The output uses the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static String date(String pattern) {
        return date(System.currentTimeMillis(), pattern);
    }

    public static Date parseIso3339Date(String s) throws ParseException {
        return new SimpleDateFormat(ISO_3339, Locale.US).parse(s);
    }
}
