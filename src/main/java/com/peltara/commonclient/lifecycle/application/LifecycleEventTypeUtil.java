package com.peltara.commonclient.lifecycle.application;

/**
 * Equality and hashing of lifecycle event types.
 */
public final class LifecycleEventTypeUtil {
    private LifecycleEventTypeUtil() {
    }

    public static boolean equal(int type, int otherType) {
        return type == otherType;
    }

    public static int hash(int type) {
        return Integer.hashCode(type);
    }
}
