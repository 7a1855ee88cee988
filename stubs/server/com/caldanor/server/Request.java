package com.caldanor.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One incoming call, as the handlers see it: method, raw path, the remainder of the path after a prefix route,
 * query parameters, the JSON (or form) body, headers, and the session user found through the {@code h_token} header.
 * Parameters are looked up in the query string first, then in the body (the app is not consistent, notes §5).
 */
public final class Request {

    /** Header carrying the session token of the signed-in user (absent/empty when nobody is signed in). */
    public static final String TOKEN_HEADER = "h_token";

    private final String method;
    private final String path;
    private final String rest;
    private final Map<String, String> query;
    private final JsonObject body;
    private final Map<String, String> form;
    private final Headers headers;
    private final Store store;

    Request(String method, String path, String rest, String rawQuery, byte[] bodyBytes, Headers headers, Store store) {
        this.method = method;
        this.path = path;
        this.rest = rest;
        this.query = parseForm(rawQuery);
        this.headers = headers;
        this.store = store;
        JsonObject json = null;
        Map<String, String> formParams = Collections.emptyMap();
        String text = bodyBytes == null ? "" : new String(bodyBytes, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) {
                    json = e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // not JSON after all: treat as no body
            }
        } else if (!text.isEmpty() && text.contains("=")) {
            formParams = parseForm(text);
        }
        this.body = json == null ? new JsonObject() : json;
        this.form = formParams;
    }

    public String method() {
        return method;
    }

    /** The raw request path, always starting with "/". */
    public String path() {
        return path;
    }

    /** For prefix routes: the URL-decoded part of the path after the prefix ("" when nothing follows). */
    public String rest() {
        return rest;
    }

    public JsonObject body() {
        return body;
    }

    /** First header value (case-insensitive name), or null. */
    public String header(String name) {
        return headers == null ? null : headers.getFirst(name);
    }

    /**
     * The first non-null value among the given names, looked up in the query string, then the JSON body,
     * then a form body. JSON null counts as absent; JSON numbers/booleans come back as their text.
     */
    public String param(String... names) {
        for (String n : names) {
            String v = query.get(n);
            if (v != null) {
                return v;
            }
        }
        for (String n : names) {
            JsonElement e = body.get(n);
            if (e != null && !e.isJsonNull()) {
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
        }
        for (String n : names) {
            String v = form.get(n);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Like {@link #param(String...)} but trimmed, and "" instead of null. */
    public String str(String... names) {
        String v = param(names);
        return v == null ? "" : v.trim();
    }

    /** The session token sent by the app, or "" when none. */
    public String token() {
        String t = header(TOKEN_HEADER);
        return t == null ? "" : t.trim();
    }

    /** The session of the h_token header, or null. */
    public Store.Session session() {
        return store.session(token());
    }

    /** The signed-in user, or null when the header is absent, empty or unknown. */
    public Store.User user() {
        Store.Session s = session();
        return s == null ? null : store.user(s.userId);
    }

    /** The signed-in user, or a -1 "登录已失效，请重新登录" business error. */
    public Store.User requireUser() {
        Store.User u = user();
        if (u == null) {
            throw BizException.notLoggedIn();
        }
        return u;
    }

    public Store store() {
        return store;
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.putIfAbsent(k, v);
        }
        return out;
    }

    /** Percent-decodes a path part ('+' stays '+', unlike in query strings). */
    static String decodePath(String s) {
        return decode(s.replace("+", "%2B"));
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
