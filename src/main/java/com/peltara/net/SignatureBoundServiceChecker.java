/*
 * Decides whether a calling uid may use the service by checking the signing certificates of its
 * packages against a list read at construction. The list comes from the hosting service's manifest
 * meta-data: the "boundSignatures" entry holds a string-array resource id, and each string in that
 * array becomes a Signature. onBindSignatureCheck looks up every package sharing the uid and
 * requires each to carry exactly one signature that is in the list. Any miss, an empty package
 * list or an unknown package yields false.
 */
package com.peltara.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureBoundServiceChecker {
    private final Logger logger = LoggerFactory.getLogger(SignatureBoundServiceChecker.class);
    private final List<Signature> trustedSignatures = new LinkedList<>();
    private final PackageManager packageManager;
    private final Context context;

    @SuppressWarnings("WeakerAccess")
    public SignatureBoundServiceChecker(Context context) throws PackageManager.NameNotFoundException {
        this.context = context;
        packageManager = context.getPackageManager();
        trustedSignatures.addAll(loadBoundSignatures());
    }

    private List<Signature> loadBoundSignatures() throws PackageManager.NameNotFoundException {
        // Uses the context's runtime class, so the context must itself be the declared service, as
        // UrlListenerService is when it passes this.
        final ComponentName vpnComponentName = new ComponentName(context, context.getClass());
        final ServiceInfo serviceInfo = packageManager.getServiceInfo(vpnComponentName,
                PackageManager.GET_META_DATA);

        // Bundle.getInt returns 0 for a missing key, and getStringArray(0) then throws the
        // unchecked Resources.NotFoundException, which the constructor does not catch.
        final int bindSignResource = serviceInfo.metaData.getInt("boundSignatures");
        final String[] boundSignatureStrings = context.getResources().getStringArray(bindSignResource);
        final List<Signature> trustedSignatures = new LinkedList<>();
        for (String boundSignatureString : boundSignatureStrings) {
            trustedSignatures.add(new Signature(boundSignatureString));
        }

        return trustedSignatures;
    }

    public boolean onBindSignatureCheck(int userId) {
        // Several packages can share one uid, so every one of them is checked.
        String[] packageName = packageManager.getPackagesForUid(userId);

        if (packageName == null || packageName.length == 0) {
            logger.error("No packages for calling uid.");
            return false;
        }

        boolean isValid = true;
        try {
            for (String pack : packageName) {
                PackageInfo packageInfo = packageManager.getPackageInfo(pack,
                        PackageManager.GET_SIGNATURES);
                Signature[] signature = packageInfo.signatures;

                if (signature != null && signature.length != 0) {
                    if (!validateSelfSignedPackage(trustedSignatures, signature)) {
                        isValid = false;
                        logger.error("Invalid signature ["  + signature[0].toCharsString() + "]");
                    }
                } else {
                    isValid = false;
                    logger.error("Failed signature check, package signatures empty.");
                }

                // Stops at the first failing package; the result only ever moves from true to
                // false.
                if (!isValid) {
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Exception checking package signature", e);
            isValid = false;
        }

        return isValid;
    }

    public boolean validateSelfSignedPackage(List<Signature> trustedSigs, Signature[] callingSignatures) {
        // A package signed with more than one certificate is rejected outright: a two-entry array
        // returns false even if both entries are listed.
        if (callingSignatures.length != 1) {
            return false;
        }

        // List.contains relies on Signature.equals, which compares the encoded certificate bytes.
        return trustedSigs.contains(callingSignatures[0]);
    }

}
