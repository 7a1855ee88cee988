package com.caldanor.server;

/**
 * A business error: the dispatcher turns it into HTTP 200 with {"code": code, "message": message, "item": null}
 * (the app checks {@code code} itself; only unknown paths get an HTTP error).
 */
public final class BizException extends RuntimeException {

    /** Generic business failure code (anything non-zero is a failure for the app). */
    public static final int FAIL = 1;
    /** Session missing, unknown or revoked: the app wipes its login state on -1. */
    public static final int NOT_LOGGED_IN = -1;

    private final int code;

    public BizException(int code, String message) {
        super(message, null, false, false);
        this.code = code;
    }

    public static BizException fail(String message) {
        return new BizException(FAIL, message);
    }

    public static BizException notLoggedIn() {
        return new BizException(NOT_LOGGED_IN, "登录已失效，请重新登录");
    }

    public int code() {
        return code;
    }
}
