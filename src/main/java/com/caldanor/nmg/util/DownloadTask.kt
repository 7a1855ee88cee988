/*
 * On a background thread, hands the URL in the first parameter to the system DownloadManager,
 * which saves it as nmg.apk in UpdateUtil's save directory. The outcome is then toasted on the
 * main thread if the activity is still alive. -1 stands for every failure: no URL, no download
 * service, or a RuntimeException while building or queuing the request.
 */
package com.caldanor.nmg.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.AsyncTask

import com.caldanor.core.util.StringUtil
import com.caldanor.core.util.ToastUtil
import com.caldanor.nmg.R

import java.io.File
import java.lang.ref.WeakReference

/**
 * 下载新版本安装包：交给系统下载管理器下载到应用的下载目录（nmg.apk），
 * 下载完成后通知栏点击即可安装。
 */
@Suppress("DEPRECATION")
class DownloadTask(activity: MainActivity) : AsyncTask<String, Void, Long>() {

    /**
     * The application context serves the background work, so the activity itself is held only
     * weakly through activityRef.
     */
    private val appContext: Context = activity.applicationContext
    private val activityRef = WeakReference(activity)

    override fun doInBackground(vararg params: String?): Long {
        val packagePath = if (params.isEmpty()) null else params[0]
        if (StringUtil.isEmpty(packagePath)) return -1L
        val manager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager? ?: return -1L
        return try {
            val apk = File(UpdateUtil.getSavePath(appContext), "nmg.apk")
            // An older nmg.apk is removed before the new download is queued to the same path.
            if (apk.exists()) apk.delete()
            val request = DownloadManager.Request(Uri.parse(packagePath))
                .setTitle(appContext.getString(R.string.app_name))
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationUri(Uri.fromFile(apk))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            manager.enqueue(request)
        } catch (e: RuntimeException) {
            -1L
        }
    }

    override fun onPostExecute(downloadId: Long) {
        val activity = activityRef.get()
        // No toast once the activity has been collected or is finishing.
        if (activity == null || activity.isFinishing) return
        // Any negative value counts as failure, so each -1 from doInBackground shows the failure
        // toast.
        if (downloadId < 0) {
            ToastUtil.show("下载失败，请稍后重试")
        } else {
            ToastUtil.show("正在下载新版本")
        }
    }
}
