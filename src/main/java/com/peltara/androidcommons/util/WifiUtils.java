package com.peltara.androidcommons.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Reads the connected Wi-Fi network.
 */
public class WifiUtils {
    public final Context context;

    public WifiUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** Null without a Wi-Fi service or a connection. */
    public WifiInfo getWifiInfo() {
        WifiManager manager = getWifiManager();
        return manager != null ? manager.getConnectionInfo() : null;
    }

    /** The SSID without quotes, or "" when not connected to Wi-Fi. */
    public String getSsid() {
        WifiInfo info = getWifiInfo();
        if (info == null || info.getSSID() == null || info.getNetworkId() == -1) {
            return "";
        }
        String ssid = info.getSSID();
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public String getBssid() {
        WifiInfo info = getWifiInfo();
        return info != null && info.getBSSID() != null ? info.getBSSID() : "";
    }

    public WifiSecurityType getWifiSecurityType() {
        WifiInfo info = getWifiInfo();
        if (info == null || info.getNetworkId() == -1) {
            return WifiSecurityType.DISCONNECTED_FROM_WIFI;
        }
        if (Build.VERSION.SDK_INT < 31) {
            return WifiSecurityType.UNKNOWN;
        }
        switch (info.getCurrentSecurityType()) {
            case WifiInfo.SECURITY_TYPE_OPEN:
                return WifiSecurityType.OPEN;
            case WifiInfo.SECURITY_TYPE_WEP:
                return WifiSecurityType.WEP;
            case WifiInfo.SECURITY_TYPE_PSK:
                return WifiSecurityType.WPA_PSK;
            case WifiInfo.SECURITY_TYPE_EAP:
                return WifiSecurityType.WPA_EAP;
            case WifiInfo.SECURITY_TYPE_SAE:
                return WifiSecurityType.SAE;
            case WifiInfo.SECURITY_TYPE_OWE:
                return WifiSecurityType.OWE;
            default:
                return WifiSecurityType.UNKNOWN;
        }
    }
}
