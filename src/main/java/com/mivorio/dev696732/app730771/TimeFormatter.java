/*
 * Turns milliseconds into an m:ss string, dropping partial seconds.
 */
package com.mivorio.dev696732.app730771;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as minutes and seconds, for example 83000 as "1:23".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(final int millis) {
        // Negative times show as 0:00. Minutes do not roll into hours, so 3725000 gives 62:05.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
