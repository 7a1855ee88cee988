package com.caldanor.core.network.retrofit.exeception;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * A failed request: the network, the HTTP status or an unreadable reply. {@link #msg} is the text
 * the screens show.
 */
public class ApiException extends Exception {

    public int code;
    public String msg;

    public ApiException(Throwable cause, int code, String msg) {
        super(msg, cause);
        this.code = code;
        this.msg = msg;
    }

    public static ApiException from(Throwable e) {
        if (e instanceof ApiException) {
            return (ApiException) e;
        }
        if (e instanceof HttpException) {
            return new ApiException(e, ((HttpException) e).code(), "服务器异常，请稍后再试");
        }
        if (e instanceof IOException) {
            return new ApiException(e, -100, "网络连接失败，请检查网络");
        }
        return new ApiException(e, -200, "数据解析错误");
    }
}
