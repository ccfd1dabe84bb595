package com.peltara.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the first place in a byte range where one of a set of signatures starts.
 */
public class SignatureMatcher {
    public final List<Signature> signatures = new ArrayList<Signature>();

    public SignatureMatcher(List<byte[]> signatures) {
        for (byte[] s : signatures) {
            this.signatures.add(new Signature(s));
        }
    }

    /** Same search as {@link #find}. */
    public SignatureMatch match(byte[] buffer, int offset, int length) {
        return find(buffer, offset, length);
    }

    /**
     * The earliest signature lying wholly in buffer[offset, offset + length), or null.
     */
    public SignatureMatch find(byte[] buffer, int offset, int length) {
        int end = offset + length;
        for (int pos = offset; pos < end; pos++) {
            for (Signature s : signatures) {
                byte[] b = s.bytes;
                if (pos + b.length > end) {
                    continue;
                }
                int i = 0;
                while (i < b.length && buffer[pos + i] == b[i]) {
                    i++;
                }
                if (i == b.length) {
                    return new SignatureMatch(s, pos, pos - offset);
                }
            }
        }
        return null;
    }

    public static final class Signature {
        public final byte[] bytes;

        public Signature(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    public static final class SignatureMatch {
        public final Signature signature;
        /** Index in the buffer. */
        public final int position;
        /** Distance from the start of the searched range. */
        public final int offset;

        public SignatureMatch(Signature signature, int position, int offset) {
            this.signature = signature;
            this.position = position;
            this.offset = offset;
        }
    }
}
