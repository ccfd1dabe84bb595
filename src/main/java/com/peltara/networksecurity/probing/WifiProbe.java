package com.peltara.networksecurity.probing;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.peltara.androidcommons.util.WifiUtils;

import java.net.InetAddress;

/**
 * Reads the connected Wi-Fi: SSID, BSSID and the host name of its gateway.
 */
public final class WifiProbe {
    public static final class Result {
        public final String ssid;
        public final String bssid;
        public final String accessPointHostname;

        public Result(String ssid, String bssid, String accessPointHostname) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.accessPointHostname = accessPointHostname;
        }
    }

    public final WifiUtils wifiUtils;

    public WifiProbe(WifiUtils wifiUtils) {
        this.wifiUtils = wifiUtils;
    }

    public Result probe() {
        String hostname = "";
        WifiManager manager = wifiUtils.getWifiManager();
        DhcpInfo dhcp = manager != null ? manager.getDhcpInfo() : null;
        if (dhcp != null && dhcp.gateway != 0) {
            int g = dhcp.gateway;
            byte[] address = {(byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24)};
            try {
                hostname = InetAddress.getByAddress(address).getCanonicalHostName();
            } catch (Exception e) {
                hostname = "";
            }
        }
        return new Result(wifiUtils.getSsid(), wifiUtils.getBssid(), hostname);
    }
}
