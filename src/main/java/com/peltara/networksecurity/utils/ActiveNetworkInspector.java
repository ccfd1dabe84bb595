package com.peltara.networksecurity.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.InetAddress;

/**
 * A helper class that checks whether addresses are bound to the link of a VPN network.
 * The first VPN network whose link properties can be read is used.
 */
public final class ActiveNetworkInspector {
    public static final Logger LOGGER = LoggerFactory.getLogger(ActiveNetworkInspector.class);

    public final ConnectivityManager connectivityManager;
    public final AndroidVersionUtils versionUtils;

    public ActiveNetworkInspector(Context context) {
        this((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), new AndroidVersionUtils());
    }

    public ActiveNetworkInspector(ConnectivityManager connectivityManager, AndroidVersionUtils versionUtils) {
        this.connectivityManager = connectivityManager;
        this.versionUtils = versionUtils;
    }

    /**
     * Determine if the specified address is one of the addresses of the VPN link.
     *
     * @param address The address to check for ownership. If null, we simply return false.
     * @return true if the address belongs to the VPN link. Always false before Lollipop.
     */
    public final boolean isAddressOnActiveLink(InetAddress address) {

        // no link to check against on older Android versions
        if (versionUtils.isPreLollipop()) {
            // The version is checked before the null address, so pre-Lollipop devices return false
            // even for a null address.
            return false;
        }
        if (address == null) {
            return false;
        }

        ActiveLinkProperties activeLinkProperties = getActiveLinkProperties();

        // maybe there's no VPN network, or we don't have permission to read its capabilities.
        // Either way, this check is inconclusive.
        if (activeLinkProperties == null) {
            return false;
        }

        // Only the address is compared; the prefix length and flags of each LinkAddress are
        // ignored.
        for (LinkAddress linkAddress : activeLinkProperties.linkProperties.getLinkAddresses()) {
            if (address.equals(linkAddress.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null below Lollipop, when getAllNetworks gives null, or when no VPN network has link
     * properties. The first match in getAllNetworks order wins.
     */
    public final ActiveLinkProperties getActiveLinkProperties() {
        if (!versionUtils.isLollipopAndAbove()) {
            return null;
        }
        // First enumerate through all possible networks.
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return null;
        }

        for (Network network : networks) {
            NetworkCapabilities networkCapabilities = null;
            if (versionUtils.isLollipopAndAbove()) {
                try {
                    networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                } catch (SecurityException e) {
                    // Capabilities stay null, so this network counts as non-VPN and the scan moves
                    // on.
                    LOGGER.error("Security Exception, {}", e);
                }
            }

            boolean hasTransportVpn = networkCapabilities != null && networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN);
            // Only VPN networks are considered.
            if (!hasTransportVpn) {
                continue;
            }

            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            // A VPN network without link properties is skipped, and the next VPN network is tried.
            if (linkProperties != null) {
                return new ActiveLinkProperties(linkProperties);
            }
        }
        return null;
    }

    public static final class ActiveLinkProperties {
        public final LinkProperties linkProperties;

        public ActiveLinkProperties(final LinkProperties in) {
            this.linkProperties = in;
        }
    }
}
