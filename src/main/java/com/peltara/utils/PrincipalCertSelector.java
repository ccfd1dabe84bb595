package com.peltara.utils;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 *         <p>
 *         This is a CertSelector that performs a simple principal match on all certificates in a collection.
 *         </p>
 */
public final class PrincipalCertSelector implements CertSelector {
    public X500Name x500Name;
    public X500Principal principal;
    public final X500NameStyle style = BCStyle.INSTANCE;

    public void setPrincipal(X500Principal principal) throws CertificateException {
        // The encoded principal is parsed once so match compares names by BCStyle rules; principal
        // must not be null.
        this.x500Name = X500Name.getInstance(principal.getEncoded());
        this.principal = principal;
    }

    /**
     * Creates a new CertSelector configured with the same principal.
     */
    @Override
    public Object clone() {
        PrincipalCertSelector clonedFeatures = null;
        try {
            clonedFeatures = new PrincipalCertSelector();
            // The copy derives its name again from principal, so setPrincipal must have been
            // called on this selector first.
            clonedFeatures.setPrincipal(this.principal);
        } catch (CertificateException e) {
            throw new IllegalStateException("Could not clone a previously initialized Principal");
        }
        return clonedFeatures;
    }

    /**
     * Checks whether the certificate's subject equals the configured principal.
     *
     * @return true if it does, false otherwise
     */
    @Override
    public boolean match(Certificate certificate) {
        // Certificates that are not X.509 never match.
        if (!(certificate instanceof X509Certificate)) {
            return false;
        }

        X509Certificate x509Cert = (X509Certificate) certificate;

        X500Name name = X500Name.getInstance(x509Cert.getSubjectX500Principal().getEncoded());
        // Names are compared RDN by RDN under BCStyle rules, not as raw encoded bytes.
        return style.areEqual(x500Name, name);
    }
}
