// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves.
// Only the members the app's code calls.
package com.amap.api.location;

/** One location result. errorCode 0 means a fix; anything else is an error described by errorInfo. */
public class AMapLocation {
    private final int errorCode;
    private final String errorInfo;
    private final double latitude;
    private final double longitude;
    private final String city;
    private final String cityCode;
    private final String adCode;

    AMapLocation(int errorCode, String errorInfo, double latitude, double longitude,
                 String city, String cityCode, String adCode) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.cityCode = cityCode;
        this.adCode = adCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }
}
