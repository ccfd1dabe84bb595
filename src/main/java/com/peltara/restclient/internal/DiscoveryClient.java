/*
 * Resolves named service endpoints from a discovery service and keeps the last good answer in
 * memory and in shared preferences. getEndpoint refetches only after expiresAtMillis has passed. A
 * fetched body is accepted only if its Content-Signature header verifies; it is then parsed, kept
 * for the response's max-age and written to preferences. Every failure on that path falls back to
 * loadCachedEndpoints, which uses the stored copy or the default map and resets the expiry so the
 * next call fetches again. The endpoints map and the expiry are shared state, and getEndpoint
 * being synchronized is what guards them.
 */
package com.peltara.restclient.internal;

import android.net.TrafficStats;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.androidcommons.util.SharedPrefsSource;
import com.peltara.javacommons.Clock;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.discovery.DiscoveryEndpointData;
import com.peltara.restclient.discovery.DiscoveryServiceConfig;
import com.peltara.restclient.discovery.SignatureVerifier;
import com.peltara.restclient.internal.okhttp.OkHttpCallExecutor;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Module for interacting with binding discovery service
 */
public final class DiscoveryClient {
    public static final Logger logger = LoggerFactory.getLogger(DiscoveryClient.class);
    public final OkHttpClient client;
    public final SignatureVerifier signatureVerifier;
    public final SharedPrefsSource prefs;
    /**
     * A read-only view, or null; it is used only when nothing is stored in preferences.
     */
    public final Map<String, DiscoveryEndpointData> defaultEndpoints;
    public final int bindingId;
    public final Gson gson;
    public final Clock clock;
    public final DiscoveryServiceConfig serviceConfig;
    public final OkHttpCallExecutor okHttpHelper;
    /**
     * The current name-to-endpoint map. It is null until a lookup has loaded something, and it is
     * replaced whole rather than changed in place.
     */
    public Map<String, DiscoveryEndpointData> endpoints;
    /**
     * Starts at 0 so the first getEndpoint call always fetches.
     */
    public long expiresAtMillis = 0;

    public DiscoveryClient() {
        throw null;
    }

    public DiscoveryClient(
            OkHttpClient client,
            SharedPrefsSource prefs,
            Map<String, DiscoveryEndpointData> defaultEndpoints,
            SignatureVerifier signatureVerifier,
            Clock clock,
            int bindingId,
            DiscoveryServiceConfig serviceConfig,
            OkHttpCallExecutor okHttpHelper) {

        this.client = client;
        this.prefs = prefs;
        // Kept as an unmodifiable view because loadCachedEndpoints assigns this same map to
        // endpoints.
        this.defaultEndpoints = defaultEndpoints == null ? null : Collections.unmodifiableMap(defaultEndpoints);
        this.signatureVerifier = signatureVerifier;
        this.clock = clock;
        this.serviceConfig = serviceConfig;
        this.bindingId = bindingId;

        // fromJson needs this deserializer to build DiscoveryEndpointData arrays, because the
        // record has no no-arg constructor and reads href from a nested object.
        gson = new GsonBuilder()
                .registerTypeAdapter(DiscoveryEndpointData.class, new DiscoveryEndpointData.DiscoveryEndpointDataDeserializer())
                .create();

        this.okHttpHelper = okHttpHelper;
    }

