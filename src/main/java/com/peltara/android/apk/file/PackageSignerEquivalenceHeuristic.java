/*
 * Scans an APK and records one assessment, under assertion id 1545, when any of its certificates
 * has an issuer name that contains "CN=" followed by the APK's package name. Resources that are
 * not ApkFile are ignored, and checking stops at the first matching certificate. Any failure while
 * reading the package name or the certificates is rethrown as a ScannerException.
 */
package com.peltara.android.apk.file;

import com.peltara.android.apk.manifest.ManifestException;
import com.peltara.definition.v3.AssertionContext;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.PrioritizedHeuristic;
import com.peltara.scan.ScannerException;

import java.security.cert.X509Certificate;
import java.util.Optional;

public class PackageSignerEquivalenceHeuristic extends PrioritizedHeuristic implements IHeuristic
{
    /**
     * Used both as the assessment id and as the optional assertion id of the HasAssessment built
     * in evaluate.
     */
    public static final int EQUIVALENT_PACKAGE_SIGNER_ASSERTION_ID = 1545;

    /**
     * Creates a {@code PackageSignerEquivalenceHeuristic} with priority 1.
     */
    public PackageSignerEquivalenceHeuristic()
    {
        super(1);
    }

    @Override
    public boolean isOverridable()
    {
        return true;
    }

    /**
     * Flags the APK when the issuer name of one of its certificates contains a CN equal to
     * the package name.
     **/

    @Override
    public void evaluate(final IScannableResource resource, final IScanContext context) throws ScannerException
    {
        // We only know how to handle ApkFile
        if (!(resource instanceof ApkFile))
            return;

        // Cast to ApkFile
        final ApkFile apkFile = (ApkFile) resource;

        try
        {
            // Read once before the loop, so a ManifestException here ends the scan of this APK
            // before any certificate is examined.
            String packageName = apkFile.getPackageName();

            for (final X509Certificate cert : apkFile.getCertificates())
            {
                String fromIssuer = cert.getIssuerX500Principal().getName();
                // This is a plain substring test on the RFC 2253 form of the issuer, not a
                // comparison of parsed name parts. For package com.example.app, the issuer
                // "CN=com.example.app,O=Example" matches.
                String expected = "CN=" + packageName;

                if (fromIssuer.contains(expected))
                {
                    // flag it
                    HasAssessment has = new HasAssessment(EQUIVALENT_PACKAGE_SIGNER_ASSERTION_ID, this,
                                                          Optional.<Integer> empty(),
                                                          Optional.of(EQUIVALENT_PACKAGE_SIGNER_ASSERTION_ID), false);

                    // Metadata is optional; without it the assessment is recorded with no
                    // assertion context.
                    if (resource.getMetadata() != null)
                    {
                        has.setAssertionContext(new AssertionContext(resource.getMetadata()));
                    }

                    context.assertThat(apkFile, has);
                    // Returning here means at most one assessment is recorded per APK, however
                    // many certificates match.
                    return;
                }
            }
        }
        catch (ManifestException e)
        {
            throw new ScannerException(e);
        }
        catch (Throwable th)
        {
            // Every other throwable raised inside the try, including unchecked ones from the
            // certificate loop, is wrapped the same way. As a result, evaluate fails only with
            // ScannerException.
            throw new ScannerException(th);
        }
    }
}
