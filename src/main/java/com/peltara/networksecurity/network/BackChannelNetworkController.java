package com.peltara.networksecurity.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * A NetworkController implementation that controls the network to use a back-channel network.
 * It requests a cellular network with internet capability and binds the process to it once available.
 */
@ThreadSafe
public final class BackChannelNetworkController
        extends ConnectivityManager.NetworkCallback
        implements NetworkController {

    public static final Logger logger =
            LoggerFactory.getLogger(BackChannelNetworkController.class);

    public final ConnectivityManager connectivityManager;
    /**
     * Set when the request is issued, not when a network arrives. It is read and written only
     * under this object's monitor.
     */
    public boolean backChannelling = false;

    /**
     * Constructor
     *
     * @param connectivityManager instance of ConnectivityManager
     */
    public BackChannelNetworkController(final ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final synchronized boolean isBackChannelling() {
        return backChannelling;
    }

    @Override
    public final synchronized void onAvailable(final Network network) {
        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        if (networkInfo != null) {
            connectivityManager.bindProcessToNetwork(network);
            logger.debug("We are now backChannelling! {} {}",
                    networkInfo.getType(),
                    networkInfo.getTypeName());
        }
    }

    @Override
    public final synchronized boolean startBackChannelling() {
        // A repeated start issues no second request. The method always returns true.
        if (!isBackChannelling()) {
            startUsingMobileNetwork();
        }
        return true;
    }

    @Override
    public final synchronized void startUsingMobileNetwork() {
        logger.trace("Entered startUsingMobileNetwork");

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        this.connectivityManager.requestNetwork(builder.build(), this);

        // Set right after requesting, before onAvailable runs, so a later stop unbinds and
        // unregisters even if no network ever became available.
        backChannelling = true;
    }

    @Override
    public final synchronized boolean stopBackChannelling() {
        if (isBackChannelling()) {
            stopUsingMobileNetwork();
        }
        return true;
    }

    @Override
    public final synchronized void stopUsingMobileNetwork() {
        // Without an outstanding request there is no callback to unregister, so repeated stops do
        // nothing.
        if (!backChannelling) {
            // we have nothing to do here
            return;
        }

        // Ensure the binding is clear so that all our packets are not forwarded to the cellular
        // network
        connectivityManager.bindProcessToNetwork(null);

        // unregister ourselves
        connectivityManager.unregisterNetworkCallback(this);
        backChannelling = false;
        logger.debug("MobileNetwork released.");
    }
}
