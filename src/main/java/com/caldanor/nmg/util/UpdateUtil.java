/*
 * Builds and shows the update dialog, queues the package with the system DownloadManager when its
 * positive button is tapped, and supplies the default save directory and the manifest channel.
 * showUpdateDialog returns the dialog already shown. download runs only from the button tap and
 * falls back to getSavePath when no save path is given.
 */
package com.caldanor.nmg.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;

import java.io.File;

/**
 * The update dialog for a newer release: its description, "立即更新" downloads the package, and
 * "以后再说" closes it unless the update is necessary (then the dialog can't be dismissed).
 */
public class UpdateUtil {

    public static AlertDialog showUpdateDialog(Activity activity, String description, String packagePath,
                                               String savePath, String title, boolean necessary) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringUtil.isEmpty(title) ? "发现新版本" : title)
                .setMessage(StringUtil.nullToEmpty(description))
                .setCancelable(!necessary)
                .setPositiveButton("立即更新", (dialog, which) -> download(activity, packagePath, savePath));
        // Without the negative button, a necessary update offers only 立即更新, which queues the
        // download.
        if (!necessary) {
            builder.setNegativeButton("以后再说", null);
        }
        AlertDialog dialog = builder.create();
        // setCancelable covers the back key and this covers taps outside, so both are closed off
        // for a necessary update.
        dialog.setCanceledOnTouchOutside(!necessary);
        dialog.show();
        return dialog;
    }

    private static void download(Context context, String packagePath, String savePath) {
        // A missing download service ends the call silently, with no toast.
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return;
        }
        // When savePath is empty, the app's download directory from getSavePath is used.
        String directory = StringUtil.isEmpty(savePath) ? getSavePath(context) : savePath;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(packagePath))
                .setTitle(context.getString(com.caldanor.nmg.R.string.app_name))
                .setDestinationUri(Uri.fromFile(new File(directory, "nmg.apk")))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        manager.enqueue(request);
        // The toast shows once the request is queued; it does not mean the download has started or
        // succeeded.
        ToastUtil.show("正在下载新版本");
    }

    /**
     * Where a downloaded package goes: the app's download directory.
     */
    public static String getSavePath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // directory is used then.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return (dir == null ? context.getFilesDir() : dir).getAbsolutePath();
    }

    /**
     * The distribution channel from the manifest's meta-data CHANNEL, or "official".
     */
    public static String getChannelCode(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing meta-data block, a missing key, or a CHANNEL value that getString can't
            // read as a string (such as a numeric one) falls through to official.
            if (metaData != null && metaData.getString("CHANNEL") != null) {
                return metaData.getString("CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // This package is always installed.
        }
        return "official";
    }
}
