/*
 * Stand-in for AMap's location SDK (com.amap.api.location), whose work needs AMap's service and a
 * device. startLocation reports once, on the main thread, the device's last known location from
 * Android's LocationManager, with its address parts from Android's Geocoder.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    /** Error code when the device has no location to give. */
    public static final int ERROR_NO_FIX = 12;

    private Context context;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * AMap's own client keeps reporting at its interval until stopLocation unless its option asks
     * for a single fix. This stub reports only once per call and takes no option.
     */
    public void startLocation() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(locate());
            }
        });
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location last = null;
        try {
            for (String provider : manager.getProviders(true)) {
                android.location.Location l = manager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
        } catch (SecurityException e) {
            last = null;
        }
        AMapLocation location = new AMapLocation(last != null ? last : new android.location.Location("none"));
        location.errorCode = last != null ? 0 : ERROR_NO_FIX;
        if (last == null) return location;
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                location.province = a.getAdminArea();
                location.city = a.getLocality();
                location.district = a.getSubLocality();
                location.street = a.getThoroughfare();
                location.address = a.getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return location;
    }
}
