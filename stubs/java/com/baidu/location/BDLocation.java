/*
 * Stand-in for the Baidu location SDK's fix. It is built from an Android Location; getLocType() is
 * the result type: 61 for a GPS fix, 161 for a network fix, 62 when there is none. The stand-in
 * has no address look-up: the address parts, the description and the operator are empty, and the
 * list of places near the fix is empty.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {

    private final Location location;

    BDLocation(Location location) {
        this.location = location;
    }

    /** The result type. */
    public int getLocType() {
        if (location == null) {
            return 62;
        }
        return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
    }

    /** The time of the fix, "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        long time = location == null ? System.currentTimeMillis() : location.getTime();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    /** The result type in words. */
    public String getLocTypeDescription() {
        switch (getLocType()) {
            case 61:
                return "gps location successful";
            case 161:
                return "network location successful";
            default:
                return "no location";
        }
    }

    /** Latitude, 0.0 without a fix. */
    public double getLatitude() {
        return location == null ? 0.0 : location.getLatitude();
    }

    /** Longitude, 0.0 without a fix. */
    public double getLongitude() {
        return location == null ? 0.0 : location.getLongitude();
    }

    /** Radius (accuracy) in metres. */
    public float getRadius() {
        return location == null ? 0f : location.getAccuracy();
    }

    /** Country code. */
    public String getCountryCode() {
        return null;
    }

    /** Country. */
    public String getCountry() {
        return null;
    }

    /** City code. */
    public String getCityCode() {
        return null;
    }

    /** City. */
    public String getCity() {
        return null;
    }

    /** District. */
    public String getDistrict() {
        return null;
    }

    /** Street. */
    public String getStreet() {
        return null;
    }

    /** Address. */
    public String getAddrStr() {
        return null;
    }

    /** Indoor (1), outdoor (0) or unknown (-1). */
    public int getUserIndoorState() {
        return -1;
    }

    /** Direction in degrees, -1 when the device gives none. */
    public float getDirection() {
        return location != null && location.hasBearing() ? location.getBearing() : -1f;
    }

    /** The place described in words. */
    public String getLocationDescribe() {
        return null;
    }

    /** Places near the fix. */
    public List<Poi> getPoiList() {
        return new ArrayList<>();
    }

    /** Speed in km/h. */
    public float getSpeed() {
        return location == null ? 0f : location.getSpeed() * 3.6f;
    }

    /** Number of satellites. */
    public int getSatelliteNumber() {
        return location == null || location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
    }

    /** Altitude in metres. */
    public double getAltitude() {
        return location == null ? 0.0 : location.getAltitude();
    }

    /** GPS quality: 0 unknown. */
    public int getGpsAccuracyStatus() {
        return 0;
    }

    public boolean hasAltitude() {
        return location != null && location.hasAltitude();
    }

    /** The mobile operator: 0 unknown. */
    public int getOperators() {
        return 0;
    }
}
