package com.peltara.safebrowsingcore.lookoutpcp.internal.db;

import metrics.SafeBrowsingErrorType;

/** A stored safe-browsing error. */
public abstract class SafeBrowsingErrorBase {
    public abstract SafeBrowsingErrorType getType();

    public abstract String getDetail();

    public abstract String getHostname();

    public abstract String getIp();

    public abstract int getCount();

    public abstract String getEncryptedDnsUrl();
}
