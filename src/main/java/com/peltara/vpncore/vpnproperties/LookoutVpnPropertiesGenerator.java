package com.peltara.vpncore.vpnproperties;

import android.system.OsConstants;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.commonplatform.Components;
import com.peltara.net.Luci;
import com.peltara.net.Settings.VpnIpAddress;
import com.peltara.net.Settings.VpnNetworkProperties;
import com.peltara.net.VpnPropertiesProvider;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.LookoutVpnConfigProvider;
import com.peltara.vpncore.VpnCoreComponent;
import com.peltara.vpncore.dnsproperties.DnsVirtualizationProvider;
import com.peltara.vpncore.dotinterop.PrivateDnsEncryptionModeProvider;
import com.peltara.vpncore.internal.VpnConstants;
import com.peltara.vpncore.privateip.PrivateIpProvider;
import com.peltara.vpncore.privateip.PrivateIpProviderFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * This class generates the tunnel properties of the VPN.
 */
public class LookoutVpnPropertiesGenerator implements VpnPropertiesProvider {

    public static final Logger logger = LoggerFactory.getLogger(LookoutVpnPropertiesGenerator.class);
    public final NetworkInfoProvider networkInfoProvider;
    public final LookoutVpnConfigProvider configProvider;
    public final PrivateIpProviderFactory privateIpProviderFactory;
    public final DnsVirtualizationProvider dnsPropertiesProvider;
    public final PrivateDnsEncryptionModeProvider privateDnsEncryptionModeProvider;
    public final VpnPropertiesGenerationErrorHandler errorHandler;


    /**
     * This method fetches IPV4 addresses for the tun interface based on provider and config type.
     * 1. When a private IP is used, it provides a single private IPv4 address. If neither a private IPv4 nor a
     * private IPv6 address can be found, an error is reported.
     * 2. Otherwise, it uses the IPv4 addresses of the underlying network interfaces to create a list of Vpn local addresses.
     *
     * @return A VpnNetworkProperties instance encapsulating the ipv4 addresses and the dns servers, or null if there
     * are no addresses
     */
    public VpnNetworkProperties generateIpv4Properties() {
        if (!configProvider.providesIpv4Properties()) {
            return null;
        }

        // Only whether this set is null or empty matters below. Its contents never reach the
        // tunnel properties.
        Set<?> configuredDnsServers = dnsPropertiesProvider.getDnsProperties(shouldVirtualizeDns()).getDnsServers();
        List<VpnIpAddress> ipv4Addresses;

        if (configProvider.shouldUsePrivateIP()) {
            PrivateIpProvider chooser = privateIpProviderFactory.createProvider(OsConstants.AF_INET);
            InetAddress privateIpAddress = chooser.getPrivateAddress(configProvider.getVpnDeconflictionPriority());

            // The chooser signals "nothing free" with the any-local address, not null, so that is
            // what gets tested.
            if (privateIpAddress.isAnyLocalAddress()) {
                // The IPv6 chooser is asked here only to decide whether to report an error. Its
                // address is never added to the IPv4 list, which stays empty, so this method
                // returns null.
                PrivateIpProvider v6Chooser = privateIpProviderFactory.createProvider(OsConstants.AF_INET6);
                privateIpAddress = v6Chooser.getPrivateAddress(configProvider.getVpnDeconflictionPriority());
                if (privateIpAddress.isAnyLocalAddress()) {
                    logger.warn("{} We can neither find a private Ipv4 nor private Ipv6 address, pausing SafeBrowsing",
                            "[LookoutVpnPropertiesGenerator]");
                    errorHandler.onError(VpnPropertiesGenerationErrorType.PRIVATE_IP_ADDRESS_NOT_FOUND);
                }
                ipv4Addresses = Collections.emptyList();
            } else {
                // A /32 host prefix gives the tunnel exactly this one IPv4 address.
                VpnIpAddress address = new VpnIpAddress(privateIpAddress.getHostAddress(), 32);
                ipv4Addresses = Collections.singletonList(address);
            }
        } else {
            ipv4Addresses = getIpv4Addresses(configProvider.providesStaticLinkAddress());
        }

        List<VpnIpAddress> dnsServers;
        if (configuredDnsServers != null && configuredDnsServers.size() != 0) {
            // Whatever the configured servers are, one DNS entry is advertised. It is the same
            // address that generateLuciInterceptIpv4Address returns.
            VpnIpAddress luciExclusion = new VpnIpAddress("172.19.4.7", 32);
            dnsServers = Collections.singletonList(luciExclusion);
        } else {
            logger.warn("{} There are no DNS servers, returning an empty list", "[LookoutVpnPropertiesGenerator]");
            dnsServers = Collections.emptyList();
        }

        // An empty address list gives null even when DNS servers exist, so the DNS list is dropped
        // with it.
        if (!ipv4Addresses.isEmpty()) {
            logger.debug(
                    "{} ipv4Addresses fetched: {}",
                    "[LookoutVpnPropertiesGenerator]",
                    ipv4Addresses);
            return new VpnNetworkProperties(ipv4Addresses, dnsServers);
        } else {
            logger.debug(
                    "{} No IPv4 addresses on the underlying networks",
                    "[LookoutVpnPropertiesGenerator]");
            return null;
        }
    }

