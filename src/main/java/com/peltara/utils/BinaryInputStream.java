package com.peltara.utils;

import java.io.InputStream;

/**
 * Byte stream at the root of a binary chunk parse.
 */
public class BinaryInputStream extends ByteBufferStream {
    public BinaryInputStream(InputStream in) {
        super(in);
    }
}
