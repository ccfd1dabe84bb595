package com.peltara.androidcommons.util;

/**
 * Whether the app runs in a managed (work) profile; ApplicationUtils answers it.
 */
public interface ManagedProfileUtils {
    boolean isRunningInWorkProfile();
}
