package com.peltara.android.apk.file;

import com.peltara.utils.SignedDataCertificates;

import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses each entry as CMS signed data, using the .SF bytes as the signed content. Successful
 * parses are cached by base name.
 */
public final class CmsSignatureBundle extends SignatureBundle
{
    static final Logger LOGGER = LoggerFactory.getLogger(CmsSignatureBundle.class);

    public final HashMap<String, CMSSignedData> signedData = new HashMap<>();

    static
    {
        // Runs once per class load. Security.addProvider does not add a second copy if the
        // provider is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * @return the parsed signed data of the named entry, or null if it cannot be parsed
     */
    public final CMSSignedData getSignedData(String path)
    {
        // Only successful parses are cached. A name that fails to parse is parsed again on every
        // call and returns null each time.
        CMSSignedData cmsSignedData = signedData.get(path);
        if (cmsSignedData == null)
        {
            // Looking up a name that was never read adds an empty entry to entries.
            CmsSignatureBundle.SignatureEntry entry = getOrCreateEntry(path);
            try
            {
                // The signature file is the detached signed content; the signature block is the
                // CMS encoding.
                cmsSignedData = new CMSSignedData(new CMSProcessableByteArray(entry.getSignatureFile()), entry.getSignatureBlock());
            }
            catch (CMSException e)
            {
                return null;
            }
            signedData.put(path, cmsSignedData);
        }

        return cmsSignedData;
    }

    /**
     * Builds a certificate chain for a signature entry from the certificates in its signed
     * data, starting at the given certificate.
     * @param path name of the signature entry
     * @param cert head certificate for the desired certificate chain
     * @return the certificates in the chain for the entry
     * @throws CertificateException if the chain cannot be built
     * @throws IllegalArgumentException if the entry's signed data cannot be parsed
     */
    public ArrayList<X509Certificate> buildChain(String path, X509Certificate cert) throws CertificateException
    {
        CMSSignedData cmsSignedData = getSignedData(path);
        if (cmsSignedData == null)
            throw new IllegalArgumentException(String.format("Signature bundle does not contain %s", path));

        return SignedDataCertificates.buildChain(cmsSignedData, cert);
    }

    /**
     * @param path the signature's name in the signature bundle
     * @return the first verifying signer certificate for the specified entry, or null if
     *         there is none
     * @throws IllegalArgumentException if the entry's signed data cannot be parsed
     */
    public X509Certificate getSignerCertificate(String path)
    {
        CMSSignedData cmsSignedData = getSignedData(path);
        if (cmsSignedData == null)
            throw new IllegalArgumentException("No signer for " + path);

        // Only the first of possibly several verifying certificates is returned.
        ArrayList<X509Certificate> signerCertificates = SignedDataCertificates.findVerifyingCertificates(cmsSignedData, Boolean.TRUE);
        if (!signerCertificates.isEmpty())
        {
            return signerCertificates.get(0);
        }

        return null;
    }
}
