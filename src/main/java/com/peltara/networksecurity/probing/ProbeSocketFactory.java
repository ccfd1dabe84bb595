package com.peltara.networksecurity.probing;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory: sets the enabled cipher suites and protocols when given, and records the
 * handshake of each socket.
 */
public final class ProbeSocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory baseFactory;
    public final TlsProbe.HandshakeRecorder recorder;
    public final List<String> suites;
    public final List<String> protocols;

    public ProbeSocketFactory(SSLSocketFactory baseFactory, TlsProbe.HandshakeRecorder recorder, List<String> suites,
            List<String> protocols) {
        this.baseFactory = baseFactory;
        this.recorder = recorder;
        this.suites = suites;
        this.protocols = protocols;
    }

    public String[] getEnabledSuites() {
        return suites != null && !suites.isEmpty() ? suites.toArray(new String[0]) : baseFactory.getDefaultCipherSuites();
    }

    private Socket prepare(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            if (suites != null && !suites.isEmpty()) {
                ssl.setEnabledCipherSuites(suites.toArray(new String[0]));
            }
            if (protocols != null && !protocols.isEmpty()) {
                ssl.setEnabledProtocols(protocols.toArray(new String[0]));
            }
            ssl.addHandshakeCompletedListener(recorder);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return baseFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return baseFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return prepare(baseFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return prepare(baseFactory.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return prepare(baseFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return prepare(baseFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return prepare(baseFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return prepare(baseFactory.createSocket(address, port, localAddress, localPort));
    }
}
