/*
 * Converts dp to pixels for the banner carousel by handing the call to DensityUtil.
 */
package com.belretra.traffic.view.custom.lbanners.utils;

import android.content.Context;

import com.belretra.traffic.util.DensityUtil;

/**
 * Sizes for the banner carousel.
 */
public class DisplayUtils {

    public static int dp2px(Context context, float dp) {
        return DensityUtil.dp2px(context, dp);
    }
}
