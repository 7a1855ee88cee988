/*
 * Carries the registerId of a new booking; CloudOfficeDateFilterFragment hands it to its
 * OnSelectListener.
 */
package com.caldanor.nmg.cloud.bean;

public class CloudOrderInfo {
    private String registerId;

    public String getRegisterId() {
        return registerId;
    }
}
