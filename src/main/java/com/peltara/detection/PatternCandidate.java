package com.peltara.detection;

/**
 * A place in the content where a pattern's hash matched, waiting for a byte comparison.
 */
public class PatternCandidate {
    public final HashedPattern pattern;
    public final byte[] bytes;
    public final int span;
    public int position;
    public int state;
    public int matchOffset = -1;

    public PatternCandidate(HashedPattern pattern, int position) {
        this.pattern = pattern;
        this.bytes = pattern.bytes;
        this.span = pattern.bytes.length;
        this.position = position;
    }
}
