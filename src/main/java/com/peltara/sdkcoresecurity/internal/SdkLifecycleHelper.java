package com.peltara.sdkcoresecurity.internal;

/**
 * Decides how the start reacts to the stored authentication state: a key that the backend
 * revoked (auth_valid false) stops enrollment with AUTH_ERROR.
 */
public final class SdkLifecycleHelper {

    public boolean shouldHandleAuthError() {
        return true;
    }
}
