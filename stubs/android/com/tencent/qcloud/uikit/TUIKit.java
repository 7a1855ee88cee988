// Stand-in for Tencent TUIKit (com.tencent.qcloud.uikit), which no registry serves.
// Only the members the app's code calls. There is no IM service: login always succeeds, with
// the callback on the main looper, and unInit does nothing.
package com.tencent.qcloud.uikit;

import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.TIMCallBack;

public class TUIKit {

    public static void login(String userId, String userSig, final TIMCallBack callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    public static void unInit() {
    }
}
