package com.gallevel.hinawi.androapp2020;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. Negative times show as "0:00". */
    public static String format(int millis)
    {
        // Truncates to whole seconds: 61999 gives "1:01" and 3725000 gives "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
