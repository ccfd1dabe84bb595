package com.peltara.restclient;

public interface KeyMasterAuthorizationHandlerGroup {
    /** Whether a keymaster 401 counts as revoked authorization. */
    boolean shouldHandleAuthError();
}
