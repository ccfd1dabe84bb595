package com.peltara.networksecurity.probing;

/**
 * The client side of a probe session; probes open their own connections.
 */
public final class ProbeClient {
}