    /**
     * This method fetches IPv6 addresses for the tun interface based on provider and config type.
     * 1. When a private IP is used, it provides a single private IPv6 address if one is available.
     * 2. Otherwise, it uses the IPv6 addresses of the underlying network interfaces to create a list of Vpn local addresses.
     *
     * @return A VpnNetworkProperties instance encapsulating the ipv6 addresses and the dns servers, or null if there
     * are no addresses
     */
    public VpnNetworkProperties generateIpv6Properties() {
        if (!configProvider.providesIpv6Properties()) {
            return null;
        }

        List<VpnIpAddress> ipv6Addresses;

        if (configProvider.shouldUsePrivateIP()) {
            PrivateIpProvider chooser = privateIpProviderFactory.createProvider(OsConstants.AF_INET6);
            InetAddress privateV6Address = chooser.getPrivateAddress(configProvider.getVpnDeconflictionPriority());
            // Unlike the IPv4 path, this has no fallback chooser and no error report. A missing
            // private IPv6 address just ends in null.
            if (privateV6Address.isAnyLocalAddress()) {
                ipv6Addresses = Collections.emptyList();
            } else {
                VpnIpAddress address = new VpnIpAddress(privateV6Address.getHostAddress(), 128);
                ipv6Addresses = Collections.singletonList(address);
            }
        } else {
            ipv6Addresses = getIpv6Addresses(configProvider.providesStaticLinkAddress());
        }

        Set<?> configuredDnsServers = dnsPropertiesProvider.getDnsProperties(shouldVirtualizeDns()).getDnsServers();
        List<VpnIpAddress> dnsServers;
        if (configuredDnsServers != null && configuredDnsServers.size() != 0) {
            // A /128 host entry at the same address that generateLuciInterceptIpv6Address returns.
            VpnIpAddress luciExclusion = new VpnIpAddress("fd::172:19:4:7", 128);
            dnsServers = Collections.singletonList(luciExclusion);
        } else {
            logger.warn("{} There are no DNS servers, returning an empty list", "[LookoutVpnPropertiesGenerator]");
            dnsServers = Collections.emptyList();
        }

        if (!ipv6Addresses.isEmpty()) {
            logger.debug(
                    "{} ipv6Addresses fetched: {}",
                    "[LookoutVpnPropertiesGenerator]",
                    ipv6Addresses);
            return new VpnNetworkProperties(ipv6Addresses, dnsServers);
        } else {
            logger.debug(
                    "{} No IPv6 addresses on the underlying networks",
                    "[LookoutVpnPropertiesGenerator]");
            return null;
        }
    }

    /**
     * Fetches list of ipv4 addresses by querying the network info provider.
     *
     * @return List of VpnIpAddress with IPv4 address entries
     */
    public List<VpnIpAddress> getIpv4Addresses(boolean providesStaticLinkAddress) {
        List<VpnIpAddress> ipv4Addresses = new ArrayList<>();
        for (Inet4Address address : networkInfoProvider.getIpv4Addresses()) {
            VpnIpAddress vpnIpAddress = new VpnIpAddress(address.getHostAddress(), 32);
            ipv4Addresses.add(vpnIpAddress);
        }

        // With a static link address, a non-empty list is replaced by one fixed /32 address. The
        // real addresses only decide whether any IPv4 network exists, and an empty list stays
        // empty.
        if (providesStaticLinkAddress && !ipv4Addresses.isEmpty()) {
            ipv4Addresses = Collections.singletonList(new VpnIpAddress(
                    "172.17.2.1", 32));
        }
        return ipv4Addresses;
    }

    /**
     * Fetches list of ipv6 addresses by querying the network info provider.
     *
     * @return List of VpnIpAddress with IPv6 address entries
     */
    public List<VpnIpAddress> getIpv6Addresses(boolean providesStaticLinkAddress) {
        List<VpnIpAddress> ipv6Addresses = new ArrayList<>();
        for (Inet6Address address : networkInfoProvider.getIpv6Addresses()) {
            VpnIpAddress vpnIpAddress = new VpnIpAddress(address.getHostAddress(), 128);
            ipv6Addresses.add(vpnIpAddress);
        }

        // Same rule as for IPv4: any underlying IPv6 address means one fixed /128 address, and
        // none means an empty list.
        if (providesStaticLinkAddress && !ipv6Addresses.isEmpty()) {
            ipv6Addresses = Collections.singletonList(new VpnIpAddress(
                    "fd6d:f85a:c650::6dfa", 128));
        }
        return ipv6Addresses;
    }

