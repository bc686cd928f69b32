/*
 * Stand-in for the Baidu location SDK's listener, under the name the app uses: a(b_2) receives a
 * fix, a(String, int) a hotspot message.
 */
package com.baidu.location;

public abstract class c_2 {

    public abstract void a(b_2 location);

    public void a(String connectWifiMac, int hotSpotState) {
    }
}
