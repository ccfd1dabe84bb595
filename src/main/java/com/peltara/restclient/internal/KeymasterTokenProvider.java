/*
 * Supplies per-service auth tokens obtained from the keymaster service. getServiceToken first
 * returns an unexpired token from the encrypted store. Otherwise it looks up the "keymaster"
 * endpoint through discovery, has the auth token build the request and sends it.
 * parseTokenResponse then checks the status, extracts the token, stamps an expiry from the
 * response's max-age and saves it. The token store is shared and locked for each read or write,
 * but the network call runs outside the lock.
 */
package com.peltara.restclient.internal;

import com.google.gson.annotations.SerializedName;
import com.peltara.javacommons.Clock;
import com.peltara.restclient.KeyMasterAuthorizationHandlerGroup;
import com.peltara.restclient.LookoutAuthorizationListener;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.discovery.DiscoveryEndpointData;
import com.peltara.restclient.internal.okhttp.OkHttpCallExecutor;
import com.peltara.restclient.internal.okhttp.RestRequestConverter;
import com.peltara.restclient.internal.okhttp.RestResponseConverter;
import com.peltara.restclient.keymaster.KeymasterAuthToken;
import com.peltara.restclient.keymaster.MasterAuthToken;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Class to provide keymaster auth tokens
 */
public final class KeymasterTokenProvider {
    public static final Logger logger = LoggerFactory.getLogger(KeymasterTokenProvider.class);
    public final KeymasterAuthToken authToken;
    public final DiscoveryClient discoveryClient;
    public final OkHttpClient client;
    public final RestResponseConverter responseHandler;
    public final Clock clock;
    public final RestRequestConverter requestBuilder;
    public final EncryptedTokenStore tokenStore;
    public final OkHttpCallExecutor caller;
    public final KeyMasterAuthorizationHandlerGroup authHandlerGroup;
    public final LookoutAuthorizationListener authListener;

    public KeymasterTokenProvider(
            KeymasterAuthToken authToken,
            DiscoveryClient discoveryClient,
            OkHttpClient client,
            RestResponseConverter responseHandler,
            Clock clock,
            RestRequestConverter requestBuilder,
            EncryptedTokenStore tokenStore,
            OkHttpCallExecutor caller,
            KeyMasterAuthorizationHandlerGroup authHandlerGroup,
            LookoutAuthorizationListener authListener) {

        this.authToken = authToken;
        this.discoveryClient = discoveryClient;
        this.client = client;
        this.responseHandler = responseHandler;
        this.clock = clock;
        this.requestBuilder = requestBuilder;
        this.tokenStore = tokenStore;
        this.caller = caller;
        this.authHandlerGroup = authHandlerGroup;
        this.authListener = authListener;

    }

    public String getServiceToken(String service) throws LookoutRestException {

        // Check if this type of auth token supports authenticated service calls
        if (!authToken.supportsAuthenticatedCalls()) {
            // These checks run before the store or the network is touched, so an unsupported token
            // never starts a fetch.
            throw new LookoutRestException("This KeymasterAuthToken does not support authenticated calls " + authToken.getClass().getSimpleName());
        }
        // Check if the service is flexd while backed by a master that belongs to registrar
        if ("flexd".equals(service) && authToken instanceof MasterAuthToken) {
            throw new LookoutRestException("Flexd KeymasterServiceName shouldn't be called when the client belongs to Registrar");
        }

        CachedToken token;
        // The lock covers only the load and the lookup. Two threads holding an expired token may
        // both fetch, and the later put wins.
        synchronized (tokenStore) {
            tokenStore.load();
            token = tokenStore.tokens.get(service);
        }
        // A token whose expiration equals the current time is still returned.
        if (token == null || token.expiration < clock.currentTimeMillis()) {
            // Get discovery info
            DiscoveryEndpointData endpoint = discoveryClient.getEndpoint("keymaster");

            LookoutRestRequest lookoutRestRequest = authToken.createDeviceTokenRequest(endpoint.getUrl(), service);

            Request request = requestBuilder.toOkHttpRequest(lookoutRestRequest);
            try {
                Response response = caller.execute(client, request, "keymaster");
                return parseTokenResponse(response, service);
            } catch (LookoutRestException.AuthFailureException exception) {
                // The auth-failure catch comes before the general handler, so the listener hears
                // of the revocation and the caller gets the failure unwrapped. Any other error,
                // including a non-success status, becomes a generic LookoutRestException that
                // keeps the cause.
                authListener.onAuthorizationRevoked();
                throw exception;
            } catch (Exception ex) {
                throw new LookoutRestException("Unable to get keymaster data", ex);
            }
        } else {
            return token.token;
        }
    }

    public String parseTokenResponse(Response response, String service) throws LookoutRestException, RateLimitException {
        // A 401 counts as an auth failure only when the handler group asks for it; otherwise it
        // fails below as an ordinary non-success status. Reading code() after close works because
        // the status is already in memory.
        if (response.code() == 401 && authHandlerGroup.shouldHandleAuthError()) {
            response.close();
            throw new LookoutRestException.AuthFailureException("Auth Failure [" + response.code() + "]");
        }

        if (!response.isSuccessful()) {
            response.close();
            throw new LookoutRestException("Unable to get keymaster data [" + response.code() + "]");
        }

        // Reached only for 2xx responses.
        LookoutRestResponse lookoutRestResponse = responseHandler.toLookoutRestResponse(response, "keymaster");

        String token = authToken.parseResponse(lookoutRestResponse, service);

        // Use cache-control header to set the token for given service expiration date
        CacheControl cacheControl = response.cacheControl();
        // A missing max-age gives -1, so the token is stored already expired. For example,
        // max-age=600 stores now plus 600,000 ms.
        long duration = TimeUnit.SECONDS.toMillis(cacheControl.maxAgeSeconds());
        long expiration = clock.currentTimeMillis() + duration;

        CachedToken cachedToken = new CachedToken(expiration, token);
        // parseTokenResponse is public and may run without getServiceToken's earlier load, so the
        // store is loaded before the put. persist then writes the whole map, including the new
        // entry.
        synchronized (tokenStore) {
            tokenStore.load();
            tokenStore.tokens.put(service, cachedToken);
            tokenStore.persist();
        }
        return token;
    }

    /**
     * Holds the token string with its expiry in clock milliseconds. The SerializedName keys fix
     * the JSON names in the encrypted store: renaming the fields keeps stored tokens readable, but
     * changing the keys would not.
     */
    public static final class CachedToken {
        // Used by gson
        @SerializedName("mToken")
        public final String token;

        // Used by gson
        @SerializedName("mExpiration")
        public final long expiration;

        public CachedToken(long expiration, String token) {
            this.token = token;
            this.expiration = expiration;
        }
    }
}
