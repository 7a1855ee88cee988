// Stand-in for Tencent TUIKit's PopWindowUtil (com.tencent.qcloud.uikit), which no registry
// serves. Only the members the app's code calls. The dialogs are plain android.app.AlertDialogs.
package com.tencent.qcloud.uikit.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

public class PopWindowUtil {

    /** Receives the button taps of a dialog made by buildCustomDialog. */
    public interface EnsureListener {
        /** The sure button was tapped. The stand-in's dialogs carry no data, so data is null. */
        void sure(Object data);

        void cancel();
    }

    /**
     * Builds and shows a dialog with the message and a sure button; the cancel button is shown
     * only when showCancel is true. Either button closes the dialog and then tells the listener.
     * An empty title shows no title. cancelable says whether back or a tap outside closes the
     * dialog (that calls neither listener method).
     */
    public static AlertDialog buildCustomDialog(Activity activity, String title, String message,
                                                String cancelText, String sureText,
                                                boolean cancelable, boolean showCancel,
                                                final EnsureListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(sureText, (dialog, which) -> {
                    if (listener != null) {
                        listener.sure(null);
                    }
                });
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (showCancel) {
            builder.setNegativeButton(cancelText, (dialog, which) -> {
                if (listener != null) {
                    listener.cancel();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /** Builds (without showing) the dialog telling that the scan found no waiting record. */
    public static AlertDialog buildCodeResultDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle("扫码结果")
                .setMessage("未查询到候诊信息")
                .setPositiveButton("确定", null)
                .create();
    }
}
