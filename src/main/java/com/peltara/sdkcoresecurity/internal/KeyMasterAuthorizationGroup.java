package com.peltara.sdkcoresecurity.internal;

import com.peltara.restclient.KeyMasterAuthorizationHandlerGroup;

/**
 * The SDK treats every keymaster 401 as revoked authorization.
 */
public final class KeyMasterAuthorizationGroup implements KeyMasterAuthorizationHandlerGroup {
    @Override
    public boolean shouldHandleAuthError() {
        return true;
    }
}
