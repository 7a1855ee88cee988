package com.caldanor.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Reply helpers for the envelopes the app parses (notes §0.5).
 * <ul>
 *   <li>BaseResult and the BaseResult-like beans (LoginBean, LoginCAData, AuthenticationBean, ...):
 *       {@code {"code":0,"message":"…","item":…}}</li>
 *   <li>VersionBean: {@code {"code":0,"status":"…","item":{…}}}</li>
 *   <li>BaseCloudBean: {@code {"code":200,"msg":"…","data":…,"rows":…}}</li>
 * </ul>
 * Nulls are serialized ("item":null), so a raw BaseResult whose item the app casts to String gets null, never an object.
 */
public final class Json {

    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    /** Converts a value (JsonElement, String, Boolean, Number, Map, POJO or null) to a JsonElement. */
    public static JsonElement tree(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        return GSON.toJsonTree(value);
    }

    /** {"code":0,"message":message,"item":item} */
    public static JsonObject ok(String message, Object item) {
        return result(0, message, item);
    }

    /** {"code":code,"message":message,"item":null} */
    public static JsonObject fail(int code, String message) {
        return result(code, message, null);
    }

    /** {"code":code,"message":message,"item":item} */
    public static JsonObject result(int code, String message, Object item) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message == null ? "" : message);
        o.add("item", tree(item));
        return o;
    }

    /** VersionBean: {"code":code,"status":status,"item":item} (VersionBean has no message field). */
    public static JsonObject version(int code, String status, Object item) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("status", status);
        o.add("item", tree(item));
        return o;
    }

    /** BaseCloudBean: {"code":200,"msg":msg,"data":data}. */
    public static JsonObject cloud(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg == null ? "" : msg);
        o.add("data", tree(data));
        return o;
    }

    /** BaseCloudBean page: {"code":200,"msg":msg,"rows":rows,"total":total}. */
    public static JsonObject cloudRows(String msg, Object rows, long total) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("msg", msg == null ? "" : msg);
        o.add("rows", tree(rows));
        o.addProperty("total", total);
        return o;
    }

    /** Small builder for item objects: obj("k1", v1, "k2", v2, ...). */
    public static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.add(String.valueOf(keyValues[i]), tree(keyValues[i + 1]));
        }
        return o;
    }
}
