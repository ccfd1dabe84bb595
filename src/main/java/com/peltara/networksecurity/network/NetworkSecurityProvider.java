/*
 * Lazily creates one ConnectivityStateTracker, wired with network utilities, a network controller,
 * a state probe, a clock, version utilities and a security factory. It is shared by every provider
 * instance through a static field.
 */
package com.peltara.networksecurity.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.WifiUtils;
import com.peltara.javacommons.Clock;
import com.peltara.networksecurity.NetworkSecurityFactory;

public final class NetworkSecurityProvider {

    /**
     * Shared across all instances, and written only inside the class lock in getNetworkSecurity.
     */
    public static ConnectivityStateTracker networkSecurity;

    public final Context context;

    public NetworkSecurityProvider(final Context context) {
        this.context = context;
    }

    public final synchronized ConnectivityStateTracker getNetworkSecurity() {
      // The class lock, not only the instance lock, ensures a single tracker is created even when
      // different providers call this at the same time.
      synchronized (NetworkSecurityProvider.class) {

        // Only the first caller's context is used to build the tracker; later providers get the
        // same object whatever context they hold.
        if (networkSecurity == null) {
            Object lock = ConnectivityStateTracker.LOCK;
            NetworkUtils networkUtils = new NetworkUtilsFactory(context).getNetworkUtils();
            // A second factory still yields the cached controller, because NetworkUtilsFactory
            // keeps its NetworkUtils and controller in static fields.
            NetworkController networkController = new NetworkUtilsFactory(context).createNetworkController();
            WifiUtils wifiUtils = new WifiUtils(context);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            NetworkStateProbe networkDetailsProvider = new NetworkStateProbe(wifiUtils, telephonyManager, context);
            Clock clock = new Clock();
            AndroidVersionUtils versionUtils = new AndroidVersionUtils();
            NetworkSecurityFactory networkSecurityFactory = new NetworkSecurityFactory(context);
            networkSecurity = new ConnectivityStateTracker(networkUtils, networkController, networkDetailsProvider,
                    clock, versionUtils, networkSecurityFactory);
        }

        return networkSecurity;
      }
    }
}
