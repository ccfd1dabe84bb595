/*
 * Static helpers that turn scan inputs and threat-database records into values the app shows or
 * stores. The resource helpers test the runtime type of an IScannableResource, read a hash,
 * package name or signatures from the types they handle, and return null for any other type. The
 * threat helpers fetch the first assessment stored for a URI in SecurityDB, upper-case its name
 * and map its severity to a GREEN, YELLOW or RED module status. The nested enum matches threat
 * classification names to constants. No method keeps state, and failed reads are logged or
 * swallowed so they surface as null.
 */
package com.peltara.appssecurity.util;

import android.content.pm.PackageManager;

import com.peltara.android.apk.file.ApkFile;
import com.peltara.android.apk.manifest.ManifestException;
import com.peltara.androidcommons.CommonConstants.ModuleStatus;
import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.android.scan.ApplicationApkFile;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.BasicScannableFile;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Locale;

public class SecurityUtils {
    public static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

    /**
     * Tries the known resource types in order, and the first match supplies the hash. An
     * ApplicationApkFile reports the hash of its base APK rather than a hash of its own. For a
     * BasicScannableFile, a ScannerException is swallowed and null is returned. Any type not
     * listed also yields null, so callers must handle a null array.
     */
    public static byte[] getHashFromScannableResource(IScannableResource scannedResource) {
        byte[] sha1 = null;
        if(scannedResource instanceof ApkFile) {
            sha1 = ((ApkFile)scannedResource).getFileHash();
        }
        else if(scannedResource instanceof ApplicationApkFile) {
            sha1 = ((ApplicationApkFile)scannedResource).baseApk.getFileHash();
        }
        else if(scannedResource instanceof BasicScannableFile) {
            try {
                sha1 = ((BasicScannableFile)scannedResource).getHash();
            } catch (ScannerException e) {
                // hash could not be computed; null is returned
            }
        }
        else if(scannedResource instanceof ScannableApplication) {
            sha1 = ((ScannableApplication)scannedResource).getFileHash();
        }
        return sha1;
    }

    /**
     * An app URI resolves the stored name through PackageUtils and returns the app reference's
     * name. If the package cannot be found, the error is logged and the method falls through to
     * return null. A file URI returns the stored name unchanged, and any other URI kind returns
     * null.
     */
    public static String getDisplayNameOfResourceData(ResourceData resourceData)
    {
        if (URIUtils.isAppURI(resourceData.getUri())) {
            try {
                return PackageUtils.getInstance().getAppReference(resourceData.getName()).getName();
            } catch (PackageManager.NameNotFoundException e) {
                LOGGER.error("Unable to get app reference", e);
            }
        } else if (URIUtils.isFileURI(resourceData.getUri())) {
            return resourceData.getName();
        }

        return null;
    }

    /**
     * Converts the byte hash chosen by getHashFromScannableResource to text, so it carries the
     * same type rules and the same null result for unhandled resources.
     */
    public static String getHashAsStringFromScannableResource(IScannableResource scannedResource) {
        return HashUtils.asString(getHashFromScannableResource(scannedResource));
    }

    /**
     * HIGH is tested before MODERATE, so a severity that passes both tests becomes RED, not
     * YELLOW. A severity below MODERATE becomes GREEN, just as a missing severity (null) does. For
     * example, MODERATE maps to YELLOW.
     */
    public static ModuleStatus getModuleStatus(Assessment.Severity severity) {
        ModuleStatus status;
        if (severity == null) {
            status = ModuleStatus.GREEN;
        } else if (severity.atLeast(Assessment.Severity.HIGH)) {
            status = ModuleStatus.RED;
        } else if (severity.atLeast(Assessment.Severity.MODERATE)) {
            status = ModuleStatus.YELLOW;
        } else {
            status = ModuleStatus.GREEN;
        }
        return status;
    }

    /**
     * Only ApkFile and ScannableApplication give a package name. A ManifestException while reading
     * the APK is logged and leaves the result null, as does any other resource type.
     */
    public static String getPackageNameOf(IScannableResource scannedResource) {
        String packageName = null;
        if(scannedResource instanceof ApkFile) {
            try {
                packageName = ((ApkFile)scannedResource).getPackageName();
            } catch (ManifestException e) {
                LOGGER.error("Could not get package name", e);
            }
        }
        else if(scannedResource instanceof ScannableApplication) {
            packageName = ((ScannableApplication)scannedResource).getPackageName();
        }
        return packageName;
    }

