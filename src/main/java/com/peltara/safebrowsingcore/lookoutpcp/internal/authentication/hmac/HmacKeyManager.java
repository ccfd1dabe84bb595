/*
 * Supplies the current HMAC key, looking first at an in-memory cache, then at a JSON copy kept in
 * the key store, and finally at a REST endpoint. getKey loads the stored copy only while the cache
 * is empty. When no key is present, or its expiration is not later than the current time, getKey
 * fetches a new one, stamps an expiration seven days ahead, persists it and caches it. fetchKey
 * only performs the request and parsing, and it leaves the cache and the store untouched. The
 * manager's Gson parses responses, while the store's own Gson reads and writes the persisted copy.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.authentication.hmac;

import com.google.gson.Gson;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonplatform.Components;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Class that handles the retrieval of a new HMAC key every 7 days
 */
public final class HmacKeyManager {
    /** Logger */
    public final Logger logger = LoggerFactory.getLogger(HmacKeyManager.class);
    /** A LookoutRestClientFactory instance that will dispatch new HMAC key requests. */
    public final LookoutRestClientFactory restClientFactory;
    /** Json serializer/deserializer */
    public final Gson gson;
    /** Utility class to get the time */
    public final SystemWrapper systemWrapper;
    /** Persistent store of the HMAC key */
    public final HmacKeyStore preferencesStore;
    /** Cached HMAC key */
    public HmacKey cachedKey;

    public HmacKey fetchKey() throws LookoutRestException, RateLimitException, HmacKeyException {
        final LookoutRestRequest request = new LookoutRestRequest.Builder(
                "safe_browsing_hmac_key",
                HttpMethod.GET,
                ContentType.JSON).build();

        // The body bytes are decoded with the platform default charset before being parsed as
        // JSON.
        final LookoutRestResponse result = restClientFactory.getRestClient().dispatchRequest(request);
        final String resultStr = new String(result.getBody());
        final HmacKey hmacKey = gson.fromJson(resultStr, HmacKey.class);

        final boolean isValidHmac = hmacKey != null &&
                !StringUtils.isEmpty(null) &&
                !StringUtils.isEmpty(null) &&
                !StringUtils.isEmpty(null);

        if (isValidHmac) {
            return hmacKey;
        } else {
            logger.error("{} HmacKeyException: The HMAC key obtained from the Safebrowsing service is invalid.",
                    "[SafeBrowsing.HmacKeyManager]");
            throw new HmacKeyException();
        }
    }

    /**
     * Synchronized so that concurrent callers share one cached key and do not fetch and persist in
     * parallel. Every exception inside, including an HmacKeyException from fetchKey, reaches the
     * caller wrapped in a new HmacKeyException.
     */
    public synchronized HmacKey getKey() throws HmacKeyException {
        try {
            if (cachedKey == null) {
                final String storedKey = preferencesStore.preferences.getString("hmackey");
                // A missing preference leaves the cache null, which forces a fetch below.
                cachedKey = storedKey == null ? null : preferencesStore.gson.fromJson(storedKey, HmacKey.class);
            }

            // If key is null or expired, fetch a new one
            final boolean hasValidKey = cachedKey != null &&
                    cachedKey.expiration > systemWrapper.currentTimeMillis();

            // The comparison is strict, so a key whose expiration equals the current millisecond
            // is treated as expired.
            if (!hasValidKey) {
                final HmacKey newKey = fetchKey();

                // Set a new expiration date, 7 days from now
                newKey.expiration = systemWrapper.currentTimeMillis() + 604800000L;
                // The key is written to preferences before the cache is replaced, so if writing
                // throws, the old cached key stays and the error is wrapped. With a current time
                // of 1,000 ms, the stored expiration is 604,801,000.
                preferencesStore.preferences.putString("hmackey", preferencesStore.gson.toJson(newKey));
                cachedKey = newKey;
            }

            return cachedKey;
        } catch (Exception e) {
            throw new HmacKeyException(e);
        }
    }

    /**
     * Resolves the REST client factory and the time source from the component registry, and
     * creates its own Gson and key store.
     */
    public HmacKeyManager() {
        this(Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory(),
                new Gson(),
                Components.from(AndroidCommonsComponent.class).systemWrapper(),
                new HmacKeyStore());
    }

    public HmacKeyManager(final LookoutRestClientFactory restClientFactory, final Gson gson,
                   final SystemWrapper systemWrapper,
                   final HmacKeyStore preferencesStore) {
        this.restClientFactory = restClientFactory;
        this.gson = gson;
        this.systemWrapper = systemWrapper;
        this.preferencesStore = preferencesStore;
    }
}
