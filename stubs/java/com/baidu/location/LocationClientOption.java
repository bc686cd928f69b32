/*
 * Stand-in for the Baidu location SDK's request options. The letters are the names the app calls
 * (coordinate type, scan span, then the need-address and similar flags). The stand-in reads only
 * the scan span: it reports the device's last known fix, with no address, once per start.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan;

    public void setLocationMode(LocationMode mode) {
    }

    public void a(String coorType) {
    }

    /** Milliseconds between fixes; below 1000, one fix per start. */
    public void a(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void a(boolean b) {
    }

    public void b(boolean b) {
    }

    public void c(boolean b) {
    }

    public void d(boolean b) {
    }

    public void e(boolean b) {
    }

    public void f(boolean b) {
    }

    public void g(boolean b) {
    }

    public void h(boolean b) {
    }
}
