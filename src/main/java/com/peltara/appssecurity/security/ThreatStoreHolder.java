package com.peltara.appssecurity.security;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;

/**
 * Holds the one open legacy threat store.
 */
public class ThreatStoreHolder {
    public static ThreatStoreHolder instance;

    public final ThreatStoreTable table = new ThreatStoreTable(Components.from(AndroidComponent.class).context());
}
