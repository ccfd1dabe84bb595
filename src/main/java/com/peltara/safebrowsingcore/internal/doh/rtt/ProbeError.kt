package com.peltara.safebrowsingcore.internal.doh.rtt

/**
 * Outcome of one DoH RTT probe: none, resolver not reachable, or a failed DNS transaction.
 */
enum class ProbeError {
    NONE,
    DOH_UNREACHABLE,
    DOH_TXN_ERROR
}
