package com.peltara.networksecurity.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.peltara.bluffdale.enums.NetworkConnectionType;

/**
 * Reads the mobile carrier network.
 */
public class TelephonyNetworkInfoReader extends NetworkInfoReader {
    public final TelephonyManager telephonyManager;

    public TelephonyNetworkInfoReader(TelephonyManager telephonyManager, Context context) {
        super(context);
        this.telephonyManager = telephonyManager;
    }

    @Override
    public String getNetworkName() {
        return telephonyManager != null && telephonyManager.getNetworkOperatorName() != null
                ? telephonyManager.getNetworkOperatorName() : "";
    }

    @Override
    public NetworkConnectionType getNetworkConnectionType() {
        return NetworkConnectionType.NETWORK_CONNECTION_TYPE_MOBILE_CARRIER;
    }
}
