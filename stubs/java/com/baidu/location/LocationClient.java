/*
 * Stand-in for the Baidu location SDK's client, a device location service. Under the names the app
 * calls (b(listener) registers, b() is started, c() starts, d() stops), each start reports the
 * device's last known fix from Android's LocationManager to the listeners, on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final List<c_2> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void b(c_2 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean b() {
        return started;
    }

    public void c() {
        started = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                b_2 fix = new b_2(lastKnownLocation());
                for (c_2 listener : new ArrayList<>(listeners)) {
                    listener.a(fix);
                }
                if (option == null || option.scanSpan < 1000) {
                    started = false;
                }
            }
        });
    }

    public void d() {
        started = false;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }
}
