package com.sellarel.mcloud.background.codec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the Holter records carry them and as the logs write them. A device time is a 32-bit
 * word counted from the start of the recording: minutes in the upper 16 bits, seconds in the next
 * 8, and the low 8 bits left to the record (HrSample's interval, the fetch requests' data[3]).
 * The relays count that time in milliseconds. toMillis and toLength are the names the holter
 * package uses for fromTimestamp and toTimestamp.
 */
public class TimeCodec {

    public static long fromTimestamp(int timestamp) {
        return ((timestamp >>> 16) * 60L + ((timestamp >>> 8) & 0xff)) * 1000L;
    }

    public static int toTimestamp(long millis) {
        long seconds = millis / 1000;
        return (int) ((seconds / 60) << 16 | (seconds % 60) << 8);
    }

    public static long toMillis(int timestamp) {
        return fromTimestamp(timestamp);
    }

    public static int toLength(long millis) {
        return toTimestamp(millis);
    }

    /** A wall-clock time as a file or folder name, e.g. 20240501_093005. */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }

    /** A wall-clock time for a log line, e.g. 09:30:05.120. */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
