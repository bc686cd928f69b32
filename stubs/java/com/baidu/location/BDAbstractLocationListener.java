/*
 * Stand-in for the Baidu location SDK's listener: onReceiveLocation receives a fix,
 * onConnectHotSpotMessage a hotspot message.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {
    }
}
