/*
 * Handles the version-check response in two independent steps, so one response can raise both the
 * update dialog and the protocol-change fragment. The update dialog's button does not download
 * anything itself. It asks for storage permission through the activity, and requestStorage relays
 * every outcome to the activity's own handlers under REQUEST_STORAGE.
 */
package com.caldanor.nmg.util

import android.Manifest

import androidx.appcompat.app.AlertDialog

import com.caldanor.core.base.BaseObserver
import com.caldanor.core.base.QuickActivity
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.permission.EasyPermissions
import com.caldanor.core.util.LogUtil
import com.caldanor.core.util.StringUtil
import com.caldanor.nmg.MyApplication
import com.caldanor.nmg.bean.VersionBean
import com.caldanor.nmg.ui.dialogfragment.ProtocolChangeFragment

/**
 * 版本检测的回调。服务端版本号大于本机时记下新版本并提示更新，"立即更新" 先申请存储权限
 * （请求码 257，结果交给 MainActivity 的 onPermissionsGranted / onPermissionsDenied，授权后下载）；
 * 强制更新时提示框不可取消。非首次安装且服务端协议版本与本机记录的不同时，弹出协议变更提示。
 */
class VersionObserver(
    private val activity: MainActivity,
    private val currentProtocol: String,
    private val currentCode: Int,
    private val deviceId: String
) : BaseObserver<VersionBean>() {

    override fun onError(e: ApiException) {
        if (activity.isFinishing) return
        LogUtil.log("version", "版本检测失败 " + e.msg)
    }

    override fun onSuccess(bean: VersionBean?) {
        if (activity.isFinishing) return
        // A null bean, a non-zero code or a null item ends the handling with nothing shown.
        if (bean == null || bean.code != 0 || bean.item == null) return
        val version = bean.item
        LogUtil.log("version", "device " + deviceId + " local " + currentCode + " server " + version.versionCode)
        // Example: local 12 against server 13 with a package path shows the dialog; server 12 or
        // 11, or an empty path, shows nothing.
        if (currentCode < version.versionCode && !StringUtil.isEmpty(version.packagePath)) {
            MyApplication.getInstance().version = version
            showUpdateDialog(version)
        }
        val newProtocol = version.protocol
        // Skipped on a first install; otherwise an empty server protocol, or one equal to
        // currentProtocol, also skips the fragment.
        if (!activity.isFirstInstallFlag() && !StringUtil.isEmpty(newProtocol) && newProtocol != currentProtocol) {
            ProtocolChangeFragment.newInstance(newProtocol).show(activity.supportFragmentManager, "ProtocolChangeFragment")
        }
    }

    /**
     * The positive button only requests permission; the download is left to the activity's grant
     * handler.
     */
    private fun showUpdateDialog(version: VersionBean.Version) {
        val builder = AlertDialog.Builder(activity)
            .setTitle("发现新版本")
            .setMessage(StringUtil.nullToEmpty(version.description))
            .setCancelable(!version.isNecessary)
            .setPositiveButton("立即更新") { _, _ -> requestStorage() }
        if (!version.isNecessary) {
            builder.setNegativeButton("以后再说", null)
        }
        builder.show()
    }

    private fun requestStorage() {
        // The 0 argument and the callback go to the activity's permission check, and each callback
        // outcome is forwarded under REQUEST_STORAGE.
        activity.checkAndRequestPermissions(REQUEST_STORAGE, 0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            object : QuickActivity.PermissionCallback {
                override fun onPermissionsGranted(permissions: List<String>) {
                    activity.onPermissionsGranted(REQUEST_STORAGE, permissions.toMutableList())
                }

                override fun onPermissionResult(denied: List<String>, permissions: List<String>, alwaysDenied: Boolean?) {
                    // alwaysDenied is dropped; only the denied list reaches onPermissionsDenied.
                    activity.onPermissionsDenied(REQUEST_STORAGE, denied.toMutableList())
                }

                override fun showRationale(requestCode: Int, callback: EasyPermissions.RationaleCallback) {
                    // The rationale step proceeds at once, with no explanation shown to the user.
                    callback.proceed()
                }
            })
    }

    companion object {
        const val REQUEST_STORAGE = 257
    }
}
