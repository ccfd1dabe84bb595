/*
 * Declares data access for BreachGuidDetails rows keyed by guid: bulk insert and upsert, single
 * and full lookups, viewed and version reads and writes, and full, viewed or listed deletions.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

import java.util.ArrayList;
import java.util.List;

public interface BreachDao {
    void insertAll(List<BreachGuidDetails> breachGuidDetails);

    void upsertAll(List<BreachGuidDetails> upsertAll);

    BreachGuidDetails findByGuid(String guid);

    ArrayList<BreachGuidDetails> getAll();

    ArrayList<String> getAllIds();

    void deleteAll();

    void deleteViewed();

    Boolean isViewed(String guid);

    void setVersion(String guid, long version);

    int updateVersionCount(String guid, long version);

    int deleteBreachList(List<BreachGuidDetailUpdate> breachGuidDetails);
}
