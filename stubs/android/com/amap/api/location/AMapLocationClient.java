// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves.
// Only the members the app's code calls.
//
// There is no location service here. startLocation() delivers one AMapLocation to the listener
// on the main looper, a second later (a real fix takes a moment). The fix comes from the system
// property "amap.location", written as "lat,lng,city,cityCode,adCode" (for example
// "40.65,109.84,包头市,0472,150203"). When the property is absent or malformed, the delivered
// location has errorCode 12 and errorInfo "缺少定位权限或无定位信息".
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static final String PROPERTY = "amap.location";
    private static final int ERROR_NO_LOCATION = 12;
    private static final String ERROR_NO_LOCATION_INFO = "缺少定位权限或无定位信息";
    private static final long FIX_DELAY_MILLIS = 1000;

    private AMapLocationListener listener;
    private AMapLocationClientOption option;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        final AMapLocation location = readLocation();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            AMapLocationListener current = listener;
            if (current != null) {
                current.onLocationChanged(location);
            }
        }, FIX_DELAY_MILLIS);
    }

    private static AMapLocation readLocation() {
        String value = System.getProperty(PROPERTY);
        if (value != null) {
            String[] parts = value.split(",", -1);
            if (parts.length == 5) {
                try {
                    double lat = Double.parseDouble(parts[0].trim());
                    double lng = Double.parseDouble(parts[1].trim());
                    return new AMapLocation(0, "success", lat, lng,
                            parts[2].trim(), parts[3].trim(), parts[4].trim());
                } catch (NumberFormatException ignored) {
                    // falls through to the error location
                }
            }
        }
        return new AMapLocation(ERROR_NO_LOCATION, ERROR_NO_LOCATION_INFO, 0, 0, "", "", "");
    }
}
