/*
 * Turns millisecond play positions into clock-style strings for the player's time labels.
 */
package com.music.sonukakkarsongs;

import java.util.Locale;

/**
 * Formats play times for the player's time labels.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Parts of a second
     * are dropped: 0 gives "0:00", 61000 gives "1:01", 3723000 gives "1:02:03".
     */
    static String format(int millis) {
        int totalSeconds = millis / 1000;
        // Hours do not wrap: 90000000 ms gives "25:00:00".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
