package com.peltara.networksecurity;

import com.peltara.androidcommons.util.Immutable;
import com.peltara.androidcommons.util.WifiSecurityType;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.NetworkType;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.messages.security.HostCertificate;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProbingResult;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container object that holds the results of a network security probing operation along with context for that probing.
 * <p>
 * NOTE: Unless otherwise specified, all properties of this class may be null since the underlying implementation does
 * not always return values for every property. In addition, properties of a certain group (like the group of all
 * network_context properties) may be defined only when a certain condition is met (such as the 'vpn_configuration'
 * property being defined only when a vpn is configured.) Validation of such properties should be governed by the
 * property or properties used to determine whether the property group should be defined/set.
 */
public class NetworkSecurityStatus {

    /** Default networkId when networkId can't be returned. */
    public static final int DEFAULT_NETWORK_ID = -1;
    /** Default networkType when networkType can't be returned. */
    public static final int DEFAULT_NETWORK_TYPE = 0;

    /** Immutable list of {@link AnomalousProperties} that might connote a backchannel attack. */
    public static final List<AnomalousProperties> backChannelProperties = Immutable.newList(AnomalousProperties.HOST_CERTIFICATE,
            AnomalousProperties.PROTOCOL_PARAMETERS, AnomalousProperties.ROOT_OF_TRUST);
    /** Live instance of a logger for the class. */
    public final Logger logger = LoggerFactory.getLogger(NetworkSecurityStatus.class);
    /** Whether the network is targeted for MITM. */
    public final boolean targetedMitm;
    /** Collection of probing results. */
    public final List<ProbingResult> probingResults;
    /** Collection of anomalous properties associated with the network security probing. */
    public final List<AnomalousProperties> anomalousProperties;
    /** Context of the network in which the properties originated. */
    public final NetworkContext networkContext;
    /**
     * Trigger for the probing; can be of type {@link ProbingTrigger} RADIO, DHCP, VPN, APPLICATION, or CONNECTION since these are
     * linked to lifecycle events in the antimalware engine.
     */
    public final ProbingTrigger probingTrigger;
    /** NetworkId representing the current network (wifi, mobile, or vpn). */
    public final int networkId;
    /** The type of network (wifi, mobile, or vpn). */
    public final int networkTypeCode;
    /** Type of wifi security. */
    public final WifiSecurityType wifiSecurityType;

    /**
     * Instantiate an instance of this class with the defined properties.
     *
     * @param probingTrigger {@link #getProbingTrigger()}}
     * @param probingResults {@link #getProbingResults()}
     * @param anomalousProperties {@link #getAnomalousProperties()}
     * @param networkContext {@link #getNetworkContext()}
     * @param targetedMitm @{@link #isTargetedMitm()}
     */
    public NetworkSecurityStatus(ProbingTrigger probingTrigger, List<ProbingResult> probingResults,
                          List<AnomalousProperties> anomalousProperties, NetworkContext networkContext, int networkId,
                          int networkType, boolean targetedMitm, WifiSecurityType wifiSecurityType) {
        this.probingTrigger = probingTrigger;
        // Both lists are wrapped, not copied, so later changes the caller makes to them show
        // through. A null list makes the constructor throw NullPointerException.
        this.probingResults = Collections.unmodifiableList(probingResults);
        this.anomalousProperties = Collections.unmodifiableList(anomalousProperties);
        this.networkContext = networkContext;
        this.networkId = networkId;
        this.networkTypeCode = networkType;
        this.targetedMitm = targetedMitm;
        this.wifiSecurityType = wifiSecurityType;
    }

    /**
     * Obtains the hostname of the device's current wifi access point, if available.
     *
     * @return the hostname for the device's current wifi access point.
     */
    public String getAccessPointHostName() {
        // Null when no network context was supplied.
        return networkContext != null ? networkContext.access_point_hostname : null;
    }

    /**
     * Accessor method for {@link #anomalousProperties}.
     *
     * @return the unmodifiable {@link List} representing the result of the probing operation
     */
    public List<AnomalousProperties> getAnomalousProperties() {
        return anomalousProperties;
    }

