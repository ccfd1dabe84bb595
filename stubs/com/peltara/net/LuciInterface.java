/*
 * Stand-in for the packet engine's interface "Luci" (outside code, with a device part): it holds
 * what the host app registers, and raises the DNS and URL events that the engine would see when an
 * app looks up a host, so that the host's own handling runs. DNS queries are built with dnsjava.
 */
package com.peltara.net;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.peltara.net.listener.DnsPacketListener;
import com.peltara.net.listener.UrlListener;
import com.peltara.net.listener.VpnPermissionRevokeListener;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LuciInterface {
    private volatile UrlListener urlListener;
    private volatile DnsPacketListener dnsPacketListener;
    private volatile VpnPermissionRevokeListener vpnPermissionRevokeListener;
    private volatile VpnPropertiesProvider vpnPropertiesProvider;
    private final Map<Tuple, byte[]> dnsResponses = new ConcurrentHashMap<>();
    private final AtomicInteger nextPort = new AtomicInteger(40000);

    public void setUrlListener(UrlListener listener) {
        urlListener = listener;
    }

    public void setDnsPacketListener(DnsPacketListener listener) {
        dnsPacketListener = listener;
    }

    public void setVpnPermissionRevokeListener(VpnPermissionRevokeListener listener) {
        vpnPermissionRevokeListener = listener;
    }

    VpnPermissionRevokeListener getVpnPermissionRevokeListener() {
        return vpnPermissionRevokeListener;
    }

    public VpnPropertiesProvider getVpnPropertiesProvider() {
        return vpnPropertiesProvider;
    }

    public void setVpnPropertiesProvider(VpnPropertiesProvider provider) {
        vpnPropertiesProvider = provider;
    }

    /**
     * Answers at once when the consent is held; otherwise shows the system's consent dialog, whose
     * answer a device would deliver to the callback.
     */
    public void requestVpnPermission(Context context, IVpnPermissionRequestCallback callback) {
        Intent consent = android.net.VpnService.prepare(context);
        if (consent == null) {
            try {
                callback.onPermissionGranted(true);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        } else {
            context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The answer to a DNS query, or an empty payload for a blocked name. */
    public void handleDnsResponse(Tuple tuple, byte[] payload, boolean blocked) {
        dnsResponses.put(tuple, blocked ? new byte[0] : payload);
    }

    public byte[] getDnsResponse(Tuple tuple) {
        return dnsResponses.get(tuple);
    }

    /**
     * An app looks up host: the DNS query (type A) goes to the DNS listener. Returns the query's
     * tuple, or null when no listener took the query.
     */
    public Tuple queryDns(String host) throws TextParseException {
        DnsPacketListener listener = dnsPacketListener;
        byte[] query = Message.newQuery(Record.newRecord(Name.fromString(host, Name.root), Type.A, DClass.IN)).toWire();
        Tuple tuple = new Tuple(new InetSocketAddress(InetAddress.getLoopbackAddress(), nextPort.getAndIncrement()),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 53));
        return listener != null && listener.onDnsPacket(tuple, query) ? tuple : null;
    }

    /** An app requests url: returns the listener's answer, "" when it lets the request through. */
    public String requestUrl(String url, String agent) {
        UrlListener listener = urlListener;
        String answer = listener == null ? null : listener.onUrl(new UrlEvent(url, agent));
        return answer == null ? "" : answer;
    }
}
