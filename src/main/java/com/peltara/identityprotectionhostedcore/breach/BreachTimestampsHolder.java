/*
 * Keeps a process-wide volatile BreachAlertManager reference, assigned elsewhere, beside an
 * eagerly built singleton instance.
 */
package com.peltara.identityprotectionhostedcore.breach;

public final class BreachTimestampsHolder {
  public static volatile BreachAlertManager timestamps;
  public static final BreachTimestampsHolder instance = new BreachTimestampsHolder();
}
