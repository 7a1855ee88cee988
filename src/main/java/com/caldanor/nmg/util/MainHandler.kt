/*
 * Main-thread handler that resets the activity's isExit flag on any message. The activity is held
 * weakly, so a pending message doesn't keep it alive.
 */
package com.caldanor.nmg.util

import android.os.Handler
import android.os.Looper
import android.os.Message

import java.lang.ref.WeakReference

/**
 * 返回键退出计时：第一次按返回键两秒后收到消息，清除"再按一次退出"的标记。
 */
class MainHandler(activity: MainActivity) : Handler(Looper.getMainLooper()) {

    private val activityRef = WeakReference(activity)

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        activityRef.get()?.isExit = false
    }
}
