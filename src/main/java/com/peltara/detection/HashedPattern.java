package com.peltara.detection;

import com.peltara.utils.Pattern;
import com.peltara.utils.RollingHash;

/**
 * A pattern keyed by the rolling hash of its first window bytes.
 */
public class HashedPattern extends Pattern {
    public final int hash;
    public AssertionDefinition[] assertions;

    public HashedPattern(byte[] bytes, int window) {
        super(bytes);
        this.hash = new RollingHash(window).compute(bytes, 0);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
