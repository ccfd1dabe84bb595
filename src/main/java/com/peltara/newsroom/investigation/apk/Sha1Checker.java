/*
 * An ApkCheck step that gets the SHA-1 of an installed package's base APK and compares it,
 * together with the split list, against the profile already attached to the investigation. The
 * result is written to the investigation context as a state value. The state is 3 when the package
 * or application info or its source directory is missing, 4 when the checksum cannot be obtained,
 * and 2 when hash and splits both match the profile. In any other case the state is left alone and
 * the new SHA-1 is put into the context's profile builder.
 */
package com.peltara.newsroom.investigation.apk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.ApkChecksumUtils;
import com.peltara.commonplatform.Components;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.newsroom.investigation.ApkInvestigation;
import com.peltara.newsroom.util.ApkPathUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check if the SHA-1 checksum of the base application APK matches that in the APK profile.
 */
public final class Sha1Checker extends ApkCheck {
    public static final Logger logger = LoggerFactory.getLogger(Sha1Checker.class);

    public final ApkPathUtils apkPathUtils;

    public Sha1Checker() {
        this(new ApkPathUtils());
    }

    public Sha1Checker(ApkPathUtils apkPathUtils) {
        this.apkPathUtils = apkPathUtils;
    }

    @Override
    public final void computeSha1(ApkInvestigation apkInvestigation) {
        PackageInfo packageInfo = apkInvestigation.packageInfo;
        if(packageInfo == null) {
            apkInvestigation.context.state = 3;
            return;
        }

        try {
            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            if(applicationInfo == null || applicationInfo.sourceDir == null) {
                apkInvestigation.context.state = 3;
                return;
            }

            String packageName = applicationInfo.packageName;
            // The checksum is looked up by package name; sourceDir is only checked for null above.
            byte[] sha1 = ApkChecksumUtils.Companion.getBaseApkChecksum(packageName);
            // A null checksum ends the check with errorCode 4.
            if(sha1 == null) {
                apkInvestigation.context.state = 4;
                String uri = Components.from(AndroidCommonsComponent.class).logUtils()
                        .getSanitizedURI(apkInvestigation.uri);
                logger.error("Couldn't compute SHA-1 for URI: " + uri);
                return;
            }

            // If the hashes and the splits match, we assume we have a match.
            if(matchesProfile(apkInvestigation, applicationInfo, sha1)) {
                apkInvestigation.context.state = 2;
                return;
            }
            // Reached when there is no profile or it does not match, so the profile being built
            // carries the freshly computed hash and the state is left unchanged.
            apkInvestigation.context.profileBuilder.sha1(sha1);
        } catch(IOException | NoSuchAlgorithmException | SecurityException e) {
            // I/O, hashing-algorithm and permission failures all end with state 4 and a warning
            // that logs the sanitized URI.
            apkInvestigation.context.state = 4;
            String uri = Components.from(AndroidCommonsComponent.class).logUtils()
                    .getSanitizedURI(apkInvestigation.uri);
            logger.warn("Couldn't get SHA-1 for URI: " + uri, e);
        }
    }

    /**
     * Returns true only when the profile exists, its SHA-1 equals the computed one byte for byte,
     * and its split directories correspond to those in applicationInfo.
     */
    public final boolean matchesProfile(ApkInvestigation apkInvestigation, ApplicationInfo applicationInfo,
                           byte[] sha1)
            throws IOException, NoSuchAlgorithmException {
        boolean shaMatch;
        boolean sizeMatch;
        ApkProfile apkProfile = apkInvestigation.profile;
        if(apkProfile == null) {
            return false;
        }
        // Arrays.equals gives false when the profile has no SHA-1 but one was computed.
        shaMatch = Arrays.equals(sha1, apkProfile.getSha1());

        // Compare Split Data as well
        List<ApkSplit> splits = apkInvestigation.profile.getSplits();
        String[] profileSplitDirs;
        if(splits == null) {
            profileSplitDirs = null;
        } else {
            profileSplitDirs = new String[splits.size()];
            for(int i = 0; i < splits.size(); i++) {
                profileSplitDirs[i] = splits.get(i).splitSourceDir;
            }
        }
        String[] infoSplitDirs = applicationInfo.splitSourceDirs;
        // profileSplitDirs is either null or a new array, so this identity test only succeeds when
        // both sides are null.
        if(profileSplitDirs == infoSplitDirs) {
            sizeMatch = true;
        } else if(profileSplitDirs == null || profileSplitDirs.length == 0) {
            // An empty or absent profile split list matches only an empty or absent device list;
            // for example, a profile with no splits against a device reporting one split does not
            // match.
            sizeMatch = infoSplitDirs == null || infoSplitDirs.length == 0;
        } else {
            // Differing counts fail at once, which lets the loop below index both lists with the
            // same i.
            if(infoSplitDirs == null || infoSplitDirs.length == 0 ||
                    profileSplitDirs.length != infoSplitDirs.length) {
                sizeMatch = false;
            } else {
                List<String> profileList = Arrays.asList(profileSplitDirs);
                List<String> infoList = Arrays.asList(infoSplitDirs);
                // Both lists are sorted so order does not matter. For example, profile [b, a] and
                // device [a, b] become the pairs (a, a) and (b, b). Arrays.asList is backed by the
                // array, so the sort reorders the arrays as well.
                Collections.sort(profileList);
                Collections.sort(infoList);

                boolean temp = true;
                for(int i = 0, l = infoList.size(); i < l; i++) {
                    String profileDir = profileList.get(i);
                    String infoDir = infoList.get(i);
                    File profileFile = new File(profileDir);
                    File infoFile = new File(infoDir);
                    if(!(profileFile.exists() && infoFile.exists())) {
                        //If the file doesn't exist just check for the path match.
                        temp = profileDir.equals(infoDir);
                    } else {
                        // When both files exist, the pair is compared on the HashUtils.SHA1
                        // results for the two paths instead of on the path strings.
                        temp = Arrays.equals(HashUtils.SHA1(profileDir),
                                HashUtils.SHA1(infoDir));
                    }
                    if(!temp) {
                        // The first failing pair decides the result, so later pairs are not
                        // checked.
                        break;
                    }
                }
                sizeMatch = temp;
            }
        }
        return shaMatch && sizeMatch;
    }
}
