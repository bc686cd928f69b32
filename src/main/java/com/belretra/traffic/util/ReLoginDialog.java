package com.belretra.traffic.util;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.belretra.traffic.view.UiMessageHandler;

import java.util.Locale;

/**
 * Hands app-wide messages (login, logout, balance changed ...) to every open screen through
 * UiMessageHandler, and keeps the application context and the screen in front.
 */
public class ReLoginDialog {

    public static Context context;
    private static Activity current;
    private static UiMessageHandler handler;

    public static void init(Activity activity) {
        current = activity;
    }

    private static synchronized UiMessageHandler handler() {
        if (handler == null) {
            handler = new UiMessageHandler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void sendEmptyMessage(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        dispatchMessage(msg);
    }

    /** The whole message (what, arg1, arg2, obj, data) reaches every screen. */
    public static void dispatchMessage(Message msg) {
        handler().broadcast(msg);
    }

    public static Locale getLocale() {
        if (context != null) {
            return context.getResources().getConfiguration().locale;
        }
        return Locale.getDefault();
    }
}
