package com.caldanor.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tiny method-agnostic router: exact routes and prefix routes (longest prefix wins).
 * Paths are registered with or without a leading slash; matching is on the raw request path, so the app's
 * quirks work as-is: a double slash (matched through a double-slash-collapsing fallback when no route takes the
 * path as sent), a value at the end of the path (prefix route, the value is {@link Request#rest()}), trailing
 * empty segments (exact routes also match with trailing slashes removed).
 */
public final class Router {

    /** Handles one request; returns the JSON reply (normally a JsonObject built with {@link Json}). */
    @FunctionalInterface
    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    /** A resolved route: the handler and the path remainder (raw, not yet decoded) after a prefix. */
    static final class Match {
        final Handler handler;
        final String rest;

        Match(Handler handler, String rest) {
            this.handler = handler;
            this.rest = rest;
        }
    }

    private final Map<String, Handler> exact = new HashMap<>();
    private final List<String> prefixes = new ArrayList<>();
    private final Map<String, Handler> prefixHandlers = new HashMap<>();

    /** Registers an exact route (any HTTP method). */
    public Router route(String path, Handler handler) {
        exact.put(norm(path), handler);
        return this;
    }

    /** Registers a prefix route (any HTTP method); the handler reads the remainder with {@link Request#rest()}. */
    public Router prefix(String prefix, Handler handler) {
        String p = norm(prefix);
        if (!prefixHandlers.containsKey(p)) {
            prefixes.add(p);
            prefixes.sort((a, b) -> b.length() - a.length());
        }
        prefixHandlers.put(p, handler);
        return this;
    }

    Match find(String rawPath) {
        String path = norm(rawPath);
        Match m = findIn(path);
        if (m == null) {
            String collapsed = path.replaceAll("/{2,}", "/");
            if (!collapsed.equals(path)) {
                m = findIn(collapsed);
            }
        }
        return m;
    }

    private Match findIn(String path) {
        Handler h = exact.get(path);
        if (h != null) {
            return new Match(h, "");
        }
        String trimmed = path;
        while (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        h = exact.get(trimmed);
        if (h != null) {
            return new Match(h, "");
        }
        for (String p : prefixes) {
            if (path.startsWith(p)) {
                return new Match(prefixHandlers.get(p), path.substring(p.length()));
            }
        }
        return null;
    }

    static String norm(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }
}
