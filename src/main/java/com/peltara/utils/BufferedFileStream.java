package com.peltara.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/**
 * Buffered, markable stream over a file.
 */
public class BufferedFileStream extends BufferedInputStream {
    public BufferedFileStream(FileInputStream in) {
        super(in, 65536);
    }
}
