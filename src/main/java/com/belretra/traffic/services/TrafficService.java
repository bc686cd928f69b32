/*
 * Bound service that hands out a TrafficServiceStub whose connect and stop only write log lines,
 * so calls reaching it through ITrafficService have no other effect. It also logs low-memory and
 * destroy events.
 */
package com.belretra.traffic.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belretra.traffic.util.Logger;

public class TrafficService extends Service {

    private static final String TAG = TrafficService.class.getSimpleName();

    private final ITrafficService.TrafficServiceStub binder = new ITrafficService.TrafficServiceStub() {
        @Override
        public void stop() {
            Logger.debug(TAG, "====stopService:\u00a0====" + "stopService");
        }

        @Override
        public void connect(String username, String host, int port) {
            Logger.warn(TAG, "====connect:\u00a0====" + username);
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.warn(TAG, "~MEMORY LOW~");
        // Requests a collection after logging; the VM is free to ignore it.
        System.gc();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "================Service destroyed==================");
        super.onDestroy();
        // Drops any foreground status, and its notification, as the service is destroyed.
        this.stopForeground(true);
    }

}
