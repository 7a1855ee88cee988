/*
 * A network observer that saves the returned item's hashCode under useridHashcode when the code is
 * 0, and only logs errors; both skip a finishing activity.
 */
package com.caldanor.nmg.util

import com.caldanor.core.base.BaseObserver
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.LogUtil
import com.caldanor.nmg.bean.LoginBean

/**
 * 同步用户数据的回调：保存登录用户的 useridHashcode。
 */
class SyncUserObserver(private val activity: MainActivity) : BaseObserver<LoginBean>() {

    override fun onError(e: ApiException) {
        if (activity.isFinishing) return
        LogUtil.log("syncUser", "同步用户数据失败 " + e.msg)
    }

    override fun onSuccess(bean: LoginBean?) {
        if (activity.isFinishing) return
        if (bean != null && bean.code == 0) {
            // A null item passes null to save.
            KeyValueLogger.save("useridHashcode", bean.item?.hashCode)
        }
    }
}
