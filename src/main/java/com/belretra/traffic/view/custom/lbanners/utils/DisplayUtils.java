package com.belretra.traffic.view.custom.lbanners.utils;

import android.content.Context;

/**
 * Sizes for the banner carousel.
 */
public class DisplayUtils {

    public static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
