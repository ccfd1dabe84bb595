package com.peltara.networksecurity.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.peltara.androidcommons.util.WifiUtils;

/**
 * Names the network of a type: the SSID for Wi-Fi, the operator for mobile, "VPN" for a VPN.
 */
public class NetworkStateProbe {
    public final WifiUtils wifiUtils;
    public final TelephonyManager telephonyManager;
    public final Context context;

    public NetworkStateProbe(WifiUtils wifiUtils, TelephonyManager telephonyManager, Context context) {
        this.wifiUtils = wifiUtils;
        this.telephonyManager = telephonyManager;
        this.context = context;
    }

    public NetworkIdentity getNetworkIdentity(int type) {
        String name;
        if (type == ConnectivityManager.TYPE_WIFI) {
            name = wifiUtils.getSsid();
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            name = telephonyManager != null && telephonyManager.getNetworkOperatorName() != null
                    ? telephonyManager.getNetworkOperatorName() : "";
        } else {
            name = "VPN";
        }
        return new NetworkIdentity(name, type);
    }
}
