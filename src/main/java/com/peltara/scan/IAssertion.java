package com.peltara.scan;

/**
 * Marker for a fact a heuristic records about a resource.
 */
public interface IAssertion {
}
