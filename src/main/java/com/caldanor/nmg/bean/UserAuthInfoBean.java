/*
 * Holds mobile, realName, idCard and authStatus as strings; authStatus is text, not a flag or
 * number, so callers compare it as a string.
 */
package com.caldanor.nmg.bean;

public class UserAuthInfoBean {
    private String mobile;
    private String realName;
    private String idCard;
    private String authStatus;

    public String getMobile() {
        return mobile;
    }

    public String getRealName() {
        return realName;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getAuthStatus() {
        return authStatus;
    }
}