    /**
     * Returns string representing all certificate hashes from the probing results.
     *
     * @return concatenated certificate hashes for this network. Never null, will be empty string if not available
     */
    public String getCertificateHashes() {
        // Hashes are joined in result order, then chain order, with no separator. Chains [ab, cd]
        // and [ef] give "abcdef", and no results or only empty chains give an empty string.
        StringBuilder hashes = new StringBuilder();

        for (ProbingResult probingResult : probingResults)
            for (HostCertificate hostCertificate : probingResult.certificate_chain)
                hashes.append(hostCertificate.spki_hash.utf8());

        return hashes.toString();
    }

    /**
     * Obtains the ip list for the dns ip address of the device's current wifi access point, if available or an empty
     * list.
     *
     * @return the ip list from the dns ip address for the device's current wifi access point. Never null, will be empty
     *         list if not available.
     */
    public List<String> getDnsIpAddresses() {
        // When a context exists, its own list is returned rather than a copy. Otherwise a new
        // empty list is returned, so callers can iterate without a null check.
        return networkContext != null ? networkContext.dns_ip_address : new ArrayList<String>();
    }

    /**
     * Accessor method for {@link #networkContext}.
     *
     * @return the networkContext, may be null
     */
    public NetworkContext getNetworkContext() {
        return networkContext;
    }

    /**
     * Accessor method for {@link #networkId}.
     *
     * @return the networkId, never null
     */
    public int getNetworkId() {
        return networkId;
    }

    /**
     * Accessor method for {@link #networkTypeCode}.
     *
     * @return the networkType, never null
     */
    public NetworkType getNetworkType() {
        NetworkType networkType;
        // Codes 1 to 16 follow the numbering of Android TelephonyManager's NETWORK_TYPE_* values.
        // Zero (DEFAULT_NETWORK_TYPE), any negative code and any code above 16 all give
        // NETWORK_TYPE_UNKNOWN, so the result is never null.
        switch (networkTypeCode) {
            case 0:
                networkType = NetworkType.NETWORK_TYPE_UNKNOWN;
                break;
            case 1:
                networkType = NetworkType.NETWORK_TYPE_GPRS;
                break;
            case 2:
                networkType = NetworkType.NETWORK_TYPE_EDGE;
                break;
            case 3:
                networkType = NetworkType.NETWORK_TYPE_UMTS;
                break;
            case 4:
                networkType = NetworkType.NETWORK_TYPE_CDMA;
                break;
            case 5:
                networkType = NetworkType.NETWORK_TYPE_EVDO_0;
                break;
            case 6:
                networkType = NetworkType.NETWORK_TYPE_EVDO_A;
                break;
            case 7:
                networkType = NetworkType.NETWORK_TYPE_1xRTT;
                break;
            case 8:
                networkType = NetworkType.NETWORK_TYPE_HSDPA;
                break;
            case 9:
                networkType = NetworkType.NETWORK_TYPE_HSUPA;
                break;
            case 10:
                networkType = NetworkType.NETWORK_TYPE_HSPA;
                break;
            case 11:
                networkType = NetworkType.NETWORK_TYPE_IDEN;
                break;
            case 12:
                networkType = NetworkType.NETWORK_TYPE_EVDO_B;
                break;
            case 13:
                networkType = NetworkType.NETWORK_TYPE_LTE;
                break;
            case 14:
                networkType = NetworkType.NETWORK_TYPE_EHRPD;
                break;
            case 15:
                networkType = NetworkType.NETWORK_TYPE_HSPAP;
                break;
            case 16:
                networkType = NetworkType.NETWORK_TYPE_GSM;
                break;
            default:
                networkType = NetworkType.NETWORK_TYPE_UNKNOWN;
                break;
        }
        return networkType;
    }

    /**
     * Accessor method for {@link #probingResults}.
     *
     * @return the unmodifiable {@link List} representing the results of the probing operation, never null
     */
    public List<ProbingResult> getProbingResults() {
        return probingResults;
    }

