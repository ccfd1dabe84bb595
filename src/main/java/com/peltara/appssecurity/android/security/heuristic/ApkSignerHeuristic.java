/*
 * Resolves the signature hashes of a scanned APK and checks each one against a known-signer table.
 * evaluate asks extractSignaturesFrom for the hashes and hands every one to the inherited
 * single-signature evaluate. For an ApkScannableResource, hashes the resource already holds are
 * used as they are. The APK is opened, read and closed only when it holds none and its file can be
 * reached. Other resource types fall back to the parent's extraction.
 */
package com.peltara.appssecurity.android.security.heuristic;

import com.peltara.android.apk.file.ApkException;
import com.peltara.android.apk.file.ApkFile;
import com.peltara.android.apk.heuristic.KnownSignerHeuristic;
import com.peltara.androidcommons.util.IOUtils;
import com.peltara.appssecurity.android.scan.ApkScannableResource;
import com.peltara.definition.v3.SignatureTable;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;

public final class ApkSignerHeuristic extends KnownSignerHeuristic {
    public final static Logger logger = LoggerFactory.getLogger(ApkSignerHeuristic.class);
    public ApkSignerHeuristic(SignatureTable sigTable) {
        super(sigTable);
    }

    @Override
    public final KnownSignerHeuristic copy(boolean reverse) {
        return super.copy(reverse);
    }

    @Override
    public final void evaluate(IScannableResource scannableResource,
                            IScanContext scanContext) {
        byte[][] signs;

        signs = extractSignaturesFrom(scannableResource);
        // A null result, such as after reading the APK failed, means no signature is evaluated.
        if (signs != null) {
            for (byte[] signature : signs) {
                evaluate(signature, scannableResource, scanContext);
            }
        }
    }

    /**
     * Closes the ApkFile opened from the resource once its signatures have been read.
     *
     * @param scanResource the scan resource
     * @return signature hashes
     */
    @Override
    public final byte[][] extractSignaturesFrom(IScannableResource scanResource) {
        if (scanResource instanceof ApkScannableResource) {
            ApkScannableResource resource = (ApkScannableResource) scanResource;
            byte[][] signatures = resource.getSignatureHashes();

            // Opening the file is taken only when the resource holds no hashes. On ApkException or
            // IOException the error is logged and signatures stays null, which is what gets
            // returned.
            if (signatures == null && resource.hasAccessibleFile()) {
                ApkFile apkFile = null;
                try {
                    apkFile = resource.openApkFile();
                    signatures = apkFile.getSignatures();
                } catch (ApkException e) {
                    logger.error("Could not extract signature from " + resource.getName(), e);
                } catch (IOException e) {
                    logger.error("Could not read " + resource.getName(), e);
                } finally {
                    // Sits in finally so the opened file is released whether reading the
                    // signatures succeeded or threw.
                    IOUtils.closeQuietly(apkFile);
                }
            }
            return signatures;
        }
        return super.extractSignaturesFrom(scanResource);
    }

}
