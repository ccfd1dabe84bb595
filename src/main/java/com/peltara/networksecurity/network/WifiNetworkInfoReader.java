package com.peltara.networksecurity.network;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.peltara.bluffdale.enums.NetworkConnectionType;

/**
 * Reads the connected Wi-Fi network (SSID without quotes, BSSID, network id).
 */
public class WifiNetworkInfoReader extends NetworkInfoReader {
    public final WifiInfo wifiInfo;

    public WifiNetworkInfoReader(WifiInfo wifiInfo, Context context) {
        super(context);
        this.wifiInfo = wifiInfo;
    }

    @Override
    public String getNetworkName() {
        String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
        if (ssid == null) {
            return "";
        }
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    @Override
    public NetworkConnectionType getNetworkConnectionType() {
        return NetworkConnectionType.NETWORK_CONNECTION_TYPE_WIFI;
    }

    @Override
    public String getWifiBssid() {
        return wifiInfo != null && wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "";
    }

    @Override
    public int getNetworkId() {
        return wifiInfo != null ? wifiInfo.getNetworkId() : INVALID_NETWORK_ID;
    }
}
