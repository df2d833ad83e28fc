/*
 * String helpers: a null-or-blank test and compact count formatting with K, M and B suffixes.
 */
package com.zenradex.core.util;

import java.util.Locale;

public class StringUtils {
    private static final String[] SUFFIXES = {"K", "M", "B"};

    public static boolean isNullOrWhitespace(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String toShortNumberString(int number) {
        return toShortNumberString(number, true);
    }

    // Short form of a count: 950 -> "950", 1530 -> "1.5K" (or "1K" without the fraction), 2400000 -> "2.4M".
    public static String toShortNumberString(int number, boolean withFraction) {
        // Works on the long absolute value so Integer.MIN_VALUE negates without overflow; the sign
        // is prefixed again at the end.
        long value = Math.abs((long) number);
        String sign = number < 0 ? "-" : "";
        if (value < 1000)
            return sign + value;
        int suffix = -1;
        double scaled = value;
        // Divides by 1000 per step and stops at B; the int range keeps every result below 1000B.
        while (scaled >= 1000 && suffix < SUFFIXES.length - 1) {
            scaled /= 1000;
            suffix++;
        }
        // Truncates rather than rounds: 1999 gives '1.9K' with the fraction and '1K' without, and
        // 2000 gives 2.0, printed as '2K'.
        double shown = withFraction ? Math.floor(scaled * 10) / 10 : Math.floor(scaled);
        String text = shown == Math.floor(shown)
                ? String.valueOf((long) shown)
                : String.format(Locale.US, "%.1f", shown);
        return sign + text + SUFFIXES[suffix];
    }
}
