/*
 * Declares getters and setters for two long values, an expiry time and a refresh time.
 */
package com.peltara.identityprotectionhostedcore.breach;

public interface BreachTimestamps {
  public abstract long getExpiryTime();

  public abstract long getRefreshTime();

  public abstract void setExpiryTime(long paramLong);

  public abstract void setRefreshTime(long paramLong);

}
