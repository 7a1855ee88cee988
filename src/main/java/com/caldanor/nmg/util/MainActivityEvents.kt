/*
 * Calls clearActivityStack on the main activity. It then asks the server whether a security code
 * has been set and stores the answer under isHealthPwd.
 */
package com.caldanor.nmg.util

import com.caldanor.core.base.BaseObserver
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.nmg.api.ApiService
import com.caldanor.nmg.bean.BaseResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 登录成功（事件 1）后：关闭登录过程中打开的界面，并查询是否已设置安全口令（isHealthPwd）。
 */
fun handleEvent(activity: MainActivity) {
    activity.clearActivityStack(activity)
    RetrofitManager.getInstance().createService(activity, ApiService::class.java)
        .verifyStatus("api/v2/user/auth/code/have")
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : BaseObserver<BaseResult<Boolean>>() {
            // Errors are ignored, leaving any earlier isHealthPwd value.
            override fun onError(e: ApiException) {
            }

            override fun onSuccess(result: BaseResult<Boolean>?) {
                if (activity.isFinishing) return
                // The flag is saved only for code 0 and only while the activity is not finishing.
                if (result != null && result.code == 0) {
                    KeyValueLogger.save("isHealthPwd", result.item)
                }
            }
        })
}
