package com.brivaza.bfsdk.adapters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SimpleDateFormat patterns with US digits and names. Parsing reads a pattern without a zone as
 * UTC, so "00:00:05.00" gives getTime() 5000; formatting uses the device's time zone unless one
 * is named.
 */
public final class DateParser {
    private DateParser() {}

    /**
     * Returns null for a null string or one that does not match the pattern. ZZZZZ reads an ISO 8601
     * offset ("Z" or "+02:00") as Android's SimpleDateFormat does; the JVM's needs XXX for that.
     */
    public static Date parse(String date, String pattern) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern.replace("ZZZZZ", "XXX"), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            Log.error(e.getMessage());
            return null;
        }
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * timeZone is a TimeZone id such as "GMT".
     */
    public static String format(Date date, String pattern, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(date);
    }
}
