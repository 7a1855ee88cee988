// Stand-in for the Miao health SDK (cn.jalvovio.lib), which no registry serves.
// Only the members the app's code calls. There is no health service: init accepts any
// arguments and reports success to the callback on the main looper.
package cn.jalvovio.lib;

import android.app.Application;

public class MiaoApplication {
    private static final MiaoHealthManager MANAGER = new MiaoHealthManager();

    public static void init(Application application, String appId, String appSecret,
                            MiaoCallback callback) {
        MiaoHealthManager.reportSuccess(callback);
    }

    public static MiaoHealthManager getMiaoHealthManager() {
        return MANAGER;
    }
}
