/*
 * Keeps a process-wide in-memory map of values and can empty the app cache directory. init must
 * run first, or the disk step of clear and clearDiskCache finds no directory and does nothing.
 */
package com.caldanor.core.util;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's data cache: values kept in memory under a key, and the files of the app's cache
 * directory. clear empties both.
 */
public class CacheStore {

    private static final CacheStore INSTANCE = new CacheStore();
    private static File cacheDir;

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static void init(Context context) {
        cacheDir = context.getApplicationContext().getCacheDir();
    }

    public static CacheStore getInstance() {
        return INSTANCE;
    }

    public void put(String key, Object value) {
        // A null value removes the key, because ConcurrentHashMap rejects null values; get then
        // returns null for both missing and removed keys.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public static void clear() {
        INSTANCE.values.clear();
        clearDiskCache();
    }

    public static void clearDiskCache() {
        delete(cacheDir, false);
    }

    /**
     * Works depth-first, deleting children before their directory; self=false keeps the top
     * directory, so clearDiskCache empties the cache directory without removing it.
     */
    static void delete(File file, boolean self) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
