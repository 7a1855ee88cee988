package com.caldanor.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Test/host side, never called by the app:
 * <ul>
 *   <li>{@code GET /dev/sms?mobile=[&purpose=]} → {@code {"code":"123456","purpose":"LOGIN","mobile":…}} (nulls when none sent)</li>
 *   <li>{@code POST /dev/version} (JSON: versionCode, versionName, packagePath, description, necessary, cacheCode, protocol,
 *       optional appName/platform) → publishes a release, answers {@code {"ok":true,"item":{…}}}</li>
 *   <li>{@code GET /dev/wx/code?openid=[&nickname=]} → {@code {"code":"wxcode:<openid>:<random>"}}, a WeChat auth code as the
 *       app's WeChat stand-in would hand it over.</li>
 * </ul>
 * Malformed dev requests get HTTP 400 (thrown as {@link DevError}).
 */
final class DevRoutes {

    /** A bad dev request: answered with HTTP 400 {"error": message}. */
    static final class DevError extends RuntimeException {
        DevError(String message) {
            super(message, null, false, false);
        }
    }

    private DevRoutes() {
    }

    static void register(Router r) {
        r.route("dev/sms", DevRoutes::sms);
        r.route("dev/version", DevRoutes::version);
        r.route("dev/wx/code", DevRoutes::wxCode);
    }

    static Object sms(Request req) {
        String mobile = req.str("mobile", "mob");
        if (mobile.isEmpty()) {
            throw new DevError("mobile is required");
        }
        Store.SmsChallenge c = req.store().lastSms(mobile, req.str("purpose", "typ"));
        return Json.obj("mobile", mobile, "code", c == null ? null : c.code, "purpose", c == null ? null : c.purpose);
    }

    static Object version(Request req) {
        JsonObject b = req.body();
        if (!b.has("versionCode") && req.param("versionCode") == null) {
            throw new DevError("versionCode is required");
        }
        Store.Version v = new Store.Version();
        v.versionCode = toInt(req.param("versionCode"));
        v.versionName = req.param("versionName");
        v.packagePath = req.param("packagePath");
        v.description = req.param("description");
        v.necessary = toBool(req.param("necessary"));
        v.cacheCode = toInt(req.param("cacheCode"));
        v.protocol = req.param("protocol");
        v.appName = req.param("appName");
        v.platform = req.param("platform");
        JsonElement md5 = b.get("packageMd5");
        v.packageMd5 = md5 == null || md5.isJsonNull() ? null : md5.getAsString();
        return Json.obj("ok", true, "item", req.store().publishVersion(v));
    }

    static Object wxCode(Request req) {
        String openid = req.str("openid");
        if (openid.isEmpty() || openid.contains(":")) {
            throw new DevError("openid is required and must not contain ':'");
        }
        return Json.obj("code", issueWechatCode(req.store(), openid, req.str("nickname")));
    }

    static String issueWechatCode(Store store, String openid, String nickname) {
        store.setWechatNickname(openid, nickname);
        return "wxcode:" + openid + ":" + store.newToken(12);
    }

    /** Builds a Version from a Map with the VersionBean.Version field names. */
    static Store.Version fromMap(Map<String, ?> m) {
        Store.Version v = new Store.Version();
        v.versionCode = toInt(s(m.get("versionCode")));
        v.versionName = s(m.get("versionName"));
        v.packagePath = s(m.get("packagePath"));
        v.description = s(m.get("description"));
        v.necessary = toBool(s(m.get("necessary")));
        v.cacheCode = toInt(s(m.get("cacheCode")));
        v.protocol = s(m.get("protocol"));
        v.appName = s(m.get("appName"));
        v.platform = s(m.get("platform"));
        v.packageMd5 = m.get("packageMd5");
        return v;
    }

    private static String s(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    static int toInt(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new DevError("not a number: " + s);
        }
    }

    static boolean toBool(String s) {
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1"));
    }
}
