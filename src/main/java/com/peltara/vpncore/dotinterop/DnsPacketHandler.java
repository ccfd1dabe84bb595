package com.peltara.vpncore.dotinterop;

/**
 * Takes over the DNS queries of the tunnel while registered.
 */
public interface DnsPacketHandler {
    void register();

    void unregister();
}
