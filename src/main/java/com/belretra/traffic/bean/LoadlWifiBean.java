package com.belretra.traffic.bean;

/**
 * A shared Wi-Fi spot near the user, as the server lists it, with the signal level seen here.
 */
public class LoadlWifiBean {

    private String ssid;
    private int level;
    private String mac;
    private String password;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
