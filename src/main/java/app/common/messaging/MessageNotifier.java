package app.common.messaging;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Hands a message on to a handler and logs it under the sender's tag. sendState is for a
 * connection state (what 1013, 1014, ...), sendMessage for anything else; no handler, no message.
 */
public class MessageNotifier {

    public static boolean sendMessage(String tag, Handler handler, int what, int arg1, int arg2, Object obj) {
        Log.d(tag, "message what=" + what + " arg1=" + arg1 + " arg2=" + arg2 + " obj=" + obj);
        return send(handler, what, arg1, arg2, obj);
    }

    public static boolean sendState(String tag, Handler handler, int what, int arg1, int arg2, Object obj) {
        Log.d(tag, "state " + what + " arg1=" + arg1 + " arg2=" + arg2);
        return send(handler, what, arg1, arg2, obj);
    }

    private static boolean send(Handler handler, int what, int arg1, int arg2, Object obj) {
        return handler != null && handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }
}
