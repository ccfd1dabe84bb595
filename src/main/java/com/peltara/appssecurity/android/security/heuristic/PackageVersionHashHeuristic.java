/*
 * Builds a (package name, SHA-1 of the name, version) triple for an app so a package-version table
 * can match it. The app is resolved the same way as for the package-name hash: an
 * ApplicationApkFile uses its baseApk, a ScannableApplication is used directly, and anything else
 * goes to the parent. The version is the app's version code turned into text and parsed as a
 * VersionNumber.
 */
package com.peltara.appssecurity.android.security.heuristic;

import com.peltara.appssecurity.android.scan.ApplicationApkFile;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.definition.v3.PackageVersionTable;
import com.peltara.definition.v3.VersionNumber;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.heuristic.PackageVersionHeuristic;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

final public class PackageVersionHashHeuristic extends PackageVersionHeuristic {
    public static final Logger logger2 = LoggerFactory.getLogger(PackageVersionHashHeuristic.class);

    public PackageVersionHashHeuristic(PackageVersionTable guidTable) {
        super(guidTable);
    }

    @Override
    public final boolean canApply(IScannableResource resource, IScanContext context) {
        return (resource instanceof ScannableApplication) || super.canApply(resource, context);
    }

    @Override
    public final List<Triple<String, byte[], VersionNumber>> extractPackageVersions(IScannableResource scanResource)  {
        ScannableApplication targetApp =
                (scanResource instanceof ApplicationApkFile) ? ((ApplicationApkFile)scanResource).baseApk :
                        (scanResource instanceof ScannableApplication) ? (ScannableApplication)scanResource : null;

        if (null != targetApp) {
            MessageDigest md;
            try {
                // The digest is created fresh on each call and used once, so no digest state
                // carries over between resources.
                md = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                throw new UnsupportedOperationException("SHA1 digest is not available.");
            }
            List<Triple<String, byte[], VersionNumber>> rval = new ArrayList<Triple<String, byte[], VersionNumber>>();
            String packageName = targetApp.getPackageName();
            // getBytes() uses the platform default charset, the same encoding the package-name
            // heuristic hashes with, so both produce the same hash for a name.
            byte[] packageNameHash = md.digest(packageName.getBytes());
            try {
                // Example: version code 42 becomes the text "42" and is parsed into a
                // VersionNumber. If parsing throws NumberFormatException, the error is logged and
                // the returned list is empty instead of holding a triple.
                rval.add(Triple.of(packageName, packageNameHash, VersionNumber.parse(String.valueOf(targetApp.getVersionCode()))));
            } catch (NumberFormatException nfe) {
                logger2.error("Failed to parse versionCode for app package:", nfe);
            }
            return rval;
        }

        return super.extractPackageVersions(scanResource);
    }
}
