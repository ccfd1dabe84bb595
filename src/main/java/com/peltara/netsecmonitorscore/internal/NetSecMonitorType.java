package com.peltara.netsecmonitorscore.internal;

/**
 * The network security monitor that found a threat. Stored by name.
 */
public enum NetSecMonitorType {
    ARP_SPOOFING,
    PORT_SCAN
}
