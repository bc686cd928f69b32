package com.belretra.traffic.util;

import android.widget.TextView;
import android.widget.Toast;

import com.belretra.traffic.App;

/**
 * Short toasts over the application context.
 */
public class ToastUtils {

    public static void showToast(String msg) {
        if (msg != null) {
            Toast.makeText(App.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /** The text that the view shows. */
    public static void showToast(TextView textView) {
        showToast(textView.getText().toString());
    }
}
