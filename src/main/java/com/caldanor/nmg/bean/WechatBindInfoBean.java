/*
 * Holds one string, nam, read through its only getter.
 */
package com.caldanor.nmg.bean;

public class WechatBindInfoBean {
    private String nam;

    public String getNam() {
        return nam;
    }
}
