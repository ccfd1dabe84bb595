package com.peltara.securednssessioncore;

/**
 * Gives the session (DoH and categorisation addresses) that secure DNS requests are made with.
 */
public interface SecureDnsSession {
    NormalizedSessionInfo getSecureDnsSessionInfo() throws SessionException;

    NormalizedSessionInfo getCachedSecureDnsSessionInfo();

    void invalidate();

    void scheduleSessionRefresh();

    void refreshSession();

    void cancelSessionRefresh();

    void registerSecureDnsSessionRefreshListener(SecureDnsSessionRefreshListener listener);

    void unRegisterSecureDnsSessionRefreshListener(SecureDnsSessionRefreshListener listener);
}
