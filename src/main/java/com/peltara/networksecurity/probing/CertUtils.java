/*
 * Static helpers for certificate inspection: hashing bytes to base64 SHA-256, finding the
 * platform's default X509 trust manager, and wrapping X509 certificates in Bouncy Castle holders.
 * spkiHash combines them by encoding a holder's subject public key info and passing those bytes to
 * sha256Base64. The static fields are set once when the class loads, and no method here changes
 * them.
 */
package com.peltara.networksecurity.probing;

import android.util.Base64;

import com.peltara.networksecurity.utils.DigestHelper;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jcip.annotations.ThreadSafe;

import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Holder class for certificate utilities
 *
 */
@ThreadSafe
public final class CertUtils {

    public static final Logger log = LoggerFactory.getLogger(CertUtils.class);

    /**
     * BCStyle name comparison, which CertificateChainBuilder uses to match a certificate's issuer
     * name against a root's subject name.
     */
    public static final X500NameStyle nameStyle = BCStyle.INSTANCE;

    public static final DigestHelper digester = new DigestHelper();

    public CertUtils() {
    }

    /**
     * Calculates base64 SHA256 digest of the given bytes. Could be useful for calculating SPKI hash.
     */
    public static String sha256Base64(final byte[] bytes) {
        // Empty input returns an empty string rather than the hash of zero bytes, and a null array
        // throws NullPointerException here.
        if (bytes.length == 0) {
            return "";
        }
        byte[] hash;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            hash = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            DigestHelper.log.error("Unable to get sha256 from message digest, falling back to bouncycastle", e);
            GeneralDigest fallbackDigest = new SHA256Digest();
            fallbackDigest.update(bytes, 0, bytes.length);
            hash = new byte[fallbackDigest.getDigestSize()];
            fallbackDigest.doFinal(hash, 0);
        }
        // NO_WRAP keeps the result on one line with no trailing newline; a 32-byte hash always
        // encodes to 44 characters.
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * Convenience method for getting the system x509 trust manager
     * @throws CertUtils.TrustManagerNotFoundException if trust manager not found from installed providers
     */
    public static X509TrustManager systemTrustManager() throws TrustManagerNotFoundException, KeyStoreException, NoSuchAlgorithmException {
        // TrustManagerFactory.getInstance may throw NoSuchAlgorithmException
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // TrustManagerFactory.init may throw KeyStoreException
        trustManagerFactory.init((KeyStore) null);
        // Passing a null KeyStore to init above makes the factory load the platform's default
        // trust anchors. The loop keeps the first X509TrustManager the factory produces, and if
        // there is none it throws the exception below.
        X509TrustManager trustManager = null;
        for (final TrustManager trustManagerCandidate : trustManagerFactory.getTrustManagers()) {
            if (trustManagerCandidate instanceof X509TrustManager) {
                trustManager = (X509TrustManager) trustManagerCandidate;
                break;
            }
        }
        if (trustManager == null) {
            throw new TrustManagerNotFoundException();
        }
        return trustManager;
    }

    /**
     * create a new bouncycastle holder from the x509 certificate
     */
    public static JcaX509CertificateHolder toHolder(final X509Certificate certificate) throws CertificateEncodingException {
        return new JcaX509CertificateHolder(certificate);
    }

    /**
     * Returns the base64 SHA256 hash of the certificate's subject public key info,
     * or null if it can not be encoded.
     */
    public static String spkiHash(final JcaX509CertificateHolder holder) {
        // Stays null when encoding the subject public key info fails, so callers must handle a
        // null hash.
        String ret = null;
        try {
            final byte[] spki = holder.getSubjectPublicKeyInfo().getEncoded();
            ret = CertUtils.sha256Base64(spki);
        } catch (IOException e) {
            log.warn("Exception when trying to generate spki hash", e);
        }
        return ret;
    }

    /**
     * Thrown by systemTrustManager when the default factory yields no X509TrustManager;
     * CertificateChainBuilder catches it and falls back to an empty root list.
     */
    public static final class TrustManagerNotFoundException extends Exception {
        public TrustManagerNotFoundException() {
            super("Unable to find system X509TrustManager implementation");
        }
    }
}
