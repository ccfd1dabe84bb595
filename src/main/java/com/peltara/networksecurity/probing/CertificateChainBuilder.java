/*
 * Wraps certificate chains in CertEntry lists and appends the trusted root that signed a server
 * chain. The constructor loads the platform's accepted issuers once through
 * CertUtils.systemTrustManager into the immutable roots list. If that lookup fails, roots is empty
 * and buildChain never appends a root. buildChain wraps the server's certificates in order, then
 * looks for a root whose subject equals the last certificate's issuer and whose key verifies that
 * certificate.
 */
package com.peltara.networksecurity.probing;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public final class CertificateChainBuilder {

    public static final Logger log = LoggerFactory.getLogger(CertificateChainBuilder.class);

    public static final class ChainOptions {
        public ChainOptions() {
        }
    }

    public final CertUtils certUtils;
    /**
     * Trust anchors wrapped once at construction and only read by later buildChain calls.
     */
    public final List<CertEntry> roots;
    public final ChainOptions options;

    public CertificateChainBuilder() {
        this(new CertUtils(), new ChainOptions());
    }

    public CertificateChainBuilder(CertUtils certUtils, ChainOptions options) {
        this.certUtils = certUtils;
        this.options = options;

        List<CertEntry> retrievedRoots;
        try {
            X509TrustManager trustManager = CertUtils.systemTrustManager();
            X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();
            if (acceptedIssuers != null) {
                // Anchors are wrapped as they are, with no root lookup done on them.
                retrievedRoots = buildChainX509(acceptedIssuers);
            } else {
                // I'm not sure when or how this would happen.
                log.error("getAcceptedIssuers returned null");
                retrievedRoots = emptyRoots();
            }
        } catch (CertUtils.TrustManagerNotFoundException | NoSuchAlgorithmException | KeyStoreException e) {
            log.error("Unable to get X509TrustManager", e);
            retrievedRoots = emptyRoots();
        }
        roots = retrievedRoots;
    }

    /**
     * Wraps the server certificates and appends the trusted root that issued the last one,
     * unless the chain already ends with that root.
     *
     * @param certs an array of Certificate objects from connection.getServerCertificates
     * @return list of certentries with inspected info contained within
     */
    public final List<CertEntry> buildChain(final Certificate[] certs) {

        // A null array throws here, and an empty array yields an empty list because the root
        // search needs a last element.
        final List<CertEntry> ret = new ArrayList<CertEntry>(certs.length);

        for (final Certificate cert : certs) {
            ret.add(new CertEntry(cert, certUtils));
        }

        CertEntry root = null;
        if (!ret.isEmpty()) {
            final CertEntry last = ret.get(ret.size() - 1);
            final JcaX509CertificateHolder lhs = last.holder;
            if (lhs != null) {
                // Roots are scanned in trust-store order, and the first match ends the search.
                // Example: for [leaf, intermediate], where R is named as the intermediate's issuer
                // and signed it, the result is [leaf, intermediate, R]. For [leaf, intermediate,
                // R], the self-issued R matches itself by hash and nothing is appended.
                for (final CertEntry candidate : roots) {
                    final JcaX509CertificateHolder rhs = candidate.holder;
                    if (rhs == null) {
                        continue;
                    }
                    final X500Name issuer = lhs.getIssuer();
                    final X500Name subject = rhs.getSubject();
                    if (!CertUtils.nameStyle.areEqual(issuer, subject)) {
                        continue;
                    }
                    // The chain already ends with this root
                    if (StringUtils.equals(last.hash, candidate.hash)) {
                        break;
                    }
                    try {
                        // Name matching alone is not enough, since several roots can share a
                        // subject. The signature check confirms this root's key signed the last
                        // certificate, and on failure the loop tries the next candidate with that
                        // name.
                        last.certificate.verify(candidate.certificate.getPublicKey());
                    } catch (final Exception e) {
                        CertUtils.log.error("The root certificate " + candidate + " indicated that it signed " + last + " but cryptographic verification failed", e);
                        continue;
                    }
                    root = candidate;
                    break;
                }
            }
        }
        if (root != null) {
            ret.add(root);
        }
        // Read-only, so callers cannot alter the chain after it is built.
        return Collections.unmodifiableList(ret);
    }

    public static List<CertEntry> emptyRoots() {
        return Collections.unmodifiableList(Collections.<CertEntry>emptyList());
    }

    public final List<CertEntry> buildChainX509(final X509Certificate[] certs) {

        final List<CertEntry> ret = new ArrayList<CertEntry>(certs.length);

        for (final X509Certificate cert : certs) {
            ret.add(new CertEntry(cert, certUtils));
        }

        return Collections.unmodifiableList(ret);
    }
}
