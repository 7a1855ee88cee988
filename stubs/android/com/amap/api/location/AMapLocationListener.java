// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves.
// Only the members the app's code calls.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
