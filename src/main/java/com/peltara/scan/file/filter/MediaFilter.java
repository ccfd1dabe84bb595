package com.peltara.scan.file.filter;

import java.io.InputStream;

/**
 * Layer of the entry stream stack; hands the entry's bytes on unchanged.
 */
public class MediaFilter implements StackableFilter {
    public final InputStream in;

    public MediaFilter(InputStream in) {
        this.in = in;
    }

    @Override
    public InputStream get() {
        return in;
    }

    public static class MediaFilterBuilder implements FilterBuilder {
        @Override
        public void reset() {
        }

        @Override
        public StackableFilter build(InputStream in) {
            return new MediaFilter(in);
        }
    }
}
