/*
 * An int code and a message string, readable only through getters.
 */
package com.caldanor.nmg.bean;

public class UnbindFamilyMemberBean {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
