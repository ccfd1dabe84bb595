package com.peltara.restclient;

import android.content.Context;

import com.peltara.androidcommons.util.SharedPrefsSource;
import com.peltara.javacommons.Clock;
import com.peltara.restclient.discovery.DiscoveryEndpointData;
import com.peltara.restclient.discovery.DiscoveryServiceConfig;
import com.peltara.restclient.discovery.SignatureVerifier;
import com.peltara.restclient.internal.DiscoveryClient;
import com.peltara.restclient.internal.EncryptedTokenStore;
import com.peltara.restclient.internal.KeymasterTokenProvider;
import com.peltara.restclient.internal.okhttp.OkHttpCallExecutor;
import com.peltara.restclient.internal.okhttp.RestRequestConverter;
import com.peltara.restclient.internal.okhttp.RestResponseConverter;
import com.peltara.restclient.keymaster.KeymasterAuthToken;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends LookoutRestRequests: the service name is resolved through discovery, the request gets the
 * service's keymaster token (unless it omits it or the client has no credential), and OkHttp runs
 * it with the request's retry policy. HTTP 429 becomes a RateLimitException.
 */
public class DefaultLookoutRestClient implements LookoutRestClient {
    private static final Logger logger = LoggerFactory.getLogger(DefaultLookoutRestClient.class);
    public static final int DISCOVERY_BINDING_ID = 1;
    public static final String DISCOVERY_PREFS = "rest_client_discovery";
    private static final long DEFAULT_RATE_LIMIT_WAIT_MS = TimeUnit.MINUTES.toMillis(1);

    public final OkHttpClient client;
    public final DiscoveryClient discoveryClient;
    public final KeymasterAuthToken authToken;
    public final KeymasterTokenProvider tokenProvider;
    public final RestRequestConverter requestConverter = new RestRequestConverter();
    public final RestResponseConverter responseConverter = new RestResponseConverter();
    public final OkHttpCallExecutor callExecutor = new OkHttpCallExecutor();

    DefaultLookoutRestClient(Builder builder) {
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        if (builder.cacheDir != null) {
            okBuilder.cache(new Cache(new File(builder.cacheDir, "rest_client_cache"), builder.cacheSize));
        }
        if (builder.networkLogging) {
            okBuilder.addInterceptor(chain -> {
                Request request = chain.request();
                Response response = chain.proceed(request);
                logger.debug("[rest-client] {} {} -> {}", request.method(), request.url(), response.code());
                return response;
            });
        }
        client = okBuilder.build();
        Clock clock = new Clock();
        discoveryClient = new DiscoveryClient(client,
                new SharedPrefsSource(builder.context, DISCOVERY_PREFS),
                null,
                builder.signatureVerifier,
                clock,
                DISCOVERY_BINDING_ID,
                DiscoveryServiceConfig.builder().setDiscoveryUrl(builder.discoveryUrl).setCluster(builder.cluster).build(),
                callExecutor);
        authToken = builder.authToken;
        tokenProvider = authToken == null ? null : new KeymasterTokenProvider(authToken, discoveryClient, client,
                responseConverter, clock, requestConverter, new EncryptedTokenStore(builder.context), callExecutor,
                builder.authHandlerGroup, builder.authListener);
    }

    @Override
    public LookoutRestResponse dispatchRequest(LookoutRestRequest request) throws LookoutRestException, RateLimitException {
        return dispatchRequest(request, request.getRetryPolicy().getInitialTimeoutMs());
    }

