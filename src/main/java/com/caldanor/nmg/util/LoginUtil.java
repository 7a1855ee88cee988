/*
 * Writes the logged-in user from a LoginBean into KeyValueLogger under several keys read across
 * the app, and clears them again. saveLoginInfo does nothing for a missing bean or item. It writes
 * the id keys first and stops before the detail keys when detail is null. clearLoginInfo writes
 * null under the same keys plus userpwd.
 */
package com.caldanor.nmg.util;

import android.content.Context;

import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.bean.LoginBean;

/**
 * 登录信息的保存与清除：把服务端返回的登录用户存到各界面读取的键下。
 */
public class LoginUtil {

    /**
     * 保存登录信息。键名与读取处一致：isrealogin、ownuserid/userid、useridHashcode、h_token、
     * ownusermobile/userphone/"useraccount "、isrealauth、userifwechat、ifFaceUser，以及已实名用户的姓名和身份证号。
     */
    public static void saveLoginInfo(LoginBean loginBean, Context context) {
        if (loginBean == null || loginBean.getItem() == null) {
            return;
        }
        LoginBean.ItemBean item = loginBean.getItem();
        KeyValueLogger.put("isrealogin", true);
        KeyValueLogger.put("ownuserid", item.getUserId());
        KeyValueLogger.put("userid", item.getUserId());
        KeyValueLogger.put("useridHashcode", item.getHashCode());
        // An empty token leaves any previously stored h_token in place.
        if (!StringUtil.isEmpty(item.getToken())) {
            KeyValueLogger.put("h_token", item.getToken());
        }
        LoginBean.ItemBean.DetailBean detail = item.getDetail();
        // Without detail, the mobile, flag, name and ID keys keep their earlier values.
        if (detail == null) {
            return;
        }
        KeyValueLogger.put("ownusermobile", detail.getMobile());
        KeyValueLogger.put("userphone", detail.getMobile());
        // The key ends with a space; clearLoginInfo lists it the same way, and the two must stay
        // identical to match.
        KeyValueLogger.put("useraccount ", detail.getMobile());
        KeyValueLogger.put("isrealauth", detail.isRealAuth());
        KeyValueLogger.put("userifwechat", detail.isIfWechat());
        KeyValueLogger.put("ifFaceUser", detail.isFaceUser());
        // Name and ID number are written only when non-empty, so a reply without them keeps any
        // earlier values.
        if (!StringUtil.isEmpty(detail.getRealName())) {
            KeyValueLogger.put("user_name", detail.getRealName());
            KeyValueLogger.put("ownusername", detail.getRealName());
        }
        if (!StringUtil.isEmpty(detail.getIdCard())) {
            KeyValueLogger.put("usercardid", detail.getIdCard());
            KeyValueLogger.put("ownusercardid", detail.getIdCard());
        }
    }

    /**
     * 清除登录信息（saveLoginInfo 写入的键及登录密码）。
     */
    public static void clearLoginInfo() {
        // This list has to cover every key saveLoginInfo writes, since a key left out here keeps
        // its value after sign-out.
        String[] keys = {"isrealogin", "ownuserid", "userid", "useridHashcode", "h_token",
                "ownusermobile", "userphone", "useraccount ", "isrealauth", "userifwechat", "ifFaceUser",
                "user_name", "ownusername", "usercardid", "ownusercardid", "userpwd"};
        for (String key : keys) {
            KeyValueLogger.put(key, null);
        }
    }
}
