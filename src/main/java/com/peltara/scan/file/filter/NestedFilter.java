package com.peltara.scan.file.filter;

import java.io.InputStream;

/**
 * Layer of the entry stream stack; hands the entry's bytes on unchanged.
 */
public class NestedFilter implements StackableFilter {
    public final InputStream in;

    public NestedFilter(InputStream in) {
        this.in = in;
    }

    @Override
    public InputStream get() {
        return in;
    }

    public static class NestedFilterBuilder implements FilterBuilder {
        @Override
        public void reset() {
        }

        @Override
        public StackableFilter build(InputStream in) {
            return new NestedFilter(in);
        }
    }
}
