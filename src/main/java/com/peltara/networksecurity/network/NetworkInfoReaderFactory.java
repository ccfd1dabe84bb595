/*
 * Chooses which NetworkInfoReader describes the current connection. When the network-capabilities
 * API is usable, the carrier check alone picks a telephony reader or a Wi-Fi reader. Otherwise the
 * active NetworkInfo decides, and null is returned when there is no active network.
 */
package com.peltara.networksecurity.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import com.peltara.androidcommons.util.NetworkCapabilitiesUtils;
import com.peltara.androidcommons.util.WifiUtils;

/**
 * A new reader is created on each create() call; only the NetworkUtils behind it is cached, by
 * NetworkUtilsFactory.
 */
public class NetworkInfoReaderFactory {

    public final Context context;
    public final NetworkUtilsFactory networkUtilsFactory;
    public final NetworkCapabilitiesUtils networkCapabilitiesUtils;
    public final WifiUtils wifiUtils;

    public NetworkInfoReaderFactory(final Context context) {
        this(context, new NetworkUtilsFactory(context), new NetworkCapabilitiesUtils(context), new WifiUtils(context));
    }

    public NetworkInfoReaderFactory(final Context context, final NetworkUtilsFactory networkUtilsFactory,
                                    final NetworkCapabilitiesUtils networkCapabilitiesUtils, final WifiUtils wifiUtils) {
        this.context = context;
        this.networkUtilsFactory = networkUtilsFactory;
        this.networkCapabilitiesUtils = networkCapabilitiesUtils;
        this.wifiUtils = wifiUtils;
    }

    public NetworkInfoReader create() {

        final NetworkUtils networkUtils = networkUtilsFactory.getNetworkUtils();

        // On this branch no null is ever returned. Any active network that is not on a carrier
        // gets a Wi-Fi reader, whatever its transport.
        if (networkCapabilitiesUtils.canUseGetNetworkCapabilities()) {
            if (networkCapabilitiesUtils.isActiveNetworkOnCarrierNetwork()) {
                final TelephonyManager telephonyManager =
                        (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                return new TelephonyNetworkInfoReader(telephonyManager, context);
            }
            final WifiInfo wifiInfo = wifiUtils.getWifiInfo();
            return new WifiNetworkInfoReader(wifiInfo, context);
        }

        // Without network capabilities, fall back to the active network info, which may be null
        final NetworkInfo networkInfo = networkUtils.getActiveNetworkInfo();

        // Null here means no active network, and NetworkContextGenerator treats it as a dropped
        // connection.
        if (networkInfo == null) {
            return null;
        }

        // Only TYPE_MOBILE gets the telephony reader; every other connection type falls through to
        // the Wi-Fi reader.
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            return new TelephonyNetworkInfoReader(telephonyManager, context);
        }
        final WifiInfo wifiInfo = wifiUtils.getWifiInfo();
        return new WifiNetworkInfoReader(wifiInfo, context);
    }
}
