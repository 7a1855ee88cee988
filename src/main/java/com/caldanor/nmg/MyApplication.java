package com.caldanor.nmg;

import android.app.Application;

import com.caldanor.core.util.CacheStore;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.bean.VersionBean;

/**
 * The application: sets up the stores and toasts, and holds the release that the update check
 * found.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * The newer release found by the update check, when there is one.
     */
    public VersionBean.Version version;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        KeyValueLogger.init(this);
        ToastUtil.init(this);
        CacheStore.init(this);
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }
}
