package com.peltara.security.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys policy files are sealed with: the policy cipher key and the key that signs OTA
 * policies. Both are named by settings (system properties) that point at files; without them no
 * policy can be unsealed.
 */
public class VerificationKeychainFactory {
    /** File holding the raw bytes of the AES key policies are encrypted with. */
    public static final String POLICY_KEY_SETTING = "peltara.policy.key";
    /** File, PEM or DER, of the certificate whose key signs policies. */
    public static final String POLICY_CERTIFICATE_SETTING = "peltara.policy.certificate";

    public SecretKey getPolicyCipher() throws GeneralSecurityException, IOException {
        return new SecretKeySpec(Files.readAllBytes(Paths.get(setting(POLICY_KEY_SETTING))), "AES");
    }

    public PublicKey forOTA() throws GeneralSecurityException, IOException {
        try (InputStream in = new FileInputStream(setting(POLICY_CERTIFICATE_SETTING))) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        }
    }

    private static String setting(String name) throws GeneralSecurityException {
        String value = System.getProperty(name);
        if (value == null) {
            throw new GeneralSecurityException("No policy key configured (" + name + ")");
        }
        return value;
    }
}
