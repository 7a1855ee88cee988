/*
 * Holds a city code, a city name and an adressCode, each a string with both a getter and a setter,
 * so it can be built in code as well as parsed.
 */
package com.caldanor.nmg.bean;

public class LocationBean {
    private String cityCode;
    private String cityName;
    private String adressCode;

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAdressCode() {
        return adressCode;
    }

    public void setAdressCode(String adressCode) {
        this.adressCode = adressCode;
    }
}
