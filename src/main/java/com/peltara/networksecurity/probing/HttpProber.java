/*
 * Resolves the target host, opens an HttpURLConnection (through the network context's HTTP proxy
 * when one is set), reads the response code and hands the connection to a ResponseParser for body,
 * content type, hash and link count. Success and each caught failure alike end in a
 * ConnectionResult; a failure leaves the remaining defaults in place and records the exception's
 * simple name. The finally block passes the connection to ProbeBase.disconnect with whether a
 * response code was read. The constructor only stores collaborators, and probe(timeoutMs) does all
 * the work on each call.
 */
package com.peltara.networksecurity.probing;

import android.net.TrafficStats;

import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProxyConfiguration;
import com.peltara.networksecurity.network.ConnectionPool2;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

 /**
 * HttpProber connects to a given endpoint and returns the result of the probe.
 */
public final class HttpProber extends ProbeBase {
    public static final Logger LOG = LoggerFactory.getLogger(HttpProber.class);
    public final URL url;
    public final ResponseParser parser;

    /**
     * Passed in by the caller but not read by probe.
     */
    public final ConnectionPool2 tlsConfig;
    public final NetworkContext networkContext;

    /**
     * Connection result internal constructor.
     *
     * @param url the URL to probe
     * @param parser content parser used to extract the body or parse only the page title
     */
    public HttpProber(final URL url,
                         final ResponseParser parser,
                         final NetworkContext networkContext,
                         final ConnectionPool2 tlsConfig) {
        this.url = url;
        this.parser = parser;
        this.networkContext = networkContext;
        this.tlsConfig = tlsConfig;
    }
    /**
     * Probes the URL with the given connect and read timeout.
     */
    @Override
    public final ConnectionResult probe(final int timeoutMs) {

        // Stays -1 when no response code is read, for example when DNS resolution fails, so
        // callers see no HTTP status.
        int responseCode = -1;
        String contentHash = "";
        String body = "";
        final String probedUrl = url.toString();
        String exceptionName = "";
        String probedIP = "";
        String contentType = "";
        final String tlsProtocol = "";
        final String cipherSuite = "";
        List<String> dnsAddresses = Collections.emptyList();
        List<String> proxyAddresses = Collections.emptyList();
        List<CertEntry> certChain = Collections.emptyList();
        // Fixed value reported with every result; probe performs no TLS inspection, so the
        // protocol, cipher suite and certificate chain keep their empty defaults.
        final int trustManagerResult = 4;

        // Stays -1 when the parser never ran, telling apart "not parsed" from "zero links found".
        int numHttpsLinks = -1;
        boolean didValidResponse = false;

        HttpURLConnection connection = null;
        try {
            // Resolve remote address DNS early before connection starts.
            // The IP address is reported in ConnectionResult.
            final InetAddress bestEffortIP = InetAddress.getByName(this.url.getHost());
            // Resolved before connecting so probedIp is filled even if the connection later fails;
            // an unresolvable host throws here, leaving connection null for the finally block.
            probedIP = bestEffortIP.getHostAddress();

            // Use the HTTP proxy of the network context, if one is configured.
            Proxy proxy = null;
            if (networkContext != null) {
                final ProxyConfiguration proxyConfig = networkContext.proxy_config;
                boolean hasProxy = false;
                if (proxyConfig != null) {
                    final boolean emptyAddress = "".equals(proxyConfig.address);
                    final boolean noPort = proxyConfig.port.intValue() == 0;
                    // A proxy counts as configured when either part is set, for example host
                    // "proxy.local" with port 0 still gives hasProxy true.
                    hasProxy = !emptyAddress || !noPort;
                }
                if (hasProxy) {
                    try {
                        proxy = new Proxy(Proxy.Type.HTTP,
                                new InetSocketAddress(proxyConfig.address, proxyConfig.port.intValue()));
                    } catch (IllegalArgumentException e) {
                        // InetSocketAddress rejects a port outside 0 to 65535 with
                        // IllegalArgumentException; the probe then connects directly instead of
                        // failing.
                        proxy = null;
                    }
                }
            }


            if (proxy != null) {
                connection = (HttpURLConnection) this.url.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) this.url.openConnection();
            }

            // Connect and each read are bounded separately, so one probe can run longer than
            // timeoutMs in total.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);

            // Tag the traffic of this connection so that it can be told apart.
            TrafficStats.setThreadStatsTag(1553412301);
            responseCode = connection.getResponseCode();

            // getResponseCode returns -1 when the reply is not valid HTTP, so only a real status
            // marks the response as usable for disconnect.
            didValidResponse = responseCode != -1;

            // If parsing throws, responseCode keeps the value already read while body, hash and
            // content type keep their defaults.
            final ResponseParser.Result results = parser.parse(connection);

            contentType = results.contentType;
            numHttpsLinks = results.numHttpsLinks;
            contentHash = results.contentHash;
            body = results.body;
        } catch (UnknownHostException e) {
            // UnknownHostException is caught before IOException because it is a subclass; the
            // order keeps the DNS-specific log message.
            LOG.warn("Can not resolve probing endpoint hostname for url: " + url, e);
            exceptionName = e.getClass().getSimpleName();
        } catch (IOException e) {
            LOG.warn("Failed to connect to the http endpoint IOException for url: " + url, e);
            exceptionName = e.getClass().getSimpleName();
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Unable to compute content hash for url: " + url, e);
            exceptionName = e.getClass().getSimpleName();
        } catch (SecurityException e) {
            LOG.warn("Permission denied for url: " + url, e);
            exceptionName = e.getClass().getSimpleName();
        } finally {
            //The connection must be disconnected to be reused.
            ProbeBase.disconnect(connection, didValidResponse);
        }

        // localAddress is passed as null.
        final ConnectionResult connectionResult = new ConnectionResult(responseCode,
                probedUrl,
                probedIP,
                tlsProtocol,
                cipherSuite,
                dnsAddresses,
                proxyAddresses,
                certChain,
                trustManagerResult,
                contentHash,
                body,
                numHttpsLinks,
                contentType,
                null,
                exceptionName);
        return connectionResult;
    }
}
