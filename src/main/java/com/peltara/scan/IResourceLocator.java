package com.peltara.scan;

/**
 * Locates a resource an assertion was made on.
 */
public interface IResourceLocator {
}
