/*
 * Stand-in for the packet engine's interface "Luci" (outside code, with a device part): it holds
 * what the host app registers, and raises the DNS and URL events that the engine would see when an
 * app looks up a host, so that the host's own handling runs. DNS queries are built with dnsjava.
 * It counts what it inspects (DNS queries and their servers, HTTP and TLS requests) and gives the
 * counts as the engine's statistics JSON.
 */
package com.peltara.net;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.peltara.net.listener.DnsPacketListener;
import com.peltara.net.listener.UrlListener;
import com.peltara.net.listener.VpnPermissionRevokeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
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
    private long statisticsStart = System.currentTimeMillis();
    private long dnsInspected;
    private long dnsBlocked;
    private long httpInspected;
    private long tlsInspected;
    private long blocked;
    /** DNS server -> packets sent to it, answers received from it */
    private final Map<InetSocketAddress, long[]> dnsServers = new LinkedHashMap<>();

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
        synchronized (this) {
            if (blocked) {
                dnsBlocked++;
            } else {
                dnsServers.computeIfAbsent(tuple.destination, server -> new long[2])[1]++;
            }
        }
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
        synchronized (this) {
            dnsInspected++;
            dnsServers.computeIfAbsent(tuple.destination, server -> new long[2])[0]++;
        }
        return listener != null && listener.onDnsPacket(tuple, query) ? tuple : null;
    }

    /** An app requests url: returns the listener's answer, "" when it lets the request through. */
    public String requestUrl(String url, String agent) {
        UrlListener listener = urlListener;
        String answer = listener == null ? null : listener.onUrl(new UrlEvent(url, agent));
        synchronized (this) {
            if (url.startsWith("https:")) {
                tlsInspected++;
            } else {
                httpInspected++;
            }
            if (answer != null && !answer.isEmpty()) {
                blocked++;
            }
        }
        return answer == null ? "" : answer;
    }

    /** What the engine inspected since the last reset, keyed as the engine's statistics JSON. */
    public synchronized JSONObject getStatisticsJson() {
        try {
            JSONArray servers = new JSONArray();
            for (Map.Entry<InetSocketAddress, long[]> server : dnsServers.entrySet()) {
                // protocol 17: UDP
                servers.put(new JSONObject().put("address", server.getKey().getAddress().getHostAddress())
                        .put("endpoint_stats", new JSONArray().put(new JSONObject().put("port", server.getKey().getPort())
                                .put("protocol", 17).put("packets_sent", server.getValue()[0])
                                .put("packets_received", server.getValue()[1]))));
            }
            return new JSONObject().put("start_time", statisticsStart).put("end_time", System.currentTimeMillis())
                    .put("dns_stats", new JSONObject().put("packets_inspected", dnsInspected)
                            .put("hostnames_extracted", dnsInspected).put("queries_blocked", dnsBlocked).put("servers", servers))
                    .put("http_stats", new JSONObject().put("connections_inspected", httpInspected)
                            .put("urls_extracted", httpInspected))
                    .put("tls_stats", new JSONObject().put("tls_connections_inspected", tlsInspected)
                            .put("tls_hostnames_extracted", tlsInspected).put("http_tls_connections_blocked", blocked));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void resetStatistics() {
        statisticsStart = System.currentTimeMillis();
        dnsInspected = dnsBlocked = httpInspected = tlsInspected = blocked = 0;
        dnsServers.clear();
    }
}