    public synchronized DiscoveryEndpointData getEndpoint(String name) throws LookoutRestException {

        // The comparison is strict, so a lookup at exactly the expiry instant still uses the
        // current map.
        if (expiresAtMillis < clock.currentTimeMillis()) {
            // Tag discovery traffic for network statistics
            TrafficStats.setThreadStatsTag(123982301);

            Response response = null;
            try {
                Request request = buildDiscoveryRequest();
                // This catch also covers errors from building the request, such as an unparsable
                // discovery URL, not only network failures.
                response = okHttpHelper.execute(client, request, "discovery");
            } catch (Exception e) {
                // Falls back to the cached endpoints below
                response = null;
            }

            // Check response
            if (response == null || !response.isSuccessful()) {
                if (response != null) {
                    response.close();
                }
                // A non-2xx response is closed before falling back so its connection is released.
                loadCachedEndpoints();
            } else {
                ResponseBody body = null;
                String content = null;
                boolean readFailed = false;

                try {
                    body = response.body();
                    if (body != null) {
                        // string() reads the whole body. The finally block closes the body whether
                        // or not the read succeeds.
                        content = body.string();
                    }
                } catch (Exception e) {
                    readFailed = true;
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }

                if (readFailed) {
                    loadCachedEndpoints();
                } else {
                    String signature = response.header("Content-Signature");

                    // Check signature
                    if (content == null || signature == null) {
                        logger.error("Content or signature is null");
                        loadCachedEndpoints();
                    } else {
                        boolean isValid = false;

                        try {
                            // The header value and the body are both passed as UTF-8 bytes. If the
                            // verifier throws, the error is logged and isValid stays false, so it
                            // counts as a bad signature.
                            isValid = signatureVerifier.verify(signature.getBytes(LookoutCharsets.UTF_8), content.getBytes(LookoutCharsets.UTF_8));
                        } catch (Exception e) {
                            logger.error("Unable to verify content signature", e);
                        }

                        if (!isValid) {
                            loadCachedEndpoints();
                        } else {

                            // Set expires at
                            CacheControl cacheControl = response.cacheControl();
                            // OkHttp reports -1 when there is no max-age, giving -1000 ms, so the
                            // data is already expired and the next call fetches again. For
                            // example, max-age=3600 gives 3,600,000 ms.
                            long duration = TimeUnit.SECONDS.toMillis(cacheControl.maxAgeSeconds());
                            // The expiry is set before parsing; if parsing then fails,
                            // loadCachedEndpoints resets it to 0.
                            expiresAtMillis = clock.currentTimeMillis() + duration;

                            // Parse
                            try {
                                // Only handle properly formatted responses, NPE otherwise.
                                DiscoveryEndpointData[] endpoints = gson.fromJson(content, DiscoveryEndpointData[].class);
                                // Gson returns null for empty content, and that case goes to the
                                // fallback as a parse error.
                                if (endpoints == null) {
                                    throw new JsonParseException("Endpoints is null");
                                }

                                Map<String, DiscoveryEndpointData> endpointMap = new HashMap<>();
                                for (DiscoveryEndpointData endpoint : endpoints) {
                                    // When a name appears twice, the last entry wins.
                                    endpointMap.put(endpoint.getName(), endpoint);
                                }

                                this.endpoints = Collections.unmodifiableMap(endpointMap);

                                // The body is written only after it has both verified and parsed,
                                // so this method stores nothing that failed either check.
                                prefs.getSharedPrefsEditor().putString("discovery_data", content).apply();

                            } catch (JsonParseException e) {
                                logger.error("Unable to parse discovery data", e);
                                loadCachedEndpoints();
                            }
                        }
                    }
                }
            }
        }

        // Null here means no fetch succeeded, nothing was stored and no defaults were supplied.
        if (endpoints == null) {
            throw new LookoutRestException("Discovery data is null");
        } else if (!endpoints.containsKey(name)) {
            throw new LookoutRestException("Unable to find discovery information for service: " + name);
        } else {
            return endpoints.get(name);
        }
    }

    /**
     * Replaces endpoints from the stored copy, or from defaultEndpoints when nothing is stored. A
     * parse error in the stored copy is not caught here and reaches getEndpoint's caller.
     * Resetting expiresAtMillis to 0 makes the next lookup try the network again.
     */
    public void loadCachedEndpoints() {
        String content = prefs.getSharedPrefs().getString("discovery_data", "");

        if (TextUtils.isEmpty(content)) {
            endpoints = defaultEndpoints;
        } else {
            // Only handle properly formatted responses, NPE otherwise.
            DiscoveryEndpointData[] endpoints = gson.fromJson(content, DiscoveryEndpointData[].class);
            if (endpoints == null) {
                throw new JsonParseException("Endpoints is null");
            }

            Map<String, DiscoveryEndpointData> endpointMap = new HashMap<>();
            for (DiscoveryEndpointData endpoint : endpoints) {
                endpointMap.put(endpoint.getName(), endpoint);
            }

            this.endpoints = Collections.unmodifiableMap(endpointMap);
        }

        expiresAtMillis = 0;
    }

    /**
     * Only the stored copy is removed; the in-memory map and the expiry stay until the next
     * refresh or fallback.
     */
    public void clearCache() {
        prefs.getSharedPrefsEditor().remove("discovery_data").apply();
    }

    public Request buildDiscoveryRequest() {
        Request.Builder builder = new Request.Builder();
        builder.get();

        // For binding 7 the path gains "/binding/7". The cluster is then added as an encoded
        // "cluster_id" query parameter.
        HttpUrl url = HttpUrl.parse(serviceConfig.getDiscoveryUrl() + "/binding/" + bindingId);

        if (url == null) {
            // When called from getEndpoint, this is thrown inside its first try block, so it leads
            // to the cached fallback instead of reaching the caller.
            throw new IllegalArgumentException("Unable to parse " + serviceConfig.getDiscoveryUrl());
        }

        url = url.newBuilder()
                .addQueryParameter("cluster_id", serviceConfig.getCluster())
                .build();

        builder.url(url);
        return builder.build();
    }
}
