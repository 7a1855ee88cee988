/*
 * Reads the status bar height from the platform's own dimension resource, with a fixed fallback.
 */
package com.caldanor.core.util;

import android.content.res.Resources;

/**
 * Sizes of the system bars.
 */
public class DisplayUtil {

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // When no such resource exists the height is 24dp, e.g. 72px at density 3.
        return id > 0 ? resources.getDimensionPixelSize(id) : dp2px(24);
    }

    public static int dp2px(float dp) { return DensityUtil.dp2px(dp); }
}
