package com.peltara.networksecurity.probing;

import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.networksecurity.ProbeConfigException;
import com.peltara.networksecurity.network.ConnectionPool2;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the probe for a URL: an HttpProber for http, a TlsProbe for https whose connections trust
 * any chain through an XTrustManager.
 */
public final class Connector {
    public static ProbeBase createProbe(URL url, List<String> cipherSuites, List<String> protocols,
            NetworkContext networkContext, ConnectionPool2 pool) throws ProbeConfigException {
        String scheme = url.getProtocol();
        if ("http".equals(scheme)) {
            return new HttpProber(url, new ResponseParser(), networkContext, pool);
        }
        if (!"https".equals(scheme)) {
            throw new ProbeConfigException("No probe for scheme " + scheme, null);
        }
        try {
            X509TrustManager system;
            try {
                system = CertUtils.systemTrustManager();
            } catch (CertUtils.TrustManagerNotFoundException e) {
                system = null;
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new XTrustManager(system, ProbeDefaults.defaultStatus())}, null);
            return new TlsProbe(url, sslContext.getSocketFactory(), new TlsProbe.HandshakeRecorder(), cipherSuites,
                    protocols, networkContext, pool);
        } catch (GeneralSecurityException e) {
            throw new ProbeConfigException("Unable to set up TLS for " + url, e);
        }
    }
}
