package com.peltara.netsecmonitorscore.internal;

/**
 * The kind of network a monitor threat was found on. Stored by name.
 */
public enum NetworkType {
    WIFI,
    MOBILE
}
