package com.peltara.restclient.discovery;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Checks the Content-Signature of a discovery answer: the Base64 of a SHA-256 signature over the
 * UTF-8 body, made with the key of the discovery certificate (RSA or EC).
 */
public class SignatureVerifier {
    public final X509Certificate certificate;

    public SignatureVerifier(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public boolean verify(byte[] signatureHeader, byte[] body) throws GeneralSecurityException {
        PublicKey key = certificate.getPublicKey();
        Signature signature = Signature.getInstance(
                "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
        signature.initVerify(key);
        signature.update(body);
        return signature.verify(Base64.getDecoder().decode(new String(signatureHeader, StandardCharsets.UTF_8).trim()));
    }
}
