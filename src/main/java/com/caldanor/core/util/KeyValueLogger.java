/*
 * Wraps one private SharedPreferences file that init opens; init must run before put or getAll,
 * which use the field directly, while get and clear fall back to the default or do nothing until
 * it is set. Values are written asynchronously with apply. They are read back from the whole-map
 * snapshot, so each keeps the type it was stored with.
 */
package com.caldanor.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The app's stored key-value settings (sign-in, location, flags), in one SharedPreferences file.
 * A value keeps the type it was stored with; get returns the default when the key is absent.
 * The callers name the same operations in several ways; those names delegate to get and put.
 */
public class KeyValueLogger {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("nmg_store", Context.MODE_PRIVATE);
    }

    public static Object get(String key, Object defaultValue) {
        if (preferences == null || !preferences.contains(key)) {
            return defaultValue;
        }
        Object value = preferences.getAll().get(key);
        // An Integer default accepts a stored Long: 5L stored and read with default 0 comes back
        // as the Integer 5; values beyond int range wrap in the cast.
        if (defaultValue instanceof Integer && value instanceof Long) {
            return (int) (long) (Long) value;
        }
        return value == null ? defaultValue : value;
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null value deletes the key, so a later get returns the caller's default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as Double, is stored as its toString text, so get later returns
            // a String: 1.5 comes back as "1.5".
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static void clear() {
        if (preferences != null) {
            preferences.edit().clear().apply();
        }
    }

    public static Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public static Object getValue(String key, Object defaultValue) { return get(key, defaultValue); }

    public static Object getUserValue(String key, Object defaultValue) { return get(key, defaultValue); }

    /**
     * A missing key with a null default yields the text "null".
     */
    public static String getString(String key, String defaultValue) { return String.valueOf(get(key, defaultValue)); }

    public static void putValue(String key, Object value) { put(key, value); }

    public static void save(String key, Object value) { put(key, value); }

    public static void saveValue(String key, Object value) { put(key, value); }

    public static void setValue(String key, Object value) { put(key, value); }

    public static void putString(String key, String value) { put(key, value); }

    public static void putInt(String key, int value) { put(key, value); }

    public static void clearAll() { clear(); }
}
