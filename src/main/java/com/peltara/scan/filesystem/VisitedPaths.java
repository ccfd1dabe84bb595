package com.peltara.scan.filesystem;

import java.util.HashSet;
import java.util.Set;

/**
 * Canonical paths a walk has already visited.
 */
public class VisitedPaths {
    public final Set<String> paths = new HashSet<String>();
}
