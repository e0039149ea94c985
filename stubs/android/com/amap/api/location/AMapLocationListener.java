/*
 * Stand-in for AMap's location SDK (com.amap.api.location), whose work needs AMap's service and a
 * device: only the members that the app calls. See AMapLocationClient.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
