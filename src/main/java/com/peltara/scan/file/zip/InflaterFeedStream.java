package com.peltara.scan.file.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds one zero byte at the end of the input: an Inflater without zlib headers may need it to
 * finish.
 */
public class InflaterFeedStream extends FilterInputStream {
    public boolean fed;

    public InflaterFeedStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b < 0 && !fed) {
            fed = true;
            return 0;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n < 0 && !fed && len > 0) {
            fed = true;
            b[off] = 0;
            return 1;
        }
        return n;
    }
}