    /**
     * Accessor method for {@link #probingTrigger}.
     *
     * @return the probingTrigger, never null
     */
    public ProbingTrigger getProbingTrigger() {
        return probingTrigger;
    }

    /**
     * Obtains the configured proxy address, if available.
     *
     * @return the proxy address, or null if not available.
     */
    public String getProxyAddress() {
        // Returns null unless both a network context and its proxy configuration are present. The
        // port and protocol getters follow the same rule.
        if (networkContext != null && networkContext.proxy_config != null) {
            return networkContext.proxy_config.address;
        }

        return null;
    }

    /**
     * Obtains the configured proxy port, if available.
     *
     * @return the proxy port, or null if not available.
     */
    public Integer getProxyPort() {
        if (networkContext != null && networkContext.proxy_config != null) {
            return networkContext.proxy_config.port;
        }

        return null;
    }

    /**
     * Obtains the configured proxy protocl (i.e. http or https), if available.
     *
     * @return the proxy protocol, or null if not available.
     */
    public String getProxyProtocol() {
        if (networkContext != null && networkContext.proxy_config != null) {
            return networkContext.proxy_config.protocol;
        }

        return null;
    }

    /**
     * Returns string representing the certificate root Hash from the probing results for validating we are pulling
     * certificate correctly.
     *
     * @return created certificate root Hash for this network. Never null, will be empty string if not available
     */
    public String getRootCertificateHash() {

        // Stays empty when no https result has a non-empty chain, so callers get an empty string
        // rather than null.
        String rootCertificateHash = "";
        int certOffset;

        // Results are scanned in list order. The first https result with a non-empty chain wins,
        // and later results are not examined.
        for (ProbingResult probingResult : probingResults) {
            try {
                // A null or malformed endpoint throws here. The catch below logs it and moves on
                // to the next result.
                URL endpointUrl = new URL(probingResult.endpoint);
                if (!("https".equals(endpointUrl.getProtocol()))) continue;

                if (probingResult.certificate_chain.isEmpty()) {
                    // certificate chain cannot be empty
                    logger.warn("Network Security HostCertificates in https probingResults is empty..continuing");
                    continue;
                }

                // the root certificate is the last one in the chain
                certOffset = probingResult.certificate_chain.size() - 1;

                // For a chain of three certificates the offset is 2, so the third entry's SPKI
                // hash is used.
                rootCertificateHash = probingResult.certificate_chain.get(certOffset).spki_hash.utf8();
                break;
            } catch (Exception e) {
                // Any exception here, including one raised by a null chain or hash, only skips
                // this result, and the scan goes on.
                logger.warn("Network Security Probing result Endpoint '{" + probingResult.endpoint + "}' is invalid...continuing", e);
            }
        }
        return rootCertificateHash;
    }

    /**
     * Obtains the local address of the vpn gateway.
     *
     * @return vpn gateway's local address, or null if not available.
     */
    public String getVpnLocalAddress() {
        if (null != networkContext && null != networkContext.vpn_configuration) {
            return networkContext.vpn_configuration.local_address;
        }

        return null;
    }

    /**
     * @return the wifiSecurityType
     */
    public WifiSecurityType getWifiSecurityType() {
        return wifiSecurityType;
    }

    /**
     * Obtains whether or not the current network context is connected
     *
     * @return whether the current network context is connected
     */
    public boolean isConnected() {
        return null != networkContext && networkContext.connected;
    }

    /**
     * Obtains whether a proxy is configured on the network.
     *
     * @return true if a proxy is configured; otherwise false.
     */
    public boolean isProxyConfigured() {
        return anomalousProperties != null && anomalousProperties.contains(AnomalousProperties.PROXY_PRESENT);
    }

    /**
     * Obtains whether or not the network has been targeted to be MITM'd.
     *
     * @return true if MITM is configured; otherwise false.
     */
    public Boolean isTargetedMitm() {
        // Autoboxes the primitive field, so the result is never null.
        return targetedMitm;
    }

