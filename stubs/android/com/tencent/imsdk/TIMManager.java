// Stand-in for the Tencent IM SDK (com.tencent.imsdk), which no registry serves.
// Only the members the app's code calls. There is no IM service: logout always succeeds, and
// the callback runs on the main looper.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();

    private TIMManager() {
    }

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public void logout(final TIMCallBack callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }
}
