package vendor.audio.message;

import android.os.Handler;
import android.util.Log;

/**
 * Hands an audio event on to a handler as a message and logs it under the sender's tag; no
 * handler, no message.
 */
public class AudioLogger {

    public static boolean sendMessage(String tag, Handler handler, int what, int arg1, int arg2, String text) {
        Log.d(tag, what + " " + arg1 + " " + arg2 + " " + text);
        return handler != null && handler.sendMessage(handler.obtainMessage(what, arg1, arg2, text));
    }
}
