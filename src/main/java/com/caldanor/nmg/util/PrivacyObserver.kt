/*
 * A network observer that stores a successful, non-empty privacy-protocol result under
 * currentProtocol and only logs failures; both skip a finishing activity.
 */
package com.caldanor.nmg.util

import com.caldanor.core.base.BaseObserver
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.LogUtil
import com.caldanor.core.util.StringUtil
import com.caldanor.nmg.bean.BaseResult

/**
 * 首次安装时获取的隐私协议版本：记为当前协议版本（currentProtocol），
 * 之后版本检测发现协议版本变化时再提示用户。
 */
class PrivacyObserver(private val activity: MainActivity) : BaseObserver<BaseResult<String>>() {

    override fun onError(e: ApiException) {
        if (activity.isFinishing) return
        LogUtil.log("privacy", "获取隐私协议失败 " + e.msg)
    }

    override fun onSuccess(result: BaseResult<String>?) {
        if (activity.isFinishing) return
        // A null result, a non-zero code or an empty item leaves any stored value as it is.
        if (result != null && result.code == 0 && !StringUtil.isEmpty(result.item)) {
            KeyValueLogger.put("currentProtocol", result.item)
        }
    }
}
