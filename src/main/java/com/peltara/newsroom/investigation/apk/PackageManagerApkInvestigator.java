package com.peltara.newsroom.investigation.apk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.peltara.newsroom.investigation.ApkInvestigation;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds what the package manager knows of each package: label, name, version and signers.
 */
public final class PackageManagerApkInvestigator implements ApkMaterialsInvestigator {
    private final PackageManager packageManager;

    public PackageManagerApkInvestigator(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public void investigate(List<ApkInvestigation> investigations) {
        for (ApkInvestigation investigation : investigations) {
            PackageInfo info = investigation.packageInfo;
            ArrayList<SignerChain> chains = new ArrayList<>();
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    try {
                        chains.add(new SignerChain(Collections.singletonList(certificate(signature.toByteArray()))));
                    } catch (GeneralSecurityException e) {
                        // Not an X.509 certificate: the signer is left out.
                    }
                }
            }
            investigation.context.profileBuilder
                    .appName(String.valueOf(packageManager.getApplicationLabel(info.applicationInfo)))
                    .parsedMetadata(new ParsedMetadata(info.packageName, info.versionCode, info.versionName, chains));
        }
    }

    private static SignerChain.SignerCertificate certificate(byte[] encoded) throws GeneralSecurityException {
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] publicKeySha1 = sha1.digest(certificate.getPublicKey().getEncoded());
        return new SignerChain.SignerCertificate(publicKeySha1, sha1.digest(encoded));
    }
}
