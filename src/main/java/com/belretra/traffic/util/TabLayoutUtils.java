package com.belretra.traffic.util;

import android.support.design.widget.TabLayout;

/**
 * TabLayout helpers.
 */
public class TabLayoutUtils {

    /** Fixed tabs when few enough fit the screen, otherwise scrollable ones. */
    public static void adjustTabMode(TabLayout tabLayout) {
        int tabWidth = DensityUtil.dp2px(tabLayout.getContext(), 80);
        int screenWidth = tabLayout.getResources().getDisplayMetrics().widthPixels;
        if (tabLayout.getTabCount() * tabWidth <= screenWidth) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }
}
