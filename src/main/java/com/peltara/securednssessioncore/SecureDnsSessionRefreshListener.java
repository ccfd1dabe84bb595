package com.peltara.securednssessioncore;

public interface SecureDnsSessionRefreshListener {
    void onRefreshComplete(NormalizedSessionInfo sessionInfo);

    void onRefreshError(SecureDnsSessionFailureReason reason);
}
