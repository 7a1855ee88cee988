/*
 * Sends debug-level messages to Logcat under the caller's tag.
 */
package com.caldanor.core.util;

import android.util.Log;

/**
 * Debug logging.
 */
public class LogUtil {

    public static void debug(String tag, String message) {
        // A null message is logged as the text "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) { debug(tag, message); }
}
