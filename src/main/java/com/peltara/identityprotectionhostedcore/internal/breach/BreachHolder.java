/*
 * Holds volatile shared BreachRepository and BreachCache references, set elsewhere, plus an eager
 * singleton instance.
 */
package com.peltara.identityprotectionhostedcore.internal.breach;

public final class BreachHolder {
  public static volatile BreachRepository repository;
  public static final BreachHolder instance = new BreachHolder();
  public static volatile BreachCache cacheStore;
}
