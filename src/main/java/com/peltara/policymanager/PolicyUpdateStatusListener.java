package com.peltara.policymanager;

/**
 * Told when a policy update finished: a new policy loaded, or a download failed to install.
 */
public interface PolicyUpdateStatusListener {
    void a();
}
