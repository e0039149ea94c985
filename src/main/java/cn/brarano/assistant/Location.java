/*
 * Wraps an AMap location client built on the application context; start() begins locating, and
 * results go to the listener passed to the constructor.
 */
package cn.brarano.assistant;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

/**
 * One location request through AMap, reported to the given listener.
 */
public class Location {
    private AMapLocationClient client;

    public Location(Context context, AMapLocationListener listener) {
        client = new AMapLocationClient(context.getApplicationContext());
        client.setLocationListener(listener);
    }

    public void start() {
        client.startLocation();
    }
}
