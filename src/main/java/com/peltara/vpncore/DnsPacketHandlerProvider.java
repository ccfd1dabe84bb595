package com.peltara.vpncore;

import com.peltara.vpncore.dotinterop.DnsPacketHandler;

public interface DnsPacketHandlerProvider {
    DnsPacketHandler getDnsPacketHandler();
}
