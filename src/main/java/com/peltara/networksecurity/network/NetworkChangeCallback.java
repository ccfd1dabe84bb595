/*
 * Receives platform network callbacks for cellular, Wi-Fi and VPN networks and forwards
 * availability, loss and link-property changes as a parameterless onNetworkEvent to the object
 * returned by machineProvider.getNetworkSecurity(). Events for a network whose link addresses
 * include one listed in ConnectivityReceiver.ignoredAddresses are dropped before forwarding.
 * register and unregister do nothing before Lollipop, and a caller uses register to start
 * callbacks and unregister to stop them.
 */
package com.peltara.networksecurity.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Network Change Callback for API level Lollipop(21) and above.
 *
 */
@TargetApi(21)
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback implements NetworkCallbackMonitor {

    public static final Logger LOGGER = LoggerFactory.getLogger(NetworkChangeCallback.class);

    public final ConnectivityManager connectivityManager;
    public final AndroidVersionUtils versionUtils;
    public final NetworkRequest networkRequest;
    public final NetworkSecurityProvider machineProvider;

    public NetworkChangeCallback(Context context) {
        // NetworkRequest.Builder includes NET_CAPABILITY_NOT_VPN by default. Removing it lets VPN
        // networks match alongside the cellular and Wi-Fi transports.
        this(context, new NetworkSecurityProvider(context), new AndroidVersionUtils(),
                new NetworkRequest.Builder()
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                        .build());
    }

    public NetworkChangeCallback(Context context, NetworkSecurityProvider machineProvider, AndroidVersionUtils versionUtils,
                          NetworkRequest request) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.versionUtils = versionUtils;
        this.networkRequest = request;
        this.machineProvider = machineProvider;
    }

    /**
     * Start listening to network change events
     */
    public void register() {
        // Don't perform any operations if OS does not support NetworkCallbacks.
        if (versionUtils.isPreLollipop()) {
            return;
        }
        LOGGER.trace("Registering network change callback");
        try {
            // A SecurityException is only logged, so registration failure does not reach the
            // caller, and no callbacks arrive afterwards.
            connectivityManager.registerNetworkCallback(networkRequest, this);
        } catch (SecurityException ex) {
            LOGGER.warn("Security Exception, {}", ex);
        }
    }

    /**
     * Stop listening to network change events
     */
    public void unregister() {
        // Don't perform any operations if OS does not support NetworkCallbacks.
        if (versionUtils.isPreLollipop()) {
            return;
        }
        try {
            // This also covers the case where register() had failed with a SecurityException,
            // leaving nothing registered.
            connectivityManager.unregisterNetworkCallback(this);
        } catch (java.lang.IllegalArgumentException ex) {
            // Swallow the exception if we've already unregistered previously.
            LOGGER.trace("Exception on unregistering network callbacks: ", ex);
        }
    }

    @Override
    public void onAvailable(Network network) {
        // Link properties may be unavailable for the given network. A null value makes
        // hasExcludedAddress return false, so the event is still forwarded.
        LinkProperties linkProperties = this.connectivityManager.getLinkProperties(network);

        if (hasExcludedAddress(linkProperties)) {
            LOGGER.debug("Network updates to non-routable addresses are ignored");
            return;
        }

        // Forwarding happens before the capability lookup, so a SecurityException from that lookup
        // only affects the log line.
        this.machineProvider.getNetworkSecurity().onNetworkEvent();
        try {
            NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);
            LOGGER.trace("Network available: {} with capabilities: {}", network, networkCapabilities);
        } catch (SecurityException ex) {
            LOGGER.warn("Security Exception, {}", ex);
        }
    }

    @Override
    public void onLost(Network network) {
        // Uses the same filter as onAvailable, applied to whatever properties the manager still
        // reports for the lost network.
        LinkProperties linkProperties = this.connectivityManager.getLinkProperties(network);

        if (hasExcludedAddress(linkProperties)) {
            LOGGER.debug("Network updates to non-routable addresses are ignored");
            return;
        }

        this.machineProvider.getNetworkSecurity().onNetworkEvent();
        try {
            NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);
            LOGGER.trace("Network lost: {} with capabilities: {}", network, networkCapabilities);
        } catch (SecurityException ex) {
            LOGGER.warn("Security Exception, {}", ex);
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Here the platform supplies the properties directly, so no lookup is needed before
        // filtering.
        if (hasExcludedAddress(linkProperties)) {
            LOGGER.debug("Network updates to non-routable addresses are ignored");
            return;
        }

        LOGGER.trace("Network link properties changed {} -> {}", network, linkProperties.toString());
        this.machineProvider.getNetworkSecurity().onNetworkEvent();
    }

    /**
     * Helper; extract the list of link addresses from the LinkProperties and check if there is
     *  an exclusion (non-routable address).
     *
     * @param linkProperties the LinkProperties of the modified network, may be null.
     * @return true if any address in the LinkProperties is one of ConnectivityReceiver's ignored addresses, false otherwise.
     */
    public static boolean hasExcludedAddress(LinkProperties linkProperties) {
        boolean hasNonRoutableAddress = false;
        if (linkProperties != null && linkProperties.getLinkAddresses() != null) {
            // Matching compares the textual form from getHostAddress, so ignored entries must be
            // written exactly that way. For example, with addresses [a, b] where only b is
            // ignored, the result turns true at b and the loop stops.
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                hasNonRoutableAddress |= ConnectivityReceiver.ignoredAddresses
                        .contains(linkAddress.getAddress().getHostAddress()) ;
                if (hasNonRoutableAddress) {
                    break;
                }
            }
        }
        return hasNonRoutableAddress;
    }
}
