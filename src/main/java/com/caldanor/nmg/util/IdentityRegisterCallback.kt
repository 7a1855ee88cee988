/*
 * Logs under the miao tag when the SDK reports that the user's identity was registered.
 */
package com.caldanor.nmg.util

import cn.jalvovio.lib.MiaoCallback

import com.caldanor.core.util.LogUtil

/**
 * Miao 健康 SDK 用户身份注册的结果。
 */
class IdentityRegisterCallback : MiaoCallback {

    override fun onSuccess() {
        LogUtil.log("miao", "用户身份注册成功")
    }
}
