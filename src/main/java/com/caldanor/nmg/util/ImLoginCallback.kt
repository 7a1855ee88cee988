/*
 * Logs the IM login result under the im tag, adding the error code and description on failure.
 */
package com.caldanor.nmg.util

import com.caldanor.core.util.LogUtil
import com.tencent.imsdk.TIMCallBack

/**
 * IM 登录的结果。
 */
class ImLoginCallback : TIMCallBack {

    override fun onError(code: Int, desc: String) {
        LogUtil.log("im", "IM登录失败 $code $desc")
    }

    override fun onSuccess() {
        LogUtil.log("im", "IM登录成功")
    }
}
