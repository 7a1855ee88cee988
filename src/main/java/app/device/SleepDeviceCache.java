/*
 * Lazily created singleton over BaseCache. Double-checked locking on a private lock array builds
 * it once, and later calls ignore their context argument and return that first instance.
 */
package app.device;

import android.content.Context;

import app.BaseCache;

public class SleepDeviceCache extends BaseCache {
    private static SleepDeviceCache instance;

    private SleepDeviceCache(Context context) {
        super(context);
    }

    private static final byte[] lock = new byte[0];

    public static SleepDeviceCache getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SleepDeviceCache(context);
                }
            }
        }
        return instance;
    }
}
