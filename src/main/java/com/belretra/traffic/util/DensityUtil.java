package com.belretra.traffic.util;

import android.content.Context;

/**
 * The screen metrics that App.initScreenMetrics fills, and conversions between pixels and dp.
 */
public class DensityUtil {

    public static float density;
    public static int densityDpi;
    public static int widthPixels;
    public static int heightPixels;
    public static int widthDp;
    public static int heightDp;

    public static int toDp(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }
}
