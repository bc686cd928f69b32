package com.belretra.traffic.services;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.c_2;

public class LocationHelper {

    private LocationClient client = null;
    private LocationClientOption option;
    private Object lock = new Object();

    public LocationHelper(Context context) {
        synchronized (lock) {
            if (client == null) {
                client = new LocationClient(context);
                client.setLocOption(getOption());
            }
        }
    }

    public LocationClientOption getOption() {
        if (option == null) {
            // 高精度模式，bd09ll坐标系
            LocationClientOption mOption = new LocationClientOption();
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            mOption.a("bd09ll");
            mOption.a(0);
            mOption.a(true);
            mOption.d(true);
            mOption.c(false);
            mOption.b(false);
            mOption.h(true);
            mOption.d(true);
            mOption.f(true);
            mOption.g(false);
            mOption.e(false);
            option = mOption;
        }
        return option;

    }

    public boolean registerListener(c_2 listen) {
        if (listen != null) {
            client.b(listen);
            return true;
        }
        return false;
    }

    public void start() {
        synchronized (lock) {
            if (client != null && !client.b()) {
                client.c();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (client != null && client.b()) {
                client.d();
            }
        }
    }
}
