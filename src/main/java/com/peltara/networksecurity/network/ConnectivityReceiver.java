/*
 * Listens for connectivity-change broadcasts and passes each one on to the network security state
 * machine as a network event. Before doing so, it scans the link addresses of every network the
 * ConnectivityManager reports and drops the event if any address is in a fixed set. Broadcasts
 * with other actions are ignored.
 */
package com.peltara.networksecurity.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import com.peltara.networksecurity.internal.NetworkSecurityModule;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Implement android.content.BroadcastReceiver to listen for network connectivity changes sent in the
 * CONNECTIVITY_ACTION Intent broadcast. Changes are ignored while any network carries one of the ignored link
 * addresses.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    public static final Logger logger = LoggerFactory.getLogger(ConnectivityReceiver.class);
    /**
     * Entries are compared with InetAddress.getHostAddress() strings, so a match depends on that
     * exact textual form, including how IPv6 addresses are written.
     */
    public static final HashSet<String> ignoredAddresses = new HashSet<>(
            Arrays.asList("203.0.113.20", "203.0.113.200", "2001:db8:5342:4944::20", "2001:db8:5342:4944::200"));

    @Override
    public final void onReceive(final Context content, final Intent intent) {
        // Only CONNECTIVITY_ACTION intents are handled; all other actions fall through without any
        // effect.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            logger.info("Received CONNECTIVITY_ACTION broadcast. extraInfo: {}, reason: {}",
                    intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO),
                    intent.getStringExtra(ConnectivityManager.EXTRA_REASON));

            if (!isIgnore(content)) {
                final NetworkSecurityModule networkSecurityModule;
                // Reads the module singleton under the class lock, so the instance published by
                // code that locks on the same class is visible here.
                synchronized (NetworkSecurityModule.class) {
                    networkSecurityModule = NetworkSecurityModule.INSTANCE;
                }
                // Each broadcast that passes the address check produces exactly one onNetworkEvent
                // call.
                networkSecurityModule.getStateMachine().onNetworkEvent();
            }

        }
    }

    /**
     * Returns true at the first matching link address on any network. A missing
     * ConnectivityManager, network list or link properties counts as no match, so the event is
     * still forwarded.
     */
    private boolean isIgnore(final Context context) {

        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null && connectivityManager.getAllNetworks() != null) {
            final Network[] networks = connectivityManager.getAllNetworks();
            for (final Network network : networks) {
                final LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if (linkProperties != null && linkProperties.getLinkAddresses() != null) {
                    for (final LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        if (ignoredAddresses.contains(linkAddress.getAddress().getHostAddress())) {
                            logger.info("Ignored CONNECTIVITY_ACTION. network: {}, linkProperties: {}", network, linkProperties);
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no network carries an ignored address, so the broadcast is forwarded.
        return false;
    }
}
