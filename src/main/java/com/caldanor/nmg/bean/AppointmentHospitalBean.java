package com.caldanor.nmg.bean;

/**
 * A hospital row of the appointment page (pageType 2): the hospital and its remaining appointment numbers.
 */
public class AppointmentHospitalBean {
    private String hospitalName;
    private int remainNum;

    public String getHospitalName() {
        return hospitalName;
    }

    public int getRemainNum() {
        return remainNum;
    }
}
