package com.peltara.identityprotectionhostedcore.breach;

import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachGuidDetails;

import java.util.ArrayList;
import java.util.List;

public interface BreachCacheRepository {
  void setLastFetchTime(long fetch);
  void setBreachVersion(String id, long version);
  boolean isCacheValid();
  boolean isKnownBreach(String id);
  BreachGuidDetails getBreachDetails(String id);
  /**
   * The list methods use raw ArrayList, so their element types are not checked at compile time.
   */
  ArrayList getAllBreaches();
  ArrayList filterBreaches(ArrayList ids);
  void saveGuids(List<String> ids);
  void saveBreaches(ArrayList breaches);
  List<String> getGuids();
  void clearBreachCache();
  void invalidate();
}
