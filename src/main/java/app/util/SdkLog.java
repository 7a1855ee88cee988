package app.util;

import android.os.Environment;

public class SdkLog {

    static {
        String logDir = Environment.getExternalStorageDirectory() + "/medica/SleepaceSDKLog";
    }

    /**
     * Takes any object. Callers prefix their messages with their own tag.
     */
    public static void log(Object log) {
    }

}
