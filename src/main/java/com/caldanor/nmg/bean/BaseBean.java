/*
 * Carries only an integer code, read through getCode, with no message.
 */
package com.caldanor.nmg.bean;

public class BaseBean {
    private int code;

    public int getCode() {
        return code;
    }
}
