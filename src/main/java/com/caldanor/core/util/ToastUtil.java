/*
 * Shows short toasts with the application context saved by init. Until init runs the text forms
 * return silently, and the resource-id forms also need init because they resolve their string
 * through that context. Calls from any thread end on the main thread. Text that is blank or "null"
 * is dropped before a toast is made.
 */
package com.caldanor.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts. The success flag of the callers only says whether the text reports a success;
 * the toast shows the text either way. The other names delegate to show.
 */
public class ToastUtil {

    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context so the toasts outlive any activity that called init.
        appContext = context.getApplicationContext();
    }

    public static void show(CharSequence text) {
        if (appContext == null || StringUtil.isEmpty(text)) {
            return;
        }
        // Toasts are made only on the main thread; any other thread posts the same call to the
        // main looper, where the check passes and the toast is shown.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> show(text));
        }
    }

    public static void show(CharSequence text, boolean success) { show(text); }

    /**
     * The resource is resolved to text first, so an empty string resource shows nothing.
     */
    public static void show(int resId) { show(appContext.getString(resId)); }

    public static void show(int resId, boolean success) { show(resId); }

    public static void showRes(int resId) { show(resId); }

    public static void showText(int resId) { show(resId); }

    public static void showToast(int resId) { show(resId); }

    public static void showMessage(CharSequence text) { show(text); }

    public static void showMessage(CharSequence text, boolean success) { show(text); }

    public static void showMessageRes(int resId) { showRes(resId); }

    public static void showResult(CharSequence text, boolean success) { show(text); }

    public static void showShort(CharSequence text) { show(text); }

    public static void showShortToast(CharSequence text) { show(text); }

    public static void showText(CharSequence text, boolean success) { show(text); }

    public static void showTextRes(int resId, boolean success) { showRes(resId); }

    public static void showTip(CharSequence text) { show(text); }

    public static void showToast(CharSequence text) { show(text); }

    public static void showToast(CharSequence text, boolean success) { show(text); }

    public static void showToastRes(int resId, boolean success) { showRes(resId); }
}
