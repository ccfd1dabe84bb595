/*
 * Declares the contract for a local store of breach records keyed by string id. It covers
 * fetch-time and per-id version bookkeeping, validity and membership checks, lookups, filtering,
 * bulk saves and clearing.
 */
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
  ArrayList<String> getAllBreaches();
  ArrayList<String> filterBreaches(ArrayList<BreachGuidDetails> ids);
  void saveGuids(List<String> ids);
  void saveBreaches(List<BreachGuidDetails> breaches);
  List<String> getGuids();
  void clearBreachCache();
  void invalidate();
}
