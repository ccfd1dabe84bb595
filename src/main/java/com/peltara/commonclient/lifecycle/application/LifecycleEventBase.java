package com.peltara.commonclient.lifecycle.application;

/**
 * A lifecycle event, identified by its type.
 */
public abstract class LifecycleEventBase {
    public abstract int getType();
}
