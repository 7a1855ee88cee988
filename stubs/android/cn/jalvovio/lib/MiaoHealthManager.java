// Stand-in for the Miao health SDK (cn.jalvovio.lib), which no registry serves.
// Only the members the app's code calls. registerUserIdentity reports success to the callback
// on the main looper.
package cn.jalvovio.lib;

import android.os.Handler;
import android.os.Looper;

public class MiaoHealthManager {

    MiaoHealthManager() {
    }

    public void registerUserIdentity(String userIdentity, MiaoCallback callback) {
        reportSuccess(callback);
    }

    static void reportSuccess(final MiaoCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }
}
