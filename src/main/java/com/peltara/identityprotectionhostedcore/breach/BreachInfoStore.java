/*
 * Declares storage for breach data: saving guid lists and responses, reading one by key, marking
 * viewed, deleting listed breaches (which may throw LookoutException), clearing, an emptiness
 * check and recording the last sync time.
 */
package com.peltara.identityprotectionhostedcore.breach;

import com.peltara.androidcommons.LookoutException;
import com.peltara.identityprotectionhostedcore.internal.breach.BreachInfoResponse;

import java.util.List;

public interface BreachInfoStore {
    void clearAll();

    void deleteBreaches(List<String> list) throws LookoutException;

    BreachInfoResponse getBreachInfo(String str) ;

    boolean isEmpty();

    void markViewed(String str);

    void saveBreachGuids(List<String> list);

    void saveBreachInfos(List<BreachInfoResponse> list);

    void setLastSyncTime(long time);
}
