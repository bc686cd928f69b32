/*
 * Describes one Wi-Fi entry: operator name, SSID, icon string, integer id, and flags for
 * availability and authentication. Every field starts at its Java default (false, 0 or null) and
 * is set only through setters.
 */
package com.belretra.traffic.bean;

public class OperatorWiFi {

    private boolean isAvailable;
    private boolean isAuth;
    private String icon;
    private int id;
    private String operator;
    private String ssid;

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getOperator() {
        return operator;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * The accessors drop the "is" prefix, so isAuth is read by isAuth() and written by setAuth(),
     * and isAvailable follows the same pattern.
     */
    public boolean isAuth() {
        return isAuth;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAuth(boolean auth) {
        isAuth = auth;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
