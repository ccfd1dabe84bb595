package com.peltara.scan;

/**
 * Marker for the extra information attached to an assertion.
 */
public interface IAssertionContext {
}
