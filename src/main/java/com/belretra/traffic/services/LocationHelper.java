/*
 * Wraps the Baidu location SDK's LocationClient. The constructor creates one client configured
 * from getOption. Callers register listeners and then call start and stop, which check the
 * client's state so that repeated calls have no effect. Results arrive only through the registered
 * listeners.
 */
package com.belretra.traffic.services;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.BDAbstractLocationListener;

public class LocationHelper {

    private LocationClient client = null;
    private LocationClientOption option;
    private Object lock = new Object();

    public LocationHelper(Context context) {
        // lock guards client creation and the state checks in start and stop.
        synchronized (lock) {
            if (client == null) {
                client = new LocationClient(context);
                client.setLocOption(getOption());
            }
        }
    }

    /**
     * Builds the options on the first call and returns the cached object afterwards. They set
     * high-accuracy mode, bd09ll coordinates and a scan span of 0, request address, location
     * description and POI list, and leave device direction and altitude off.
     */
    public LocationClientOption getOption() {
        if (option == null) {
            // 高精度模式，bd09ll坐标系
            LocationClientOption mOption = new LocationClientOption();
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            mOption.setCoorType("bd09ll");
            mOption.setScanSpan(0);
            mOption.setIsNeedAddress(true);
            mOption.setIsNeedLocationDescribe(true);
            mOption.setNeedDeviceDirect(false);
            mOption.setLocationNotify(false);
            mOption.setIgnoreKillProcess(true);
            mOption.setIsNeedLocationDescribe(true);
            mOption.setIsNeedLocationPoiList(true);
            mOption.SetIgnoreCacheException(false);
            mOption.setIsNeedAltitude(false);
            option = mOption;
        }
        return option;

    }

    /**
     * Returns false and registers nothing for a null listener.
     */
    public boolean registerListener(BDAbstractLocationListener listen) {
        if (listen != null) {
            client.registerLocationListener(listen);
            return true;
        }
        return false;
    }

    public void start() {
        synchronized (lock) {
            // Starts only a client that is not already running.
            if (client != null && !client.isStarted()) {
                client.start();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (client != null && client.isStarted()) {
                client.stop();
            }
        }
    }
}
