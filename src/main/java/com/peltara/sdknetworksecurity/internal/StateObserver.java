package com.peltara.sdknetworksecurity.internal;

/**
 * Network-Security's observer slot of the initializer; it holds no state of its own.
 */
public final class StateObserver {
}
