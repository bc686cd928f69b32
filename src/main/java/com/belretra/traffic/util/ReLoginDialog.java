package com.belretra.traffic.util;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.belretra.traffic.view.UiMessageHandler;

import java.util.Locale;

/**
 * Hands app-wide messages (login, logout, balance changed ...) to every open screen through
 * UiMessageHandler, and keeps the application context.
 */
public class ReLoginDialog {

    public static Context context;
    private static UiMessageHandler handler;

    /** Messages go to every registered screen, so nothing of the screen in front is kept. */
    public static void init(Activity activity) {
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
