package com.peltara.rootdetectioncore.internal.selinuxdetection;

/**
 * Hears the SELinux netlink events that SelinuxEventReader parses.
 */
public interface SelinuxEventListener {
    void onEnforcingChanged(boolean enforcing);

    void onPolicyLoad(int seqno);

    /** The reader stopped after a failed fetch. */
    void onStopped();
}
