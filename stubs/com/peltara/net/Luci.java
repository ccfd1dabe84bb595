/*
 * Stand-in for the packet engine "Luci" (outside code): only the private-DNS interop modes that
 * the SDK names.
 */
package com.peltara.net;

public final class Luci {
    private Luci() {
    }

    public enum PrivateDnsInteropMode { NONE, OPPORTUNISTIC, STRICT }
}
