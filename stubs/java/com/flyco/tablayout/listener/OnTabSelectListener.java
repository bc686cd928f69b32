/*
 * Stand-in for FlycoTabLayout's listener: onTabSelect(position) when a tab is selected,
 * onTabReselect(position) when the selected tab is tapped again.
 */
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {

    void onTabSelect(int position);

    void onTabReselect(int position);
}
