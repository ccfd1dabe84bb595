package com.peltara.networksecurity.network;

import android.content.Context;
import android.net.LinkAddress;
import android.net.ProxyInfo;

import com.peltara.bluffdale.enums.VpnProtocolType;
import com.peltara.bluffdale.messages.security.ProxyConfiguration;
import com.peltara.bluffdale.messages.security.VpnConfiguration;
import com.peltara.networksecurity.utils.ActiveNetworkInspector;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A factory for creating platform-independent VpnConfiguration
 * objects.
 */
public final class VpnConfigFactory {

    /** A helper for inspecting the active network */
    public final ActiveNetworkInspector networkHelper;

    /**
     * Public constructor.
     *
     * @param context is used to create the network inspector
     */
    public VpnConfigFactory(Context context) {
        this(new ActiveNetworkInspector(context));
    }

    /**
     * Constructor taking the network inspector.
     *
     * @param networkHelper helper for inspecting the active network.
     */
    public VpnConfigFactory(ActiveNetworkInspector networkHelper) {
        this.networkHelper = networkHelper;
    }

    /**
     * Constructs a VpnConfiguration object reflecting the link properties
     * of the active network.
     *
     * @return the new VpnConfiguration object, or null if the
     * OS is older than Lollipop or if there are no active link properties.
     */
    public VpnConfiguration buildVpnConfiguration() {
        // not supported in pre-Lollipop
        if (networkHelper.versionUtils.isPreLollipop()) {
            return null;
        }

        ActiveNetworkInspector.ActiveLinkProperties activeLinkProperties = networkHelper.getActiveLinkProperties();
        if (activeLinkProperties == null) {
            return null;
        }
        VpnConfiguration.Builder vpnConfigurationBuilder = new VpnConfiguration.Builder();
        List<String> dnsServerAddrs = new ArrayList<>();

        // DNS servers whose host address is null are skipped. With none left, an empty list is set
        // rather than null.
        List<InetAddress> dnsServers = activeLinkProperties.linkProperties.getDnsServers();

        if( dnsServers != null) {
            for (InetAddress dnsInetAddress : dnsServers) {
                String dnsAddr = dnsInetAddress.getHostAddress();
                if (dnsAddr != null) {
                    dnsServerAddrs.add(dnsAddr);
                }
            }
        }

        vpnConfigurationBuilder.dns_ip_address(dnsServerAddrs);

        List<LinkAddress> linkAddresses = activeLinkProperties.linkProperties.getLinkAddresses();

        // Takes the first link address with a non-null InetAddress. It stays null when there is
        // none, and the builder receives null.
        String localAddr = null;
        if( linkAddresses != null && !linkAddresses.isEmpty() ) {
            for (LinkAddress localAddress : linkAddresses) {
                InetAddress inetAddress = localAddress.getAddress();
                if (inetAddress != null) {
                    localAddr = inetAddress.getHostAddress();
                    break;
                }
            }
        }

        vpnConfigurationBuilder.local_address(localAddr);

        // Without an HTTP proxy on the link, proxy_config is set to null.
        ProxyConfiguration proxyConfig = null;
        ProxyInfo proxyInfo = activeLinkProperties.linkProperties.getHttpProxy();
        if (proxyInfo != null) {
            ProxyConfiguration.Builder proxyConfigurationBuilder = new ProxyConfiguration.Builder();
            proxyConfigurationBuilder.address(proxyInfo.getHost());
            proxyConfigurationBuilder.port(proxyInfo.getPort());
            proxyConfig = proxyConfigurationBuilder.build();
        }
        vpnConfigurationBuilder.proxy_config(proxyConfig);

        // The protocol is always reported as VPN_PROTOCOL_UNKNOWN; nothing here inspects it.
        vpnConfigurationBuilder.vpn_protocol_type(VpnProtocolType.VPN_PROTOCOL_UNKNOWN);

        return vpnConfigurationBuilder.build();
    }
}
