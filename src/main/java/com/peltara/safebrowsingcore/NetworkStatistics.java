package com.peltara.safebrowsingcore;

import android.util.Pair;

import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.net.LuciInterface;
import com.peltara.net.LuciInterfaceFactory;
import com.peltara.safebrowsingcore.internal.CachedUrlDetectionEventStore;
import com.peltara.safebrowsingcore.internal.PrivateDnsSessionStoreImpl;
import com.peltara.safebrowsingcore.internal.PrivateDnsSessionStoreImpl;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import metrics.SafeBrowsingNetworkStats;

/**
 * Network statistics of safe browsing; also holds the process's detection event store.
 */
public class NetworkStatistics {
    public static final Logger LOG = LoggerFactory.getLogger(NetworkStatistics.class);

    public static final SingletonHolderWithoutArgs<DetectionEventStore> detectionEventStoreHolder =
            new SingletonHolderWithoutArgs<>(CachedUrlDetectionEventStore::new);

    /** The packet engine: what it inspected since its last reset, as JSON. */
    public final LuciInterface statisticsProvider = LuciInterfaceFactory.get();

    /** The private DNS modes of the report period. */
    public final PrivateDnsSessionStoreImpl privateDnsModeTracker = new PrivateDnsSessionStoreImpl();

    private final PrivateDnsSessionStoreImpl privateDnsSessions = new PrivateDnsSessionStoreImpl();

    public static DetectionEventStore getInstance() {
        return detectionEventStoreHolder.getInstance();
    }

    /**
     * Adds the private DNS servers of the period's sessions, which resolve past the engine, to the
     * DNS servers it saw.
     */
    public SafeBrowsingNetworkStats.DNSStats enrichDnsStats(SafeBrowsingNetworkStats.DNSStats dnsStats) {
        List<SafeBrowsingNetworkStats.DNSStats.DNSServer> servers = new ArrayList<>(dnsStats.servers);
        for (Pair<NetworkInfoProvider.PrivateDnsMode, String> session : privateDnsSessions.getSessions()) {
            if (!session.second.isEmpty() && servers.stream().noneMatch(server -> session.second.equals(server.address))) {
                servers.add(new SafeBrowsingNetworkStats.DNSStats.DNSServer.Builder().address(session.second).build());
            }
        }
        return servers.isEmpty() ? dnsStats : new SafeBrowsingNetworkStats.DNSStats.Builder(dnsStats).servers(servers).build();
    }
}
