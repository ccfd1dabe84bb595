/*
 * Makes one HTTPS request to a fixed URL and reports what the TLS handshake produced as a
 * ConnectionResult. During the handshake, HandshakeRecorder captures the negotiated protocol and
 * local address, and probe reads them back once the request completes. probe resolves the host,
 * resets the shared status code, connects through an optional HTTP proxy, and on HTTP 200 collects
 * the cipher suite, the certificate chain and the enabled and supported suites. Failures are
 * logged and folded into the result rather than thrown.
 */
package com.peltara.networksecurity.probing;

import android.net.TrafficStats;

import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProxyConfiguration;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.internal.ProbeSession;
import com.peltara.networksecurity.network.ConnectionPool2;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * A Probe which gathers TLS handshake information to the configured target url
 *
 */
@ThreadSafe
public final class TlsProbe extends ProbeBase {

    public static final Logger log = LoggerFactory.getLogger(TlsProbe.class);

    /**
     * Each completed handshake overwrites these fields, so they hold the latest handshake's
     * values. localAddress stays null if the event carries no socket.
     */
    public static final class HandshakeRecorder implements HandshakeCompletedListener {

        public String protocol = "";
        public InetAddress localAddress;

        @Override
        public final void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
            this.protocol = handshakeCompletedEvent.getSession().getProtocol();
            Socket socket = handshakeCompletedEvent.getSocket();
            if (socket != null) {
                localAddress = socket.getLocalAddress();
            }
        }
    }

    public final URL url;
    public final ProbeSocketFactory socketFactory;
    public final HandshakeRecorder listener;
    public final CertificateChainBuilder chainBuilder;
    public final ProbeStatus status;
    public final NetworkContext networkContext;
    public final ConnectionPool2 networkManager;

    /**
     * Defaults-y constructor
     *
     * @param baseSslContext - the socket factory to wrap
     * @param url - what URL will be probed in probe()
     * @param enabledCipherSuites - arrayList of cipher suites
     */
    public TlsProbe(final URL url, final SSLSocketFactory baseSslContext, final HandshakeRecorder listener, final List<String> enabledCipherSuites, final List<String> enabledProtocols, final NetworkContext networkContext, final ConnectionPool2 networkManager) {
        // The same listener instance goes to both the socket factory and this probe, so the two
        // share one recorder.
        this(url,
                new ProbeSocketFactory(baseSslContext, listener, enabledCipherSuites, enabledProtocols),
                listener, new CertificateChainBuilder(),
                ProbeDefaults.defaultStatus(), networkContext, networkManager);
    }

    /**
     * Primary *real* constructor.
     */
    public TlsProbe(
            final URL url,
            final ProbeSocketFactory overridingSocketFactory,
            final HandshakeRecorder listener,
            final CertificateChainBuilder builder,
            final ProbeStatus status,
            final NetworkContext networkContext,
            final ConnectionPool2 networkManager
    ) {
        this.url = url;
        this.socketFactory = overridingSocketFactory;
        this.listener = listener;
        this.chainBuilder = builder;
        this.status = status;
        this.networkContext = networkContext;
        this.networkManager = networkManager;
    }

    public TlsProbe() {
        throw new NullPointerException();
    }

    /**
     * Opens an HttpsUrlConnection to the same URL
     *
     * @return HttpsUrlConnection
     * @throws IOException - when the connection can not be established
     */
    public HttpsURLConnection openConnection(Proxy proxy) throws IOException {
        // The cast expects an https URL. With a null proxy, the connection uses the default proxy
        // selection of URL.openConnection().
        return (HttpsURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
    }

    /**
     * Sets up and probes against a given server.
     *
     * Returns the details of the TLS handshake.
     *
     * {@inheritDoc}
     */
    @Override
    public final synchronized ConnectionResult probe(final int timeout) {
        // synchronized stops concurrent calls on one instance from interleaving on the shared
        // listener and status. Every result field starts from a default, so a failure at any step
        // still yields a full ConnectionResult, with responseCode left at -1 if no response was
        // read.
        int responseCode = -1;
        final String remoteUrl = url.toString();
        String cipherSuite = "";
        String remoteIp = "";
        String protocol = "";
        List<String> enabledSuites = Collections.emptyList();
        List<String> supportedSuites = Collections.emptyList();
        List<CertEntry> chain = Collections.emptyList();
        int trustReason = 4;
        String trustMessage = "";
        String certificateHash = "";
        String exceptionMessage = "";
        boolean cleanShutdown = false;
        InetAddress localAddress = null;
        HttpsURLConnection connection = null;
        try {
            // Resolving first makes an unknown host fail before any connection is opened, and it
            // supplies the remote IP for the result.
            InetAddress remoteAddress = InetAddress.getByName(url.getHost());
            remoteIp = remoteAddress.getHostAddress();

            // Reset the trust status before connecting
            status.code = 4;

            Proxy proxy = null;
            // Proxy settings count as absent only when the address is empty and the port is 0, so
            // a config with just one of them set is still used. If InetSocketAddress rejects the
            // values, for example a port outside 0 to 65535, proxy stays null and the default
            // route is used.
            boolean isProxyConfigPresent = networkContext != null && networkContext.proxy_config != null && !("".equals(networkContext.proxy_config.address) && networkContext.proxy_config.port == 0);
            if (isProxyConfigPresent) {
                try {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(networkContext.proxy_config.address, networkContext.proxy_config.port));
                } catch (IllegalArgumentException ignored) {
                }
            }
            connection = openConnection(proxy);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);

            connection.setSSLSocketFactory(socketFactory);
            TrafficStats.setThreadStatsTag(1234123036);
            // The factory must be set before this call, because getResponseCode performs the
            // connect and handshake.
            responseCode = connection.getResponseCode();

            // getResponseCode returns -1 when the response is not valid HTTP, and disconnect
            // receives that as cleanShutdown.
            cleanShutdown = responseCode != -1;

            // Only HTTP 200 fills in handshake details. Any other status returns its code with
            // empty protocol, suites and chain, and trustReason 4.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                protocol = listener.protocol;
                cipherSuite = connection.getCipherSuite();
                localAddress = listener.localAddress;

                Certificate[] certs = connection.getServerCertificates();
                chain = chainBuilder.buildChain(certs);
                trustReason = status.code;
                enabledSuites = Arrays.asList(socketFactory.getEnabledSuites());
                supportedSuites = Arrays.asList(socketFactory.baseFactory.getSupportedCipherSuites());
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException and UnknownHostException extend IOException, so they must be
            // caught before it to get their own log lines. Each handler records only the
            // exception's simple class name.
            log.warn("Connection timed out", e);
            exceptionMessage = e.getClass().getSimpleName();
        } catch (UnknownHostException e) {
            log.warn("Can not resolve probing endpoint hostname");
            exceptionMessage = e.getClass().getSimpleName();
        } catch (IOException e) {
            log.error("Failed to connect", e);
            exceptionMessage = e.getClass().getSimpleName();
        } catch (SecurityException e) {
            log.warn("Permission denied", e);
            exceptionMessage = e.getClass().getSimpleName();
        } finally {
            // Runs on success and on failure, so connection may still be null here if resolution
            // or opening failed.
            disconnect(connection, cleanShutdown);
        }
        //noinspection ConstantConditions
        return new ConnectionResult(
                responseCode,
                remoteUrl,
                remoteIp,
                protocol,
                cipherSuite,
                enabledSuites,
                supportedSuites,
                chain,
                trustReason,
                trustMessage,
                certificateHash,
                -1,
                "",
                localAddress,
                exceptionMessage);
    }

    @Override
    public final boolean evaluate(final ProbeSession session, final MitmConfig mitmConfig) {
        // Hands this probe to the session and returns the session's boolean result.
        return session.probe(this);
    }
}
