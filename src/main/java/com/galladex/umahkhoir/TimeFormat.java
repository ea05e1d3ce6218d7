/*
 * Turns a millisecond count into clock text, clamping negative values to zero and dropping partial
 * seconds.
 */
package com.galladex.umahkhoir;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "0:00", with hours in front from one
 * hour up, "1:02:03".
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(long millis) {
        long seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // For 3723000 ms there are 3723 s, which gives 1 hour, 62 % 60 = 2 minutes and 3
            // seconds.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
