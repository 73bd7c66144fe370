/*
 * A stateless formatter for the player's current and total times.
 */
package com.teldeto.momolandbaam;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter {

    public static String format(long ms) {
        // Truncates to whole seconds: 3999 ms gives "0:03", and 3661000 ms gives hours 1, minutes
        // 1, seconds 1, so "1:01:01".
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
