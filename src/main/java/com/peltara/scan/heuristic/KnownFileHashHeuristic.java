package com.peltara.scan.heuristic;

import com.peltara.android.apk.file.ApkFile;
import com.peltara.definition.v3.SignatureTable;
import com.peltara.scan.ContentResource;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A basic heuristic which looks up the hash of a resource into the signature table.
 *
 * <p>
 * For {@link ContentResource}s, this heuristic looks up the hash given by
 * {@code getHash()}.
 * For {@link ApkFile}s, this heuristic looks up the hash of the <strong>file</strong>
 * as given by {@link ApkFile#getFileHash()}.
 */
public final class KnownFileHashHeuristic extends BasicKnownFileHeuristic {

    /**
     * Constructs a known file hash heuristic.
     *
     * @param table the signature table containing the signatures this heuristic will use.
     */
    public KnownFileHashHeuristic(SignatureTable table) {
        super(table);
    }

    @Override
    public final boolean canApply(IScannableResource resource, IScanContext context) {
        // ApkFile is tested first, so a resource that is both kinds is hashed as a file.
        if (resource instanceof ApkFile) {
            final ApkFile apkFile = (ApkFile) resource;
            try {
                // Applies only if the canonical path resolves and is readable; an IOException
                // means it does not apply.
                return apkFile.getFile().getCanonicalFile().canRead();
            } catch (IOException ignored) {
                return false;
            }
        } else if (resource instanceof ContentResource) {
            try {
                // Opens the content buffer only to ask whether a hash is present; an IOException
                // means it does not apply.
                return ((ContentResource) resource).openContentBuffer().hasHash();
            } catch (IOException ignored) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final List<byte[]> extractSignaturesFrom(IScannableResource resource)
            throws ScannerException {
        final List<byte[]> signatures = new ArrayList<byte[]>();
        if (resource instanceof ApkFile) {
            final ApkFile apkFile = (ApkFile) resource;
            // Always exactly one signature per resource, the hash of the whole file.
            signatures.add(apkFile.getFileHash());
        } else if (resource instanceof ContentResource) {
            final ContentResource contentResource = (ContentResource) resource;
            signatures.add(contentResource.getHash());
        } else {
            // Reached only by a direct call, because canApply rejects other types first.
            throw new ScannerException("Unsupported resource type " + resource.getClass());
        }
        return signatures;
    }

    @Override
    public final SignatureHeuristic copy(final boolean clone) {
        return new KnownFileHashHeuristic(table.copy(clone));
    }
    
    @Override
    public final BasicKnownFileHeuristic merge(final BasicKnownFileHeuristic that) {
        SignatureTable mergedTable = table.merge(that.table);
        return new KnownFileHashHeuristic(mergedTable);
    }
}
