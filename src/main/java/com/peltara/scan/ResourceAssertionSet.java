package com.peltara.scan;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Assertion sets per resource; get creates the set on first use.
 */
public class ResourceAssertionSet {
    public final ConcurrentHashMap<IScannableResource, AssertionSet> sets = new ConcurrentHashMap<IScannableResource, AssertionSet>();

    public AssertionSet get(IScannableResource resource) {
        return sets.computeIfAbsent(resource, r -> new AssertionSet());
    }

    public Set<IScannableResource> keySet() {
        return sets.keySet();
    }

    public void clear() {
        sets.clear();
    }
}
