package com.caldanor.server;

/**
 * App version check (notes §4.12): {@code GET api/v2/channel/version/current?name=iHealth} with
 * {@code User-Agent: Android} → VersionBean {@code {"code":0,"status":"success","item":{…}|null}}.
 * Releases are published through {@code POST /dev/version} or {@link ReplacementServer#publishVersion}.
 */
final class VersionRoutes {

    private VersionRoutes() {
    }

    static void register(Router r) {
        r.route("api/v2/channel/version/current", VersionRoutes::current);
    }

    /** The latest published release for the app name and the platform named by the User-Agent; item null when none. */
    static Object current(Request req) {
        String name = req.str("name", "appName");
        Store.Version v = req.store().latestVersion(name, platformOf(req.header("User-Agent")));
        return Json.version(0, "success", v);
    }

    /** The app sends the constant "Android"; anything naming an Apple device is iOS, everything else Android. */
    static String platformOf(String userAgent) {
        String ua = userAgent == null ? "" : userAgent.toLowerCase();
        return ua.contains("ios") || ua.contains("iphone") || ua.contains("ipad") ? "iOS" : "Android";
    }
}
