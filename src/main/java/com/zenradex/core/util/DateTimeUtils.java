/*
 * Formats times for display: relative phrases for the last week, a medium locale date for older
 * ones, and clock-style durations. All relative text comes from getSpanString, which picks the
 * largest whole unit that fits.
 */
package com.zenradex.core.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    /**
     * Month and year are fixed at 30 and 365 days, so 31 days reads as '1 month' and 400 days as
     * '1 year'.
     */
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    // Recent dates read as "5 minutes ago", older ones as a calendar date.
    public static String getDateString(Date date) {
        if (date == null)
            return "";
        // A future date gives a negative elapsed value, which is below MINUTE, so it reads 'just
        // now'.
        long elapsed = System.currentTimeMillis() - date.getTime();
        if (elapsed < MINUTE)
            return "just now";
        if (elapsed < WEEK)
            return getRelativeDateString(date, false);
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    // "3 hours ago" / "in 2 days"; with bare set only the span: "2 days".
    public static String getRelativeDateString(Date date, boolean bare) {
        // A positive diff means the date lies ahead; the span is built from the absolute
        // difference, and date must not be null.
        long diff = date.getTime() - System.currentTimeMillis();
        String span = getSpanString(Math.abs(diff));
        if (bare)
            return span;
        return diff > 0 ? "in " + span : span + " ago";
    }

    /**
     * Example: 3725 seconds splits into 1 hour, 2 minutes and 5 seconds, giving '1:02:05'; 125
     * gives '2:05'. Locale.US keeps the digits ASCII.
     */
    public static String getDurationString(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Thresholds are checked from largest down and division truncates, so 100 minutes reads '1
     * hour'.
     */
    private static String getSpanString(long millis) {
        if (millis >= YEAR)
            return plural(millis / YEAR, "year");
        if (millis >= MONTH)
            return plural(millis / MONTH, "month");
        if (millis >= WEEK)
            return plural(millis / WEEK, "week");
        if (millis >= DAY)
            return plural(millis / DAY, "day");
        if (millis >= HOUR)
            return plural(millis / HOUR, "hour");
        // Spans under a minute still read '1 minute' because Math.max stops them reading '0
        // minutes'.
        return plural(Math.max(1, millis / MINUTE), "minute");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
