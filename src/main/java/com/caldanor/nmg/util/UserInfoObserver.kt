/*
 * A network observer that, for a successful response about the requested user, copies the server's
 * profile fields into KeyValueLogger keys and only logs failures. The mobile number goes under
 * three keys, and the real name and ID card under two each.
 */
package com.caldanor.nmg.util

import com.caldanor.core.base.BaseObserver
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.LogUtil
import com.caldanor.core.util.StringUtil
import com.caldanor.nmg.bean.UserInfoBean

/**
 * 个人信息的回调：把服务端的手机号、实名状态、微信绑定和实名信息存到各界面读取的键下
 * （与 LoginUtil.saveLoginInfo 相同的键）。失败时保留已存的值。
 */
class UserInfoObserver(private val activity: MainActivity, private val userId: String) : BaseObserver<UserInfoBean>() {

    override fun onError(e: ApiException) {
        if (activity.isFinishing) return
        LogUtil.log("userInfo", "获取用户信息失败 " + e.msg)
    }

    override fun onSuccess(bean: UserInfoBean?) {
        if (activity.isFinishing) return
        // A null bean, a non-zero code or no item stops here, so nothing stored changes.
        if (bean == null || bean.code != 0 || bean.item == null) return
        val info = bean.item
        // 只接受请求的用户的信息
        if (!StringUtil.isEmpty(info.userId) && !StringUtil.isEmpty(userId) && info.userId != userId) return
        // A null mobile is stored as an empty string, replacing any older number.
        val mobile = info.mobile ?: ""
        KeyValueLogger.put("ownusermobile", mobile)
        KeyValueLogger.put("userphone", mobile)
        KeyValueLogger.put("useraccount ", mobile)
        KeyValueLogger.put("isrealauth", info.isRealAuth)
        KeyValueLogger.put("userifwechat", info.isIfWechat)
        // Name and ID card are written only when non-empty, so an empty server value keeps the
        // stored one.
        if (!StringUtil.isEmpty(info.realName)) {
            KeyValueLogger.put("user_name", info.realName)
            KeyValueLogger.put("ownusername", info.realName)
        }
        if (!StringUtil.isEmpty(info.idCard)) {
            KeyValueLogger.put("usercardid", info.idCard)
            KeyValueLogger.put("ownusercardid", info.idCard)
        }
    }
}
