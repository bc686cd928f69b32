/*
 * Stand-in for the Baidu location SDK's fix, under the names the app uses. It is built from an
 * Android Location; m() is the result type: 61 for a GPS fix, 161 for a network fix, 62 when there
 * is none. The stand-in has no address look-up: the address parts, the description and the
 * operator are empty, and the list of places near the fix is empty.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class b_2 {

    private final Location location;

    b_2(Location location) {
        this.location = location;
    }

    /** The result type. */
    public int m() {
        if (location == null) {
            return 62;
        }
        return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
    }

    /** The time of the fix, "yyyy-MM-dd HH:mm:ss". */
    public String e() {
        long time = location == null ? System.currentTimeMillis() : location.getTime();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    /** The result type in words. */
    public String n() {
        switch (m()) {
            case 61:
                return "gps location successful";
            case 161:
                return "network location successful";
            default:
                return "no location";
        }
    }

    /** Latitude, 0.0 without a fix. */
    public double f() {
        return location == null ? 0.0 : location.getLatitude();
    }

    /** Longitude, 0.0 without a fix. */
    public double g() {
        return location == null ? 0.0 : location.getLongitude();
    }

    /** Radius (accuracy) in metres. */
    public float j() {
        return location == null ? 0f : location.getAccuracy();
    }

    /** Country code. */
    public String w() {
        return null;
    }

    /** Country. */
    public String v() {
        return null;
    }

    /** City code. */
    public String u() {
        return null;
    }

    /** City. */
    public String t() {
        return null;
    }

    /** District. */
    public String x() {
        return null;
    }

    /** Street. */
    public String y() {
        return null;
    }

    /** Address. */
    public String s() {
        return null;
    }

    /** Indoor (1), outdoor (0) or unknown (-1). */
    public int b() {
        return -1;
    }

    /** Direction in degrees, -1 when the device gives none. */
    public float p() {
        return location != null && location.hasBearing() ? location.getBearing() : -1f;
    }

    /** The place described in words. */
    public String z() {
        return null;
    }

    /** Places near the fix. */
    public List<i> a() {
        return new ArrayList<>();
    }

    /** Speed in km/h. */
    public float i() {
        return location == null ? 0f : location.getSpeed() * 3.6f;
    }

    /** Number of satellites. */
    public int o() {
        return location == null || location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
    }

    /** Altitude in metres. */
    public double h() {
        return location == null ? 0.0 : location.getAltitude();
    }

    /** GPS quality: 0 unknown. */
    public int E() {
        return 0;
    }

    public boolean l() {
        return location != null && location.hasAltitude();
    }

    /** The mobile operator: 0 unknown. */
    public int G() {
        return 0;
    }
}
