package com.peltara.commonplatform;

/**
 * Hands out the object registered for a component interface.
 */
public interface ComponentProvider {
    <T> T get(Class<T> componentClass);
}
