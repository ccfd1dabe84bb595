package com.peltara.sdkcoresecurity.internal;

import android.content.Context;

import com.peltara.restclient.discovery.SignatureVerifier;

import java.security.cert.X509Certificate;

/**
 * The discovery certificate, which the REST client checks discovery answers against.
 */
public final class DiscoveryCertificateHolder extends SignatureVerifier {
    public final Context context;

    public DiscoveryCertificateHolder(X509Certificate certificate, Context context) {
        super(certificate);
        this.context = context;
    }
}