    /**
     * The two sources differ: an ApkFile gives its signatures, while a ScannableApplication gives
     * signature hashes. Any other type returns null.
     */
    public static byte[][] getSignaturesOf(IScannableResource scannedResource) {
        byte[][] signatures = null;
        if(scannedResource instanceof ApkFile) {
            signatures = ((ApkFile)scannedResource).getSignatures();
        }
        else if(scannedResource instanceof ScannableApplication) {
            signatures = ((ScannableApplication)scannedResource).getSignatureHashes();
        }
        return signatures;
    }

    /**
     * Returns an empty string, never null, when the assessment or its name is missing. Locale.US
     * keeps the upper-casing independent of the device locale, so, for example, an "i" does not
     * turn into a dotted capital under a Turkish locale.
     */
    public static String getThreatName(Assessment threatAssessment) {
        String threatName = "";

        if (threatAssessment != null && threatAssessment.getName() != null) {
            threatName = threatAssessment.getName().toUpperCase(Locale.US);
        }

        return threatName;
    }

    /**
     * Looks the URI up in the SecurityDB singleton and returns only the record's first assessment.
     * The result is null when no record exists for the URI.
     */
    public static Assessment getThreatAssessment(String uri) {
        Assessment assessment = null;
        ResourceData threatResource = SecurityDB.getInstance().getResourceDataByURI(uri);
        if (threatResource != null) {
            assessment = threatResource.getFirstAssessment();
        }
        return assessment;
    }

    /**
     * Mapping of known threat classifications.
     */
    public enum KnownClassification {
        UNKNOWN("Unknown"),
        TC_RISKWARE("Riskware"),
        TC_ROOT_ENABLER("Root Enabler"),
        TC_ADWARE("Adware"),
        TC_CHARGEWARE("Chargeware"),
        TC_DATA_LEAK("Dataleak"),
        TC_HACKING_TOOL("Hacking Tool"),
        TC_INFORMATIONAL("Informational"),
        TC_NON_MOBILE_THREAT("Non-Mobile Threat"),
        TC_PROXY("Proxy"),
        TC_FRAUDWARE("Fraudware"),
        TC_TROJAN("Trojan"),
        TC_WORM("Worm"),
        TC_VIRUS("Virus"),
        TC_EXPLOIT("Exploit"),
        TC_BACKDOOR("Backdoor"),
        TC_BOT("Bot"),
        TC_TOLL_FRAUD("Toll Fraud"),
        TC_APP_DROPPER("App Dropper"),
        TC_CLICK_FRAUD("Click Fraud"),
        TC_SPAM("Spam"),
        TC_BANKING_TROJAN("Banking Trojan"),
        TC_CODE_LOADER("Code Loader"),
        TC_CRYPTO_STEALER("Crypto Stealer"),
        TC_DATALOGGER("Datalogger"),
        TC_FAKE_APP("Fake App"),
        TC_MALWARE_PACKER("Malware Packer"),
        TC_MESSAGE_RELAY("Message Relay"),
        TC_MINEWARE("Mineware"),
        TC_PHISHING("Phishing"),
        TC_RANSOMWARE("Ransomware"),
        TC_SCAREWARE("Scareware"),
        TC_SCREEN_LOCKER("Screen Locker"),
        TC_SPYWARE("Spy"),
        TC_SURVEILLANCE("Surveillance"),
        TC_VULNERABILITY("Vuln");

        /**
         * Display text that is compared exactly against a classification's internal name in from.
         */
        public String mName;

        KnownClassification(String classification) {
            mName = classification;
        }

        /**
         * Find a KnownClassification that matches the name of the ThreatClassification passed in.
         */
        public static KnownClassification from(ThreatClassification classification) {

            // Starts at UNKNOWN, which is kept when the classification or its internal name is
            // null or when no constant matches. The match is an exact, case-sensitive test against
            // mName, not against the constant's name. For example, "Spy" gives TC_SPYWARE, but
            // "Spyware" or "spy" gives UNKNOWN.
            KnownClassification ret = UNKNOWN;

            if ((classification != null) && (classification.getInternalName() != null)) {
                for (KnownClassification known: KnownClassification.values()) {
                    if (classification.getInternalName().equals(known.mName)) {
                        ret = known;
                        break;
                    }
                }
            }

            return ret;
        }
    }
}
