/*
 * Stand-in for the Baidu location SDK's request options. The letters are the names the app calls
 * (coordinate type, scan span, then the need-address and similar flags). The stand-in keeps them
 * and reads none: it always reports the device's last known fix once per start.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    String coorType;
    int scanSpan;
    boolean[] flags = new boolean[8];

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void a(String coorType) {
        this.coorType = coorType;
    }

    public void a(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void a(boolean b) {
        flags[0] = b;
    }

    public void b(boolean b) {
        flags[1] = b;
    }

    public void c(boolean b) {
        flags[2] = b;
    }

    public void d(boolean b) {
        flags[3] = b;
    }

    public void e(boolean b) {
        flags[4] = b;
    }

    public void f(boolean b) {
        flags[5] = b;
    }

    public void g(boolean b) {
        flags[6] = b;
    }

    public void h(boolean b) {
        flags[7] = b;
    }
}
