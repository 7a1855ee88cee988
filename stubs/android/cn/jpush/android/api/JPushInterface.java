// Stand-in for the JPush SDK (cn.jpush.android.api), which no registry serves.
// Only the members the app's code calls. There is no push service here; the alias is only kept
// in a static field.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    /** The alias last set; null after deleteAlias or setAlias(..., null). */
    static String alias;

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
    }
}
