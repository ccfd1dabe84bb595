/*
 * Stand-in for the packet engine's DNS listener (outside code): returns true when it takes over
 * the query, false to leave it to the engine.
 */
package com.peltara.net.listener;

import com.peltara.net.Tuple;

public interface DnsPacketListener {
    boolean onDnsPacket(Tuple tuple, byte[] dnsPacket);
}
