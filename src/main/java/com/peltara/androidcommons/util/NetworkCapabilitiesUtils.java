package com.peltara.androidcommons.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

/**
 * Transport and capability checks of the active network, read from its capabilities.
 */
public class NetworkCapabilitiesUtils {
    public final ConnectivityManager connectivityManager;
    public final AndroidVersionUtils androidVersionUtils;

    public NetworkCapabilitiesUtils(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.androidVersionUtils = new AndroidVersionUtils();
    }

    /**
     * The active network's capabilities can be read from M on (getActiveNetwork).
     */
    public boolean canUseGetNetworkCapabilities() {
        return connectivityManager != null && androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.M);
    }

    /**
     * @return the active network's capabilities, or null when there is no active network
     */
    public NetworkCapabilities getActiveNetworkCapabilities() {
        try {
            return connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        } catch (SecurityException e) {
            return null;
        }
    }

    public boolean isActiveNetworkOnVpn() {
        return hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public boolean isActiveNetworkOnCarrierNetwork() {
        return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public boolean isActiveNetworkOnWiFi() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public boolean isActiveNetworkInternetCapable() {
        NetworkCapabilities capabilities = getActiveNetworkCapabilities();
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean hasTransport(int transport) {
        NetworkCapabilities capabilities = getActiveNetworkCapabilities();
        return capabilities != null && capabilities.hasTransport(transport);
    }
}
