/*
 * Formats a playback position in milliseconds as minutes and zero-padded seconds.
 */
package com.Tortera.rhoma;

/** Playback times as the controls show them. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes:seconds, e.g. "0:00", "3:07", "75:00" (no hours). */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int s = seconds % 60;
        // 187000 ms gives 187 s, which is 3 minutes and 7 seconds, padded to "3:07".
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }
}
