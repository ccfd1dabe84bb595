package com.peltara.networksecurity.deviceconfig;

/**
 * Kind of a TLS endpoint of the MITM config: one of the vendor's own, or a targeted one.
 */
public enum TlsEndpointType {
    LOOKOUT, TARGETED
}
