package com.peltara.networksecurity.network;

import android.content.Context;

import com.peltara.bluffdale.enums.NetworkConnectionType;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProxyConfiguration;
import com.peltara.bluffdale.messages.security.VpnConfiguration;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;

public class NetworkContextGenerator {

    public static final Logger logger = LoggerFactory.getLogger(NetworkContextGenerator.class.getName());
    public final NetworkInfoReaderFactory networkInfoReaderFactory;
    public final VpnConfigFactory vpnConfigurationReader;

    /**
     * The last network context that was generated. Its proxy configuration is reused while on a VPN
     * as long as the network name and BSSID stay the same.
     */
    public static NetworkContext lastNetworkContext = null;

    public NetworkContextGenerator(Context context) {
        this(new NetworkInfoReaderFactory(context), new VpnConfigFactory(context));
    }

    public NetworkContextGenerator(NetworkInfoReaderFactory networkInfoReaderFactory, VpnConfigFactory vpnConfigurationReader) {
        this.networkInfoReaderFactory = networkInfoReaderFactory;
        this.vpnConfigurationReader = vpnConfigurationReader;
    }

    /**
     * Builds a network context object based on the current network connection attributes
     * @return new object that describes network context
     */
    public NetworkContext getNetworkContext() {
        // A null reader ends the call with null and leaves lastNetworkContext unchanged.
        NetworkInfoReader networkInfoReader = networkInfoReaderFactory.create();

        if (networkInfoReader == null) {
            logger.warn("Could not generate a NetworkContext object. Connection might have dropped.");
            return null;
        }

        String networkName = networkInfoReader.getNetworkName();
        String wifiBssid = networkInfoReader.getWifiBssid();

        String proxyAddress = System.getProperty("http.proxyHost");
        String proxyPortString = System.getProperty("http.proxyPort");
        // An unset or non-numeric http.proxyPort gives 0. For example, "8080" gives 8080 and "abc"
        // gives 0.
        int proxyPort = 0; // port of 0 will indicate unknown
        if (proxyPortString != null) {
            try {
                proxyPort = Integer.parseInt(proxyPortString);
            } catch (NumberFormatException e) {
                NetworkInfoReader.logger.warn("Could not parse port number when determining the proxy configuration: " + proxyPortString);
                // default port to unknown
                proxyPort = 0;
            }
        }
        if (proxyAddress == null)
        {
            // Use an empty address when no proxy host is set
            proxyAddress = "";
        }

        ProxyConfiguration proxyConfiguration = new ProxyConfiguration.Builder()
                .address(proxyAddress)
                .port(proxyPort)
                .build();

        NetworkConnectionType networkType = networkInfoReader.getNetworkConnectionType();

        // Any failure while reading DNS servers is swallowed, and the context is built with a null
        // DNS list.
        ArrayList<String> dnsServerIpAddresses = null;
        try {
            dnsServerIpAddresses = networkInfoReader.getDnsServers();
        } catch (Exception ex) {
            logger.warn("Could not fetch DNS server information.");
        }

        // check if network is a VPN config network
        VpnConfiguration vpnConfiguration = vpnConfigurationReader.buildVpnConfiguration();

        NetworkContext.Builder networkContextBuilder = new NetworkContext.Builder()
                .network_name(networkName)
                .network_type(networkType)
                .dns_ip_address(dnsServerIpAddresses)
                .wifi_bssid(wifiBssid);

        // On a VPN the previous proxy config is kept when both name and BSSID match the last
        // context. For example, the same SSID with a different BSSID gets the freshly read proxy
        // config instead.
        if (vpnConfiguration != null) {
            networkContextBuilder.vpn_configuration(vpnConfiguration);
            // If the last context lacks a name or BSSID, or the current name is null, the fresh
            // proxy config is used.
            if (lastNetworkContext != null && lastNetworkContext.network_name != null && lastNetworkContext.wifi_bssid != null) {
                if (lastNetworkContext.network_name.equals(networkName) && lastNetworkContext.wifi_bssid.equals(wifiBssid)) {
                    networkContextBuilder.proxy_config(lastNetworkContext.proxy_config);
                } else {
                    networkContextBuilder.proxy_config(proxyConfiguration);
                }
            } else {
                networkContextBuilder.proxy_config(proxyConfiguration);
            }
        } else {
            networkContextBuilder.proxy_config(proxyConfiguration);
        }

        // The field is static, so every successful call from any generator overwrites the context
        // the next call compares against.
        lastNetworkContext = networkContextBuilder.build();
        return lastNetworkContext;
    }

    /**
     * Return an ID that identifies the current network connection
     *
     * @return the ID of the current network connection, or INVALID_NETWORK_ID if there is none
     */
    public int getNetworkId() {
        // Returns INVALID_NETWORK_ID (-1) when no reader can be created.
        NetworkInfoReader networkInfoReader = networkInfoReaderFactory.create();
        if (networkInfoReader == null) {
            logger.warn("Could not return a valid networkID. Connection might have dropped.");
            return NetworkInfoReader.INVALID_NETWORK_ID;
        }

        return networkInfoReader.getNetworkId();
    }
}
