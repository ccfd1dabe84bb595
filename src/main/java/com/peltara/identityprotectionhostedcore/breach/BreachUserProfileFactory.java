package com.peltara.identityprotectionhostedcore.breach;

import com.peltara.identityprotectionhostedcore.internal.breach.AlertInfo;

import java.util.Iterator;
import java.util.List;

public final class BreachUserProfileFactory {

  /**
   * A null or empty list returns a profile built from a builder with nothing set.
   */
  public static final BreachUserProfile toUserProfile(List<AlertInfo> alertInfo) {
    BreachUserProfile.Builder data = new BreachUserProfile.Builder();
    if (alertInfo != null ) {
        Iterator<AlertInfo> iterator = alertInfo.iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw null;
        }
    }
    return data.build();
  }
}
