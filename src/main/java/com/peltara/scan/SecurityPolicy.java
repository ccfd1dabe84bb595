package com.peltara.scan;

/**
 * A loaded security policy.
 */
public interface SecurityPolicy {
    /** When the policy was issued. */
    long getTimestamp();
}
