/*
 * Both data and rows share the type T, and whichever one a response leaves out stays null. Callers
 * read the one their endpoint fills, after checking code, as the booking dialog does with 200.
 */
package com.caldanor.nmg.cloud.bean;

// Cloud clinic envelope: {"code":200,"msg":"...","data":<T>} or paged {"code":200,"msg":"...","rows":<T>}
public class BaseCloudBean<T> {
    private int code;
    private String msg;
    private T data;
    private T rows;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public T getRows() {
        return rows;
    }
}
