package com.telnono.free.muslimdailypro;

import java.util.Locale;

/**
 * Formats player positions and durations, given in milliseconds, for the time labels.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour on; a negative time gives "0:00".
     */
    static String format(int millis) {
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
