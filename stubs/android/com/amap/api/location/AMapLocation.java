/*
 * Stand-in for AMap's location SDK (com.amap.api.location): a location fix with the address parts
 * that the app reads. Error code 0 is a fix; any other code means there is none.
 */
package com.amap.api.location;

public class AMapLocation extends android.location.Location {
    int errorCode;
    String province, city, district, street, address;

    AMapLocation(android.location.Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress() {
        return address;
    }
}
