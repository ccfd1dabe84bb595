/*
 * Sends one HTTP request to the first HTTP endpoint of the current MITM config, with a one-second
 * read timeout and a traffic-stats tag, and discards the outcome. It returns early when the config
 * lists no HTTP endpoints or the first URL is empty. Exceptions from the request are swallowed,
 * and the tag is cleared and the connection disconnected in every case.
 */
package com.peltara.networksecurity.internal;

import android.net.TrafficStats;

import com.peltara.networksecurity.deviceconfig.HttpEndpoint;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public final class RouteClearer {
    public static final Logger LOG = LoggerFactory.getLogger(RouteClearer.class);

    public final ConnectionTester connectionTester;
    /**
     * One second as int milliseconds, 1000, applied only as the read timeout.
     */
    public static final int readTimeoutMillis =
            (int) TimeUnit.SECONDS.toMillis(1L);

    public RouteClearer(ConnectionTester connectionTester) {
        this.connectionTester = connectionTester;
    }

    public RouteClearer() {
        this(new ConnectionTester());
    }

    public final void probeHttpEndpoint(NetworkSecurityModule module) {
        // This throws IllegalStateException before any config read if the module is not
        // initialized.
        module.checkInitialized();
        MitmConfig config = module.configProvider.readMitmConfig();
        List<HttpEndpoint> endpoints = config.getHttpEndpoints();

        if (endpoints.isEmpty()) {
            LOG.error("Network Security Http endpoints is empty, cancelling route clear");
            return;
        }
        // Only the first endpoint is used, and any others in the list are ignored.
        String url = endpoints.get(0).getUrl();
        if (StringUtils.isEmpty(url)) {
            LOG.error("Network Security Http endpoint URL is empty, cancelling route clear");
            return;
        }

        HttpURLConnection connection = null;
        try{
            // tag the traffic of this request for traffic statistics
            TrafficStats.setThreadStatsTag(183412301);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(readTimeoutMillis);
            // getResponseCode sends the request. For a status of 400 or above, getInputStream then
            // throws, so control jumps to the empty catch and the warning is not logged.
            int resultCode = connection.getResponseCode();

            // Consume the response
            connection.getInputStream().close();
            LOG.warn("Network Security Unexpectedly status code ["
                    + resultCode
                    + "] for url " + url);
        } catch (Exception e) {
            // a failing request is not reported
        } finally {
            // The tag is cleared in finally so it does not stay on this thread and mark its later
            // traffic.
            TrafficStats.clearThreadStatsTag();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static final class ConnectionTester {
    }
}
