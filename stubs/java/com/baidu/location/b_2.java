/*
 * Stand-in for the Baidu location SDK's fix, under the name the app uses. It is built from an
 * Android Location; m() is the result type: 61 for a GPS fix, 161 for a network fix, 62 when there
 * is none.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class b_2 {

    private final Location location;

    b_2(Location location) {
        this.location = location;
    }

    public int m() {
        if (location == null) {
            return 62;
        }
        return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
    }
}
