package com.peltara.android.apk.heuristic;

import com.peltara.android.apk.file.ApkFile;
import com.peltara.definition.v3.SignatureTable;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.heuristic.SignatureHeuristic;

/**
 * Looks the signer hashes (SHA-1 of each signing certificate's public key) of an APK up in the
 * signature table.
 */
public class KnownSignerHeuristic extends SignatureHeuristic {
    public KnownSignerHeuristic(SignatureTable table) {
        super(table, 2);
    }

    @Override
    public void evaluate(IScannableResource resource, IScanContext context) {
        byte[][] signatures = extractSignaturesFrom(resource);
        if (signatures != null) {
            for (byte[] signature : signatures) {
                evaluate(signature, resource, context);
            }
        }
    }

    /** The signer hashes, or null when the resource has none to give. */
    public byte[][] extractSignaturesFrom(IScannableResource resource) {
        return resource instanceof ApkFile ? ((ApkFile) resource).getSigners() : null;
    }

    @Override
    public KnownSignerHeuristic copy(boolean clone) {
        return new KnownSignerHeuristic(table.copy(clone));
    }
}
