// Stand-in for the scale vendor's core library (sdk.core), which no registry serves: its logger.
// Only the member the app's code calls; it writes to Android's log under the tag "SdkLogger".
package sdk.core.ble.util;

import android.util.Log;

public class SdkLogger {
    public static final String TAG = "SdkLogger";

    public static void log(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }
}
