/*
 * On success, asks the activity to register its identity unless it is finishing.
 */
package com.caldanor.nmg.util

import cn.jalvovio.lib.MiaoCallback

/**
 * Miao 健康 SDK 初始化完成后注册用户身份。
 */
class MiaoInitCallback(private val activity: MainActivity) : MiaoCallback {

    override fun onSuccess() {
        if (activity.isFinishing) return
        activity.registerIdentity()
    }
}
