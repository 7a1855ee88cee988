package com.caldanor.nmg.bean;

// Authorisation to view private health data, issued for the right passcode:
// {"token":"...","validTime":"yyyy-MM-dd HH:mm"}
public class ResetHealthPwdBean {
    private String token;
    private String validTime;

    public String getToken() {
        return token;
    }

    public String getValidTime() {
        return validTime;
    }
}
