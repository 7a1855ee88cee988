/*
 * Converts objects to and from JSON with one shared Gson instance; parseJson does the same as
 * fromJson.
 */
package com.caldanor.nmg.util;

import com.google.gson.Gson;

/**
 * JSON to and from objects (Gson).
 */
public class JsonSpanUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T parseJson(String json, Class<T> type) { return fromJson(json, type); }
}
