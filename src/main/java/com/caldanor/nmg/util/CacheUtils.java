/*
 * Measures and clears the internal and external cache directories. getTotalCacheSize sums both
 * trees recursively and formats the total in K or M with one decimal. clearCache empties both
 * directories and deletes all WebStorage data, and clearAllCache also clears CacheStore.
 */
package com.caldanor.nmg.util;

import android.content.Context;
import android.webkit.WebStorage;

import com.caldanor.core.util.CacheStore;

import java.io.File;
import java.util.Locale;

/**
 * The app's caches: their size, and clearing them (the cache directories and the web pages'
 * stored data).
 */
public class CacheUtils {

    public static void clearCache(Context context) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (RuntimeException e) {
            // No WebView on this device.
        }
    }

    public static void clearAllCache(Context context) {
        clearCache(context);
        CacheStore.clear();
    }

    /**
     * The size of the cache directories, e.g. "0K", "12.5K", "3.2M".
     */
    public static String getTotalCacheSize(Context context) {
        long bytes = size(context.getCacheDir()) + size(context.getExternalCacheDir());
        // Under 1024 bytes reports 0K. For example, 12800 bytes gives 12.5K and 3355443 gives
        // 3.2M; Locale.US keeps the decimal mark a dot.
        if (bytes < 1024) {
            return "0K";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1fM", bytes / (1024.0 * 1024));
    }

    private static long size(File file) {
        // A null external cache directory or a missing path counts as zero.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        // listFiles returns null for an unreadable directory, and that subtree then counts as
        // zero.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    private static void delete(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        // Subdirectories are emptied first because File.delete fails on a non-empty directory; the
        // cache roots themselves are kept.
        for (File child : children) {
            if (child.isDirectory()) {
                delete(child);
            }
            child.delete();
        }
    }
}
