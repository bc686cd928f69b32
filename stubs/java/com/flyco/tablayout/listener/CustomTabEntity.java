/*
 * Stand-in for FlycoTabLayout's tab item, a tab bar that no registry serves.
 */
package com.flyco.tablayout.listener;

public interface CustomTabEntity {

    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
