// Stand-in for the Umeng analytics SDK (com.umeng.analytics), which no registry serves.
// Only the members the app's code calls. Events go nowhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
    }
}
