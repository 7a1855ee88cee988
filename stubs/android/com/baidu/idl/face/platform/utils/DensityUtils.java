// Stand-in for a helper of the Baidu face SDK (com.baidu.idl.face.platform), which no registry
// serves. Only the members the app's code calls: a dp to px conversion.
package com.baidu.idl.face.platform.utils;

import android.content.Context;

public class DensityUtils {

    /** dp in, px out (rounded). Takes a float because Kotlin callers pass Float values. */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
