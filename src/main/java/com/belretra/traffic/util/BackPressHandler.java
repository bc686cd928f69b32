package com.belretra.traffic.util;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Back pressed twice within two seconds leaves the screen; the first press only says so.
 */
public class BackPressHandler {

    private static final long INTERVAL = 2000;

    private final Activity activity;
    private long lastPressed;

    public BackPressHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastPressed < INTERVAL) {
            activity.finish();
        } else {
            lastPressed = now;
            ToastUtils.showToast("再按一次退出程序");
        }
        return true;
    }
}
