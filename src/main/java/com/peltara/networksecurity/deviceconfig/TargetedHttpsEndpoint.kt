/*
 * Extends HttpsEndpoint without adding state, passing its URL, hashes, TLS versions and Android
 * TLS cipher suites straight to the base constructor. It changes only the endpoint type it
 * reports, which is TARGETED.
 */
package com.peltara.networksecurity.deviceconfig

public class TargetedHttpsEndpoint(url:String,
                                   hashes:List<String>,
                                   tlsVersions:List<String>,
                                   androidTlsCipherSuites:List<String>) :
        HttpsEndpoint(url, hashes, tlsVersions, androidTlsCipherSuites) {
    override fun getTlsEndpointType(): TlsEndpointType {
	        return TlsEndpointType.TARGETED
        }

    /**
     * The type printed at the end is read from the tlsEndpointType property, the same value the
     * override above returns.
     */
    override fun toString():String { return "TargetedHttpsEndpoint{ mUrl= $url" +
            " , mHashes= $hashes" +
            ", mTlsVersions= $tlsVersions" +
            ", mAndroidTlsCipherSuites= $androidTlsCipherSuites" +
            ", mTlsEndpointType = $tlsEndpointType}" }
}
