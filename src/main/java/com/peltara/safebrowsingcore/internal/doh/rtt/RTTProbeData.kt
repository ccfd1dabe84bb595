/*
 * Holds one probe's outcome: domain, durations, error, protocol and TLS version strings.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt

data class RTTProbeData(
    val domainName: String,
    val duration: Int,
    val error: ProbeError,
    val connectionTime: Int,
    val protocol: String?,
    val tlsVersion: String?
)
