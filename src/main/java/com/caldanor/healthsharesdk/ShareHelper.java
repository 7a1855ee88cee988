/*
 * Holds one process-wide IWXAPI registered with WX_APP_ID, created on the first getInstance call
 * from that call's application context. sendWxAuth builds a SendAuth request. When the opensdk
 * cannot send it, the request goes to WeChatApp with this object as the event handler. onResp then
 * turns a successful authorisation into an EventBus post.
 */
package com.caldanor.healthsharesdk;

import android.content.Context;

import com.caldanor.core.event.EventMessage;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信授权：向微信请求授权码（登录、绑定微信用），微信同意后把授权码作为 EventMessage(22, code) 发出，
 * 由正在等待的界面（登录页、账号设置页）接收。
 */
public class ShareHelper implements IWXAPIEventHandler {

    /** 微信开放平台的 AppID */
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private static ShareHelper instance;

    private final IWXAPI api;

    private ShareHelper(Context context) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
    }

    /**
     * Synchronized so two first calls cannot build two registered APIs; later calls ignore their
     * context.
     */
    public static synchronized ShareHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ShareHelper(context);
        }
        return instance;
    }

    /**
     * 是否安装了微信
     */
    public boolean isWxInstalled() {
        // True when either the opensdk or WeChatApp reports an installed app.
        return api.isWXAppInstalled() || WeChatApp.isInstalled();
    }

    public boolean isWechatInstalled() {
        return isWxInstalled();
    }

    /**
     * 请求微信授权，结果在 onResp 中收到
     */
    public void sendWxAuth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "nmg_wx_auth";
        if (!api.sendReq(req)) {
            // The opensdk reaches no WeChat app on this device: the WeChat app stand-in answers.
            WeChatApp.sendReq(req, this);
        }
    }

    public void requestWechatAuth() {
        sendWxAuth();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * 用户同意授权后，把授权码发给正在等待的界面
     */
    @Override
    public void onResp(BaseResp baseResp) {
        // Only an ERR_OK SendAuth response is posted; refusals, cancels and other response types
        // end here with no event, so a waiting screen gets nothing.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBus.getDefault().post(new EventMessage<>(22, ((SendAuth.Resp) baseResp).code));
        }
    }
}
