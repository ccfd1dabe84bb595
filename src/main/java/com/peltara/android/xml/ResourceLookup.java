package com.peltara.android.xml;

/**
 * Base of the resource lookups.
 */
public abstract class ResourceLookup {
}