    /**
     * Checks the certificate chain to see if presented in correct order.
     *
     * @return True if valid Certificate chain.
     */
    public boolean isValidCertChain() {
        // Certificates from every result go into one list in result order, so the issuer search
        // below can match a certificate from one result against another.
        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        X509Certificate rootCert = null;

        for (ProbingResult probingResult : probingResults) {

            if (probingResult.certificate_chain.isEmpty()) continue;

            for (HostCertificate hostCertificate : probingResult.certificate_chain) {
                try {
                    // A fresh factory is requested for each certificate. A CertificateException
                    // from the factory or from parsing drops just that certificate.
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    // convert byte[] to InputStream
                    InputStream inputStream = new ByteArrayInputStream(hostCertificate.encoded_certificate.toByteArray());
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);

                    certList.add(cert);
                    // getBasicConstraints returns -1 for a certificate that is not a CA. This
                    // therefore keeps the last non-CA certificate parsed across all results, and
                    // that is the certificate whose issuer is looked up.
                    if (cert.getBasicConstraints() == -1) {
                        rootCert = cert;
                    }
                } catch (CertificateException e) {
                    // certificates that can't be parsed are skipped
                }
            }
        }

        // If nothing parsed, the list is empty and the method returns false without searching.
        if (!certList.isEmpty()) {
            try {
                // When no non-CA certificate was found, rootCert is null and the search starts
                // from the first certificate in the list.
                X509Certificate cert = findIssuerCertificate(certList, rootCert);
                return cert != null;
            } catch (NullPointerException | CertificateException | SignatureException | NoSuchProviderException | InvalidKeyException | NoSuchAlgorithmException e) {
                logger.warn("Network Security Can't verify issuer of the leaf certificate: ", e);
            }
        }
        return false;
    }

    /**
     * Obtains whether a vpn is present on the network.
     *
     * @return true if a vpn is present; otherwise false.
     */
    public boolean isVpnPresent() {
        return anomalousProperties != null && anomalousProperties.contains(AnomalousProperties.VPN_PRESENT);
    }

    /**
     * Obtains whether or not this probing operation result qualifies for backchanneling client information to a server
     * for post-processing.
     *
     * @return true if a need exists to back channel the data collected for the probing operation for post-processing;
     *         false otherwise.
     */
    public boolean shouldBackChannel() {
        // True when any of HOST_CERTIFICATE, PROTOCOL_PARAMETERS or ROOT_OF_TRUST is among the
        // anomalous properties.
        return !Collections.disjoint(backChannelProperties, anomalousProperties);
    }

    /**
     * Find the cert from list which foundCert issue.
     *
     * @param certChain Set of certificates.
     * @param foundCert Certificate issued by CA cert.
     * @return the issuer certificate, or null if none was found.
     *
     * @throws InvalidKeyException       cannot verify the certificate.
     * @throws NoSuchAlgorithmException  cannot verify the certificate.
     * @throws NoSuchProviderException   cannot verify the certificate.
     * @throws SignatureException        cannot verify the certificate.
     * @throws CertificateException      cannot verify the certificate.
     */
    public static X509Certificate findIssuerCertificate(ArrayList<X509Certificate> certChain, X509Certificate foundCert)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, CertificateException {

        // Candidates are tried in list order, and only the first one whose subject equals the
        // issuer name is verified. If that signature check fails, the exception propagates and no
        // later candidate is tried.
        for (X509Certificate cert : certChain) {
            // A null starting certificate is replaced by the first entry, so the search then looks
            // for that entry's issuer.
            if (foundCert == null) {
                foundCert = cert;
            }
            // A self-signed certificate matches itself here. A lone self-signed certificate is
            // therefore returned as its own issuer once its signature verifies.
            if (foundCert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                foundCert.verify(cert.getPublicKey());
                return cert;
            }
        }
        // No subject matched the issuer name; an empty list also ends here.
        return null;
    }
}
