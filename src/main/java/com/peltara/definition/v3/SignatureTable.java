package com.peltara.definition.v3;

import com.peltara.detection.AssertionDefinition;
import com.peltara.utils.ByteArrayKey;
import java.util.HashMap;
import java.util.Map;

/**
 * Digests (file hashes, package-name hashes, signer hashes) and what each asserts.
 */
public class SignatureTable {
    public final HashMap<ByteArrayKey, AssertionDefinition[]> entries = new HashMap<ByteArrayKey, AssertionDefinition[]>();
    public final boolean assertable;

    public SignatureTable(boolean assertable) {
        this.assertable = assertable;
    }

    public void add(byte[] digest, AssertionDefinition... definitions) {
        entries.put(new ByteArrayKey(digest), definitions);
    }

    /** The definitions for a digest, or null. */
    public AssertionDefinition[] lookup(byte[] digest) {
        return entries.get(new ByteArrayKey(digest));
    }

    public int getSize() {
        return entries.size();
    }

    public boolean isAssertable() {
        return assertable;
    }

    /** A copy whose definitions carry the given assertable flag. */
    public SignatureTable copy(boolean assertable) {
        SignatureTable t = new SignatureTable(assertable);
        for (Map.Entry<ByteArrayKey, AssertionDefinition[]> e : entries.entrySet()) {
            AssertionDefinition[] defs = new AssertionDefinition[e.getValue().length];
            for (int i = 0; i < defs.length; i++) {
                AssertionDefinition d = e.getValue()[i];
                defs[i] = d.isAssertable() == assertable ? d : new AssertionDefinition(d.getType(), d.getId(),
                        d.getHeuristicId(), d.getCodeFamilyVersionId(), d.isServerOnly(), assertable);
            }
            t.entries.put(e.getKey(), defs);
        }
        return t;
    }

    /** Both tables' entries; for a digest in both, the other table's definitions win. */
    public SignatureTable merge(SignatureTable other) {
        SignatureTable t = new SignatureTable(assertable && other.assertable);
        t.entries.putAll(entries);
        t.entries.putAll(other.entries);
        return t;
    }
}