    /**
     * Pulls every dependency from the component graph. The other constructor lets callers pass
     * them in directly.
     */
    public LookoutVpnPropertiesGenerator() {
        this(Components.from(AndroidCommonsComponent.class).networkInfoProvider(),
                Components.from(VpnCoreComponent.class).lookoutVpnConfigProvider(),
                new PrivateIpProviderFactory(),
                new DnsVirtualizationProvider(),
                Components.from(VpnCoreComponent.class).privateDnsEncryptionModeProvider(),
                Components.from(VpnCoreComponent.class).vpnPropertiesGenerationErrorHandler());
    }

    public LookoutVpnPropertiesGenerator(NetworkInfoProvider networkInfoProvider,
                                         LookoutVpnConfigProvider configProvider,
                                         PrivateIpProviderFactory privateIpProviderFactory,
                                         DnsVirtualizationProvider dnsPropertiesProvider,
                                         PrivateDnsEncryptionModeProvider privateDnsEncryptionModeProvider,
                                         VpnPropertiesGenerationErrorHandler errorHandler) {
        this.networkInfoProvider = networkInfoProvider;
        this.configProvider = configProvider;
        this.privateIpProviderFactory = privateIpProviderFactory;
        this.dnsPropertiesProvider = dnsPropertiesProvider;
        this.privateDnsEncryptionModeProvider = privateDnsEncryptionModeProvider;
        this.errorHandler = errorHandler;
    }

    /**
     * This method generates the IPV4 Lcrm Vpn address to intercept Luci requests using the VpnService.
     *
     * @return InetSocketAddress with lcrm ip address describing the Luci interception address
     */
    public InetSocketAddress generateLuciInterceptIpv4Address() {
        if (!configProvider.providesIpv4Properties()) {
            return null;
        }
        InetSocketAddress inetSocketAddress = null;
        try {
            // getByName on a numeric literal parses it without a DNS lookup. If it still throws,
            // null is returned, as when IPv4 is not provided.
            InetAddress inetAddress = InetAddress.getByName("172.19.4.7");
            if (inetAddress != null) {
                inetSocketAddress = new InetSocketAddress(inetAddress, VpnConstants.LUCI_VPN_LCRM_PORT);
            }
        } catch (UnknownHostException e) {
            logger.debug("{} Could not generate Luci IPV4 address: {}", "[LookoutVpnPropertiesGenerator]",
                    e.getMessage());
        }
        return inetSocketAddress;
    }

    /**
     * This method generates the IPv6 Lcrm Vpn address to intercept Luci requests using the VpnService.
     *
     * @return InetSocketAddress with lcrm ipv6 address describing the Luci interception address
     */
    public InetSocketAddress generateLuciInterceptIpv6Address() {
        if (!configProvider.providesIpv6Properties()) {
            return null;
        }
        InetSocketAddress inetSocketAddress = null;
        try {
            // Same as the IPv4 variant: a literal parse, with null on failure or when IPv6 is not
            // provided.
            InetAddress inetAddress = InetAddress.getByName("fd::172:19:4:7");
            if (inetAddress != null) {
                inetSocketAddress = new InetSocketAddress(inetAddress, VpnConstants.LUCI_VPN_LCRM_PORT);
            }
        } catch (UnknownHostException e) {
            logger.debug("{} Could not generate Luci IPV6 address: {}", "[LookoutVpnPropertiesGenerator]",
                    e.getMessage());
        }
        return inetSocketAddress;
    }

    /**
     * Creates the DNS virtualization table from the DNS properties of the underlying network.
     * An error is reported when the table is empty.
     *
     * @return the DNS virtualization table, empty if there are no DNS servers
     */
    public LinkedHashMap<InetAddress, InetAddress> getDnsVirtualizationTable() {
        LinkedHashMap<InetAddress, InetAddress> dnsToVirtualDnsServerMap =
                dnsPropertiesProvider.getDnsProperties(shouldVirtualizeDns()).getDnsVirtualizationTable();
        // An empty table is reported but still returned. A null table would throw here, so callers
        // never get null from this method.
        if (dnsToVirtualDnsServerMap.isEmpty()) {
            errorHandler.onError(VpnPropertiesGenerationErrorType.INVALID_LINK_PROPERTIES);
        }

        return dnsToVirtualDnsServerMap;
    }

    public int providesVpnDeconflictionPriority() {
        return configProvider.getVpnDeconflictionPriority();
    }

    public boolean shouldVirtualizeDns() {
        // Virtualize when the config asks for it by default, or when private DNS encryption is
        // active (mode other than NONE) and the config allows virtualization.
        return configProvider.usesDnsVirtualizationByDefault()
                ||
                (
                        privateDnsEncryptionModeProvider.getPrivateDnsEncryptionMode() != Luci.PrivateDnsInteropMode.NONE
                                && configProvider.usesDnsVirtualization()
                );
    }
}
