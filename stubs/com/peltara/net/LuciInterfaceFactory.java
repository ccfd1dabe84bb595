/*
 * Stand-in for the packet engine's factory (outside code): one engine per process.
 */
package com.peltara.net;

public final class LuciInterfaceFactory {
    private static final LuciInterface INSTANCE = new LuciInterface();

    private LuciInterfaceFactory() {
    }

    public static LuciInterface get() {
        return INSTANCE;
    }
}
