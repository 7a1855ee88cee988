package app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the SDK's caches: values kept in a private preferences file named after the cache's
 * class, so they outlive the instance that stored them. Missing keys read back as null.
 */
public class BaseCache {
    private final SharedPreferences prefs;

    public BaseCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }
}
