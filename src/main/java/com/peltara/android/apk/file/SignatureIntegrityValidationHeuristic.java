/*
 * Checks each signature under META-INF in an APK. It loads all signature blocks and files into a
 * fresh CmsSignatureBundle, then, for each base name, looks up a verifying signer certificate and
 * builds its chain. A missing signer is reported as invalid_signature (id 1518) and its chain is
 * not built. An empty chain or a CertificateException is reported as invalid_signer_chain (id
 * 2342). Any other failure is rethrown as a ScannerException, and the archive is closed on every
 * exit.
 */
package com.peltara.android.apk.file;

import com.peltara.definition.v3.AssertionContext;
import com.peltara.scan.Assertion;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.PrioritizedHeuristic;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.zip.RandomAccessZipFile;
import com.peltara.utils.IOUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureIntegrityValidationHeuristic extends PrioritizedHeuristic implements IHeuristic
{
    /**
     * Assertion texts, each passed to reportAssertion together with its matching numeric id below.
     */
    public static final String INVALID_SIGNATURE      = "invalid_signature";
    public static final String INVALID_SIGNER_CHAIN   = "invalid_signer_chain";
    public static final int    INVALID_SIGNATURE_ASSERTION_ID = 1518;
    public static final int    INVALID_SIGNER_CHAIN_ASSERTION_ID = 2342;
    static final Logger        LOGGER                 = LoggerFactory.getLogger(SignatureIntegrityValidationHeuristic.class);

    /**
     * Creates a {@code SignatureIntegrityValidationHeuristic} with priority 3.
     */
    public SignatureIntegrityValidationHeuristic()
    {
        super(3);
    }

    @Override
    public boolean isOverridable()
    {
        return true;
    }

    /**
     * Records two results for one finding: first a plain Assertion carrying the text, then a
     * HasAssessment carrying the numeric id. Both get the resource's metadata as context when it
     * has any.
     */
    public final void reportAssertion(IScanContext context, IScannableResource resource, int assertionId, String assertionStr)
    {
        Assertion assertion = new Assertion(assertionStr);
        if (resource.getMetadata() != null)
        {
            assertion.assertionContext = new AssertionContext(resource.getMetadata());
        }
        context.assertThat(resource, assertion);

        HasAssessment has = new HasAssessment(assertionId,
                                              this,
                                              Optional.<Integer> empty(),
                                              Optional.of(assertionId),
                                              false);

        if (resource.getMetadata() != null)
        {
            has.setAssertionContext(new AssertionContext(resource.getMetadata()));
        }

        context.assertThat(resource, has);
    }

    /**
     * Verifies that each signature in the APK has a signer certificate and a non-empty
     * certificate chain.
     */
    @Override
    public void evaluate(final IScannableResource resource, final IScanContext context) throws ScannerException
    {
        if (!(resource instanceof ApkFile))
            return;

        final ApkFile apkFile = (ApkFile)resource;
        RandomAccessZipFile zipFile = null;

        try
        {
            // A new bundle is created for every evaluation, so entries and parsed CMS data are
            // never carried over from one APK to the next.
            CmsSignatureBundle signatures = new CmsSignatureBundle();
            zipFile = apkFile.openZipFile();
            // Must run before the loop, since entries stays empty until the archive has been read.
            signatures.readEntries(zipFile);

            // HashMap iteration order is unspecified, so the order of reports across entries can
            // vary. Each entry yields at most one report, because the chain check is skipped once
            // the signer is missing.
            for (String name : signatures.entries.keySet())
            {
                // If the entry's block and file do not parse as CMS data, this throws
                // IllegalArgumentException (NullPointerException when the block is missing), and
                // the entry is treated as having no signer.
                X509Certificate cert;
                try
                {
                    cert = signatures.getSignerCertificate(name);
                }
                catch (IllegalArgumentException | NullPointerException e)
                {
                    cert = null;
                }
                if (cert == null)
                {
                    reportAssertion(context, apkFile, INVALID_SIGNATURE_ASSERTION_ID, INVALID_SIGNATURE);
                    continue;
                }

                boolean hasValidCertificateTrustChain = false;

                try
                {
                    List<X509Certificate> certificateChain = signatures.buildChain(name, cert);
                    // Only emptiness is checked here, so a chain holding a single certificate
                    // counts as valid.
                    if (certificateChain.size() > 0)
                    {
                        hasValidCertificateTrustChain = true;
                    }
                }
                catch (CertificateException e)
                {
                    hasValidCertificateTrustChain = false;
                }

                if (!hasValidCertificateTrustChain)
                {
                    reportAssertion(context, apkFile, INVALID_SIGNER_CHAIN_ASSERTION_ID, INVALID_SIGNER_CHAIN);
                }
            }
        }
        catch (Throwable t)
        {
            // Wraps every failure, including an IOException from opening or reading the archive.
            throw new ScannerException(t);
        }
        finally
        {
            // Runs on every exit path, including after an exception has been wrapped above.
            IOUtils.closeQuietly(zipFile);
        }
    }
}
