/*
 * Declares a cache of breach-info responses that are stored whole, fetched or removed by a string
 * key, and cleared; fetching may throw LookoutException.
 */
package com.peltara.identityprotectionhostedcore.breach;

import com.peltara.androidcommons.LookoutException;
import com.peltara.identityprotectionhostedcore.internal.breach.BreachInfoResponse;

public interface BreachInfoCache {
    void cacheResponse(BreachInfoResponse breachInfoResponse);

    BreachInfoResponse getResponse(String str) throws LookoutException;

    void removeResponse(String str);

    void clear();
}
