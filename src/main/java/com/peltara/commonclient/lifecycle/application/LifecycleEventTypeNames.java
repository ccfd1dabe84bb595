package com.peltara.commonclient.lifecycle.application;

/**
 * Printable names of lifecycle event types.
 */
public final class LifecycleEventTypeNames {
    private LifecycleEventTypeNames() {
    }

    public static String toName(int type) {
        return "TYPE_" + type;
    }
}
