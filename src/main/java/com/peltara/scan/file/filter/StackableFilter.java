package com.peltara.scan.file.filter;

import java.io.InputStream;

/**
 * One layer of the stream stack built over a container entry.
 */
public interface StackableFilter {
    InputStream get();

    interface FilterBuilder {
        void reset();

        StackableFilter build(InputStream in);
    }
}
