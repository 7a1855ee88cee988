package com.caldanor.nmg.bean;

/**
 * A city row of the appointment page (pageType 1): the city and its remaining appointment numbers.
 */
public class AppointmentCityBean {
    private String cityName;
    private int remainNum;

    public String getCityName() {
        return cityName;
    }

    public int getRemainNum() {
        return remainNum;
    }
}
