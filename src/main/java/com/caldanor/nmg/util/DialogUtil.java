/*
 * Keeps one static loading dialog. showLoading dismisses any previous dialog before building and
 * showing a new non-cancelable one, and every dismiss alias goes through hideLoading, which clears
 * the field. clearLoginState hides the dialog and then clears the stored login keys through
 * LoginUtil.
 */
package com.caldanor.nmg.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The loading dialog (one at a time), and clearing the signed-in state.
 */
public class DialogUtil {

    private static Dialog loading;

    public static void showLoading(Context context) {
        // Needs a live Activity, since a dialog window can't be attached to an application
        // context. Otherwise nothing is shown and any earlier dialog stays up.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        hideLoading();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // Converts 24dp of padding to pixels; for example, density 2.0 gives 48 px.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        box.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中...");
        box.addView(text);
        loading = new Dialog(context);
        loading.setContentView(box);
        // Not cancelable, so only hideLoading or one of its aliases removes it.
        loading.setCancelable(false);
        loading.show();
    }

    public static void hideLoading() {
        if (loading != null) {
            try {
                loading.dismiss();
            } catch (RuntimeException e) {
                // Its window is already gone.
            }
            // Cleared even when dismiss throws, so the next showLoading starts fresh.
            loading = null;
        }
    }

    public static boolean isLoading() {
        return loading != null && loading.isShowing();
    }

    public static void dismiss() { hideLoading(); }

    public static void dismissLoading() { hideLoading(); }

    public static void dismissLoadingDialog() { hideLoading(); }

    /**
     * Forgets the signed-in user.
     */
    public static void clearLoginState(Context context) {
        hideLoading();
        LoginUtil.clearLoginInfo();
    }
}
