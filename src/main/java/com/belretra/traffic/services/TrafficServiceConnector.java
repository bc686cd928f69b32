/*
 * Keeps a client-side binding to TrafficService and forwards connect calls through the
 * ITrafficService interface it receives. bind restarts the service and binds asynchronously; once
 * onServiceConnected stores the interface, send can call connect. If the user is logged in at that
 * moment, a connect with fixed arguments goes out at once. A send made before the connection
 * exists, or one failing with DeadObjectException, triggers bind instead and is not repeated
 * afterwards.
 */
package com.belretra.traffic.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.belretra.traffic.App;
import com.belretra.traffic.util.Logger;

/**
 * 消息服务连接器
 */
public class TrafficServiceConnector {

    private static final String TAG = TrafficServiceConnector.class.getSimpleName();

    private boolean connected;

    private ITrafficService service;

    private Context context;

    public TrafficServiceConnector(Context context) {
        this.context = context;
    }

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.warn(TAG, "================Service connected.================");
            // asInterface returns the stub itself in the same process and a proxy otherwise.
            TrafficServiceConnector.this.service = ITrafficService.TrafficServiceStub.asInterface(service);
            connected = true;
            App app = App.getInstance();
            if (app.isLoggedIn()) {
                Logger.warn("===长连接====","===长连接====");
                send("9527", "127.0.0.1", 999);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.warn(TAG, "================Service disconnected.================");
            // connected stays true here, so unbind still releases the binding after the service
            // process dies.
            service = null;
        }

    };

    public void bind() {
        if (context != null) {
            // The service is stopped, started and then bound; the binding result arrives later
            // through connection, not before this method returns.
            context.stopService(new Intent(context, TrafficService.class));
            context.startService(new Intent(context, TrafficService.class));
            context.bindService(new Intent(context, TrafficService.class), this.connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void send(String username, String host, int port) {
        if (this.service != null) {
            try {
                this.service.connect(username, host, port);
            } catch (RemoteException e) {
                Logger.warn(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                // Only a dead remote binder leads to a rebind; other remote errors are logged and
                // dropped.
                if (e instanceof DeadObjectException) {
                    bind();
                }
            }
        } else {
            // With no interface yet, binding is started but this call's arguments are not sent.
            bind();
        }
    }

    public void unbind() {
        // The guard avoids calling unbindService for a connection that was never bound, which
        // throws IllegalArgumentException.
        if (connected && context != null) {
            context.unbindService(connection);
            connected = false;
        }
    }
}
