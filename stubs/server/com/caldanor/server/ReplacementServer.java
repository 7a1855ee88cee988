/*
 * Replacement for the app's backend server, which can't be had. It answers the HTTP calls of the Android app
 * com.caldanor.nmg (ApiService and the calls the app points at its methods) from in-memory state, so that a user,
 * code or record one call creates is what later calls see. Loopback only; each instance has its own state.
 */
package com.caldanor.server;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement server: {@code ReplacementServer.start(port)} (0 = any free port), {@link #port()},
 * {@link #baseUrl()} ("http://127.0.0.1:&lt;port&gt;/"), {@link #stop()}.
 *
 * <p>How the app calls it: every ApiService path arrives as {@code /<path>} (absolute URLs on other hosts are
 * rewritten by the app to this server, keeping path and query, so they are routed by path); the signed-in user's
 * session token comes in the {@code h_token} header; bodies are JSON (org.json), sometimes empty; parameters are
 * read from the query string or the body, and every route accepts any HTTP method.
 *
 * <p>Business errors are HTTP 200 with JSON {@code code != 0} and a Chinese {@code message}; only unknown paths get
 * HTTP 404. Routes are grouped by area ({@link VersionRoutes}, {@link UserRoutes}, {@link LoginRoutes}); the test
 * side lives under {@code /dev/} ({@link DevRoutes}) with Java accessors here.
 */
public final class ReplacementServer {

    private final Store store = new Store();
    private final Router router = new Router();
    private final HttpServer http;
    private final ExecutorService executor;

    private ReplacementServer(int port) throws IOException {
        VersionRoutes.register(router);
        UserRoutes.register(router);
        LoginRoutes.register(router);
        CloudRoutes.register(router);
        SignInRoutes.register(router);
        PasscodeRoutes.register(router);
        EntranceRoutes.register(router);
        AccountRoutes.register(router);
        ContentRoutes.register(router);
        DevRoutes.register(router);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server with fresh state on 127.0.0.1:port (0 = any free port). */
    public static ReplacementServer start(int port) {
        try {
            ReplacementServer s = new ReplacementServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ test/host accessors

    /** The last SMS code "sent" to mobile (any purpose), or null. */
    public String lastSmsCode(String mobile) {
        return lastSmsCode(mobile, null);
    }

    /** The last SMS code "sent" to mobile for purpose (LOGIN, CHANGE_PASSWORD, WX_BIND, ...), or null. */
    public String lastSmsCode(String mobile, String purpose) {
        synchronized (store) {
            Store.SmsChallenge c = store.lastSms(mobile, purpose);
            return c == null ? null : c.code;
        }
    }

    /** Publishes an app release (appName "iHealth", platform "Android"); getVersion answers the latest one. */
    public void publishVersion(int versionCode, String versionName, String packagePath, String description,
                               boolean necessary, int cacheCode, String protocol) {
        Store.Version v = new Store.Version();
        v.versionCode = versionCode;
        v.versionName = versionName;
        v.packagePath = packagePath;
        v.description = description;
        v.necessary = necessary;
        v.cacheCode = cacheCode;
        v.protocol = protocol;
        synchronized (store) {
            store.publishVersion(v);
        }
    }

    /** Publishes an app release from a map with the VersionBean.Version field names (appName/platform optional). */
    public void publishVersion(Map<String, ?> fields) {
        Store.Version v = DevRoutes.fromMap(fields);
        synchronized (store) {
            store.publishVersion(v);
        }
    }

    /** A WeChat auth code "wxcode:&lt;openid&gt;:&lt;random&gt;" as the app's WeChat stand-in hands it over. */
    public String issueWechatCode(String openid) {
        return issueWechatCode(openid, null);
    }

    /** Same, remembering a WeChat nickname for the openid. */
    public String issueWechatCode(String openid, String nickname) {
        if (openid == null || openid.isEmpty() || openid.contains(":")) {
            throw new IllegalArgumentException("openid is required and must not contain ':'");
        }
        synchronized (store) {
            return DevRoutes.issueWechatCode(store, openid, nickname);
        }
    }

    /** Signs the user with this mobile in (creating the user when new) and returns the session token (h_token). */
    public String signIn(String mobile) {
        synchronized (store) {
            return store.createSession(store.userOrCreate(mobile), Store.ORIGIN_PWD).token;
        }
    }

    /** Ends a session as signing out does; the token is refused from then on. */
    public void endSession(String token) {
        synchronized (store) {
            store.endSession(token);
        }
    }

    /** Minimum time between two SMS sends to the same mobile for the same purpose (default 60 s; 0 = no limit). */
    public void setSmsResendIntervalMillis(long millis) {
        synchronized (store) {
            store.setSmsResendIntervalMillis(millis);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String rawPath = rawPath(ex.getRequestURI());
            Router.Match m = router.find(rawPath);
            if (m == null) {
                send(ex, 404, Json.fail(404, "接口不存在: " + Request.decodePath(rawPath)));
                return;
            }
            Object reply;
            int status = 200;
            try {
                synchronized (store) {
                    Request req = new Request(ex.getRequestMethod(), Router.norm(rawPath), Request.decodePath(m.rest),
                            ex.getRequestURI().getRawQuery(), body, ex.getRequestHeaders(), store);
                    reply = m.handler.handle(req);
                }
            } catch (BizException e) {
                reply = Json.fail(e.code(), e.getMessage());
            } catch (DevRoutes.DevError e) {
                status = 400;
                reply = Json.obj("error", e.getMessage());
            } catch (Exception e) {
                status = 500;
                reply = Json.fail(500, "服务器内部错误");
                e.printStackTrace();
            }
            send(ex, status, Json.tree(reply));
        } finally {
            ex.close();
        }
    }

    /**
     * The raw path as sent. A request line starting with "//" (e.g. "//api/v2/...") is parsed by java.net.URI as an
     * authority plus a path; put it back together so the double-slash fallback of the router can match it.
     */
    private static String rawPath(URI uri) {
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            path = "//" + uri.getRawAuthority() + path;
        }
        return path.isEmpty() ? "/" : path;
    }

    private static void send(HttpExchange ex, int status, JsonElement reply) throws IOException {
        byte[] out = Json.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Starts the server on args[0] (default 8080), logs "sent" SMS codes to stdout, and blocks. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ReplacementServer s = start(port);
        synchronized (s.store) {
            s.store.setLogSms(true);
        }
        System.out.println("Replacement server listening on " + s.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
