package com.peltara.identityprotectionhostedcore.breach;

import com.peltara.identityprotectionhostedcore.internal.breach.BreachTimestampsStore;

public final class BreachTimestampsHolder {
  /**
   * Volatile, so a store assigned on one thread is seen by readers on other threads.
   */
  public static volatile BreachTimestampsStore timestamps;
  public static final BreachTimestampsHolder instance = new BreachTimestampsHolder();
}
