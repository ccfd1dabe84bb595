package com.peltara.scan;

import java.util.Arrays;
import com.google.common.io.BaseEncoding;

/**
 * The digest that made an assertion match.
 */
public class SignatureContext implements IAssertionContext {
    public final byte[] digest;

    public SignatureContext(byte[] digest) {
        this.digest = digest;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignatureContext && Arrays.equals(digest, ((SignatureContext) o).digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digest);
    }

    @Override
    public String toString() {
        return "signature " + BaseEncoding.base16().lowerCase().encode(digest);
    }
}
