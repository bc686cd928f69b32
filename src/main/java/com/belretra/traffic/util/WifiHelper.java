package com.belretra.traffic.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's Wi-Fi, over Android's WifiManager: switching it on, scanning, the connected network,
 * and adding and connecting to a network.
 */
public class WifiHelper {

    private final WifiManager wifiManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Switches Wi-Fi on when it is off. */
    public void enable() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void scan() {
        wifiManager.startScan();
    }

    /** The SSIDs found by the last scan. */
    public List<String> getAvailableSsids() {
        List<String> ssids = new ArrayList<>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (!StringUtils.isEmpty(result.SSID) && !ssids.contains(result.SSID)) {
                    ssids.add(result.SSID);
                }
            }
        }
        return ssids;
    }

    /** The networks found by the last scan; empty when there are none. */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    /** The connection's SSID as Android gives it: quoted, "<unknown ssid>" when none. */
    public String getCurrentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getSSID() == null ? WifiManager.UNKNOWN_SSID : info.getSSID();
    }

    /** The connected network's SSID without quotes, or null when none is connected. */
    public String getConnectedSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return unquote(info.getSSID());
    }

    public String getBssid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    /** Adds an open network (bssid may be null) and connects to it. */
    public boolean connectOpen(String ssid, String bssid) {
        WifiConfiguration config = newConfig(ssid);
        config.BSSID = bssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return connect(config);
    }

    /** Adds a WPA network with this password and connects to it. */
    public boolean addAndConnect(String ssid, String password) {
        WifiConfiguration config = newConfig(ssid);
        config.preSharedKey = "\"" + password + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return connect(config);
    }

    /**
     * Connects to a network already added, by its SSID: enabling it with the others disabled makes
     * the device join it.
     */
    public boolean enableNetwork(String ssid) {
        WifiConfiguration config = configured(ssid);
        return config != null && wifiManager.enableNetwork(config.networkId, true);
    }

    /** Connects to a network with this password, or to an open one when there is none. */
    public boolean connect(String ssid, String password) {
        if (StringUtils.isEmpty(password)) {
            return connectOpen(ssid, null);
        }
        return addAndConnect(ssid, password);
    }

    private WifiConfiguration newConfig(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        WifiConfiguration old = configured(ssid);
        if (old != null) {
            wifiManager.removeNetwork(old.networkId);
        }
        return config;
    }

    private boolean connect(WifiConfiguration config) {
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    private WifiConfiguration configured(String ssid) {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration config : networks) {
                if (config.SSID != null && unquote(config.SSID).equals(ssid)) {
                    return config;
                }
            }
        }
        return null;
    }

    private static String unquote(String ssid) {
        return ssid.replace("\"", "");
    }
}
