package com.peltara.networksecurity.probing;

import java.net.InetAddress;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Contains the results collected during the net_probe.
 */
@Immutable
public final class ConnectionResult {

    /**
     * These are all the various results which are interesting from NetProbe
     */
    public final int responseCode;
    /**
     * Empty string, not null, when HttpProber gets no content or fails before parsing.
     */
    public final String body;
    public final String probedUrl;
    public final String probedIp;
    public final String tlsProtocol;
    public final String cipherSuite;
    public final int trustManagerResult;
    /**
     * HttpProber leaves -1 when the response was never parsed.
     */
    public final int numHttpsLinks;
    public final String contentType;
    public final String contentHash;
    public final List<String> dnsAddresses;
    public final List<String> proxyAddresses;
    public final List<CertEntry> certChain;
    /**
     * HttpProber always passes null here.
     */
    public final InetAddress localAddress;
    /**
     * Simple class name of the exception HttpProber caught, or empty when none was.
     */
    public final String exceptionName;

    /**
     * @param responseCode  HTTP response code
     * @param probedUrl     URL that was originally probed
     * @param probedIp      IP address that was probed
     * @param tlsProtocol   TLS protocol used in the connection
     * @param cipherSuite   name of negotiated cipher cipherSuite used
     * @param dnsAddresses  DNS addresses returned by resolver for host of the probedUrl
     * @param proxyAddresses proxy servers to receive probe connection
     * @param certChain     certificate chain returned from host
     * @param trustManagerResult XTrustManager result
     * @param contentHash   the hash of the content at the HTTP endpoint
     * @param body          the content of the HTTP endpoint
     * @param numHttpsLinks the number of HTTPS sites linked to on the HTTP endpoint
     * @param contentType   the content type of the response - possibly including charset
     * @param localAddress  local address used in the connection
     * @param exceptionName simple name of the exception type
     */
    public ConnectionResult(final int responseCode,
                     final String probedUrl,
                     final String probedIp,
                     final String tlsProtocol,
                     final String cipherSuite,
                     final List<String> dnsAddresses,
                     final List<String> proxyAddresses,
                     final List<CertEntry> certChain,
                     final int trustManagerResult,
                     final String contentHash,
                     final String body,
                     final int numHttpsLinks,
                     final String contentType,
                     final InetAddress localAddress,
                     final String exceptionName) {
        // The parameter order differs from the field order, and many arguments share the String
        // type. Callers pass them positionally, so swapping two of them still compiles. For
        // example, body comes eleventh, right after contentHash.
        this.responseCode = responseCode;
        this.tlsProtocol = tlsProtocol;
        this.cipherSuite = cipherSuite;
        this.dnsAddresses = dnsAddresses;
        this.proxyAddresses = proxyAddresses;
        this.certChain = certChain;
        this.probedUrl = probedUrl;
        this.probedIp = probedIp;
        this.trustManagerResult = trustManagerResult;
        this.contentHash = contentHash;
        this.body = body;
        this.numHttpsLinks = numHttpsLinks;
        this.contentType = contentType;
        this.localAddress = localAddress;
        this.exceptionName = exceptionName;
    }

    @Override
    public final String toString() {
        // localAddress may be null and is then printed as "null". The trust result is rendered
        // through XTrustManager.describe, not as a raw int.
        String results = "\nConnectionResult{"
                + "mResponseCode='" + this.responseCode
                + ", mProbedURL='" + this.probedUrl
                + "', mProbedIP='" + this.probedIp
                + "', mLocalAddress='" + this.localAddress
                + ", mTlsProtocol='" + this.tlsProtocol
                + "', mCipherSuite='" + this.cipherSuite
                + "', mTrustManagerResult=" + XTrustManager.describe(this.trustManagerResult)
                + ", mContentHash='" + this.contentHash
                + "', mNumHttpsLinks=" + this.numHttpsLinks + ", ";

        // The capacity is only an initial hint; the builder grows as certificates are appended.
        StringBuilder certs = new StringBuilder(128);
        // certChain must be non-null here because size() and the loop dereference it. HttpProber
        // passes an empty list, which prints " mCertChain # = 0" and no entries.
        certs.append(" mCertChain # = ").append(this.certChain.size()).append(" \n");
        for (CertEntry certEntry : this.certChain) {
            certs.append(certEntry.toString());
        }
        results += certs.toString()
                + ", mExceptionName=" + this.exceptionName
                + "\n";

        return results;
    }

}
