package com.peltara.utils;

import com.peltara.security.crypto.CryptoProvider;

import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate chain and signer helpers for CMS signed data.
 */
public final class SignedDataCertificates {
    public static final Logger LOGGER = LoggerFactory.getLogger(SignedDataCertificates.class);

    static {
        // The provider is registered once, when the class loads, before any certificate conversion
        // or verification here.
        Security.addProvider(CryptoProvider.getDefaultSecurityProvider());
    }

    /**
     * Finds and verifies a certificate chain from the availableCertificates against a trusted certificate.
     *
     * @param signedData The signed data whose embedded certificates are searched
     * @param trustedCertificate The certificate the chain starts from
     *
     * @return The chain, starting with <code>trustedCertificate</code>
     *
     * @throws CertificateException If a certificate in the chain is not signed by the next one
     */
    public static ArrayList<X509Certificate> buildChain(CMSSignedData signedData, X509Certificate trustedCertificate)
            throws CertificateException {

		final ArrayList<X509Certificate> certificateChain = new ArrayList<X509Certificate>();

        try {
			final ArrayList<X509Certificate> availableCertificates = SignedDataCertificates
					.extractCertificates(signedData);

			// The chain always begins with the given certificate, even if nothing else links to
			// it.
			certificateChain.add(trustedCertificate);

            boolean finished;

            try {
                // A certificate counts as a root only if its subject equals its issuer and it
                // verifies with its own key. Any exception just means the walk continues.
                if (trustedCertificate.getSubjectX500Principal().equals(trustedCertificate.getIssuerX500Principal())) {
                    trustedCertificate.verify(trustedCertificate.getPublicKey()); // Throws if this isn't a valid signature
                    finished = true;
                }
                else
                    finished = false;
            } catch(Exception e) {
                finished = false;
            }

            // Iterate until we find the root of the chain
            while (!finished) {

                // Find the certificate whose subject matches the current certificate's issuer
				final PrincipalCertSelector selector = new PrincipalCertSelector();
                // Looks for the certificate whose subject equals the current issuer; the first
                // match in extraction order is taken. With no match the loop ends and the partial
                // chain is returned without error.
                selector.setPrincipal(trustedCertificate.getIssuerX500Principal());

                X509Certificate matchedCert = null;

				for (X509Certificate candidate : availableCertificates) {
					if (selector.match(candidate)) {
                        matchedCert = candidate;
                        break;
                    }
                }

                // No match?
                if (null == matchedCert)
                    break;

                // Verify that the current certificate is signed by the next certificate
                trustedCertificate.verify(matchedCert.getPublicKey());
                if (certificateChain.contains(matchedCert))
                    break;

                // The signer just verified becomes the current link, and the root test repeats on
                // it.
                trustedCertificate = matchedCert;
                certificateChain.add(trustedCertificate);

                try {
                    if (trustedCertificate.getSubjectX500Principal().equals(trustedCertificate.getIssuerX500Principal())) {
                        trustedCertificate.verify(trustedCertificate.getPublicKey()); // Throws if this isn't a valid signature
                        finished = true;
                    }
                    else
                        finished = false;
                } catch(Exception e) {
                    finished = false;
                }
            }
        } catch (Throwable t) {
            // Every failure, including a link that fails verification, is reported as one
            // CertificateException.
            throw new CertificateException("Signature has an invalid path", t);
        }

        return certificateChain;
    }

    /**
     * Extracts the included X509 certificates from <code>signedData</code>.
     *
     * @param signedData A signed data block that contains embedded certificates
     *
     * @return The embedded certificates
     */
	public static ArrayList<X509Certificate> extractCertificates(CMSSignedData signedData)
            throws CertificateException {

		final ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
        JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();

        // A null selector makes the store return all of its certificates.
        for (X509CertificateHolder cert : (Collection<X509CertificateHolder>) signedData.getCertificates().getMatches(null))
            certs.add(certConverter.getCertificate(cert));

        return certs;
    }

    /**
     * Locates the certificates that verify the signer signatures in a <code>signedData</code> signature block.
     *
     * @param signedData The signed data to check
     * @param stopAtFirst Whether to return as soon as one verifying certificate is found
     *
     * @return The verifying certificates
     */
	public static ArrayList<X509Certificate> findVerifyingCertificates(CMSSignedData signedData, Boolean stopAtFirst) {

		final ArrayList<X509Certificate> validCertificates = new ArrayList<X509Certificate>();
        try {
			final Store certs = signedData.getCertificates();

			final SignerInformationStore signers = signedData.getSignerInfos();
			final Collection<SignerInformation> c = signers.getSigners();
			final Iterator<SignerInformation> it = c.iterator();

			while (it.hasNext()) {
				final SignerInformation signer = it.next();

				@SuppressWarnings("unchecked")
				final Iterator<X509CertificateHolder> certIt = (Iterator<X509CertificateHolder>) certs.getMatches(
						signer.getSID()).iterator();

				while (certIt.hasNext()) {

					final X509CertificateHolder cert = certIt.next();
					try {
						if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
							certIt.remove();
							validCertificates.add(new JcaX509CertificateConverter().getCertificate(cert));
							// stopAtFirst is unboxed here; a null value throws, the outer catch
							// takes it, and the list found so far is returned.
							if (stopAtFirst) {
								return validCertificates;
							}
						}
						else {
							LOGGER.debug(String.format("Cannot verify signature %s", signer.getSID()));
						}
					}
					catch (RuntimeOperatorException | CMSException | OperatorCreationException | CertificateException e) {
						// A failure on one candidate is logged and the next candidate is still
						// tried.
						LOGGER.warn(String.format("Error while trying to verify a cert: %s", e.getMessage()), e);
					}
                }
            }
		}
		catch (Throwable t) {
			// Any other failure ends the search; this method returns what it has gathered and does
			// not throw.
			LOGGER.warn(String.format("Error locating valid, verifying certificate: %s", t.getMessage()), t);
        }

        return validCertificates;
    }
}
