package com.peltara.sdkcoresecurity.internal;

import com.peltara.restclient.LookoutAuthorizationListener;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Authorization listener of the client used before enrollment: it has no credential to revoke.
 */
public final class NoAuthCallback implements LookoutAuthorizationListener {
    private static final Logger LOG = LoggerFactory.getLogger(NoAuthCallback.class);

    @Override
    public void onAuthorizationRevoked() {
        LOG.warn("[NoAuthCallback] Authorization revoked before enrollment");
    }
}
