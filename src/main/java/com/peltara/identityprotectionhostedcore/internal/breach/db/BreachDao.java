package com.peltara.identityprotectionhostedcore.internal.breach.db;

import java.util.ArrayList;

public interface BreachDao {
    /**
     * Raw ArrayList parameters and returns leave element types unchecked at compile time.
     */
    void insertAll(ArrayList breachGuidDetails);

    void upsertAll(ArrayList upsertAll);

    BreachGuidDetails findByGuid(String guid);

    ArrayList getAll();

    ArrayList getAllIds();

    void deleteAll();

    void deleteViewed();

    Boolean isViewed(String guid);

    void setVersion(String guid, long version);

    int updateVersionCount(String guid, long version);

    int deleteBreachList(ArrayList breachGuidDetails);
}
