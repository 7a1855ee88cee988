/*
 * Lazily created singleton holding the Android context and a list of paths set by other code.
 */
package cn.galvilio.icdevicemanager.support;

import android.content.Context;

import java.util.List;

public class AppContext {
    private Context context;
    private List<String> paths;

    public boolean enabled = false;

    private static AppContext instance;
    private static final Integer lock = 0x01;

    public static AppContext getInstance() {
        synchronized (lock) {
            if(instance == null) {
                instance = new AppContext();
            }
        }
        return instance;
    }

    /**
     * Null until setContext is called; until then Logger drops every message, and
     * PrefsCache.getInstance calls a method on this value.
     */
    public Context getContext() {
        return context;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

}
