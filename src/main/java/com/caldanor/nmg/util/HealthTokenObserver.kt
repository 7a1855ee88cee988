/*
 * Handles the health-service token check result for the main activity. Only a reply with code -1
 * triggers sign-out. Sign-out clears the login keys and loading dialog, all KeyValueLogger data
 * and the caches, then posts event 2, removes the push alias and logs out of IM. Errors only show
 * a toast, and both callbacks do nothing once the activity is finishing.
 */
package com.caldanor.nmg.util

import cn.jpush.android.api.JPushInterface

import com.caldanor.core.base.BaseObserver
import com.caldanor.core.event.EventMessage
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.ToastUtil
import com.caldanor.nmg.bean.LoginBean
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.uikit.TUIKit

import org.greenrobot.eventbus.EventBus

/**
 * 健康服务 token 校验的回调：服务端返回 -1（登录已失效）时清除登录状态、缓存和推送别名，
 * 并退出 IM 登录。
 */
class HealthTokenObserver(private val activity: MainActivity) : BaseObserver<LoginBean>() {

    override fun onError(e: ApiException) {
        if (activity.isFinishing) return
        ToastUtil.show("获取token失败")
    }

    override fun onSuccess(bean: LoginBean?) {
        if (activity.isFinishing) return
        if (bean != null && bean.code == -1) {
            DialogUtil.clearLoginState(activity)
            // Clears every stored key, not only the login keys that clearLoginState removed just
            // before.
            KeyValueLogger.clear()
            CacheUtils.clearCache(activity)
            EventBus.getDefault().post(EventMessage<Any>(2, null))
            JPushInterface.deleteAlias(activity.applicationContext, 0)
            JPushInterface.setAlias(activity.applicationContext, 0, null)
            // The dialog is dismissed on both outcomes, but TUIKit is torn down only after a
            // successful IM logout.
            TIMManager.getInstance().logout(object : TIMCallBack {
                override fun onError(code: Int, desc: String) {
                    DialogUtil.dismiss()
                }

                override fun onSuccess() {
                    DialogUtil.dismiss()
                    TUIKit.unInit()
                }
            })
        }
    }
}