    @Override
    public LookoutRestResponse dispatchRequest(LookoutRestRequest request, long timeoutMillis)
            throws LookoutRestException, RateLimitException {
        DiscoveryEndpointData endpoint = null;
        if (!request.hasBaseUrl()) {
            endpoint = discoveryClient.getEndpoint(request.getServiceName());
            request.setBaseUrl(endpoint.getUrl());
        }
        Request okRequest = requestConverter.toOkHttpRequest(request);
        if (!request.omitKeymasterAuthToken() && supportsAuthenticatedLookoutCalls()) {
            String service = endpoint != null && endpoint.getKeymasterServiceName() != null
                    ? endpoint.getKeymasterServiceName() : request.getServiceName();
            okRequest = okRequest.newBuilder()
                    .header(KeymasterAuthToken.AUTH_TOKEN_HEADER, tokenProvider.getServiceToken(service))
                    .build();
        }

        RetryPolicy retryPolicy = request.getRetryPolicy();
        long timeout = timeoutMillis;
        LookoutRestResponse response = null;
        for (int attempt = 0; response == null; attempt++) {
            OkHttpClient callClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
            try {
                response = responseConverter.toLookoutRestResponse(
                        callExecutor.execute(callClient, okRequest, request.getServiceName()), request.getServiceName());
            } catch (IOException e) {
                if (attempt >= retryPolicy.getMaxNumRetries()) {
                    throw new LookoutRestException("Unable to dispatch request to " + request.getServiceName(), e);
                }
                timeout += (long) (timeout * retryPolicy.getBackoffMultiplier());
            }
        }

        if (response.getHttpStatusCode() == 429) {
            throw new RateLimitException("Rate limited by " + request.getServiceName(),
                    new RateLimitException.LoadShedPolicy(retryAfterMillis(response)));
        }
        return response;
    }

    private static long retryAfterMillis(LookoutRestResponse response) {
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            if ("Retry-After".equalsIgnoreCase(header.getKey())) {
                try {
                    return TimeUnit.SECONDS.toMillis(Long.parseLong(header.getValue().trim()));
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        return DEFAULT_RATE_LIMIT_WAIT_MS;
    }

    @Override
    public boolean supportsAuthenticatedLookoutCalls() {
        return authToken != null && authToken.supportsAuthenticatedCalls();
    }

    @Override
    public DiscoveryEndpointData getDiscoveryEndpointData(String serviceName) throws LookoutRestException {
        return discoveryClient.getEndpoint(serviceName);
    }

    @Override
    public void clearTokenStoreUsingServiceName(String serviceName) {
        if (tokenProvider == null) {
            return;
        }
        synchronized (tokenProvider.tokenStore) {
            tokenProvider.tokenStore.load();
            tokenProvider.tokenStore.tokens.remove(serviceName);
            tokenProvider.tokenStore.persist();
        }
    }

    /**
     * A client that asks keymaster for service tokens with the given credential.
     */
    public static class Builder {
        final Context context;
        final KeymasterAuthToken authToken;
        final SignatureVerifier signatureVerifier;
        final KeyMasterAuthorizationHandlerGroup authHandlerGroup;
        final LookoutAuthorizationListener authListener;
        String cluster;
        String discoveryUrl;
        boolean networkLogging;
        File cacheDir;
        long cacheSize;

        public Builder(Context context, KeymasterAuthToken authToken, SignatureVerifier discoverySignatureVerifier,
                       KeyMasterAuthorizationHandlerGroup authHandlerGroup, LookoutAuthorizationListener authListener) {
            this.context = context;
            this.authToken = authToken;
            this.signatureVerifier = discoverySignatureVerifier;
            this.authHandlerGroup = authHandlerGroup;
            this.authListener = authListener;
        }

        public Builder cluster(String cluster) {
            this.cluster = cluster;
            return this;
        }

        public Builder withDiscoveryEndpoint(String discoveryUrl) {
            this.discoveryUrl = discoveryUrl;
            return this;
        }

        public Builder highLevelNetworkLoggingEnabled(boolean enabled) {
            this.networkLogging = enabled;
            return this;
        }

        public Builder withCache(File cacheDir, long cacheSize) {
            this.cacheDir = cacheDir;
            this.cacheSize = cacheSize;
            return this;
        }

        public DefaultLookoutRestClient build() {
            return new DefaultLookoutRestClient(this);
        }
    }

    /**
     * A client without a credential: requests go out without keymaster tokens.
     */
    public static class NoAuthClientBuilder extends Builder {
        public NoAuthClientBuilder(Context context, SignatureVerifier discoverySignatureVerifier,
                                   LookoutAuthorizationListener authCallback) {
            super(context, null, discoverySignatureVerifier, null, authCallback);
        }
    }
}
