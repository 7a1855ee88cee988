/*
 * All three fields have getters only, and subclasses such as LoginBean fix T to their own item
 * type.
 */
package com.caldanor.nmg.bean;

// Common envelope: {"code":0,"message":"...","item":<T>}
public class BaseResult<T> {
    private int code;
    private String message;
    private T item;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getItem() {
        return item;
    }
}
