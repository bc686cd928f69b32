package com.belretra.traffic.util;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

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

    private static final Map<Class<?>, Fragment> fragments = new HashMap<>();

    public static int toDp(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /** One fragment per class, made on the first call, so that tab screens can show it again. */
    public static Fragment createFragment(Class<?> fragmentClass) {
        Fragment fragment = fragments.get(fragmentClass);
        if (fragment == null) {
            try {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(fragmentClass.getName(), e);
            }
            fragments.put(fragmentClass, fragment);
        }
        return fragment;
    }
}
