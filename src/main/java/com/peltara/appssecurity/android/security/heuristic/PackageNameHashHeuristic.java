/*
 * Turns an app's package name into a SHA-1 hash so it can be matched against a table of known
 * packages. canApply widens the inherited check to accept any ScannableApplication.
 * extractSignaturesFrom hashes the name for such an application, or for an ApplicationApkFile
 * through its baseApk. Other resources go to the parent.
 */
package com.peltara.appssecurity.android.security.heuristic;

import com.peltara.appssecurity.android.scan.ApplicationApkFile;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.definition.v3.SignatureTable;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.heuristic.KnownPackageHeuristic;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

final public class PackageNameHashHeuristic extends KnownPackageHeuristic {
    public PackageNameHashHeuristic(SignatureTable definitionsTable) {
        super(definitionsTable);
    }

    @Override
    public final boolean canApply(IScannableResource resource, IScanContext context)
    {
        return (resource instanceof ScannableApplication) || super.canApply(resource, context);
    }

    @Override
    public final List<byte[]> extractSignaturesFrom(IScannableResource resource)
    {
        // An ApplicationApkFile is checked first and hashed by its baseApk's package name rather
        // than by itself.
        ScannableApplication targetApp =
                (resource instanceof ApplicationApkFile) ? ((ApplicationApkFile)resource).baseApk :
                        (resource instanceof ScannableApplication) ? (ScannableApplication)resource : null;

        if (null != targetApp) {
            // With no package name there is nothing to match, so null is returned rather than an
            // empty list.
            if (targetApp.getPackageName() == null) {
                return null;
            }

            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                // The name is encoded with the platform default charset before hashing, and the
                // single 20-byte SHA-1 digest becomes a one-element list.
                return Collections.singletonList(
                        md.digest(targetApp.getPackageName().getBytes(Charset.defaultCharset())));
            } catch (NoSuchAlgorithmException e) {
                throw new UnsupportedOperationException("SHA1 digest is not available.", e);
            }
        }

        return super.extractSignaturesFrom(resource);
    }
}
