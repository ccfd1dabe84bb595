package com.peltara.security.whitelist;

import com.peltara.scan.IScannableResource;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resources (by uri) whose assessments are dropped.
 */
public class WhitelistHeuristic {
    public final Set<String> uris = ConcurrentHashMap.newKeySet();

    public boolean contains(IScannableResource resource) {
        return resource != null && resource.getUri() != null && uris.contains(resource.getUri());
    }
}
