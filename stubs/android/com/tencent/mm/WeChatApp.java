// Stand-in for the WeChat app itself (package com.tencent.mm), which can't be installed here. It sits
// where the app would be at the far end of the WeChat opensdk: given a SendAuth request, it answers as
// the WeChat app does once its user agrees, with a SendAuth.Resp carrying an auth code, handed to the
// requester's IWXAPIEventHandler on the main thread (after the request, as the app switch back would).
// Its WeChat user's openid is the system property wechat.openid (default "wx-test-user"); the code is
// "wxcode:<openid>:<random>", the format the replacement server reads.
package com.tencent.mm;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.security.SecureRandom;

public final class WeChatApp {

    private static final SecureRandom RANDOM = new SecureRandom();

    private WeChatApp() {
    }

    /** The stand-in is present, so WeChat counts as installed. */
    public static boolean isInstalled() {
        return true;
    }

    /** Answers a SendAuth request with an auth code for the stand-in's WeChat user; other requests get no answer. */
    public static void sendReq(BaseReq req, IWXAPIEventHandler handler) {
        if (!(req instanceof SendAuth.Req)) {
            return;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wxcode:" + System.getProperty("wechat.openid", "wx-test-user") + ":" + randomHex(8);
        resp.state = ((SendAuth.Req) req).state;
        resp.transaction = req.transaction;
        new Handler(Looper.getMainLooper()).post(() -> handler.onResp(resp));
    }

    private static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }
}
